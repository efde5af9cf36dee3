// Stand-in of the host platform: deletes entity rows with their entries.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import kd.bos.dataentity.entity.Orm;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Filter deletes first collect the matching ids through Orm, while key deletes pass the keys
 * straight on.
 */
public class DeleteServiceHelper {
    public static void delete(String entity, QFilter[] filters) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        Orm.delete(t, Orm.ids(t, filters, null));
    }

    public static void delete(MainEntityType type, Object[] pks) {
        Orm.delete(type, Arrays.asList(pks));
    }
}
