// Stand-in of the host platform: entity types read from every metadata/*.entity resource on the classpath.
package kd.bos.entity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType.Prop;
import kd.bos.exception.KDException;

public class EntityMetadataCache {
    private static final List<String> TYPES = Arrays.asList("text", "int", "long", "decimal", "date", "bool");
    private static Map<String, MainEntityType> entities;

    public static MainEntityType getDataEntityType(String entity) {
        MainEntityType t = all().get(entity);
        if (t == null) {
            throw new KDException("No metadata for entity " + entity);
        }
        return t;
    }

    public static MainEntityType getSubDataEntityType(String entity, Collection<String> fields) {
        return (MainEntityType) getDataEntityType(entity).sub(fields);
    }

    public static List<Map<String, Object>> getDataEntityOperate(String entity) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (String op : getDataEntityType(entity).operations) {
            Map<String, Object> m = new HashMap<>();
            m.put("key", op);
            ops.add(m);
        }
        return ops;
    }

    /** Every entity, by number. */
    public static synchronized Map<String, MainEntityType> all() {
        if (entities == null) {
            Map<String, MainEntityType> m = new LinkedHashMap<>();
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                for (URL dir : Collections.list((cl != null ? cl : EntityMetadataCache.class.getClassLoader()).getResources("metadata"))) {
                    List<String> names;
                    if ("jar".equals(dir.getProtocol())) {
                        names = ((JarURLConnection) dir.openConnection()).getJarFile().stream().map(e -> e.getName())
                            .filter(n -> n.startsWith("metadata/")).map(n -> n.substring(9)).collect(Collectors.toList());
                    } else {
                        try (Stream<Path> files = Files.list(Paths.get(dir.toURI()))) {
                            names = files.map(f -> f.getFileName().toString()).collect(Collectors.toList());
                        }
                    }
                    for (String n : names) {
                        if (n.endsWith(".entity")) {
                            try (BufferedReader r = new BufferedReader(new InputStreamReader(new URL(dir.toString().replaceAll("/$", "") + "/" + n).openStream(), StandardCharsets.UTF_8))) {
                                String number = n.substring(0, n.length() - 7);
                                m.put(number, parse(number, r.lines().collect(Collectors.toList())));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new KDException("Cannot read entity metadata: " + e, e);
            }
            entities = m;
        }
        return entities;
    }

    private static MainEntityType parse(String number, List<String> lines) {
        MainEntityType main = new MainEntityType(number);
        main.pkCol = "fid";
        main.add(new Prop("id", "long", "fid", null, null));
        DynamicObjectType[] levels = {main, null, null, null};
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            DynamicObjectType cur = levels[(line.length() - line.stripLeading().length()) / 2];
            String[] tk = text.split("\\s+");
            String type = tk.length > 1 ? tk[1] : "";
            if (TYPES.contains(type) || type.startsWith("ref:")) {
                String ref = type.startsWith("ref:") ? type.substring(4) : null;
                String column = tk[0].equalsIgnoreCase("id") ? cur.pkCol
                    : tk.length > 2 ? tk[2] : "f" + tk[0].toLowerCase() + (ref != null ? "id" : "");
                cur.add(new Prop(tk[0], ref != null ? "ref" : type, column, ref, null));
            } else if (tk[0].equals("table")) {
                cur.table = type;
            } else if (tk[0].equals("class")) {
                cur.className = type;
            } else if (tk[0].equals("plugin")) {
                cur.plugin = type;
            } else if (tk[0].equals("operations")) {
                cur.operations = Arrays.asList(tk).subList(1, tk.length);
            } else if (tk[0].equals("entry") || tk[0].equals("subentry")) {
                boolean entry = tk[0].equals("entry");
                DynamicObjectType e = new DynamicObjectType(type);
                e.table = tk[2];
                e.className = tk.length > 3 ? tk[3] : null;
                e.pkCol = entry ? "fentryid" : "fdetailid";
                e.parentCol = entry ? "fid" : "fentryid";
                e.add(new Prop("id", "long", e.pkCol, null, null));
                e.add(new Prop("seq", "int", "fseq", null, null));
                cur.add(new Prop(type, "entry", null, null, e));
                levels[(line.length() - line.stripLeading().length()) / 2 + 1] = e;
            } else {
                throw new KDException("Bad line in metadata of " + number + ": " + line);
            }
        }
        return main;
    }
}
