/*
 * Java-coded schema step between two versions; a false result from exec aborts the migration.
 */
package br.com.lorbeno.qualitystorm.database;

public interface SQLMicrationScript {
    int getFromDbVersion();

    int getToDbVersion();

    boolean exec();
}
