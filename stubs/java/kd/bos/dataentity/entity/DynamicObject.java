// Stand-in of the host platform: a row of an entity, entry or query result, read and written by property name.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;

public class DynamicObject {
    private final DynamicObjectType type;
    /** Loaded or set values by lower-case property name; save writes only these. A reference holds its id or the referred row. */
    final Map<String, Object> values = new LinkedHashMap<>();
    DynamicObjectCollection owner;
    /** Read from the database (entries not loaded yet are read on first access). */
    boolean stored;

    public DynamicObject(DynamicObjectType type) {
        this.type = type.base;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The header (or entry) row this entry row belongs to. */
    public DynamicObject getParent() {
        return owner == null ? null : owner.parent;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        Prop p = type.prop("id");
        return id == null && p != null && !"text".equals(p.type) ? (Object) 0L : id;
    }

    /** A property, or a dotted path through references ("costobject.manuorg.id"); ".id"/".masterid" of a reference is its id. */
    public Object get(String name) {
        Prop p = prop(name);
        if (p != null) {
            return p.entry != null ? getDynamicObjectCollection(name) : values.get(p.name.toLowerCase());
        }
        int dot = name.indexOf('.');
        Prop ref = dot < 0 ? null : prop(name.substring(0, dot));
        if (ref == null || ref.type.equals("entry")) {
            throw new KDException("No property " + name + " in " + type.name);
        }
        String rest = name.substring(dot + 1);
        if (rest.equalsIgnoreCase("id") || rest.equalsIgnoreCase("masterid")) {
            return Orm.convert("long", values.get(ref.name.toLowerCase()));
        }
        DynamicObject target = getDynamicObject(ref.name);
        return target == null ? null : target.get(rest);
    }

    /** Sets a property (converted to its type); "<ref>_id" sets a reference by id. */
    public void set(String name, Object value) {
        Prop p = prop(name);
        if (p == null && name.toLowerCase().endsWith("_id")) {
            p = prop(name.substring(0, name.length() - 3));
        }
        if (p == null) {
            throw new KDException("No property " + name + " in " + type.name);
        }
        values.put(p.name.toLowerCase(), p.entry != null ? value : Orm.convert(p.type, value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public long getLong(String name) {
        Object v = Orm.convert("long", get(name));
        return v == null ? 0L : (Long) v;
    }

    public int getInt(String name) {
        Object v = Orm.convert("int", get(name));
        return v == null ? 0 : (Integer) v;
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Orm.convert("bool", get(name)));
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Orm.convert("decimal", get(name));
    }

    public Date getDate(String name) {
        return (Date) Orm.convert("date", get(name));
    }

    /** The referred row of a reference, read from the database on first access. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        Prop p = prop(name);
        if (p == null || p.ref == null || Long.valueOf(0L).equals(Orm.convert("long", v))) {
            return null;
        }
        DynamicObject[] found = Orm.loadByIds(EntityMetadataCache.getDataEntityType(p.ref), java.util.Collections.singletonList(v));
        if (found.length > 0) {
            values.put(p.name.toLowerCase(), found[0]);
        }
        return found.length > 0 ? found[0] : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Prop p = prop(name);
        if (p == null || p.entry == null) {
            throw new KDException("No entry " + name + " in " + type.name);
        }
        boolean load = stored && !values.containsKey(p.name.toLowerCase());
        DynamicObjectCollection rows = entries(p.name);
        if (load) {
            Orm.loadEntry(p, java.util.Collections.singletonList(this));
        }
        return rows;
    }

    /** The collection of an entry, created empty when absent. */
    DynamicObjectCollection entries(String name) {
        Prop p = prop(name);
        return (DynamicObjectCollection) values.computeIfAbsent(p.name.toLowerCase(), k -> new DynamicObjectCollection(p.entry, this));
    }

    private Prop prop(String name) {
        return type.prop(name);
    }
}
