/*
 * Runs SQL script assets against the database inside the helper callbacks: a single create script
 * for a new database, or one script per version step for an upgrade, each in its own transaction.
 * Java steps implementing SQLMicrationScript are registered in a static list and matched to a step
 * by their from and to versions, running after that step's SQL and inside the same transaction.
 * resetTables clears the sync time and deletes the database file with its sidecars.
 */
package br.com.lorbeno.qualitystorm.database;

import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.database.migration.DbSchema350To351;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ORMMigration {

    enum ScriptsType {
        CREATE(0), MIGRATION(1);

        int scriptType;

        ScriptsType(int scriptType) {
            this.scriptType = scriptType;
        }
    }

    private static List<SQLMicrationScript> listExternalMigrationScripts;

    static {
        listExternalMigrationScripts = new LinkedList<>();
        listExternalMigrationScripts.add(new DbSchema350To351());
    }

    public static synchronized void resetTables() {
        AppBase.getInstance().resetLastSyncDatetime(AppBase.getInstance());
        ORMManager.deleteORMFile();
    }

    /**
     * CREATE reads the target version from args[0], and MIGRATION reads old and new versions from
     * args[0] and args[1], e.g. 350 to 352 loads migrate_350_to_351.sql and migrate_351_to_352.sql
     * and attaches DbSchema350To351 to the first.
     */
    public static void loadAndRunSqlScripts(SQLiteDatabase db, ScriptsType type, int... args) {
        List<String> listSqlScriptPaths = new LinkedList<>();
        Map<String, SQLMicrationScript> mapExternalScripts = new HashMap<>();

        switch (type) {
            case CREATE: {
                listSqlScriptPaths.add(String.format("migration_scripts/create_db_%s.sql", args[0]));

                break;
            }

            case MIGRATION: {
                for (int scriptVersion = args[0]; scriptVersion < args[1]; scriptVersion++) {
                    String sqlScriptPath = String.format("migration_scripts/migrate_%s_to_%s.sql", scriptVersion, scriptVersion + 1);

                    listSqlScriptPaths.add(sqlScriptPath);

                    for (SQLMicrationScript externalScript : listExternalMigrationScripts) {
                        if (externalScript.getFromDbVersion() == scriptVersion && externalScript.getToDbVersion() == scriptVersion + 1) {
                            mapExternalScripts.put(sqlScriptPath, externalScript);
                        }
                    }
                }

                break;
            }
        }

        for (int sqlScriptIndex = 0; sqlScriptIndex < listSqlScriptPaths.size(); sqlScriptIndex++) {
            String sqlScriptPath = listSqlScriptPaths.get(sqlScriptIndex);
            List<String> sqlStatements = FileUtils.linesFromAssetFile(sqlScriptPath);

            // A script with no lines is skipped along with any Java step attached to it.
            if (!sqlStatements.isEmpty()) {
                db.beginTransaction();

                try {
                    for (int sqlIndex = 0; sqlIndex < sqlStatements.size(); sqlIndex++) {
                        String sql = sqlStatements.get(sqlIndex);

                        // Each line is run as one statement, and blank lines and lines starting
                        // with "--" are skipped.
                        if (!sql.isEmpty() && !sql.startsWith("--")) {
                            QLog.d(ORMMigration.class, String.format("[SQLITE MIGRATION] (%s, %s): %s", sqlScriptPath, sqlIndex + 1, sql));

                            db.execSQL(sql);
                        }
                    }

                    if (mapExternalScripts.containsKey(sqlScriptPath)) {
                        // On a false result an error toast is shown and the app restarted;
                        // returning before setTransactionSuccessful makes the finally block roll
                        // this step back, and no later script runs.
                        if (!mapExternalScripts.get(sqlScriptPath).exec()) {
                            Toasty.error(AppBase.getInstance(), "Não foi possível atualizar a versão do aplicativo.", Toast.LENGTH_LONG).show();

                            AppBase.getInstance().restartApp(true);

                            return;
                        }
                    }

                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();

                    throw new RuntimeException(e);
                } finally {
                    db.endTransaction();
                }
            }
        }
    }

}
