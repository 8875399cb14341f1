/*
 * Base class for SQLite-backed records that pairs static query helpers with per-instance write and
 * change-log operations. Static finders build a where clause, ask ORMManager for the shared
 * database, run the query against the table and columns that ORMReflection derives from the
 * subclass, and turn each cursor row into a fresh instance through fill. Unless a caller passes
 * ignoreUserFilter as true, list, count and find queries only return rows whose deleted_at and
 * disabled_at are both NULL. Instance writes stamp the timestamp fields and hand the object to
 * ORMManager with a trigger. trace then writes a TracedModel record, plus one TracedFieldModel per
 * changed annotated field, for each model id that the subclass's TraceableTable annotation lists.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

import org.json.JSONObject;

@SuppressWarnings({"unused", "unchecked", "WeakerAccess"})
public abstract class ORMEntity<T> extends ORMReflection implements Serializable {
    // Column marked isId, so it is the key for refresh and findByLocalId and the row used as the
    // "before" state in getTracedFieldsChanged.
    @TableColumnAttribute(name = "local_id", dataType = ORMDataType.INTEGER, isId = true)
    @JsonProperty("local_id")
    private Integer localId;
    // Nullable, unlike localId; findById and the equals overloads compare on this value.
    @TableColumnAttribute(name = "id", dataType = ORMDataType.INTEGER, isNullable = true)
    @JsonProperty("id")
    private Integer id;
    @TableColumnAttribute(name = "created_at", dataType = ORMDataType.TEXT)
    @JsonProperty("created_at")
    private String createdAt;
    @TableColumnAttribute(name = "updated_at", dataType = ORMDataType.TEXT)
    @JsonProperty("updated_at")
    private String updatedAt;
    // A non-null value marks the row deleted: isDeleted checks it, and the default query filter
    // appends "deleted_at IS NULL".
    @TableColumnAttribute(name = "deleted_at", dataType = ORMDataType.TEXT, isNullable = true)
    @JsonProperty("deleted_at")
    private String deletedAt;
    // Excluded by the default filter in the same way as deletedAt, but equals never compares it.
    @TableColumnAttribute(name = "disabled_at", dataType = ORMDataType.TEXT, isNullable = true)
    @JsonProperty("disabled_at")
    private String disabledAt;

    public ORMEntity(){}
    // Assigns each value as given; no timestamp is generated here, unlike insert and update.
    public ORMEntity(Integer localId, Integer id, String createdAt, String updatedAt, String deletedAt, String disabledAt) {
        this.localId = localId;
        this.id = id;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.deletedAt = deletedAt;
        this.disabledAt = disabledAt;
    }

    //region STATIC


    public static <T extends ORMEntity> T newInstance(Class<T> modelClass){
        T newInstance = null;
        try {
            newInstance = modelClass.newInstance();
        } catch (Exception e){
            e.printStackTrace();
        }
        return (T) (newInstance != null ? newInstance : null);
    }

    // Loads the whole filtered table through list and keeps only the first element, so it returns
    // null when the table is empty, when every row is deleted or disabled, or when the database is
    // unavailable.
    public static <T extends ORMEntity> T first(Class<T> modelClass){
        List<T> list = list(modelClass);
        if(list != null && !list.isEmpty()){
            return list.get(0);
        }
        return null;
    }

    // Re-reads the stored row by localId, ignoring the deleted/disabled filter. The caller gets a
    // new object, and the passed model is left unchanged.
    public static <T extends ORMEntity> T refresh(Class<T> modelClass, T model) {
        if(model == null) return null;
        return findByLocalId(modelClass, model.getLocalId());
    }

    // Searches with ignoreUserFilter true, so deleted and disabled rows can be returned. firstById
    // with the same arguments applies the filter instead.
    public static <T extends ORMEntity> T findById(Class<T> modelClass, Integer id) {
        if(id == null) return null;
        return findById(true, modelClass, id);
    }

    public static <T extends ORMEntity> T findById(boolean ignoreUserFilter, Class<T> modelClass, Integer id) {
        if(id != null) {
            List<T> list = findByValue(ignoreUserFilter, modelClass, id, "id");
            return !list.isEmpty() ? list.get(0) : null;
        }
        return null;
    }

    public static <T extends ORMEntity> T findByLocalId(Class<T> modelClass, Integer localId) {
        return findByLocalId(true, modelClass, localId);
    }

    public static <T extends ORMEntity> T findByLocalId(boolean ignoreUserFilter, Class<T> modelClass, Integer localId) {
        if(localId != null) {
            List<T> list = findByValue(ignoreUserFilter, modelClass, localId, "local_id");
            return !list.isEmpty() ? list.get(0) : null;
        }
        return null;
    }

    // Runs without ignoreUserFilter, so the soft-delete filter is appended to the two
    // placeholders. It returns null both when nothing matches and when findByWhereClause returns
    // null because there is no database.
    public static <T extends ORMEntity> T findByFieldtimestampAndId(Class<T> modelClass, long fieldTimestamp, int id) {
        List<T> list = findByWhereClause(modelClass, "field_timestamp=? AND id=?",
                new String[]{Long.toString(fieldTimestamp), Integer.toString(id)}, null, null);
        return !ListUtils.isEmpty(list) ?  list.get(0) : null;
    }

    public static <T extends ORMEntity> T findByFieldtimestamp(Class<T> modelClass, Long fieldTimestamp) {
        return findByFieldtimestamp(true, modelClass, fieldTimestamp);
    }

    // Matches the field_timestamp column, which TracedModel rows also carry; subclasses are
    // expected to have that column.
    public static <T extends ORMEntity> T findByFieldtimestamp(boolean ignoreUserFilter, Class<T> modelClass, Long fieldTimestamp) {
        if(fieldTimestamp != null) {
            List<T> list = findByValue(ignoreUserFilter, modelClass, fieldTimestamp, "field_timestamp");
            return !list.isEmpty() ? list.get(0) : null;
        }
        return null;
    }

    public static <T extends ORMEntity> List<T> findByValue(Class<T> modelClass, Object value, String columnName){
        return findByValue(false, modelClass, value, columnName, null, null);
    }

    public static <T extends ORMEntity> List<T> findByValue(boolean ignoreUserFilter, Class<T> modelClass, Object value, String columnName){
        return findByValue(ignoreUserFilter, modelClass, value, columnName, null, null);
    }

    public static <T extends ORMEntity> List<T> findByValue(Class<T> modelClass, Object value, String columnName, String orderByColumn, String orderByDirection){
        return findByValue(false, modelClass, value, columnName, orderByColumn, orderByDirection);
    }

    // Builds "column=?" with the value bound as a string. When the text form starts with "is " in
    // any case, the value becomes part of the SQL instead. For example, value "IS NULL" with
    // column "id" gives the clause "id IS NULL" with no args. A null value becomes "null", which
    // is bound as that text.
    public static <T extends ORMEntity> List<T> findByValue(boolean ignoreUserFilter, Class<T> modelClass, Object value, String columnName, String orderByColumn, String orderByDirection){
        String where = columnName + "=?", strValue = String.valueOf(value);
        String[] args = {strValue};
        if(strValue.toLowerCase().startsWith("is ")){
            where = columnName + " " + strValue;
            args = null;
        }
        return findByWhereClause(ignoreUserFilter, modelClass, where, args, orderByColumn, orderByDirection);
    }

    public static <T extends ORMEntity> List<T> findByWhereClause(Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, String orderByDirection){
        return findByWhereClause(false, modelClass, whereClause, whereArgs, orderByColumn, orderByDirection);
    }

    // Returns an empty list when the instance cannot be created, null when ORMManager has no
    // database, and otherwise one new filled instance per row in cursor order.
    public static <T extends ORMEntity> List<T> findByWhereClause(boolean ignoreUserFilter, Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, String orderByDirection){
        List<T> resultList = new LinkedList<>();
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            if(!ignoreUserFilter) {
                // The filter is appended with AND, so the caller's clause is not wrapped in
                // parentheses. For example, "a=? OR b=?" becomes "a=? OR b=? AND  (deleted_at IS
                // NULL) AND (disabled_at IS NULL)", and AND binds tighter than OR. A null clause
                // leaves only the two filter conditions.
                String where = whereClause == null ? "" : whereClause;
                whereClause = where + (where.length() > 0 ? " AND " : "") + " (deleted_at IS NULL) AND (disabled_at IS NULL)";
            }
            Cursor cursor;
            // Ordering is applied only when both parts are given; if either is null the rows come
            // back unordered. For example, "updated_at" with "DESC" becomes the ORDER BY text
            // "updated_at DESC".
            if(orderByColumn != null && orderByDirection != null) {
                cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, orderByColumn + " " + orderByDirection);
            } else {
                cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, null);
            }
            if(cursor.moveToFirst()){
                do {
                    // A fresh instance is created for every row because fill writes into and
                    // returns the receiver. Reusing one object would make every list entry the
                    // same object.
                    resultList.add((T)newInstance(modelClass).fill(cursor));
                } while(cursor.moveToNext());
            }
            if(cursor != null){
                cursor.close();
            }
        }
        return resultList;
    }

    // Runs caller-written SQL with no soft-delete filter. fill copies only the selected columns
    // whose names match this class's columns.
    public static <T extends ORMEntity> List<T> raw(Class<T> modelClass, String rawSQL, String[] args){
        List<T> resultList = new LinkedList<>();
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            Cursor cursor = db.rawQuery(rawSQL, args);
            if(cursor.moveToFirst()){
                do {
                    resultList.add((T)newInstance(modelClass).fill(cursor));
                } while(cursor.moveToNext());
            }
            if(cursor != null){
                cursor.close();
            }
        }
        return resultList;
    }

    // Returns an open cursor already moved to its first row, and the caller must close it. Null
    // means there is no database, the result is empty, or the query threw; in the empty case this
    // method closes the cursor itself.
    public static Cursor raw(String rawSQL, String[] args){
        SQLiteDatabase db = ORMManager.getInstance().getDatabase();
        if(db == null){
            return null;
        }
        try {
            Cursor cursor = db.rawQuery(rawSQL, args);
            if(cursor.moveToFirst()){
                return cursor;
            }
            cursor.close();
        } catch (Exception e){
            QLog.e(ORMEntity.class, e);
        }
        return null;
    }

    public static <T extends ORMEntity> long count(Class<T> modelClass){
        return count(false, modelClass, null, null);
    }

    public static <T extends ORMEntity> long count(boolean ignoreUserFilter, Class<T> modelClass){
        return count(ignoreUserFilter, modelClass, null, null);
    }

    public static <T extends ORMEntity> long count(Class<T> modelClass, String whereClause, String[] whereArgs){
        return count(false, modelClass, whereClause, whereArgs);
    }

    // Returns -1 when the instance cannot be created or there is no database, so -1 does not mean
    // zero rows. DatabaseUtils.queryNumEntries runs a COUNT over the table with the same filtered
    // where clause.
    public static <T extends ORMEntity> long count(boolean ignoreUserFilter, Class<T> modelClass, String whereClause, String[] whereArgs){
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return -1;
            }
            if(!ignoreUserFilter) {
                String where = whereClause == null ? "" : whereClause;
                whereClause = where + (where.length() > 0 ? " AND " : "") + " (deleted_at IS NULL) " +  " AND (disabled_at IS NULL)";
            }
            return DatabaseUtils.queryNumEntries(db, object.getTableName(), whereClause, whereArgs);
        }
        return -1;
    }

    // Reads column 0 of the first row as a long, so the SQL must put its count first, for example
    // "SELECT COUNT(*) FROM t". It returns 0 when there is no database or no row, and
    // try-with-resources closes the cursor.
    public static long rawCount(String rawSQL, String[] args){
        SQLiteDatabase db = ORMManager.getInstance().getDatabase();
        if(db == null){
            return 0;
        }
        try (Cursor cursor = db.rawQuery(rawSQL, args)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    public static <T extends ORMEntity> String maxUpdatedAt(Class<T> modelClass){
        return maxUpdatedAtWhere(modelClass, null);
    }

    // The user id is written into the SQL text rather than bound. For example, columnUserId
    // "user_id" with 7 gives the clause "user_id = 7".
    public static <T extends ORMEntity> String maxUpdatedAtAndUserId(Class<T> modelClass, @NonNull String columnUserId, int userId) {
        return maxUpdatedAtWhere(modelClass, String.format("%s = %s", columnUserId, userId));
    }

    // No soft-delete filter is added, so deleted and disabled rows count toward the maximum. A
    // whereClause that is null or empty produces no WHERE; an empty table gives a NULL max, which
    // comes back as null.
    public static <T extends ORMEntity> String maxUpdatedAtWhere(Class<T> modelClass, String whereClause){
        String maxUpdatedAt = null;
        ORMEntity object = newInstance(modelClass);
        if(object != null){
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            String rawSQL = String.format("SELECT max(updated_at) FROM %s", object.getTableName());
            if(!TextUtils.isEmpty(whereClause)) {
                rawSQL += " WHERE " + whereClause;
            }
            Cursor cursor = db.rawQuery(rawSQL, null);
            if(cursor.moveToFirst()){
                maxUpdatedAt = cursor.getString(0);
            }
            cursor.close();
        }
        return maxUpdatedAt;
    }

    // Parses the aggregate's text as a long and returns -1 when it is null, for example MAX over
    // an empty table. A -1 can therefore also be a real result when the column holds negative
    // values.
    public static <T extends ORMEntity> long aggrAsLong(Class<T> modelClass, String columnName, SqlAggregateType aggrType){
        String aggrValue = aggrAsString(modelClass, columnName, aggrType);
        return aggrValue != null ? Long.parseLong(aggrValue) : -1;
    }

    public static <T extends ORMEntity> String aggrAsString(Class<T> modelClass, String columnName, SqlAggregateType aggrType){
        String aggrVal = null;
        ORMEntity object = newInstance(modelClass);
        if(object != null){
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            // The aggregate name, column and table are put into the SQL text, so MAX on "id" gives
            // "SELECT MAX(id) AS value FROM <table>". No where clause or soft-delete filter is
            // applied.
            String rawSQL = String.format("SELECT %s(%s) AS value FROM %s", aggrType.getType(), columnName, object.getTableName());
            Cursor cursor = db.rawQuery(rawSQL, null);
            if(cursor.moveToFirst()){
                aggrVal = cursor.getString(0);
            }
            cursor.close();
        }
        return aggrVal;
    }

    // Removes rows physically, with no soft-delete filter and no trace. It returns true only when
    // at least one row was deleted; zero matches, no database, or a failed instance all give
    // false.
    public static <T extends ORMEntity> boolean delete(Class<T> modelClass, String whereClause, String[] whereArgs){
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null || db.delete(object.getTableName(), whereClause, whereArgs) <= 0){
                return false;
            }
            return true;
        }
        return false;
    }

    public static <T extends ORMEntity> List<T> list(Class<T> modelClass){
        return list(false, modelClass);
    }

    public static <T extends ORMEntity> List<T> list(boolean ignoreUserFilter, Class<T> modelClass){
       return listByWhereClause(ignoreUserFilter, modelClass, null, null, null, null);
    }

    public static <T extends ORMEntity> List<T> listByWhereClause(Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, Integer limit){
        return listByWhereClause(false, modelClass, whereClause, whereArgs, orderByColumn, limit);
    }

    // Here orderByColumn is the whole ORDER BY text, because no direction is appended. Pass, for
    // example, "updated_at DESC". A limit of 5 becomes the LIMIT text "5".
    public static <T extends ORMEntity> List<T> listByWhereClause(boolean ignoreUserFilter, Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, Integer limit){
        List<T> resultList = new LinkedList<>();
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            if(!ignoreUserFilter) {
                String where = whereClause == null ? "" : whereClause;
                whereClause = where + (where.length() > 0 ? " AND " : "") +  " (deleted_at IS NULL) " +  " AND (disabled_at IS NULL)";
            }
            Cursor cursor = null;
            // Any exception is logged and the rows read so far are returned. In that case the
            // cursor is not closed here, because close sits inside the try.
            try {
                String limitClause = null;
                if(limit != null){
                    limitClause = Integer.toString(limit);
                }

                if(orderByColumn != null) {
                    cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, orderByColumn, limitClause);
                } else {
                    cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, null, limitClause);
                }
                if(cursor.moveToFirst()){
                    do {
                        resultList.add((T)newInstance(modelClass).fill(cursor));
                    } while(cursor.moveToNext());
                }
                if(cursor != null){
                    cursor.close();
                }
            } catch (Exception e){
                QLog.e(ORMEntity.class, e);
            }
        }
        return resultList;
    }

    public static <T extends ORMEntity> List<T> listByWherePaginatedClause(Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, String orderByDirection, Integer limit, Integer offset){
        return listByWherePaginatedClause(false, modelClass, whereClause, whereArgs, orderByColumn, orderByDirection, limit, offset);
    }

    // Same flow as listByWhereClause, but the order direction is separate and offset is supported.
    public static <T extends ORMEntity> List<T> listByWherePaginatedClause(boolean ignoreUserFilter, Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, String orderByDirection, Integer limit, Integer offset){
        List<T> resultList = new LinkedList<>();
        ORMEntity object = newInstance(modelClass);
        if(object != null) {
            SQLiteDatabase db = ORMManager.getInstance().getDatabase();
            if(db == null){
                return null;
            }
            if(!ignoreUserFilter) {
                String where = whereClause == null ? "" : whereClause;
                whereClause = where + (where.length() > 0 ? " AND " : "") +  " (deleted_at IS NULL) " +  " AND (disabled_at IS NULL)";
            }
            Cursor cursor = null;
            try {
                String limitClause = null;
                if(limit != null){
                    limitClause = Integer.toString(limit);
                    // SQLite reads "offset,count" as skip-then-take, so offset 20 with limit 10
                    // gives "20,10", which returns rows 21 to 30. The offset is dropped when limit
                    // is null.
                    if(offset != null){
                        limitClause = Integer.toString(offset) + "," + limitClause;
                    }
                }

                if(orderByColumn != null && orderByDirection != null) {
                    cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, orderByColumn + " " + orderByDirection, limitClause);
                } else {
                    cursor = db.query(object.getTableName(), object.getTableColumnsName(), whereClause, whereArgs, null, null, null, limitClause);
                }
                if (cursor.moveToFirst()){
                    do {
                        resultList.add((T)newInstance(modelClass).fill(cursor));
                    } while(cursor.moveToNext());
                }
                if(cursor != null){
                    cursor.close();
                }
            } catch (Exception e){
                QLog.e(ORMEntity.class, e);
            }
        }
        return resultList;
    }

    // Applies the deleted/disabled filter, unlike findById(Class, Integer), which passes true. A
    // null id returns null without querying.
    public static <T extends ORMEntity> T firstById(Class<T> modelClass, Integer id) {
        T resObject = null;
        if(id != null) {
            resObject = firstByValue(false, modelClass, id, "id");
        }
        return resObject;
    }

    public static <T extends ORMEntity> T firstById(boolean ignoreUserFilter, Class<T> modelClass, Integer id) {
        T resObject = null;
        if(id != null) {
            resObject = firstByValue(ignoreUserFilter, modelClass, id, "id");
        }
        return resObject;
    }

    public static <T extends ORMEntity> T firstByLocalId(Class<T> modelClass, Integer localId) {
        T resObject = null;
        if(localId != null) {
            resObject = firstByValue(false, modelClass, localId, "local_id");
        }
        return resObject;
    }

    public static <T extends ORMEntity> T firstByLocalId(boolean ignoreUserFilter, Class<T> modelClass, Integer localId) {
        T resObject = null;
        if(localId != null) {
            resObject = firstByValue(ignoreUserFilter, modelClass, localId, "local_id");
        }
        return resObject;
    }

    public static <T extends ORMEntity> T firstByValue(Class<T> modelClass, Object value, String columnName){
        return firstByValue(false, modelClass, value, columnName);
    }

    // Null-safe on the list, so it also returns null when findByValue yields null because there is
    // no database.
    public static <T extends ORMEntity> T firstByValue(boolean ignoreUserFilter, Class<T> modelClass, Object value, String columnName){
        List<T> list = findByValue(ignoreUserFilter, modelClass, value, columnName);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    public static <T extends ORMEntity> T firstByWhereClause(boolean ignoreUserFilter, Class<T> modelClass, String whereClause, String[] whereArgs, String orderByColumn, String orderByDirection){
        List<T> list = findByWhereClause(ignoreUserFilter, modelClass, whereClause, whereArgs, orderByColumn, orderByDirection);
        return list != null && !list.isEmpty() ? list.get(0) : null;
    }

    // Same as findByValue with value and class in swapped parameter order; nothing is joined.
    public static <T extends ORMEntity> List<T> joinByValue(Object value, Class<T> modelClass, String columnName){
        return findByValue(modelClass, value, columnName);
    }

    public static <T extends ORMEntity> List<T> joinByValue(boolean ignoreUserFilter, Object value, Class<T> modelClass, String columnName){
        return findByValue(ignoreUserFilter, modelClass, value, columnName);
    }

    public static <T extends ORMEntity> List<T> joinByValueOrderBy(Object value, Class<T> modelClass, String columnName, String orderByColumn, String orderByDirection){
        return findByValue(modelClass, value, columnName, orderByColumn, orderByDirection);
    }


    public static <T extends ORMEntity> List<T> joinByValueOrderBy(boolean ignoreUserFilter, Object value, Class<T> modelClass, String columnName, String orderByColumn, String orderByDirection){
        return findByValue(ignoreUserFilter, modelClass, value, columnName, orderByColumn, orderByDirection);
    }

    //endregion

    //region JACKSON

    @JsonProperty("local_id")
    public void setLocalId(Integer localId) {
        this.localId = localId;
    }

    @JsonProperty("id")
    public void setId(Integer id) {
        this.id = id;
    }

    @JsonProperty("created_at")
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    @JsonProperty("updated_at")
    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    @JsonProperty("deleted_at")
    public void setDeletedAt(String deletedAt) {
        this.deletedAt = deletedAt;
    }

    @JsonProperty("disabled_at")
    public void setDisabledAt(String disabledAt) {
        this.disabledAt = disabledAt;
    }

    public Integer getLocalId() {
        return localId;
    }

    public Integer getId() {
        return id;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

    public String getDisabledAt() {
        return disabledAt;
    }

    // Reflects only the in-memory field, which delete(...) sets before it writes.
    public boolean isDeleted(){
        return deletedAt != null;
    }

    public boolean isDisabled(){
        return disabledAt != null;
    }

    // Compares against a temporary entity whose createdAt, updatedAt and deletedAt are null.
    // Because equals(ORMEntity) treats null against non-null as unequal, equals(5) is true only if
    // this id is 5 and those three fields are also null.
    public boolean equals(Integer id){
        // ORMEntity is abstract, so the private concrete subclass provides an instance that holds
        // only the values being compared.
        ComparableORMEntity otherModel = new ComparableORMEntity();
        otherModel.setId(id);
        return equals(otherModel);
    }

    public boolean equals(Integer id, String createdAt){
        ComparableORMEntity otherModel = new ComparableORMEntity();
        otherModel.setId(id);
        otherModel.setCreatedAt(createdAt);
        return equals(otherModel);
    }

    public boolean equals(Integer id, String createdAt, String updatedAt){
        ComparableORMEntity otherModel = new ComparableORMEntity();
        otherModel.setId(id);
        otherModel.setCreatedAt(createdAt);
        otherModel.setUpdatedAt(updatedAt);
        return equals(otherModel);
    }

    public boolean equals(Integer id, String createdAt, String updatedAt, String deletedAt){
        ComparableORMEntity otherModel = new ComparableORMEntity();
        otherModel.setId(id);
        otherModel.setCreatedAt(createdAt);
        otherModel.setUpdatedAt(updatedAt);
        otherModel.setDeletedAt(deletedAt);
        return equals(otherModel);
    }

    // Overloads rather than overrides Object.equals, so collections and any call typed as Object
    // still use identity. It compares id, createdAt, updatedAt and deletedAt, where two nulls
    // match; localId and disabledAt are not checked. It throws on a null argument.
    public boolean equals(ORMEntity other){
        boolean res = true;

        // Unequal when exactly one id is null or both are set with different int values. intValue
        // is used so that two separate Integer objects with the same value match.
        if(((this.getId() == null && other.getId() != null) || (this.getId() != null && other.getId() == null))
                || (this.getId() != null && other.getId() != null && (this.getId().intValue() != other.getId().intValue())))
        {
            res &= false;
        }

        // Each later block runs only while res is still true, so checking stops at the first
        // mismatch.
        if(res){
            if(((this.getCreatedAt() == null && other.getCreatedAt() != null) || (this.getCreatedAt() != null && other.getCreatedAt() == null))
                    || (this.getCreatedAt() != null && other.getCreatedAt() != null && !this.getCreatedAt().equals(other.getCreatedAt())))
            {
                res &= false;
            }
        }
        if(res){
            if(((this.getUpdatedAt() == null && other.getUpdatedAt() != null) || (this.getUpdatedAt() != null && other.getUpdatedAt() == null))
                    || (this.getUpdatedAt() != null && other.getUpdatedAt() != null && !this.getUpdatedAt().equals(other.getUpdatedAt())))
            {
                res &= false;
            }
        }
        if(res){
            if(((this.getDeletedAt() == null && other.getDeletedAt() != null) || (this.getDeletedAt() != null && other.getDeletedAt() == null))
                    || (this.getDeletedAt() != null && other.getDeletedAt() != null && !this.getDeletedAt().equals(other.getDeletedAt())))
            {
                res &= false;
            }
        }
        return res;
    }

    @Override
    public String toString() {
        return "ORMEntity(localId=" + this.getLocalId() + ", id=" + this.getId() + ", createdAt=" + this.getCreatedAt() + ", updatedAt=" + this.getUpdatedAt() + ", deletedAt=" + this.getDeletedAt() + ", disabledAt=" + this.getDisabledAt() + ")";
    }

    //endregion

    //region TRACED MODEL

    public boolean isTracedEnabled(){
        // True only when the concrete class carries TraceableTable and it lists at least one model
        // id.
        return getTracedModels().length > 0;
    }

    public TracedModel.ModelId[] getTracedModels(){
        TraceableTable traceable = getClass().getAnnotation(TraceableTable.class);
        return traceable != null ? traceable.models() : new TracedModel.ModelId[]{};
    }

    @JsonIgnore
    public List<Field> getTracedFieldsChanged(){
        List<Field> fields = new LinkedList<>();
        List<Field> changedFields = new LinkedList<>();
        for(Field field : getClass().getDeclaredFields()){
            TraceableTableColumn traceableField = field.getAnnotation(TraceableTableColumn.class);
            if(traceableField != null){
                fields.add(field);
            }
        }
        // Looks up by localId with the deleted/disabled filter ignored. If no row is found, for
        // example for a new record, every traced field counts as changed.
        ORMEntity oldValueModel = findByLocalId(getClass(), this.getLocalId());
        if(oldValueModel != null){
            for(Field field : fields){
                Object val = null, oldVal = null;
                try {
                    field.setAccessible(true);
                    val = field.get(this);

                    Field otherField = oldValueModel.getClass().getDeclaredField(field.getName());
                    if(otherField != null){
                        otherField.setAccessible(true);
                        oldVal = otherField.get(oldValueModel);
                    }

                    // Values are compared through toString, so an Integer 1 and a String "1" count
                    // as equal.
                    if(val != null && oldVal != null){
                        if(!val.toString().equals(oldVal.toString())) {
                            changedFields.add(field);
                        }
                        continue;
                    }

                    // Reached only when at least one side is null: one null and one non-null
                    // counts as a change, and two nulls do not.
                    if(val != null || oldVal != null){
                        changedFields.add(field);
                    }
                } catch (Exception e){
                    QLog.e(ORMEntity.class, e);
                }
            }
        } else {
            changedFields.addAll(fields);
        }
        return changedFields;
    }

    // Returns -1 when the field has no TraceableTableColumn annotation.
    public int getTraceFieldId(Field field){
        TraceableTableColumn traceableTableColumn = field.getAnnotation(TraceableTableColumn.class);
        return traceableTableColumn != null ? traceableTableColumn.fieldId() : -1;
    }

    @JsonIgnore
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId modelId){
        return null;
    }

    public int insert(){
        return insert(TracedModel.Trigger.DONT_TRACE);
    }

    // Sets both timestamps from two separate nowIsoDateTime calls, so they can differ if the clock
    // moves between them. It clears deletedAt so a re-inserted object is not filtered out. The
    // result is whatever ORMManager.insert returns.
    public synchronized int insert(TracedModel.Trigger trigger){
        this.createdAt = DateUtils.nowIsoDateTime();
        this.updatedAt = DateUtils.nowIsoDateTime();
        this.deletedAt = null;
        return ORMManager.getInstance().insert(this, trigger);
    }

    public int insertOnlyData(){
        return insertOnlyData(TracedModel.Trigger.DONT_TRACE);
    }

    // Writes the object with its timestamps exactly as they are, for example values already loaded
    // from JSON.
    public synchronized int insertOnlyData(TracedModel.Trigger trigger) {
        return ORMManager.getInstance().insert(this, trigger);
    }

    public int update(){
        return update(TracedModel.Trigger.DONT_TRACE);
    }

    // Refreshes only updatedAt; createdAt is left unchanged.
    public synchronized int update(TracedModel.Trigger trigger){
        this.updatedAt = DateUtils.nowIsoDateTime();
        return ORMManager.getInstance().update(this, trigger);
    }

    public int updateOnlyData(){
        return updateOnlyData(TracedModel.Trigger.DONT_TRACE);
    }

    public synchronized int updateOnlyData(TracedModel.Trigger trigger){
        return ORMManager.getInstance().update(this, trigger);
    }

    public int delete(DeleteMode deleteMode){
        return delete(deleteMode, TracedModel.Trigger.DONT_TRACE);
    }

    // Sets deletedAt before either mode. HARD returns 1 or 0 from ORMManager.delete. SOFT stores
    // the row through ORMManager.update without refreshing updatedAt. Any other mode, including
    // null, returns -1 after changing only the in-memory field.
    public synchronized int delete(DeleteMode deleteMode, TracedModel.Trigger trigger){
        this.deletedAt = DateUtils.nowIsoDateTime();
        return deleteMode == DeleteMode.HARD ? (ORMManager.getInstance().delete(this, trigger) ? 1 : 0)  :
                (deleteMode == DeleteMode.SOFT ? ORMManager.getInstance().update(this, trigger) : -1);
    }

    // Returns false for DONT_TRACE and when tracing is not enabled, and true otherwise, even if no
    // record was written. Every record it creates is inserted immediately through insert(), which
    // uses DONT_TRACE, so log rows do not trace themselves.
    public synchronized boolean trace(TracedModel.Event event, TracedModel.Trigger trigger){
        if(trigger == TracedModel.Trigger.DONT_TRACE){
            return false;
        }

        List<ORMEntity> ins = new LinkedList<>();
        if(isTracedEnabled()){
            TracedModel.ModelId models[] = getTracedModels();
            // Computed once and shared by all model ids, so the same changed fields are logged
            // under each of them.
            List<Field> fields = getTracedFieldsChanged();
            if(fields.size() > 0){
                for(TracedModel.ModelId modelId : models){
                    // ins holds the header and field records for the current model id only, so
                    // that they can be removed together below.
                    ins.clear();
                    int sentLogs = 0;
                    TracedModel tracedModel = createTracedModel(modelId, event, trigger);
                    if(tracedModel != null){
                        ins.add(tracedModel);
                        for(Field field : fields){
                            int fieldId = getTraceFieldId(field);
                            // field event: 1 for a delete, 0 otherwise
                            int newEvent = event == TracedModel.Event.EVENT_CREATE_UPDATE ? 0 :
                                    (event == TracedModel.Event.EVENT_DELETE ? 1 : 0);
                            try {
                                // Only fields that are also table columns are logged, because the
                                // data type decides how the value is stored. getDeclaredField
                                // throws for fields not declared on the runtime class, and that is
                                // logged and skipped.
                                TableColumnAttribute columnInfo = getClass().getDeclaredField(field.getName()).getAnnotation(TableColumnAttribute.class);
                                if(columnInfo != null){
                                    TracedFieldModel tracedFieldModel = createTracedFieldModel(tracedModel, fieldId, columnInfo, newEvent, field);
                                    if(tracedFieldModel != null){
                                        sentLogs++;
                                        ins.add(tracedFieldModel);
                                    }
                                }
                            } catch (Exception e){
                                QLog.e(ORMEntity.class, e);
                            }
                        }
                    }
                    // When no field record was written, for example because every changed value is
                    // now null, the header row is hard-deleted again. When createTracedModel
                    // returned null, ins is empty and nothing is removed.
                    if(sentLogs == 0){
                        for(ORMEntity tm : ins){
                            tm.delete(DeleteMode.HARD);
                        }
                    }
                }
            } else {
                // With no changed fields, only a delete still produces header records, which have
                // no field records. A create or update with nothing changed writes nothing but
                // still returns true.
                if(event == TracedModel.Event.EVENT_DELETE){
                    for(TracedModel.ModelId modelId : models){
                        createTracedModel(modelId, event, trigger);
                    }
                }
            }
            return true;
        }
        return false;
    }

    // Removes the stored log headers linked to each model id through getTracedModelFieldTimestamp.
    // Model ids whose timestamp is null are skipped.
    public synchronized void deleteTrace(){
        if(isTracedEnabled()){
            TracedModel.ModelId models[] = getTracedModels();
            for(TracedModel.ModelId modelId : models){
                Long modelFkTimestamp = getTracedModelFieldTimestamp(modelId);
                if(modelFkTimestamp != null){
                    TracedModel.deleteByModelFieldTimestamp(modelFkTimestamp);
                }
            }
        }
    }

    @JsonIgnore
    public List<TracedModel> tracedModels(){
        List<TracedModel> tracedModels = new LinkedList<>();
        if(isTracedEnabled()){
            TracedModel.ModelId models[] = getTracedModels();
            for(TracedModel.ModelId model : models){
                Long modelFkTimestamp = getTracedModelFieldTimestamp(model);
                if(modelFkTimestamp == null){
                    continue;
                }
                List<TracedModel> items = TracedModel.findByModelFieldTimestamp(modelFkTimestamp);
                if(!ListUtils.isEmpty(items)){
                    tracedModels.addAll(items);
                }
            }
        }
        return tracedModels;
    }

    // Returns null unless a user is logged in and the link timestamp is non-null. The header is
    // inserted before it is returned, so its localId is available to the field records that point
    // to it.
    private TracedModel createTracedModel(TracedModel.ModelId modelId, TracedModel.Event event, TracedModel.Trigger trigger) {
        TracedModel tracedModel;
        User user = UserSession.getLoggedUser();

        if(user != null && getTracedModelFieldTimestamp(modelId) != null) {
            tracedModel = new TracedModel();

            tracedModel.setFieldTimestamp(System.currentTimeMillis());
            tracedModel.setModel(modelId.getModelId());
            tracedModel.setModelFieldTimestamp(getTracedModelFieldTimestamp(modelId));
            tracedModel.setDatetime(DateUtils.nowIsoDateTime());
            tracedModel.setTrigger(trigger.getTrigger());
            tracedModel.setTipo(event.getEvent());
            tracedModel.setUserId(user.getId());
            tracedModel.setOrigem(TracedModel.SOURCE_MOBILE);
            tracedModel.insert();
        } else {
            tracedModel = null;
        }

        return tracedModel;
    }

    // Returns null for a null field value, so no record is written and the caller does not count
    // it. It throws when the field cannot be read or an INTEGER value's text cannot be parsed as
    // an int.
    private TracedFieldModel createTracedFieldModel(TracedModel tracedModel, int fieldId, TableColumnAttribute columnInfo, int event, Field field) throws Exception {
        Object val;
        TracedFieldModel tracedFieldModel;
        field.setAccessible(true);
        val = field.get(this);
        if(val != null) {
            // field type: 1 for string values, 0 otherwise
            int fieldType = 1;
            tracedFieldModel = new TracedFieldModel();
            tracedFieldModel.setFieldTimestamp(System.currentTimeMillis());
            // Links the field record to its header through the header's localId, read after that
            // header's insert.
            tracedFieldModel.setQsLogLocalId(tracedModel.getLocalId());
            tracedFieldModel.setEvent(event);
            tracedFieldModel.setFieldId(fieldId);
            switch(columnInfo.dataType()){
                case INTEGER:
                case BOOLEAN:
                    fieldType = 0;
                    // A Boolean is stored as 1 or 0; any other value is parsed from its text, so
                    // an Integer 42 becomes 42.
                    tracedFieldModel.setIntValue(val instanceof Boolean ? (((Boolean) val) ? 1 : 0) : Integer.parseInt(val.toString()));
                    break;
                case LONG:
                case TEXT:
                case REAL:
                    tracedFieldModel.setStringValue(val.toString());
                    break;
                // Other data types, such as JSON and BLOB, get fieldType 0 and no stored value.
                default:
                    fieldType = 0;
                    break;
            }
            tracedFieldModel.setFieldType(fieldType);
            tracedFieldModel.insert();
        } else {
            tracedFieldModel = null;
        }
        return tracedFieldModel;
    }

    //endregion

    //region CURSOR RETRIEVE

    public T fill(Cursor cursor){
        int index;
        for(ORMColumnHolder ormColumnHolder : getORMColumnsInfo()){
            index = cursor.getColumnIndex(ormColumnHolder.TableColumnAttribute.name());
            if(index == -1 || cursor.isNull(index)){
                continue;
            }
            ORMDataType dataType = ormColumnHolder.TableColumnAttribute.dataType();
            switch(dataType){
                case TEXT:
                case JSON:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, cursor.getString(index));
                    break;
                case LONG:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, cursor.getLong(index));
                    break;
                case REAL:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, cursor.getFloat(index));
                    break;
                case BOOLEAN:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, (cursor.getInt(index) > 0 ? true : false));
                    break;
                case INTEGER:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, cursor.getInt(index));
                    break;
                case BLOB:
                    setValue(ormColumnHolder.TableColumnAttribute, ormColumnHolder.Field, this, cursor.getBlob(index));
                    break;
            }
        }
        return (T) this;
    }

    //endregion

    //region JSON

    public JSONObject toJson(){
        JSONObject json = JsonUtils.toJson(this);
        JSONObject jsonQsLogs = toJsonQsLogs();
        if(jsonQsLogs != null) {
            try {
                JsonUtils.appendJSONArray(json, "qs_logs", jsonQsLogs.getJSONArray("qs_logs"));
            } catch(Exception e){
                QLog.e(ORMEntity.class, e);
            }
        }
        return json;
    }

    // Returns null rather than an empty object when there are no stored log headers.
    // tracedModels() runs its lookups again on each call.
    public JSONObject toJsonQsLogs(){
        JSONObject json = null;
        if(!ListUtils.isEmpty(tracedModels())){
            json = new JSONObject();
            json = JsonUtils.appendJSONArray(json, "qs_logs", JsonUtils.toJsonArray(tracedModels()));
        }
        return json;
    }

    //endregion

    //region PROXY METHODS

    public String getTableName(){
        return getTableName(this);
    }

    public String[] getTableColumnsName(){
        return getTableColumnsName(this);
    }

    public ContentValues getORMContentValues(){
        return getORMContentValues(this);
    }

    public ORMColumnHolder[] getORMColumnsInfo(){
        return getORMColumnsInfo(this);
    }

    //endregion

    //region HELPERS

    public enum DeleteMode {
        /**
         * SOFT keeps the row with deletedAt set and only hides it from filtered queries; HARD
         * removes it from the table.
         */
        SOFT,
        HARD
    }

    // Inner non-static class used only by the equals overloads, so that the abstract base can be
    // instantiated for comparison.
    private class ComparableORMEntity extends ORMEntity {
        public ComparableORMEntity(){}
    }

    // The stored text is written directly into the aggrAsString SQL as the function name, so SUM
    // on "qty" produces "SUM(qty)".
    public enum SqlAggregateType {
        MIN("MIN"),
        MAX("MAX"),
        AVG("AVG"),
        SUM("SUM");

        String aggrType;

        SqlAggregateType(String type){
            this.aggrType = type;
        }

        public String getType(){
            return aggrType;
        }
    }

    //endregion

}
