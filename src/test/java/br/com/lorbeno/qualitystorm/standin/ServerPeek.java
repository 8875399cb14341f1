package br.com.lorbeno.qualitystorm.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Reads the stand-in server's store from tests, and makes it forget its sessions (as a server restart would). */
public final class ServerPeek {
    private ServerPeek() {
    }

    private static Store store(StandInServer server) {
        try {
            // The field is looked up by name; if the lookup fails, every helper throws
            // AssertionError instead of a checked exception.
            Field field = StandInServer.class.getDeclaredField("store");
            field.setAccessible(true);
            return (Store) field.get(server);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static List<ObjectNode> rows(StandInServer server, String table) {
        Store store = store(server);
        synchronized (store) {
            // The list is copied so callers can iterate it after the lock is released; the row
            // objects in it are the store's own, not copies.
            return new ArrayList<>(store.table(table));
        }
    }

    public static void forgetTokens(StandInServer server) {
        Store store = store(server);
        synchronized (store) {
            store.tokens.clear();
        }
    }

    /** Changes one field of a row, as the web back office would (updated_at moves on). */
    public static void update(StandInServer server, String table, int id, String field, Object value) {
        Store store = store(server);
        synchronized (store) {
            ObjectNode row = store.byId(table, id);
            row.set(field, Store.M.valueToTree(value));
            row.put("updated_at", Store.now());
        }
    }

    /** Adds a row (field, value, field, value...), as the web back office or another device would; returns its id. */
    public static int insert(StandInServer server, String table, Object... fieldsAndValues) {
        Store store = store(server);
        synchronized (store) {
            ObjectNode row = store.insert(table);
            // Each inserted row gets a new field timestamp from the store before the given fields
            // are set.
            row.put("field_timestamp", store.newFt());
            // Arguments are read in name/value pairs; an odd count makes the last name's value
            // lookup run past the array and throw.
            for (int i = 0; i < fieldsAndValues.length; i += 2) {
                row.set((String) fieldsAndValues[i], Store.M.valueToTree(fieldsAndValues[i + 1]));
            }
            return row.get("id").asInt();
        }
    }

    /** While on, the server loses each photo as it is uploaded (row and bytes), as a storage failure would. */
    public static void loseFotos(StandInServer server, boolean on) {
        store(server).loseFotos = on;
    }
}
