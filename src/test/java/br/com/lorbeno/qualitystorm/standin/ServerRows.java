package br.com.lorbeno.qualitystorm.standin;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Field;
import java.util.List;

/** Reads what the stand-in server holds, for tests that check what the app sent. */
public final class ServerRows {
    private ServerRows() {
    }

    public static List<ObjectNode> rows(StandInServer server, String table) throws Exception {
        Field f = StandInServer.class.getDeclaredField("store");
        f.setAccessible(true);
        return ((Store) f.get(server)).table(table);
    }
}
