// Stand-in of the host platform: global ids (the same sequence as kd.bos.id.ID).
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
