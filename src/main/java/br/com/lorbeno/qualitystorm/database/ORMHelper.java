/*
 * Opens the app's SQLite database through SQLiteOpenHelper, building a new schema from the create
 * script for the current version or stepping an existing one forward through the migration
 * scripts. After either path it resets the last sync time and raises a static flag that other code
 * can read and clear.
 */
package br.com.lorbeno.qualitystorm.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

public class ORMHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "cm_cq";
    public static final int DB_VERSION_CURRENT = 415;

    /**
     * Set to true only by onCreate and onUpgrade here, and it stays true until
     * setWasDatabaseChanged(false) is called.
     */
    private static boolean wasDatabaseChanged;

    public static boolean wasDatabaseChanged() {
        return wasDatabaseChanged;
    }

    public static void setWasDatabaseChanged(boolean wasDatabaseChanged) {
        ORMHelper.wasDatabaseChanged = wasDatabaseChanged;
    }

    /**
     * Protected, so ORMManager in this package constructs it, and the application singleton serves
     * as the context.
     */
    protected ORMHelper() {
        super(AppBase.getInstance(), DB_NAME, null, DB_VERSION_CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        ORMMigration.loadAndRunSqlScripts(db, ORMMigration.ScriptsType.CREATE, DB_VERSION_CURRENT);
        AppBase.getInstance().resetLastSyncDatetime(AppBase.getInstance());
        wasDatabaseChanged = true;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ORMMigration.loadAndRunSqlScripts(db, ORMMigration.ScriptsType.MIGRATION, oldVersion, newVersion);
        AppBase.getInstance().resetLastSyncDatetime(AppBase.getInstance());
        wasDatabaseChanged = true;
        QLog.i(ORMHelper.class, "Database upgraded from " + oldVersion + " to " + newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        QLog.i(ORMHelper.class, "Database opened.");
    }

}
