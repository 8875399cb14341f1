/*
 * Owns one writable SQLite connection behind a lazily created singleton and runs single-row
 * insert, update and delete plus batched upserts on it, each in its own transaction under a lock
 * on that connection object. The static helpers work on files: they take the database path from
 * that connection, copy it into timestamped checkpoint files in the app files directory, list
 * those newest first, and copy one back over the live file or delete it along with its -shm and
 * -wal sidecars. saveCheckpoint locks the same connection object as the writers, so a copy never
 * overlaps a write made through this class.
 */
package br.com.lorbeno.qualitystorm.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMReflection;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ORMManager {

    /**
     * Checked by saveCheckpoint against the number of existing checkpoints before each new one is
     * written.
     */
    public static final int MAX_CHECKPOINT_FILES = 5;
    public static final String DB_CHECKPOINT_FILEEXT = "sqlite_bckp";

    /**
     * Wraps one checkpoint file; a null file reports time 0 and is ignored by delete, and toString
     * shows the modification time in the locale's date-time format.
     */
    public static class ORMBackupFile {
        public String filename;
        public File file;

        public long lastModified() {
            return file != null ? file.lastModified() : 0;
        }

        public void delete() {
            if (file != null)
                file.delete();
        }

        @Override
        public String toString() {
            return DateUtils.formatToLocaleDateTime(new Date(lastModified()));
        }
    }

    /**
     * Receives the batch progress from insertOrUpdateBatch: once as (0, total), then after each
     * batch with that batch's size rather than a running sum, e.g. 250 items in batches of 100
     * give (0,250), (100,250), (100,250), (50,250).
     */
    public interface OrmTransactionProgressUpdateListener {
        void onProgressChange(int cur, int total);
    }

    /**
     * Goes through getInstance, so the first call opens the database and may create or upgrade it.
     */
    public static File getORMFile() {
        String dbPath = ORMManager.getInstance().getDatabase().getPath();

        return new File(dbPath);
    }

    /**
     * Does nothing when the backup or its file is null; otherwise the live file is renamed to a
     * "_old" path so the backup can be copied in at the original path.
     */
    public static void setORMFile(ORMBackupFile file) throws Exception {
        if (file != null && file.file != null) {
            File dbFile = ORMManager.getORMFile();
            String dbFilePath = dbFile.getAbsolutePath();

            File dbFileShm = new File(dbFilePath + "-shm");
            File dbFileLog = new File(dbFilePath + "-wal");
            File oldDbFile = new File(dbFilePath + "_old");

            dbFile.renameTo(oldDbFile);

            FileUtils.copy(file.file, new File(dbFilePath));

            // The -shm and -wal sidecars are removed because they belong to the replaced file, not
            // to the copied one.
            oldDbFile.delete();
            dbFileShm.delete();
            dbFileLog.delete();
        }
    }

    /**
     * Removes the main file and both sidecars at the path of the currently open connection.
     */
    public static void deleteORMFile() {
        File dbFile = ORMManager.getORMFile();
        String dbFilePath = dbFile.getAbsolutePath();

        File dbFileShm = new File(dbFilePath + "-shm");
        File dbFileLog = new File(dbFilePath + "-wal");

        dbFile.delete();
        dbFileShm.delete();
        dbFileLog.delete();
    }

    /**
     * The list is sorted newest first, so its last entry is the oldest; at most one file goes per
     * call and only when more than MAX_CHECKPOINT_FILES exist, e.g. 5 existing keep all and give 6
     * after the save, while 6 existing lose the oldest and also end at 6.
     */
    public static void saveCheckpoint() throws Exception {
        List<ORMBackupFile> backupFiles = ORMManager.listCheckpoints();

        if (backupFiles.size() > MAX_CHECKPOINT_FILES) {
            // remove last
            ORMBackupFile file = backupFiles.get(backupFiles.size() - 1);

            if (file != null)
                file.delete();
        }

        SQLiteDatabase db = ORMManager.getInstance().getDatabase();
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy-HHmmss");
        String dateTimePathPart = sdf.format(new Date());
        // Builds "<filesDir>/cm_cq_<ddMMyyyy-HHmmss>.sqlite_bckp", so two saves within the same
        // second write to the same path.
        String destinationFilePath = String.format("%s%s%s", AppBase.getInstance().getApplicationContext().getFilesDir().getAbsolutePath(), File.separator, ORMHelper.DB_NAME + "_" + dateTimePathPart + "." + DB_CHECKPOINT_FILEEXT);
        String dbPath = db.getPath();

        // getDatabase returns the very object the insert, update and delete methods lock on, so
        // they wait while the file is copied.
        synchronized (db) {
            // Moves committed pages from the -wal sidecar into the main file before it is copied.
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);

            try {
                cursor.moveToFirst();
            } finally {
                cursor.close();
            }

            FileUtils.copy(new File(dbPath), new File(destinationFilePath));
        }
    }

    /**
     * Collects the files-directory entries whose names end with the checkpoint extension and sorts
     * them by modification time, newest first.
     */
    public static List<ORMBackupFile> listCheckpoints() {
        List<ORMBackupFile> backupFiles = new LinkedList<>();
        String backupFilesPath = AppBase.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();

        for (String filename : new File(backupFilesPath).list((dir, name) -> name.endsWith(DB_CHECKPOINT_FILEEXT))) {
            ORMBackupFile info = new ORMBackupFile();

            info.filename = filename;
            info.file = new File(backupFilesPath + File.separator + filename);

            backupFiles.add(info);
        }

        if (!backupFiles.isEmpty()) {
            Collections.sort(backupFiles, (file1, file2) -> Long.compare(file2.lastModified(), file1.lastModified()));
        }

        return backupFiles;
    }

    /**
     * Created on the first getInstance call, which also opens the database.
     */
    private static ORMManager instance;

    private ORMHelper mHelper;
    private SQLiteDatabase mWriteableDatabase;

    public static ORMManager getInstance() {
        if (instance == null) {
            instance = new ORMManager();
        }

        return instance;
    }

    /**
     * Opening the writable database here runs ORMHelper's onCreate or onUpgrade at construction
     * time when needed.
     */
    public ORMManager() {
        mHelper = new ORMHelper();
        mWriteableDatabase = mHelper.getWritableDatabase();
    }

    /**
     * trace runs before the values are read, so whatever it changes is stored in the row; if
     * getORMContentValues returns null the transaction is not marked successful and -1 is
     * returned.
     */
    public int insert(ORMEntity model, TracedModel.Trigger trigger) {
        synchronized (mWriteableDatabase) {
            int rowId = -1;

            mWriteableDatabase.beginTransaction();

            try {
                model.trace(TracedModel.Event.EVENT_CREATE_UPDATE, trigger);

                ContentValues values = model.getORMContentValues();

                if (values != null) {
                    // SQLiteDatabase.insert gives -1 on failure, and that value is then passed to
                    // setLocalId as well.
                    rowId = (int) mWriteableDatabase.insert(model.getTableName(), null, values);
                    model.setLocalId(rowId);

                    mWriteableDatabase.setTransactionSuccessful();
                }
            } finally {
                mWriteableDatabase.endTransaction();
            }

            return rowId;
        }
    }

    /**
     * Same batch upsert with no progress callback.
     */
    public <T extends ORMEntity> void insertOrUpdateBatch(List<T> models) {
        insertOrUpdateBatch(models, null);
    }

    /**
     * An empty list does nothing. The column list comes from the key order of the first model's
     * content values, and each row writes its values in its own valueSet order, so every model
     * must produce its columns in that same order.
     */
    public <T extends ORMEntity> void insertOrUpdateBatch(List<T> models, OrmTransactionProgressUpdateListener listener) {
        if (!models.isEmpty()) {
            int max = AppPreferences.getMaxTransactionItemsForRemoteUpdating();
            int totalItems = models.size();

            if (listener != null)
                listener.onProgressChange(0, totalItems);

            // Number of batches, rounded up, e.g. 250 items with a limit of 100 give 3.
            int count = (int) Math.ceil(models.size() / (float) max);

            StringBuilder sqlBuilder = new StringBuilder();
            ORMEntity sampleModel = models.get(0);

            sqlBuilder.append("INSERT OR REPLACE INTO " + sampleModel.getTableName() + " ");
            sqlBuilder.append("(");

            for (String col : sampleModel.getORMContentValues().keySet()) {
                sqlBuilder.append(col).append(",");
            }

            sqlBuilder.deleteCharAt(sqlBuilder.length() - 1);
            sqlBuilder.append(") VALUES ");

            StringBuilder batchValuesBuilder = new StringBuilder();

            for (int iteration = 0; iteration < count; iteration++) {
                if (batchValuesBuilder.length() > 0)
                    batchValuesBuilder.delete(0, batchValuesBuilder.length());

                int startIndex = iteration * max;
                int endIndex = (iteration + 1) * max;

                // Only the final partial batch passes the end, e.g. with 250 items and max 100 the
                // third batch runs from 200 to 200 + 50 = 250.
                if (endIndex > models.size())
                    endIndex = startIndex + (models.size() % max);

                List<T> sublist = models.subList(startIndex, endIndex);

                for (T model : sublist) {
                    batchValuesBuilder.append("(");

                    for (Map.Entry<String, Object> entry : model.getORMContentValues().valueSet()) {
                        // Columns without ORM column info are left out of the row entirely; null
                        // becomes SQL null, TEXT is quoted with inner single quotes doubled (it's
                        // becomes 'it''s), and other types are written through their string form.
                        ORMReflection.ORMColumnHolder columnInfo = ORMReflection.getORMColumnInfo(model, entry.getKey());

                        if (columnInfo != null) {
                            if (entry.getValue() == null) {
                                batchValuesBuilder.append("null");
                            } else {
                                if (columnInfo.TableColumnAttribute.dataType() == ORMDataType.TEXT) {
                                    batchValuesBuilder.append("'" + entry.getValue().toString().replace("'", "''") + "'");
                                } else {
                                    batchValuesBuilder.append(entry.getValue());
                                }
                            }

                            batchValuesBuilder.append(",");
                        }
                    }

                    // Drops the row's trailing comma, and after the loop the last row's trailing
                    // comma is replaced by ";".
                    batchValuesBuilder.deleteCharAt(batchValuesBuilder.length() - 1);
                    batchValuesBuilder.append("),");
                }

                batchValuesBuilder.deleteCharAt(batchValuesBuilder.length() - 1);
                batchValuesBuilder.append(";");

                // The "INSERT OR REPLACE INTO table (cols) VALUES " header goes in front of the
                // value rows, giving one statement per batch.
                batchValuesBuilder.insert(0, sqlBuilder.toString());

                // Each batch commits in its own transaction, so earlier batches stay stored if a
                // later one throws.
                synchronized (mWriteableDatabase) {
                    mWriteableDatabase.beginTransaction();

                    try {
                        mWriteableDatabase.execSQL(batchValuesBuilder.toString());

                        mWriteableDatabase.setTransactionSuccessful();
                    } finally {
                        mWriteableDatabase.endTransaction();
                    }
                }

                if (listener != null) {
                    listener.onProgressChange(sublist.size(), totalItems);
                }
            }
        }
    }

    /**
     * The trace event depends on isDeleted, and the row is matched by local_id; the method returns
     * the number of affected rows, or -1 when the content values are null.
     */
    public int update(ORMEntity model, TracedModel.Trigger trigger) {
        synchronized (mWriteableDatabase) {
            int rows = -1;

            mWriteableDatabase.beginTransaction();

            try {
                model.trace(model.isDeleted() ? TracedModel.Event.EVENT_DELETE : TracedModel.Event.EVENT_CREATE_UPDATE, trigger);

                ContentValues values = model.getORMContentValues();

                if (values != null) {
                    rows = mWriteableDatabase.update(model.getTableName(), values, "local_id=?", new String[]{model.getLocalId() + ""});

                    mWriteableDatabase.setTransactionSuccessful();
                }
            } finally {
                mWriteableDatabase.endTransaction();
            }

            return rows;
        }
    }

    /**
     * deleteTrace runs first, in the same transaction, and the result is true only if at least one
     * row with that local_id was removed.
     */
    public boolean delete(ORMEntity model, TracedModel.Trigger trigger) {
        synchronized (mWriteableDatabase) {
            boolean result = false;

            mWriteableDatabase.beginTransaction();

            try {
                model.deleteTrace();

                result = mWriteableDatabase.delete(model.getTableName(), "local_id=?", new String[]{model.getLocalId() + ""}) > 0;
                mWriteableDatabase.setTransactionSuccessful();
            } finally {
                mWriteableDatabase.endTransaction();
            }

            return result;
        }
    }

    /**
     * Returns the same connection object that the write methods and saveCheckpoint use as their
     * lock.
     */
    public SQLiteDatabase getDatabase() {
        return mWriteableDatabase;
    }

}
