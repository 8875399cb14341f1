// Stand-in for the app's backend server: the in-memory store, loaded from seed.json.
package br.com.lorbeno.qualitystorm.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Tables of JSON rows keyed by name. Keys starting with "_" are server-only and never sent.
 * Date-times are local time 'yyyy-MM-dd HH:mm:ss'; field_timestamp values are epoch ms.
 */
public class Store {

    static final ObjectMapper M = new ObjectMapper();
    static final DateTimeFormatter DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Map<String, List<ObjectNode>> tables = new LinkedHashMap<>();
    final Map<String, Integer> seq = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Long, byte[]> fotoBytes = new HashMap<>();
    /** For tests: the storage loses each photo as it is uploaded. */
    volatile boolean loseFotos;
    final List<byte[]> debugFiles = new ArrayList<>();
    ObjectNode meta = M.createObjectNode();
    private long lastFt;

    static Store load(String seedPath) throws IOException {
        JsonNode seed;
        Path p = seedPath == null ? null : Path.of(seedPath);
        if (p != null && Files.exists(p)) {
            seed = M.readTree(p.toFile());
        } else {
            try (InputStream in = Store.class.getResourceAsStream("/seed.json")) {
                if (in == null) {
                    throw new IOException("seed not found: " + seedPath);
                }
                seed = M.readTree(in);
            }
        }
        Store st = new Store();
        for (Iterator<Map.Entry<String, JsonNode>> it = seed.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isArray()) {
                for (JsonNode row : e.getValue()) {
                    st.table(e.getKey()).add((ObjectNode) row);
                }
            } else {
                st.meta.set(e.getKey(), e.getValue());
            }
        }
        return st;
    }

    List<ObjectNode> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    int nextId(String name) {
        int max = seq.computeIfAbsent(name, k -> {
            int m = 0;
            for (ObjectNode row : table(k)) {
                m = Math.max(m, row.path("id").asInt(0));
            }
            return m;
        });
        seq.put(name, max + 1);
        return max + 1;
    }

    /** New row with a fresh id and timestamps, added to the table. */
    ObjectNode insert(String name) {
        ObjectNode row = M.createObjectNode();
        row.put("id", nextId(name));
        String now = now();
        row.put("created_at", now);
        row.put("updated_at", now);
        row.putNull("deleted_at");
        row.putNull("disabled_at");
        table(name).add(row);
        return row;
    }

    ObjectNode byId(String name, Integer id) {
        return id == null ? null : first(name, r -> r.path("id").asInt(-1) == id);
    }

    ObjectNode first(String name, Predicate<ObjectNode> p) {
        for (ObjectNode r : table(name)) {
            if (p.test(r)) {
                return r;
            }
        }
        return null;
    }

    List<ObjectNode> where(String name, Predicate<ObjectNode> p) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode r : table(name)) {
            if (p.test(r)) {
                out.add(r);
            }
        }
        return out;
    }

    ObjectNode userByLogin(String usuario) {
        return usuario == null ? null : first("users", u -> usuario.equalsIgnoreCase(s(u, "usuario")));
    }

    /** Unique, increasing epoch-ms field_timestamp for rows the server creates. */
    synchronized long newFt() {
        lastFt = Math.max(System.currentTimeMillis(), lastFt + 1);
        return lastFt;
    }

    static String now() {
        return LocalDateTime.now().format(DT);
    }

    static long toMs(String dateTime) {
        return LocalDateTime.parse(dateTime.substring(0, 19), DT).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Epoch ms of a row's updated_at (or created_at), 0 if none. */
    static long ms(JsonNode row) {
        String t = s(row, "updated_at") != null ? s(row, "updated_at") : s(row, "created_at");
        return t == null ? 0 : toMs(t);
    }

    /** Copy without server-only keys. */
    static ObjectNode pub(JsonNode row) {
        ObjectNode out = M.createObjectNode();
        row.fields().forEachRemaining(e -> {
            if (!e.getKey().startsWith("_")) {
                out.set(e.getKey(), e.getValue());
            }
        });
        return out;
    }

    static ArrayNode pubAll(List<ObjectNode> rows) {
        ArrayNode a = M.createArrayNode();
        rows.forEach(r -> a.add(pub(r)));
        return a;
    }

    static ArrayNode arr(ObjectNode n, String key) {
        JsonNode a = n.get(key);
        return a != null && a.isArray() ? (ArrayNode) a : n.putArray(key);
    }

    static String s(JsonNode n, String k) {
        JsonNode v = n == null ? null : n.get(k);
        return v == null || v.isNull() || v.isMissingNode() ? null : (v.isValueNode() ? v.asText() : v.toString());
    }

    static Integer i(JsonNode n, String k) {
        String v = s(n, k);
        if (v == null || v.isBlank() || v.equals("null")) {
            return null;
        }
        if (v.equals("true") || v.equals("false")) {
            return v.equals("true") ? 1 : 0;
        }
        return (int) Double.parseDouble(v);
    }

    static Long l(JsonNode n, String k) {
        String v = s(n, k);
        return v == null || v.isBlank() || v.equals("null") ? null : Long.valueOf(v);
    }

    static boolean isSet(JsonNode n, String k) {
        return s(n, k) != null;
    }

    static boolean active(JsonNode n) {
        return !isSet(n, "deleted_at") && !isSet(n, "disabled_at");
    }

    static boolean same(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
