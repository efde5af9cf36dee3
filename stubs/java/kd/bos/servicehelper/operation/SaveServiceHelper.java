// Stand-in of the host platform: saves rows (insert when new, else update of the loaded/set fields; entries synced).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.dataentity.metadata.IDataEntityType;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Orm.save(row);
        }
    }

    /** rows are data objects (or row-class instances) of the type: headers, or entry rows linked to their parent. */
    public static void save(IDataEntityType type, Object[] rows) {
        for (Object row : rows) {
            Orm.save((DynamicObject) row);
        }
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        Orm.save(row);
    }
}
