// Stand-in of the host platform: transaction scopes (the stand-in database runs in autocommit).
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
