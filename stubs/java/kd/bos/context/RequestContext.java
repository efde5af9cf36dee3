// Stand-in of the host platform: the current user and trace of a thread (inherited by child threads).
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final InheritableThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();
    private final long currUserId;
    private final String userName;
    private final String traceId = UUID.randomUUID().toString();

    public RequestContext(long currUserId, String userName) {
        this.currUserId = currUserId;
        this.userName = userName;
    }

    /** Makes ctx the current context of this thread and of threads it starts later. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public static RequestContext get() {
        return getOrCreate();
    }

    public static RequestContext getOrCreate() {
        if (CURRENT.get() == null) {
            CURRENT.set(new RequestContext(0L, null));
        }
        return CURRENT.get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTraceId() {
        return traceId;
    }
}
