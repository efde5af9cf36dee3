// Stand-in of the host platform: the engine behind DB and the ORM helpers: one H2 database (system property
// kd.db.url), tables made from the entity metadata, select/filter compiling, load, save and delete.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.db.SqlParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class Orm {
    private static final ThreadLocal<Connection> CONN = new ThreadLocal<>();
    private static final Pattern ITEM = Pattern.compile("(?is)\\s*(.*?)(?:\\s+(?:as\\s+)?([A-Za-z_]\\w*))?\\s*");
    private static final Pattern TERM = Pattern.compile("\\s*([+-]?)\\s*([\\w.]+)");
    private static final List<String> OPS = Arrays.asList("=", "!=", "<>", ">", "<", ">=", "<=");
    private static volatile Connection keeper;

    // ---- connection and tables

    private static Connection conn() throws SQLException {
        if (keeper == null) {
            init();
        }
        Connection c = CONN.get();
        if (c == null || c.isClosed()) {
            c = open();
            CONN.set(c);
        }
        return c;
    }

    private static Connection open() throws SQLException {
        return DriverManager.getConnection(System.getProperty("kd.db.url", "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1"));
    }

    private static synchronized void init() throws SQLException {
        if (keeper != null) {
            return;
        }
        Connection c = open();
        try (Statement st = c.createStatement()) {
            st.execute("CREATE SEQUENCE IF NOT EXISTS kd_id START WITH 1000000000");
            for (MainEntityType t : EntityMetadataCache.all().values()) {
                createTable(st, t);
            }
        }
        keeper = c;
    }

    private static void createTable(Statement st, DynamicObjectType t) throws SQLException {
        String alter = "ALTER TABLE " + t.table + " ADD COLUMN IF NOT EXISTS ";
        st.execute("CREATE TABLE IF NOT EXISTS " + t.table + " (" + t.pkCol + ("text".equals(t.prop("id").type) ? " VARCHAR" : " BIGINT") + " PRIMARY KEY)");
        if (t.parentCol != null) {
            st.execute(alter + t.parentCol + " BIGINT");
            st.execute("CREATE INDEX IF NOT EXISTS " + t.table + "_p ON " + t.table + " (" + t.parentCol + ")");
        }
        for (Prop p : t.props.values()) {
            if (p.entry != null) {
                createTable(st, p.entry);
            } else if (!p.column.equalsIgnoreCase(t.pkCol)) {
                st.execute(alter + p.column + " " + sqlType(p.type));
            }
        }
    }

    private static String sqlType(String type) {
        switch (type) {
            case "int": return "INT DEFAULT 0";
            case "long": case "ref": return "BIGINT DEFAULT 0";
            case "decimal": return "DECIMAL(28,10) DEFAULT 0";
            case "date": return "TIMESTAMP";
            case "bool": return "CHAR(1) DEFAULT '0'";
            default: return "VARCHAR";
        }
    }

    // ---- plain SQL

    public static void exec(String sql, List<?> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static void batch(String sql, List<Object[]> rows) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            for (Object[] row : rows) {
                bind(ps, Arrays.asList(row));
                ps.addBatch();
            }
            ps.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " in: " + sql, e);
        }
    }

    public static List<Object[]> rows(String sql, List<?> params) {
        try (PreparedStatement ps = conn().prepareStatement(sql)) {
            bind(ps, params);
            List<Object[]> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    out.add(row);
                }
            }
            return out;
        } catch (SQLException e) {
            throw new KDException(e.getMessage() + " in: " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            v = v instanceof SqlParameter ? ((SqlParameter) v).getValue() : v;
            v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            v = v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v;
            v = v instanceof Date && !(v instanceof java.sql.Date) ? new Timestamp(((Date) v).getTime()) : v;
            ps.setObject(i + 1, v);
        }
    }

    /** A value as the given field type holds it (text String, int Integer, long/ref Long, decimal BigDecimal, date Date, bool Boolean); a ref may also hold its row. */
    public static Object convert(String type, Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject && !"ref".equals(type)) {
            v = ((DynamicObject) v).getPkValue();
        }
        String s = v.toString().trim();
        switch (type) {
            case "text":
                return v instanceof String ? v : v.toString();
            case "int":
                return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? 0 : new BigDecimal(s).intValue();
            case "long":
            case "ref":
                return v instanceof DynamicObject ? v : v instanceof Number ? ((Number) v).longValue() : s.isEmpty() ? 0L : new BigDecimal(s).longValue();
            case "decimal":
                return v instanceof BigDecimal ? v : s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "date":
                return v instanceof Date && v.getClass() != Date.class ? new Date(((Date) v).getTime()) : v;
            case "bool":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : s.equals("1") || s.equalsIgnoreCase("true");
            default:
                return v;
        }
    }

    // ---- select and filter compiling

    /** One query over an entity: joins for entries, sub-entries and references as the dotted paths need them. */
    private static final class Query {
        final DynamicObjectType root;
        final StringBuilder from;
        final Map<String, String> joins = new LinkedHashMap<>();
        final List<Object> params = new ArrayList<>();

        Query(DynamicObjectType root) {
            this.root = root;
            from = new StringBuilder(root.table + " t0");
        }

        /** The SQL column of a path, as a Prop named by the path. */
        Prop col(String path) {
            String[] segs = path.trim().split("\\.");
            DynamicObjectType t = root;
            String alias = "t0";
            String key = "";
            for (int i = 0; i < segs.length; i++) {
                Prop p = t.prop(segs[i]);
                boolean last = i == segs.length - 1;
                boolean idOfRef = p != null && p.ref != null && i == segs.length - 2 && segs[i + 1].matches("(?i)id|masterid");
                if (p != null && p.entry == null && (last || idOfRef)) {
                    return new Prop(path.trim(), p.type, alias + "." + p.column, p.ref, null);
                }
                if (p == null || last || p.entry == null && p.ref == null) {
                    throw new KDException("No field " + path + " in " + root.name);
                }
                DynamicObjectType next = p.entry != null ? p.entry : EntityMetadataCache.getDataEntityType(p.ref);
                key += "." + p.name.toLowerCase();
                String a = joins.get(key);
                if (a == null) {
                    a = "t" + (joins.size() + 1);
                    joins.put(key, a);
                    from.append(" LEFT JOIN ").append(next.table).append(' ').append(a).append(" ON ").append(a).append('.')
                        .append(p.entry != null ? next.parentCol : next.pkCol).append(" = ").append(alias).append('.')
                        .append(p.entry != null ? t.pkCol : p.column);
                }
                alias = a;
                t = next;
            }
            throw new KDException("No field " + path);
        }

        String where(QFilter[] filters) {
            List<String> parts = new ArrayList<>();
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                if (f != null) {
                    parts.add(cond(f));
                }
            }
            return parts.isEmpty() ? "" : " WHERE " + String.join(" AND ", parts);
        }

        String cond(QFilter f) {
            StringBuilder sb = new StringBuilder("(");
            String op = f.getCP() == null ? null : f.getCP().trim().toLowerCase();
            if (op == null) {
                sb.append(f.getProperty());
                params.addAll(values(f.getValue()));
            } else if (op.equals("in") || op.equals("not in")) {
                Prop c = col(f.getProperty());
                List<Object> vals = values(f.getValue());
                if (vals.isEmpty()) {
                    sb.append(op.equals("in") ? "1=0" : "1=1");
                } else {
                    sb.append(c.column).append(op.equals("in") ? " IN (" : " NOT IN (").append(marks(vals.size())).append(')');
                    vals.forEach(v -> params.add(convert(c.type, v)));
                }
            } else if (OPS.contains(op)) {
                Prop c = col(f.getProperty());
                if (f.getValue() == null) {
                    sb.append(c.column).append(op.equals("=") ? " IS NULL" : " IS NOT NULL");
                } else {
                    sb.append(c.column).append(' ').append(op.equals("!=") ? "<>" : op).append(" ?");
                    params.add(convert(c.type, f.getValue()));
                }
            } else {
                // Operators other than the comparisons and in/not in, such as like or is null,
                // throw here, unlike the platform's query filters, which accept them.
                throw new KDException("Unsupported filter operator " + op);
            }
            for (QFilter n : f.getNests()) {
                sb.append(" AND ").append(cond(n));
            }
            return sb.append(')').toString();
        }

        String order(String orderBy) {
            if (orderBy == null || orderBy.trim().isEmpty()) {
                return "";
            }
            List<String> parts = new ArrayList<>();
            for (String item : orderBy.split(",")) {
                String[] tk = item.trim().split("\\s+");
                parts.add(col(tk[0]).column + (tk.length > 1 && tk[1].equalsIgnoreCase("desc") ? " DESC" : ""));
            }
            return " ORDER BY " + String.join(", ", parts);
        }
    }

    private static List<Object> values(Object v) {
        if (v instanceof Collection) {
            return new ArrayList<>((Collection<?>) v);
        }
        return v instanceof Object[] ? Arrays.asList((Object[]) v) : v == null ? new ArrayList<>() : Collections.singletonList(v);
    }

    private static String marks(int n) {
        return String.join(",", Collections.nCopies(n, "?"));
    }

    private static Object constant(String term) {
        if (term.matches("\\d+L")) {
            return Long.valueOf(term.substring(0, term.length() - 1));
        }
        return term.matches("\\d+\\.\\d*") ? new BigDecimal(term) : term.matches("\\d+") ? Integer.valueOf(term) : null;
    }

    private static String wider(String a, String b) {
        return a.equals("decimal") || b.equals("decimal") ? "decimal" : a.equals("int") && b.equals("int") ? "int" : "long";
    }

    /**
     * Rows of a select over an entity, its columns added to columns (Prop.column is null for a constant): a column is
     * named by its alias (with or without "as") or by the path as written, and is a path, a constant ('R', 0, 0L, 0.0)
     * or a sum/difference of paths and numbers. One row per entry row when entry fields are selected or filtered.
     */
    public static List<Object[]> select(String entity, String select, QFilter[] filters, String orderBy, List<Prop> columns) {
        Query q = new Query(EntityMetadataCache.getDataEntityType(entity));
        List<Object> constants = new ArrayList<>();
        for (String item : select.split(",")) {
            Matcher m = ITEM.matcher(item);
            if (!m.matches() || item.trim().isEmpty()) {
                continue;
            }
            String expr = m.group(1).trim();
            Object constant = null;
            String sql = null;
            String type = "text";
            String ref = null;
            if (expr.startsWith("'")) {
                constant = expr.substring(1, expr.length() - 1).replace("''", "'");
            } else {
                List<String> terms = new ArrayList<>();
                Matcher t = TERM.matcher(expr);
                while (t.find()) {
                    Object c = constant(t.group(2));
                    Prop p = c == null ? q.col(t.group(2)) : null;
                    String ty = c == null ? p.type : c instanceof BigDecimal ? "decimal" : c instanceof Long ? "long" : "int";
                    if (terms.isEmpty()) {
                        type = ty;
                        constant = c;
                        sql = c == null ? p.column : null;
                        ref = c == null ? p.ref : null;
                    } else {
                        type = wider(type, ty);
                    }
                    terms.add(t.group(1) + (c != null ? t.group(2).replace("L", "") : "COALESCE(" + p.column + ", 0)"));
                }
                if (terms.size() > 1 || terms.get(0).startsWith("-")) {
                    sql = "(" + String.join(" ", terms) + ")";
                    type = wider(type, "int");
                    constant = null;
                    ref = null;
                }
            }
            columns.add(new Prop(m.group(2) != null ? m.group(2) : expr, type, sql, ref, null));
            constants.add(constant);
        }
        String where = q.where(filters);
        String order = q.order(orderBy);
        String list = columns.stream().filter(c -> c.column != null).map(c -> c.column).collect(Collectors.joining(", "));
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows("SELECT " + (list.isEmpty() ? "1" : list) + " FROM " + q.from + where + order, q.params)) {
            Object[] row = new Object[columns.size()];
            for (int i = 0, k = 0; i < row.length; i++) {
                Prop c = columns.get(i);
                row[i] = c.column == null ? constants.get(i) : convert(c.type, r[k++]);
            }
            out.add(row);
        }
        return out;
    }

    /** The rows of select as data objects whose properties are the columns. */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        List<Prop> columns = new ArrayList<>();
        List<Object[]> rows = select(entity, select, filters, orderBy, columns);
        DynamicObjectType meta = new DynamicObjectType(entity);
        columns.forEach(meta::add);
        DynamicObjectCollection out = new DynamicObjectCollection(meta, null);
        for (Object[] r : rows) {
            DynamicObject o = new DynamicObject(meta);
            for (int i = 0; i < r.length; i++) {
                o.values.put(columns.get(i).name.toLowerCase(), r[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** Primary keys of the entity's rows matching the filters (each once, in order). */
    public static List<Object> ids(DynamicObjectType t, QFilter[] filters, String orderBy) {
        Query q = new Query(t);
        String where = q.where(filters);
        String order = q.order(orderBy);
        Set<Object> ids = new LinkedHashSet<>();
        for (Object[] r : rows("SELECT t0." + t.pkCol + " FROM " + q.from + where + order, q.params)) {
            ids.add(convert(t.prop("id").type, r[0]));
        }
        return new ArrayList<>(ids);
    }

    // ---- load, save, delete

    /** A new row of the type (its row class when the metadata names one); with defaults: zero numbers, false flags, empty entries. */
    public static DynamicObject newInstance(DynamicObjectType type, boolean defaults) {
        DynamicObjectType t = type.base;
        DynamicObject o;
        try {
            o = t.className == null ? new DynamicObject(t)
                : (DynamicObject) Class.forName(t.className).getConstructor(DynamicObjectType.class).newInstance(t);
        } catch (ReflectiveOperationException e) {
            throw new KDException("Cannot create " + t.className + ": " + e, e);
        }
        for (Prop p : defaults ? t.props.values() : new ArrayList<Prop>()) {
            if (p.entry != null) {
                o.entries(p.name);
            } else if (p.type.matches("int|long|decimal|bool") && !p.name.equalsIgnoreCase("id")) {
                o.values.put(p.name.toLowerCase(), convert(p.type, 0));
            }
        }
        return o;
    }

    /** Headers (with entries) matching the filters; select names the fields to load ("entry.field" for entry fields; empty: all). */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
        return loadByIds(select == null || select.trim().isEmpty() ? t : t.sub(Arrays.asList(select.split(","))), ids(t, filters, orderBy));
    }

    /** Rows by primary key, in the order of ids, with the fields of type (a full or sub type). */
    public static DynamicObject[] loadByIds(DynamicObjectType type, List<?> ids) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject o : loadRows(type, ids, null)) {
            byId.put(o.getPkValue(), o);
        }
        List<DynamicObject> found = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = byId.get(convert(type.prop("id").type, id));
            if (o != null && !found.contains(o)) {
                found.add(o);
            }
        }
        for (Prop p : type.props.values()) {
            if (p.entry != null) {
                loadEntry(p, found);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    /** Loads the rows of an entry (and its loaded sub-entries) into the parents' collections. */
    static void loadEntry(Prop entry, List<DynamicObject> parents) {
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        parents.forEach(o -> {
            o.entries(entry.name);
            byId.put(o.getPkValue(), o);
        });
        List<DynamicObject> rows = loadRows(entry.entry, new ArrayList<>(byId.keySet()), (row, parentId) -> byId.get(parentId).entries(entry.name).add(row));
        for (Prop p : entry.entry.props.values()) {
            if (p.entry != null) {
                loadEntry(p, rows);
            }
        }
    }

    private static List<DynamicObject> loadRows(DynamicObjectType t, List<?> keys, java.util.function.BiConsumer<DynamicObject, Object> toParent) {
        List<DynamicObject> out = new ArrayList<>();
        if (keys.isEmpty()) {
            return out;
        }
        List<Prop> fields = t.props.values().stream().filter(p -> p.entry == null).collect(Collectors.toList());
        String sql = "SELECT " + fields.stream().map(p -> p.column).collect(Collectors.joining(", ")) + ", " + (toParent != null ? t.parentCol : "1")
            + " FROM " + t.table + " WHERE " + (toParent != null ? t.parentCol : t.pkCol) + " IN (" + marks(keys.size()) + ")"
            + (t.parentCol != null ? " ORDER BY fseq, " + t.pkCol : "");
        for (Object[] r : rows(sql, keys)) {
            DynamicObject o = newInstance(t, false);
            for (int i = 0; i < fields.size(); i++) {
                o.values.put(fields.get(i).name.toLowerCase(), convert(fields.get(i).type, r[i]));
            }
            o.stored = true;
            if (toParent != null) {
                toParent.accept(o, convert("long", r[fields.size()]));
            }
            out.add(o);
        }
        return out;
    }

    /** Inserts (new id, or 0: a new id is made) or updates the row's loaded/set fields, then syncs its loaded entries. */
    public static void save(DynamicObject o) {
        DynamicObjectType t = o.getDataEntityType();
        if (t.table == null) {
            throw new KDException("Not a row of an entity: " + t.name);
        }
        Object id = o.values.get("id");
        if (id == null || id.equals(0L) || id.equals("")) {
            id = "text".equals(t.prop("id").type) ? ID.genStringId() : (Object) ID.genLongId();
            o.values.put("id", id);
        }
        DynamicObject parent = o.getParent();
        if (parent != null && o.getInt("seq") == 0) {
            o.values.put("seq", o.owner.indexOf(o) + 1);
        }
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        o.values.forEach((k, v) -> {
            Prop p = t.prop(k);
            if (p.entry == null && !k.equals("id")) {
                cols.add(p.column);
                vals.add(v);
            }
        });
        if (parent != null) {
            cols.add(t.parentCol);
            vals.add(parent.getPkValue());
        }
        if (!rows("SELECT 1 FROM " + t.table + " WHERE " + t.pkCol + " = ?", Collections.singletonList(id)).isEmpty()) {
            if (!cols.isEmpty()) {
                vals.add(id);
                exec("UPDATE " + t.table + " SET " + String.join(" = ?, ", cols) + " = ? WHERE " + t.pkCol + " = ?", vals);
            }
        } else {
            cols.add(0, t.pkCol);
            vals.add(0, id);
            exec("INSERT INTO " + t.table + " (" + String.join(", ", cols) + ") VALUES (" + marks(cols.size()) + ")", vals);
        }
        o.stored = true;
        for (Prop p : t.props.values()) {
            DynamicObjectCollection coll = p.entry == null ? null : (DynamicObjectCollection) o.values.get(p.name.toLowerCase());
            if (coll != null) {
                List<Object> keep = coll.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
                List<Object> gone = new ArrayList<>();
                for (Object[] r : rows("SELECT " + p.entry.pkCol + " FROM " + p.entry.table + " WHERE " + p.entry.parentCol + " = ?", Collections.singletonList(id))) {
                    if (!keep.contains(convert("long", r[0]))) {
                        gone.add(r[0]);
                    }
                }
                delete(p.entry, gone);
                for (DynamicObject row : coll) {
                    row.owner = coll;
                    save(row);
                }
            }
        }
    }

    /** Deletes rows by primary key with their entry and sub-entry rows. */
    public static void delete(DynamicObjectType t, List<?> ids) {
        if (!ids.isEmpty()) {
            deleteWhere(t.base, t.pkCol + " IN (" + marks(ids.size()) + ")", ids);
        }
    }

    private static void deleteWhere(DynamicObjectType t, String where, List<?> ids) {
        for (Prop p : t.props.values()) {
            if (p.entry != null) {
                deleteWhere(p.entry, p.entry.parentCol + " IN (SELECT " + t.pkCol + " FROM " + t.table + " WHERE " + where + ")", ids);
            }
        }
        exec("DELETE FROM " + t.table + " WHERE " + where, ids);
    }
}
