// Stand-in of the host platform: parser and evaluator of the expression strings of DataSet filter/select/addField.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(\\d+(?:\\.\\d+)?[Ll]?|'(?:[^']|'')*'|[A-Za-z_][\\w.]*|==|!=|<>|>=|<=|[-+=<>(),])");

    final DataType type;
    private final Function<Object[], Object> f;

    private Expr(DataType type, Function<Object[], Object> f) {
        this.type = type;
        this.f = f;
    }

    Object eval(Object[] row) {
        return f.apply(row);
    }

    static Expr column(RowMeta meta, String name) {
        int i = meta.getFieldIndex(name);
        return new Expr(meta.getField(i).getDataType(), r -> r[i]);
    }

    static Expr parse(String s, RowMeta meta) {
        Parser p = new Parser(s, meta);
        Expr e = p.or();
        p.end();
        return e;
    }

    /** A select list: "expr [as] alias, ..."; names receives each column name. */
    static List<Expr> parseList(String s, RowMeta meta, List<String> names) {
        Parser p = new Parser(s, meta);
        List<Expr> list = new ArrayList<>();
        do {
            int start = p.pos;
            list.add(p.or());
            String name = String.join("", p.toks.subList(start, p.pos));
            if (p.kw("as") || p.pos < p.toks.size() && p.isIdent(p.toks.get(p.pos))) {
                name = p.toks.get(p.pos++);
            }
            names.add(name);
        } while (p.eat(","));
        p.end();
        return list;
    }

    static boolean isTrue(Object v) {
        return Boolean.TRUE.equals(v);
    }

    static BigDecimal bd(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString().trim());
    }

    /** Numbers compare by value whatever their class; a string against a number compares numerically when it parses. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            try {
                return bd(a).compareTo(bd(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Grouping/joining key: equal numbers give equal keys whatever their class. */
    static List<Object> key(Object[] row, int[] idx) {
        Object[] k = new Object[idx.length];
        for (int i = 0; i < idx.length; i++) {
            Object v = row[idx[i]];
            k[i] = v instanceof Number ? bd(v).stripTrailingZeros() : v;
        }
        return Arrays.asList(k);
    }

    private static boolean integral(DataType t) {
        return t == DataType.LongType || t == DataType.IntegerType;
    }

    private static final class Parser {
        final List<String> toks = new ArrayList<>();
        final RowMeta meta;
        final String src;
        int pos;

        Parser(String s, RowMeta meta) {
            this.src = s;
            this.meta = meta;
            Matcher m = TOKEN.matcher(s);
            int at = 0;
            while (at < s.length() && !s.substring(at).isBlank()) {
                if (!m.find(at) || m.start() != at) {
                    throw error();
                }
                toks.add(m.group(1));
                at = m.end();
            }
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("Bad expression at token " + pos + ": " + src);
        }

        boolean isIdent(String t) {
            return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
        }

        boolean eat(String t) {
            if (pos < toks.size() && toks.get(pos).equals(t)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean kw(String k) {
            if (pos < toks.size() && toks.get(pos).equalsIgnoreCase(k)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String k) {
            if (!kw(k)) {
                throw error();
            }
        }

        void end() {
            if (pos != toks.size()) {
                throw error();
            }
        }

        Expr or() {
            Expr e = and();
            while (kw("or")) {
                Expr l = e, r = and();
                e = new Expr(DataType.BooleanType, row -> isTrue(l.eval(row)) || isTrue(r.eval(row)));
            }
            return e;
        }

        Expr and() {
            Expr e = cmp();
            while (kw("and")) {
                Expr l = e, r = cmp();
                e = new Expr(DataType.BooleanType, row -> isTrue(l.eval(row)) && isTrue(r.eval(row)));
            }
            return e;
        }

        Expr cmp() {
            Expr l = add();
            if (kw("is")) {
                boolean not = kw("not");
                expect("null");
                return new Expr(DataType.BooleanType, row -> (l.eval(row) == null) != not);
            }
            String op = pos < toks.size() ? toks.get(pos) : "";
            if (!Arrays.asList("=", "==", "!=", "<>", ">", "<", ">=", "<=").contains(op)) {
                return l;
            }
            pos++;
            Expr r = add();
            return new Expr(DataType.BooleanType, row -> {
                Object a = l.eval(row), b = r.eval(row);
                if (a == null || b == null) {
                    return false;
                }
                int c = compare(a, b);
                switch (op) {
                    case "=": case "==": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case ">": return c > 0;
                    case "<": return c < 0;
                    case ">=": return c >= 0;
                    default: return c <= 0;
                }
            });
        }

        /**
         * Only + and - are parsed here, unlike the platform's expressions, which also take * and
         * /; in this stub those make the tokenizer throw IllegalArgumentException.
         */
        Expr add() {
            Expr e = prim();
            while (pos < toks.size() && (toks.get(pos).equals("+") || toks.get(pos).equals("-"))) {
                boolean minus = toks.get(pos++).equals("-");
                Expr l = e, r = prim();
                boolean lng = integral(l.type) && integral(r.type);
                e = new Expr(lng ? DataType.LongType : DataType.BigDecimalType, row -> {
                    Object a = l.eval(row), b = r.eval(row);
                    if (a == null || b == null) {
                        return null;
                    }
                    if (lng) {
                        long x = ((Number) a).longValue(), y = ((Number) b).longValue();
                        return minus ? x - y : x + y;
                    }
                    return minus ? bd(a).subtract(bd(b)) : bd(a).add(bd(b));
                });
            }
            return e;
        }

        Expr prim() {
            if (pos >= toks.size()) {
                throw error();
            }
            String t = toks.get(pos++);
            char c = t.charAt(0);
            if (t.equals("(")) {
                Expr e = or();
                expect(")");
                return e;
            }
            if (Character.isDigit(c)) {
                Object v = number(t);
                DataType vt = v instanceof Long ? DataType.LongType
                    : v instanceof Integer ? DataType.IntegerType : DataType.BigDecimalType;
                return new Expr(vt, row -> v);
            }
            if (c == '\'') {
                String v = t.substring(1, t.length() - 1).replace("''", "'");
                return new Expr(DataType.StringType, row -> v);
            }
            if (t.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (!isIdent(t)) {
                throw error();
            }
            return column(meta, t);
        }

        /** 0L is a Long, 0.0 a BigDecimal, 0 an Integer (a Long when too big). */
        Object number(String t) {
            if (t.endsWith("L") || t.endsWith("l")) {
                return Long.valueOf(t.substring(0, t.length() - 1));
            }
            if (t.contains(".")) {
                return new BigDecimal(t);
            }
            long n = Long.parseLong(t);
            if (n == (int) n) {
                return (int) n;
            }
            return n;
        }

        /** case when c then a [when ...] [else b] end; a BigDecimal branch makes the result BigDecimal. */
        Expr caseWhen() {
            List<Expr> conds = new ArrayList<>(), vals = new ArrayList<>();
            while (kw("when")) {
                conds.add(or());
                expect("then");
                vals.add(or());
            }
            Expr other = kw("else") ? or() : null;
            expect("end");
            List<Expr> all = new ArrayList<>(vals);
            if (other != null) {
                all.add(other);
            }
            DataType t = all.get(0).type;
            for (Expr e : all) {
                if (e.type == DataType.BigDecimalType) {
                    t = DataType.BigDecimalType;
                }
            }
            boolean dec = t == DataType.BigDecimalType;
            return new Expr(t, row -> {
                Expr chosen = other;
                for (int i = 0; i < conds.size(); i++) {
                    if (isTrue(conds.get(i).eval(row))) {
                        chosen = vals.get(i);
                        break;
                    }
                }
                Object v = chosen == null ? null : chosen.eval(row);
                return dec && v instanceof Number ? bd(v) : v;
            });
        }
    }
}
