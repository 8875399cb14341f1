/*
 * Memoizes, per entity class, the reflection results that ORMReflection computes: the table name,
 * the column names, the column holders and the declared field list. Each map is keyed by the
 * entity's runtime class, so all instances of one class share a single entry. Each getter returns
 * null on a miss. ORMReflection treats that null as the signal to compute the value and store it
 * through the matching setter.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ORMCache {
    /**
     * The value may be the empty string for a class without TableAttribute. That still counts as a
     * hit, because only null means a miss.
     */
    private static Map<Class, String> names = new HashMap<>();
    private static Map<Class, String[]> columnNames = new HashMap<>();
    private static Map<Class, ORMReflection.ORMColumnHolder[]> columnsInfo = new HashMap<>();
    /**
     * Holds the entity class's declared fields followed by ORMEntity's, as built in
     * ORMReflection.getColumnAsObject.
     */
    private static Map<Class, Field[]> fields = new HashMap<>();

    public static <T extends ORMEntity> String getName(T entity) {
        Class klass = entity.getClass();
        if (names.containsKey(klass)) {
            return names.get(klass);
        }
        return null;
    }

    /**
     * A later call for the same class replaces the earlier value.
     */
    public static <T extends ORMEntity> void setName(T entity, String name) {
        Class klass = entity.getClass();
        if (names.containsKey(klass)) {
            names.remove(klass);
        }
        names.put(klass, name);
    }

    public static <T extends ORMEntity> String[] getColumnNames(T entity) {
        Class klass = entity.getClass();
        if (columnNames.containsKey(klass)) {
            return columnNames.get(klass);
        }
        return null;
    }

    public static <T extends ORMEntity> void setColumnNames(T entity, String[] names) {
        Class klass = entity.getClass();
        if (columnNames.containsKey(klass)) {
            columnNames.remove(klass);
        }
        columnNames.put(klass, names);
    }

    public static <T extends ORMEntity> ORMReflection.ORMColumnHolder[] getColumnsInfo(T entity) {
        Class klass = entity.getClass();
        if (columnsInfo.containsKey(klass)) {
            return columnsInfo.get(klass);
        }
        return null;
    }

    public static <T extends ORMEntity> void setColumnsInfo(T entity, ORMReflection.ORMColumnHolder[] columnsInfo) {
        Class klass = entity.getClass();
        if (ORMCache.columnsInfo.containsKey(klass)) {
            ORMCache.columnsInfo.remove(klass);
        }
        ORMCache.columnsInfo.put(klass, columnsInfo);
    }

    public static <T extends ORMEntity> Field[] getFields(T entity) {
        Class klass = entity.getClass();
        if (fields.containsKey(klass)) {
            return fields.get(klass);
        }
        return null;
    }

    public static <T extends ORMEntity> void setFields(T entity, Field[] qsFields) {
        Class klass = entity.getClass();
        if (fields.containsKey(klass)) {
            fields.remove(klass);
        }
        fields.put(klass, qsFields);
    }


}
