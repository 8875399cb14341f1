package br.com.lorbeno.qualitystorm.database;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The database the app creates on a fresh install (migration_scripts/create_db_415.sql) holds every entity's table and columns. */
@RunWith(RobolectricTestRunner.class)
public class SchemaTest {

    @Test
    public void freshInstallCreatesEveryEntityTableWithItsColumns() throws Exception {
        AppHost.run(600); // the app finishes starting (it registers its connectivity receiver after 500 ms)
        SQLiteDatabase db = ORMManager.getInstance().getDatabase();
        List<String> missing = new ArrayList<>();
        int tables = 0;
        for (Class<?> type : entityClasses()) {
            // Each entity needs an accessible no-arg constructor, or reflection throws and the
            // test fails. The instance is used only for its table name and column names.
            ORMEntity<?> entity = (ORMEntity<?>) type.getDeclaredConstructor().newInstance();
            Set<String> columns = new HashSet<>();
            // A table that does not exist gives an empty cursor rather than an error, so all of
            // its declared columns end up in missing.
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + entity.getTableName() + ")", null)) {
                while (cursor.moveToNext()) {
                    columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            for (String column : entity.getTableColumnsName()) {
                if (!columns.contains(column)) {
                    missing.add(entity.getTableName() + "." + column);
                }
            }
            tables++;
        }
        // Without this floor, a scan that found no classes would pass, since missing would also be
        // empty.
        assertTrue("entities found: " + tables, tables > 40);
        assertTrue("missing: " + missing, missing.isEmpty());
    }

    private static List<Class<?>> entityClasses() throws ClassNotFoundException {
        List<Class<?>> result = new ArrayList<>();
        String[] packages = {"br.com.lorbeno.qualitystorm.database.entities", "br.com.lorbeno.qualitystorm.database.entities.base"};
        for (String pkg : packages) {
            // The path is relative to the working directory. Names containing $ are skipped, which
            // drops nested and anonymous classes.
            File[] files = new File("target/classes/" + pkg.replace('.', '/')).listFiles((dir, name) -> name.endsWith(".class") && !name.contains("$"));
            for (File file : files) {
                Class<?> type = Class.forName(pkg + "." + file.getName().replace(".class", ""));
                // Abstract classes are skipped because the constructor call above could not
                // instantiate them.
                if (type.isAnnotationPresent(TableAttribute.class) && !Modifier.isAbstract(type.getModifiers())) {
                    result.add(type);
                }
            }
        }
        return result;
    }
}
