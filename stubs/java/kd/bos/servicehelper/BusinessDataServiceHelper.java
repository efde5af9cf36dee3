// Stand-in of the host platform: loads and creates entity rows (headers with their entries).
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Orm;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static DynamicObject newDynamicObject(String entity) {
        return Orm.newInstance(EntityMetadataCache.getDataEntityType(entity), true);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.load(entity, selectFields, filters, orderBy);
    }

    /** Rows of the type's row class, with the type's fields. */
    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return Orm.loadByIds((DynamicObjectType) type, Arrays.asList(pks));
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingleFromCache(pk, entity, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(entity);
        return loadSingleFromCache(pk, selectFields == null ? t : t.sub(Arrays.asList(selectFields.split(","))));
    }

    /**
     * This stub reads the database on every call, while the platform's loadSingleFromCache serves
     * rows from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        DynamicObject[] found = Orm.loadByIds(type, Collections.singletonList(pk));
        return found.length == 0 ? null : found[0];
    }
}
