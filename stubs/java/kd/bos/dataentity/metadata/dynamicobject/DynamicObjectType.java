// Stand-in of the host platform: a row type (entity header, entry, sub-entry, or the columns of a query result).
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;

public class DynamicObjectType implements IDataEntityType {
    /** A field: type is text/int/long/decimal/date/bool/ref (ref names the referred entity), or an entry. */
    public static class Prop {
        public final String name;
        public final String type;
        public final String column;
        public final String ref;
        public final DynamicObjectType entry;

        public Prop(String name, String type, String column, String ref, DynamicObjectType entry) {
            this.name = name;
            this.type = type;
            this.column = column;
            this.ref = ref;
            this.entry = entry;
        }
    }

    public final String name;
    /** Table, its key column and (entries) the column holding the parent's id; table is null for query results. */
    public String table;
    public String pkCol;
    public String parentCol;
    /** Row class created for this type (null: DynamicObject). */
    public String className;
    public List<String> operations = new ArrayList<>();
    /** Class of the operation plug-in (kd.bos.entity.operate.OperationPlugin) of the entity, or null. */
    public String plugin;
    /** The full type this one is a field subset of (itself when complete). */
    public DynamicObjectType base = this;
    /** Keyed by lower-case name. */
    public final Map<String, Prop> props = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public Prop prop(String name) {
        return props.get(name.toLowerCase());
    }

    public void add(Prop p) {
        props.put(p.name.toLowerCase(), p);
    }

    /** The type of the named entry (or sub-entry of this entry), or null. */
    public DynamicObjectType getEntryType(String entryName) {
        Prop p = prop(entryName);
        return p == null ? null : p.entry;
    }

    /** This type restricted to the given fields (id is always kept; "entry.field" selects entry fields; a bare entry name keeps all its fields). */
    public DynamicObjectType sub(Collection<String> fields) {
        DynamicObjectType s = this instanceof MainEntityType ? new MainEntityType(name) : new DynamicObjectType(name);
        s.table = table;
        s.pkCol = pkCol;
        s.parentCol = parentCol;
        s.className = className;
        s.operations = operations;
        s.base = base;
        s.add(prop("id"));
        if (prop("seq") != null) {
            s.add(prop("seq"));
        }
        Map<Prop, List<String>> nested = new LinkedHashMap<>();
        for (String f : fields) {
            String[] parts = f.trim().split("\\.", 2);
            Prop p = prop(parts[0]);
            if (p == null) {
                throw new KDException("No field " + f.trim() + " in " + name);
            } else if (p.entry != null) {
                nested.computeIfAbsent(p, k -> new ArrayList<>()).add(parts.length > 1 ? parts[1] : null);
            } else {
                s.add(p);
            }
        }
        nested.forEach((p, rest) -> s.add(new Prop(p.name, p.type, p.column, null,
            rest.contains(null) ? p.entry : p.entry.sub(rest))));
        return s;
    }
}
