// Stand-in of the host platform: a transaction bracket; every statement commits on its own, so close does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
