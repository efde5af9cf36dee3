// Stand-in of the host platform: saves rows (insert when new, else update of the loaded/set fields; entries synced).
package kd.bos.servicehelper.operation;

import java.lang.reflect.Method;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            Orm.save(row);
        }
    }

    /**
     * rows are data objects (or row-class instances) of the type: headers, or entry rows linked to their parent;
     * or plain beans, whose getters named like the type's fields give the values of a new row (entries not included).
     */
    public static void save(IDataEntityType type, Object[] rows) {
        for (Object row : rows) {
            Orm.save(row instanceof DynamicObject ? (DynamicObject) row : fromBean((DynamicObjectType) type, row));
        }
    }

    private static DynamicObject fromBean(DynamicObjectType type, Object bean) {
        DynamicObject o = Orm.newInstance(type, false);
        for (Method m : bean.getClass().getMethods()) {
            DynamicObjectType.Prop p = m.getName().startsWith("get") && m.getParameterCount() == 0 ? type.prop(m.getName().substring(3)) : null;
            if (p != null && p.entry == null) {
                try {
                    o.set(p.name, m.invoke(bean));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return o;
    }

    public static void update(DynamicObject[] rows) {
        save(rows);
    }

    public static void update(DynamicObject row) {
        Orm.save(row);
    }
}
