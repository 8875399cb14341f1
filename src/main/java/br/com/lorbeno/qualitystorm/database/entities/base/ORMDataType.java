/*
 * Lists the column data types used in TableColumnAttribute; each one carries the text held in
 * dbType.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

public enum ORMDataType {
    BOOLEAN("BOOLEAN"),
    REAL("REAL"),
    INTEGER("INTEGER"),
    TEXT("TEXT"),
    LONG("LONG"),
    BLOB("BLOB"),
    JSON("JSON");

    private String dbType;

    ORMDataType(String type) {
        this.dbType = type;
    }

    /**
     * Uses a case-sensitive exact match on dbType; unknown or null input yields null.
     */
    public static ORMDataType cast(String check) {
        for (ORMDataType t : ORMDataType.values()) {
            if (t.dbType.equals(check)) {
                return t;
            }
        }
        return null;
    }

}
