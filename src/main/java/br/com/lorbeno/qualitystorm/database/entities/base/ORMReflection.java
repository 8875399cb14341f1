/*
 * Maps entities to Android ContentValues and back by reading TableColumnAttribute annotations on
 * fields and calling the entity's getters and setters by name. Column metadata comes from
 * getORMColumnsInfo, which scans the entity class's declared fields plus ORMEntity's own and
 * caches the result in ORMCache for reuse by getTableColumnsName and getORMContentValues. A read
 * goes from getColumnAsObject through getObjectFromField and findGetterMethod to findBridgeMethod.
 * A write goes from setValue through findSetterMethod, using the parameter type from getTypes.
 * Reflection failures are printed and turned into null or false instead of being thrown.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import android.content.ContentValues;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.utils.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ORMReflection {

    /**
     * Returns the cached name when present. Otherwise it reads TableAttribute from the entity's
     * class, uses the empty string when the annotation is absent, and caches that result.
     */
    public static <T extends ORMEntity> String getTableName(T entity) {
        String tableName = null;
        if ((tableName = ORMCache.getName(entity)) != null) {
            return tableName;
        }

        TableAttribute annotation = entity.getClass().getAnnotation(TableAttribute.class);
	    if (annotation != null) {
            tableName = annotation.name();
	    } else {
		    tableName = "";
	    }
	    ORMCache.setName(entity, tableName);

	    return tableName;
    }

    /**
     * Names come out in the same order as the holders from getORMColumnsInfo, so the two arrays
     * line up index for index.
     */
    public static <T extends ORMEntity> String[] getTableColumnsName(T entity) {
        String[] tableColumNames = null;
        if ((tableColumNames = ORMCache.getColumnNames(entity)) != null) {
            return tableColumNames;
        }

        List<String> columns = new ArrayList<>();
        ORMReflection.ORMColumnHolder[] holders = ORMReflection.getORMColumnsInfo(entity);
        for (ORMReflection.ORMColumnHolder h : holders) {
            columns.add(h.TableColumnAttribute.name());
        }

        String[] columnNames = columns.toArray(new String[0]);
        ORMCache.setColumnNames(entity, columnNames);

        return columnNames;
    }

    /**
     * Builds one ContentValues entry per annotated column, choosing the typed getter by the
     * column's dataType. A getter returning a type other than the one cast to throws
     * ClassCastException out of this method.
     */
    public static <T extends ORMEntity> ContentValues getORMContentValues(T entity) {
        ORMReflection.ORMColumnHolder[] columnInfo = getORMColumnsInfo(entity);
        ContentValues cValues = new ContentValues();
        for (ORMReflection.ORMColumnHolder cHolder : columnInfo) {
            String columnName = cHolder.TableColumnAttribute.name();
            ORMDataType dataType = cHolder.TableColumnAttribute.dataType();
            switch (dataType) {
                case INTEGER:
                    cValues.put(columnName, getColumnAsInteger(columnName, entity));
                    break;
                case TEXT:
                    cValues.put(columnName, getColumnAsText(columnName, entity));
                    break;
                case REAL:
                    cValues.put(columnName, getColumnAsReal(columnName, entity));
                    break;
                case LONG:
                    cValues.put(columnName, getColumnAsLong(columnName, entity));
                    break;
                case BOOLEAN:
                    // Booleans are stored as 1 or 0. A null value is still put, with null, so the
                    // key is present either way.
                    Boolean boolValue = getColumnAsBoolean(columnName, entity);

                    if (boolValue != null) {
                        cValues.put(columnName, boolValue ? 1 : 0);
                    } else {
                        cValues.put(columnName, boolValue);
                    }
                    break;
                case BLOB:
                    cValues.put(columnName, getColumnAsBlob(columnName, entity));
                    break;
                case JSON:
                    // JSON columns are read and stored as text, the same as TEXT.
                    cValues.put(columnName, getColumnAsText(columnName, entity));
                    break;
            }
        }
        return cValues;
    }

    /**
     * Matches the name case-sensitively, unlike getColumnAsObject. An empty or null name returns
     * null without scanning.
     */
    public static <T extends ORMEntity> ORMReflection.ORMColumnHolder getORMColumnInfo(T entity, String columnName) {
        if (!TextUtils.isEmpty(columnName)) {
            for (ORMReflection.ORMColumnHolder colInfo : entity.getORMColumnsInfo()) {
                if (colInfo.TableColumnAttribute.name().equals(columnName)) {
                    return colInfo;
                }
            }
        }
        return null;
    }

    /**
     * Only fields declared directly on the entity's class and on ORMEntity are scanned, so
     * annotated fields of any class in between are not picked up.
     */
    public static <T extends ORMEntity> ORMReflection.ORMColumnHolder[] getORMColumnsInfo(T entity) {
        ORMColumnHolder[] columnsInfo = null;

        if ((columnsInfo = ORMCache.getColumnsInfo(entity)) != null) {
            return columnsInfo;
        }

        List<ORMReflection.ORMColumnHolder> columnsList = new LinkedList<>();
        Field[] fields = fieldArraysConcat(entity.getClass().getDeclaredFields(), ORMEntity.class.getDeclaredFields());
        for (Field f : fields) {
            TableColumnAttribute table = f.getAnnotation(TableColumnAttribute.class);
            if (table != null) {
                ORMReflection.ORMColumnHolder column = new ORMReflection.ORMColumnHolder();
                column.Field = f;
                column.TableColumnAttribute = table;
                columnsList.add(column);
            }
        }

        columnsInfo = columnsList.toArray(new ORMReflection.ORMColumnHolder[0]);
        ORMCache.setColumnsInfo(entity, columnsInfo);

        return columnsInfo;
    }

    /**
     * Returns false when no setter with the exact boxed parameter type from getTypes exists,
     * because invoking the null Method throws and the catch turns that into false.
     */
    public static <T extends ORMEntity> boolean setValue(TableColumnAttribute columnInfo, Field f, T e, Object value) {
        Method m = findSetterMethod(columnInfo, f, e);
        Object[] values = {value};
        try {
            m.invoke(e, values);
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the getter result of the first field whose annotation name equals columnName,
     * ignoring case. A missing column or a missing getter gives null.
     */
    public static <T extends ORMEntity> Object getColumnAsObject(String columnName, T entity) {
        Field[] fields = ORMCache.getFields(entity);

        // The list is built once per class and cached; unlike getORMColumnsInfo, it keeps
        // unannotated fields too.
        if (fields == null) {
            fields = fieldArraysConcat(entity.getClass().getDeclaredFields(), ORMEntity.class.getDeclaredFields());
            ORMCache.setFields(entity, fields);
        }

        for (int i = 0; i < fields.length; i++) {
            Field f = fields[i];
            TableColumnAttribute ca = f.getAnnotation(TableColumnAttribute.class);

            if ((ca != null) && (ca.name().equalsIgnoreCase(columnName))) {
                try {
                    return getObjectFromField(ca, f, entity);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return null;
                }
            }

        }
        return null;
    }

    public static <T extends ORMEntity> Integer getColumnAsInteger(String columnName, T entity) {
        return (Integer) getColumnAsObject(columnName, entity);
    }
    public static <T extends ORMEntity> String getColumnAsText(String columnName, T entity) {
        return (String) getColumnAsObject(columnName, entity);
    }
    public static <T extends ORMEntity> Boolean getColumnAsBoolean(String columnName, T entity) {
        return (Boolean) getColumnAsObject(columnName, entity);
    }
    public static <T extends ORMEntity> Float getColumnAsReal(String columnName, T entity) {
        return (Float) getColumnAsObject(columnName, entity);
    }
    public static <T extends ORMEntity> Long getColumnAsLong(String columnName, T entity) {
        return (Long) getColumnAsObject(columnName, entity);
    }
    public static <T extends ORMEntity> byte[] getColumnAsBlob(String columnName, T entity) {
        return (byte[]) getColumnAsObject(columnName, entity);
    }

    /**
     * Concatenates without filtering: for a of length 3 and b of length 2, c has length 5, with a
     * at indexes 0 to 2 and b at indexes 3 to 4.
     */
    public static Field[] fieldArraysConcat(Field[] a, Field[] b) {
        int aLen = a.length;
        int bLen = b.length;
        Field[] c= new Field[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Returns null both when no getter is found and when the getter throws, so a null property and
     * a failed read look the same to callers.
     */
    private static <T extends ORMEntity> Object getObjectFromField(TableColumnAttribute columnInfo, Field f, T e) {
        Method m = findGetterMethod(columnInfo, f, e);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(e);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return null;
    }

    /**
     * BOOLEAN columns try the is-prefixed name and then the has-prefixed one. Every other type
     * tries only the get-prefixed name. All of these are looked up with no parameters.
     */
    private static <T extends ORMEntity> Method findGetterMethod(TableColumnAttribute columnInfo, Field f, T e) {
        String fName = f.getName();
        Method ret = null;

        Queue<String> queue = new LinkedBlockingQueue<String>();
        if (columnInfo.dataType() == ORMDataType.BOOLEAN) {
            queue.add("is" + StringUtils.firstLetterUppercase(fName));
            queue.add("has" + StringUtils.firstLetterUppercase(fName));
        } else {
            queue.add("get" + StringUtils.firstLetterUppercase(fName));
        }

        Class klass = e.getClass();

        try {
            String methodName = null;
            // The loop stops at the first name that resolves or once the queue is drained, so for
            // BOOLEAN the is-prefixed getter wins when both exist.
            do {
                methodName = queue.poll();
                ret = findBridgeMethod(klass, methodName, null);
            } while (queue.isEmpty() == false && ret == null);
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }

        return ret;
    }

    /**
     * The setter must take exactly the boxed class from getTypes: for an INTEGER column,
     * setX(Integer) matches but setX(int) does not.
     */
    private static <T extends ORMEntity> Method findSetterMethod(TableColumnAttribute columnInfo, Field f, T e) {
        String fName = "set" + StringUtils.firstLetterUppercase(f.getName());
        Method ret = null;
        Class klass = e.getClass();
        Class[] parameterTypes = getTypes(columnInfo);
        try {
            ret = findBridgeMethod(klass, fName, parameterTypes);
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        return ret;
    }

    /**
     * Looks for a method declared on the entity's own class first, then on ORMEntity. Because
     * getDeclaredMethod ignores inherited methods, one declared on an intermediate superclass is
     * not found. A null args array means a no-argument method, and lookup failures are silenced as
     * null.
     */
    private static Method findBridgeMethod(Class klass, String methodName, Class[] args) {
        Method ret = null;

        try {
            ret = klass.getDeclaredMethod(methodName, args);
        } catch (Exception e) { }

        if (ret == null) {
            try {
                ret = ORMEntity.class.getDeclaredMethod(methodName, args);
            } catch (Exception e) { }
        }

        return ret;
    }

    /**
     * JSON is held as text, so JSON columns map to String, as in getORMContentValues.
     */
    private static Class[] getTypes(TableColumnAttribute columnInfo) {
        // The array has one element because each setter takes a single argument. REAL maps to
        // Float, matching the cast in getColumnAsReal.
        Class[] ret = new Class[1];
        ORMDataType dipDataType = columnInfo.dataType();
        switch (dipDataType) {
            case INTEGER:
                ret[0] = Integer.class;
                break;
            case TEXT:
                ret[0] = String.class;
                break;
            case REAL:
                ret[0] = Float.class;
                break;
            case LONG:
                ret[0] = Long.class;
                break;
            case BOOLEAN:
                ret[0] = Boolean.class;
                break;
            case BLOB:
                ret[0] = byte[].class;
                break;
            case JSON:
                ret[0] = String.class;
                break;
        }
        return ret;
    }

    /**
     * Pairs a scanned field with its column annotation; instances are built in getORMColumnsInfo
     * and shared through the cache.
     */
    public static class ORMColumnHolder {
        public Field Field;
        public TableColumnAttribute TableColumnAttribute;
    }
}
