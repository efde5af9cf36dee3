// Stand-in of the host platform: runs tasks on a thread pool under the caller's request context.
package kd.bos.ext.macc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import kd.bos.context.RequestContext;

public class MaccThreadHelper {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "macc-pool");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable task, MaccTaskType type) {
        RequestContext ctx = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(ctx);
            task.run();
        });
    }
}
