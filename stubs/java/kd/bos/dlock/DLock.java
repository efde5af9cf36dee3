// Stand-in of the host platform: a named lock shared within this JVM.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DLock implements AutoCloseable {
    private static final Map<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String id;
    private boolean held;

    private DLock(String id) {
        this.id = id;
    }

    public static DLock create(String id, String description) {
        return new DLock(id);
    }

    /** Non-blocking: false when another holder has the lock. */
    public synchronized boolean tryLock() {
        held = held || HELD.putIfAbsent(id, this) == null;
        return held;
    }

    @Override
    public synchronized void close() {
        if (held) {
            HELD.remove(id, this);
            held = false;
        }
    }
}
