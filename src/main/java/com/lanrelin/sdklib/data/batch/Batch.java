/*
 * Keeps one measurement batch in memory: a string header map, a per-column header map, photos
 * keyed by id, sub-batches and a NativeReadings store of rows, with shared state guarded by the
 * lock object mLock. Typed getters and setters turn settings such as grid size, visible columns,
 * offsets and limits into header strings, with doubles and booleans kept as Base64 bytes. Changes
 * to headers, column headers and photos get rising modification stamps. The getX(modified) methods
 * return only entries newer than a given stamp, and the setUpdatedX methods merge incoming entries
 * and raise the local counters, so two copies can exchange deltas. Save requests are tracked as a
 * first-in, first-out queue of handles, and grid helpers map between (row, column) cells and
 * reading numbers in either fill direction.
 */
package com.lanrelin.sdklib.data.batch;

import android.app.Activity;
import android.content.res.Resources;
import android.location.Location;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.R;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeReadings;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.units.BaseUnit;
import com.lanrelin.sdklib.data.units.BaseUnits;
import com.lanrelin.sdklib.misc.Base64;
import com.lanrelin.sdklib.misc.MiscUtil;
import com.lanrelin.sdklib.misc.MultiKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

public class Batch {
    /**
     * Mutable pair of grid row and column returned by readingNumberToRowColumn. As an inner class,
     * each instance is tied to an enclosing Batch.
     */
    public class RowColumnInfo {
        private int mRow;
        private int mColumn;

        public RowColumnInfo(int row, int column) {
            this.mRow = row;
            this.mColumn = column;
        }

        public int getRow() {
            return mRow;
        }

        public void setRow(int row) {
            this.mRow = row;
        }

        public int getColumn() {
            return mColumn;
        }

        public void setColumn(int column) {
            this.mColumn = column;
        }
    }

    /**
     * Selects which of the three per-column limits getLimitName, the column header key helpers and
     * the limit getters and setters work on.
     */
    public enum BatchLimitTypes {
        HIGH_LIMIT, LOW_LIMIT, NOMINAL_LIMIT
    }

    /**
     * Fill order of a batch grid: Right fills a row before moving down and Down fills a column
     * before moving right, as rowColumnToReadingNumber shows. mValue is the number written to the
     * header and mNameId a string resource for display.
     */
    public enum BatchGridDirections {
        Right(0, R.string.right),
        Down(1, R.string.down);

        private final int mValue;
        private final int mNameId;
        /**
         * Reverse lookup from stored value to constant, filled once by the static block so fromInt
         * costs one map lookup.
         */
        private static final Map<Integer, BatchGridDirections> intToTypeMap = new HashMap<Integer, BatchGridDirections>();

        static {
            for (BatchGridDirections type : BatchGridDirections.values()) {
                intToTypeMap.put(type.mValue, type);
            }
        }

        private BatchGridDirections(int value, int nameId) {
            mValue = value;
            mNameId = nameId;
        }

        /**
         * A byte with no matching constant falls back to Right instead of giving null, so
         * fromInt((byte) 7) returns Right.
         */
        public static BatchGridDirections fromInt(byte b) {
            BatchGridDirections type = intToTypeMap.get((int) b);
            if (type == null)
                return BatchGridDirections.Right;
            return type;
        }

        public byte getValue() {
            return (byte) mValue;
        }

        /**
         * Resolves the label through the SDK context's resources on each call rather than caching
         * it.
         */
        public String getName() {
            return ElcoMasterSDK.getContext().getResources().getString(mNameId);
        }
    }

    /**
     * Single optional listener notified by every addReading overload; null means no notification.
     */
    private BatchListener mOnBatchListener;
    /**
     * Offset used by the created-date header: setCreatedDate multiplies milliseconds by 10000 and
     * adds this value, and getCreatedDate reverses both steps.
     */
    private static long EPOCH_STORE = 621355968000000000L;
    /**
     * Longitude and latitude stored for readings added without a Location. Because this is NaN and
     * NaN never equals itself, callers must test with Double.isNaN rather than ==.
     */
    public static double NO_LOCATION = Double.NaN;

    /**
     * Keys into mHeaders. The string values are the stored names, so changing one would stop the
     * getters finding values already saved under the old name.
     */
    public static String HEADER_CREATED_DATE = "EDITED_DATE";
    public static String HEADER_ORIGINAL_ID = "ORIGINAL_ID";
    public static String HEADER_PROBE_ID = "PROBE_ID";
    public static String HEADER_PROBE_TYPE = "PROBE_TYPE";
    public static String HEADER_GAUGE_TYPE = "GAUGE_TYPE";
    public static String HEADER_GAUGE_ID = "GAUGE_ID";
    public static String HEADER_GAUGE_PCB_ID = "GAUGE_PCB_ID";
    public static String HEADER_GAUGE_USER_ID = "GAUGE_USER_ID";
    public static String HEADER_NOTE = "NOTE";
    public static String HEADER_VISIBLE_COLUMNS = "VISIBLE_COLUMNS";
    public static String HEADER_DATA_COLUMNS = "DATA_COLUMNS";
    public static String HEADER_HAS_OFFSET = "HAS_OFFSET";
    public static String HEADER_OFFSET_VALUE = "OFFSET_VALUE";
    public static String HEADER_ALT_OFFSET_VALUE = "ALT_OFFSET_VALUE";
    public static String HEADER_HAS_DATETIME = "HAS_DATETIME";
    public static String HEADER_HAS_COLLECT = "HAS_COLLECT";
    public static String HEADER_COLLECT = "COLLECT";
    public static String HEADER_COLLECT_NAME = "COLLECT_NAME";
    public static String HEADER_COLLECT_PROMPT = "COLLECT_PROMPT";
    public static String HEADER_COLLECT_NEW_BATCH = "COLLECT_NEW_BATCH";
    public static String HEADER_COLLECT_COUNT = "COLLECT_COUNT";

    /**
     * Grid settings stored as decimal text; the getters read an absent value as 0 columns, 0 rows
     * or Right.
     */
    public static String HEADER_GRID_NUM_COLUMNS = "GRID_NUM_COLUMNS";
    public static String HEADER_GRID_NUM_ROWS = "GRID_NUM_ROWS";
    public static String HEADER_GRID_DIRECTION = "GRID_DIRECTION";

    /**
     * A boolean header counts as set only when it equals this, ignoring case. That comparison also
     * accepts the lowercase "true" written by Boolean.toString in the setters.
     */
    protected static String HEADER_TRUE = "True";

    /**
     * Monitor for every synchronized block below. Java monitors are reentrant, so locked methods
     * such as initialiseSelected can call other locked getters without deadlock.
     */
    protected Object mLock;

    protected boolean mIsSynced;

    protected HashMap<MultiKey, BatchHeader> mColumnHeaders;
    protected HashMap<String, BatchHeader> mHeaders;
    protected HashMap<Integer, BatchPhoto> mPhotos;
    /**
     * Save bookkeeping: the last handle issued, plus the queue of handles not yet completed,
     * oldest first.
     */
    protected int mNextSaveHandle;
    protected ArrayList<Integer> mSaveHandles;
    protected NativeReadings mReadings;
    /**
     * Highest stamps handed out for headers and column headers; mStatisticModified and
     * mPhotoModified below play the same role. A value of -1 means nothing has been stamped yet.
     */
    protected int mHeaderModified;
    protected int mColumnHeaderModified;
    protected ArrayList<BatchColumn> mColumns;
    protected int mStatisticModified;
    protected int mPhotoModified;
    /**
     * Photo ids removed by deletePhoto, kept until getPhotosToDelete(true) drains them so the
     * removal can be passed on.
     */
    protected ArrayList<Integer> mPhotosToDelete;
    protected int mGlobalModified;
    /**
     * Row given to the last deleteAfterAndIncluding call, or -1 if it was never called.
     */
    protected int mDeleteAfterAndIncludingRow;
    protected ArrayList<SubBatch> mSubBatches;
    /**
     * Returned while the VISIBLE_COLUMNS or DATA_COLUMNS header is absent. They are empty in this
     * class and protected, so subclasses can assign them.
     */
    protected String[] mDefaultVisibleColumns;
    protected DataColumnInfo[] mDefaultDataColumns;

    /**
     * Selected grid cell as a reading number. The value -1 means nothing is selected, which is the
     * state initialiseSelected checks for.
     */
    private int mSelectedNumber;

    /**
     * Starts with no stamps (-1), no pending saves and empty collections. blobType and readingType
     * go straight to the NativeReadings store.
     */
    public Batch(int blobType, int readingType) {
        mLock = new Object();
        mSelectedNumber = -1;
        mIsSynced = false;
        mHeaderModified = -1;
        mColumnHeaderModified = -1;
        mStatisticModified = -1;
        mPhotoModified = -1;
        mGlobalModified = -1;
        mDeleteAfterAndIncludingRow = -1;
        mColumnHeaders = new HashMap<MultiKey, BatchHeader>();
        mHeaders = new HashMap<String, BatchHeader>();
        mPhotos = new HashMap<Integer, BatchPhoto>();
        mNextSaveHandle = 0;
        mSaveHandles = new ArrayList<Integer>();
        mColumns = new ArrayList<BatchColumn>();
        mReadings = new NativeReadings(blobType, readingType);
        mPhotosToDelete = new ArrayList<Integer>();
        mSubBatches = new ArrayList<SubBatch>();
        mDefaultVisibleColumns = new String[]{};
        mDefaultDataColumns = new DataColumnInfo[]{};
    }

    /**
     * Localised label for a limit type. Each current constant has a case, so the exception is
     * reached only by a constant that has no case.
     */
    public static String getLimitName(BatchLimitTypes limitType) {
        Resources r = ElcoMasterSDK.getContext().getResources();

        switch (limitType) {
            case HIGH_LIMIT:
                return r.getString(R.string.high);
            case NOMINAL_LIMIT:
                return r.getString(R.string.nominal);
            case LOW_LIMIT:
                return r.getString(R.string.low);
            default:
                throw new RuntimeException("getLimitName Invalid Limit");
        }
    }

    /**
     * Puts delim between items, so join(",", "a", "b") gives "a,b". A null or empty array gives
     * null rather than "", which is why setVisibleColumns handles the empty case itself.
     */
    public static String join(String delim, String... ss) {
        String result = null;
        if (ss != null && ss.length > 0) {
            StringBuffer sb = new StringBuffer(ss[0]);
            for (int i = 1; i < ss.length; i++) {
                sb.append(delim);
                sb.append(ss[i]);
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * Spreadsheet-style column letters from a zero-based index. The index is made one-based, then
     * each pass takes (n - 1) % 26 as a letter and divides the rest by 26. For example, 26 becomes
     * 27, giving 'A' with 1 left and then 'A' again, so "AA"; 27 gives "AB" and 0 gives "A".
     */
    public static String getCellColumnName(int column) {
        String dividentName = "";
        int modulo;

        column++;

        while (column > 0) {
            modulo = (column - 1) % 26;
            // Prepends, so letters found in later passes, which are more significant, end up on
            // the left.
            dividentName = (char) (65 + modulo) + dividentName;
            column = (column - modulo) / 26;
        }

        return dividentName;
    }

    /**
     * Returns defaultValue only when the key is absent; a stored empty string is returned
     * unchanged.
     */
    protected String getHeaderItem(String name, String defaultValue) {
        synchronized (mLock) {
            BatchHeader item = mHeaders.get(name);

            if (item != null) {
                return item.getValue();
            } else {
                return defaultValue;
            }
        }
    }

    /**
     * Tells an absent key apart from one stored as an empty string, which the one-argument
     * getHeaderItem cannot do.
     */
    protected boolean hasHeaderItem(String name) {
        synchronized (mLock) {
            BatchHeader item = mHeaders.get(name);
            return item != null;
        }
    }

    /**
     * Absent keys read as an empty string, which the grid getters turn into 0 and the boolean
     * getters into false.
     */
    protected String getHeaderItem(String name) {
        synchronized (mLock) {
            BatchHeader item = mHeaders.get(name);

            if (item != null) {
                return item.getValue();
            } else {
                return "";
            }
        }
    }

    /**
     * Column headers are keyed by the pair (column, name) through MultiKey, so the same name can
     * hold a different value for each column.
     */
    protected String getColumnHeaderItem(int column, String name) {
        synchronized (mLock) {
            BatchHeader item = mColumnHeaders.get(new MultiKey(column, name));

            if (item != null) {
                return item.getValue();
            } else {
                return "";
            }
        }
    }

    /**
     * Each write takes the next header stamp. The first write moves -1 to 0 and stores stamp 1,
     * the next stores 2, and so on, so getHeaders can later pick out writes newer than a known
     * stamp.
     */
    protected void setHeaderItem(String name, String value) {
        synchronized (mLock) {
            if (mHeaderModified == -1)
                mHeaderModified = 0;

            mHeaders.put(name, new BatchHeader(value, ++mHeaderModified));
        }
    }

    /**
     * Stamps writes the same way as setHeaderItem, but on the separate column header counter, so
     * the two kinds of stamp rise independently.
     */
    protected void setColumnHeaderItem(int column, String name, String value) {
        synchronized (mLock) {
            if (mColumnHeaderModified == -1)
                mColumnHeaderModified = 0;

            mColumnHeaders.put(new MultiKey(column, name), new BatchHeader(value, ++mColumnHeaderModified));
        }
    }

    public void close() {
        mReadings.close();
    }

    /**
     * Queues a save request and returns its handle. Handles start at 1 and rise by one per call,
     * so two calls return 1 and then 2.
     */
    public int doSave() {
        synchronized (mLock) {
            mSaveHandles.add(++mNextSaveHandle);
            return mNextSaveHandle;
        }
    }

    public boolean needsSaving() {
        synchronized (mLock) {
            return mSaveHandles.size() > 0;
        }
    }

    /**
     * Completes the oldest outstanding request no matter which handle the saver held; with nothing
     * queued it does nothing.
     */
    public void doneSave() {
        synchronized (mLock) {
            if (mSaveHandles.size() > 0) {
                mSaveHandles.remove(0);
            }
        }
    }

    /**
     * A handle counts as saved once doneSave has removed it. After doSave returns 1 and 2 and one
     * doneSave runs, isSaved(1) is true and isSaved(2) is false; a handle that was never issued
     * also reads as saved.
     */
    public boolean isSaved(int handle) {
        synchronized (mLock) {
            return mSaveHandles.indexOf(handle) == -1;
        }
    }

    /**
     * Also requires setUpdatedStatistics to have run at least once, since only that moves
     * mStatisticModified off -1; setSynced(true) alone is not enough.
     */
    public boolean isSynced() {
        synchronized (mLock) {
            return mIsSynced && mStatisticModified != -1;
        }
    }

    public void setSynced(boolean synced) {
        synchronized (mLock) {
            mIsSynced = synced;
        }
    }

    /**
     * Subtracts EPOCH_STORE, then divides by 10000 to get milliseconds. Long.parseLong throws
     * NumberFormatException if the header is absent or not a whole number.
     */
    public Date getCreatedDate() {
        return new Date((Long.parseLong(getHeaderItem(HEADER_CREATED_DATE)) - EPOCH_STORE) / 10000);
    }

    public void setCreatedDate(Date value) {
        // Stores the value as decimal text, so one millisecond after the Java epoch is stored as
        // EPOCH_STORE + 10000.
        setHeaderItem(HEADER_CREATED_DATE, Long.toString(value.getTime() * 10000 + EPOCH_STORE));
    }

    public String getOriginalID() {
        return getHeaderItem(HEADER_ORIGINAL_ID);
    }

    public void setOriginalID(String value) {
        setHeaderItem(HEADER_ORIGINAL_ID, value);
    }

    public String getProbeId() {
        return getHeaderItem(HEADER_PROBE_ID);
    }

    public void setProbeId(String value) {
        setHeaderItem(HEADER_PROBE_ID, value);
    }

    public String getProbeType() {
        return getHeaderItem(HEADER_PROBE_TYPE);
    }

    public void setProbeType(String value) {
        setHeaderItem(HEADER_PROBE_TYPE, value);
    }

    public String getGaugeType() {
        return getHeaderItem(HEADER_GAUGE_TYPE);
    }

    public void setGaugeType(String value) {
        setHeaderItem(HEADER_GAUGE_TYPE, value);
    }

    public String getGaugeId() {
        return getHeaderItem(HEADER_GAUGE_ID);
    }

    public void setGaugeId(String value) {
        setHeaderItem(HEADER_GAUGE_ID, value);
    }

    public String getGaugePCBId() {
        return getHeaderItem(HEADER_GAUGE_PCB_ID);
    }

    public void setGaugePCBId(String value) {
        setHeaderItem(HEADER_GAUGE_PCB_ID, value);
    }

    public String getNote() {
        return getHeaderItem(HEADER_NOTE);
    }

    public void setNote(String value) {
        setHeaderItem(HEADER_NOTE, value);
    }

    /**
     * The setter writes Boolean.toString output, "true" or "false", and the case-insensitive
     * comparison with HEADER_TRUE accepts it. An absent header reads as false, as with the other
     * flag getters.
     */
    public boolean getHasDateTime() {
        return getHeaderItem(HEADER_HAS_DATETIME).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public void setHasDateTime(boolean value) {
        setHeaderItem(HEADER_HAS_DATETIME, Boolean.toString(value));
    }

    public boolean getHasOffset() {
        return getHeaderItem(HEADER_HAS_OFFSET).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public void setHasOffset(boolean value) {
        setHeaderItem(HEADER_HAS_OFFSET, Boolean.toString(value));
    }

    public boolean getHasCollect() {
        return getHeaderItem(HEADER_HAS_COLLECT).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    /**
     * True when collect is on or when both grid dimensions are positive. A grid set as 3 by 0 does
     * not count.
     */
    public boolean excludedHaveReadingNumbers() {
        return getHasCollect() ||
                (getBatchGridColumns() > 0 && getBatchGridRows() > 0);
    }

    /**
     * Covers three cases: an absent header gives the defaults, a present but empty header gives an
     * empty array, and otherwise the comma-separated ids are returned. Splitting "" would give one
     * empty id, hence the explicit check.
     */
    public String[] getVisibleColumns() {
        if (hasHeaderItem(HEADER_VISIBLE_COLUMNS)) {
            String header = getHeaderItem(HEADER_VISIBLE_COLUMNS);
            if ("".equals(header)) {
                return new String[]{};
            }
            return header.split(",");
        } else {
            return mDefaultVisibleColumns;
        }
    }

    /**
     * Writes an empty string rather than dropping the header, so an emptied list stays empty
     * instead of falling back to mDefaultVisibleColumns.
     */
    public void setVisibleColumns(String[] value) {
        if (value.length > 0) {
            String s = join(",", value);
            setHeaderItem(HEADER_VISIBLE_COLUMNS, s);
        } else {
            setHeaderItem(HEADER_VISIBLE_COLUMNS, "");
        }
    }

    public String[] getDefaultVisibleColumns() {
        return mDefaultVisibleColumns;
    }

    /**
     * Parses comma-separated entries of the form id|option, so "a|x,b|y" gives two DataColumnInfo
     * objects. Each entry must contain '|', or idAndOption[1] throws
     * ArrayIndexOutOfBoundsException; the pipe is escaped because split takes a regular
     * expression.
     */
    public DataColumnInfo[] getDataColumns() {
        if (hasHeaderItem(HEADER_DATA_COLUMNS)) {
            String header = getHeaderItem(HEADER_DATA_COLUMNS);
            if ("".equals(header)) {
                return new DataColumnInfo[]{};
            }
            String[] columnsStr = header.split(",");
            DataColumnInfo[] columns = new DataColumnInfo[columnsStr.length];

            for (int i = 0; i < columnsStr.length; i++) {
                String[] idAndOption = columnsStr[i].split("\\|");
                columns[i] = new DataColumnInfo(idAndOption[0], idAndOption[1]);
            }

            return columns;
        } else {
            return mDefaultDataColumns;
        }
    }

    /**
     * Maps each visible id to its position in getDataColumns, giving -1 for ids that are not
     * found. The result keeps the visible order, and each lookup parses the data column header
     * again.
     */
    public int[] getVisibleColumnIndexes(ColumnIndexTypes type) {
        String[] visibleIds = getVisibleColumns();
        int[] result = new int[visibleIds.length];

        for (int i = 0; i < visibleIds.length; i++) {
            result[i] = indexOfDataColumn(visibleIds[i]);
        }

        return result;
    }

    /**
     * Linear search by id over a freshly parsed array; returns -1 when no column has that id.
     */
    public int indexOfDataColumn(String id) {
        DataColumnInfo[] ms = getDataColumns();
        for (int i = 0; i < ms.length; i++) {
            if (ms[i].getId().equals(id)) {
                return i;
            }
        }

        return -1;
    }

    public String getCollectName() {
        return getHeaderItem(HEADER_COLLECT_NAME);
    }

    public boolean getCollectPrompt() {
        return getHeaderItem(HEADER_COLLECT_PROMPT).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    public boolean getCollectNewBatch() {
        return getHeaderItem(HEADER_COLLECT_NEW_BATCH).compareToIgnoreCase(HEADER_TRUE) == 0;
    }

    /**
     * Throws NumberFormatException when the header is absent or not an integer, because unlike the
     * grid getters it has no zero fallback.
     */
    public int getCollectCount() {
        return Integer.parseInt(getHeaderItem(HEADER_COLLECT_COUNT));
    }

    public int getBatchGridColumns() {
        // An absent header reads as 0, which rowColumnToReadingNumber and the selection code treat
        // as no grid. The header is looked up twice, once for the test and once to parse.
        return !"".equals(getHeaderItem(HEADER_GRID_NUM_COLUMNS)) ? Integer.parseInt(getHeaderItem(HEADER_GRID_NUM_COLUMNS)) : 0;
    }

    public void setBatchGridColumns(int value) {
        setHeaderItem(HEADER_GRID_NUM_COLUMNS, Integer.toString(value));
    }

    public int getBatchGridRows() {
        return !"".equals(getHeaderItem(HEADER_GRID_NUM_ROWS)) ? Integer.parseInt(getHeaderItem(HEADER_GRID_NUM_ROWS)) : 0;
    }

    public void setBatchGridRows(int value) {
        setHeaderItem(HEADER_GRID_NUM_ROWS, Integer.toString(value));
    }

    /**
     * A stored 1 means Down; any other number, or an absent header, means Right, matching
     * fromInt's fallback. Non-numeric text throws NumberFormatException.
     */
    public BatchGridDirections getBatchGridDirection() {
        if (!"".equals(getHeaderItem(HEADER_GRID_DIRECTION))) {
            switch (Integer.parseInt(getHeaderItem(HEADER_GRID_DIRECTION))) {
                case 1:
                    return BatchGridDirections.Down;
                default:
                    return BatchGridDirections.Right;
            }
        }
        return BatchGridDirections.Right;
    }

    /**
     * Writes 0 and 1, the same numbers getValue returns for each constant.
     */
    public void setBatchGridDirection(BatchGridDirections value) {
        switch (value) {
            case Right:
                setHeaderItem(HEADER_GRID_DIRECTION, Integer.toString(0));
                break;

            case Down:
                setHeaderItem(HEADER_GRID_DIRECTION, Integer.toString(1));
                break;
        }
    }

    /**
     * Builds a reading from values, stamps it and appends it as the next row. With a date, the
     * calendar fields are read in GMT; without one, the calendar holds the current time in the
     * default zone and the has-date flag passed to initialise is false. Calendar.MONTH is
     * zero-based, hence the + 1, so March is read as 2 and stored as 3.
     */
    public int addReading(Date date, double[] values, int mask, String info, Location location) {
        synchronized (mLock) {
            NativeReading reading = allocateReading();

            // Copies values by index into a reading sized by getColumnCount.
            for (int i = 0; i < values.length; ++i)
                reading.setValue(i, values[i]);

            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTime(date);
            }

            // The row is the count before adding, so rows are numbered 0, 1, 2 in insertion order
            // and the returned value is the new reading's row.
            int row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            // The stamp is one above the store's highest but at least 1, so later readings keep
            // rising for getReadings(modified).
            reading.initialise(row, 0, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    mask, date != null,
                    Math.max(1, mReadings.getMaxModified() + 1),
                    info, longitude, latitude, null);

            mReadings.addReading(reading);

            // The listener runs while mLock is held, so it must not wait on another thread that
            // needs this batch.
            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }

            return row;
        }
    }

    /**
     * Adds a reading the caller built: its row, stamp, date and flags are overwritten here as the
     * other overloads compute them, while its values and other fields are kept.
     */
    public int addReading(Date date, int mask, NativeReading reading) {
        synchronized (mLock) {
            int row = mReadings.getRowCount();
            reading.setRow(row);
            reading.setModified(Math.max(1, mReadings.getMaxModified() + 1));

            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTime(date);
            }

            reading.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND), date != null);

            reading.setFlags(mask);
            mReadings.addReading(reading);

            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }

            return row;
        }
    }

    /**
     * Same as the overload with info, but passes an empty info string.
     */
    public int addReading(Date date, double[] values, int mask, Location location) {
        synchronized (mLock) {
            NativeReading reading = allocateReading();

            for (int i = 0; i < values.length; ++i)
                reading.setValue(i, values[i]);

            Calendar calendar = Calendar.getInstance();
            if (date != null) {
                calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                calendar.setTime(date);
            }

            int row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            reading.initialise(row, 0, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    mask, date != null,
                    Math.max(1, mReadings.getMaxModified() + 1),
                    "", longitude, latitude, null);

            mReadings.addReading(reading);

            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }

            return row;
        }
    }

    /**
     * Overridable hooks and capability flags. This class does nothing for popups, reports no info
     * popup, no manual live reading and no mean plot, shows every statistic and supports collect.
     */
    public void showReadingInfoPopup(Activity parentActivity, int row) {
    }

    public void showLiveReadingPopup(Activity parentActivity, Location location) {
    }

    public boolean hasReadingInfoPopup(int row) {
        return false;
    }

    public boolean hasManualLiveReading() {
        return false;
    }

    public boolean showStatistic(StatisticFormat.StatisticTypes statisticType) {
        return true;
    }

    public boolean hasMeanPlot() {
        return false;
    }

    public boolean supportsCollect() {
        return true;
    }

    /**
     * Reading taken now: it always uses the current time in the default zone with the date flag
     * set, marks the reading as included and stores note as its info text.
     */
    public int addReading(double[] values, Location location, String note) {
        synchronized (mLock) {
            NativeReading reading = allocateReading();

            for (int i = 0; i < values.length; ++i)
                reading.setValue(i, values[i]);

            Calendar calendar = Calendar.getInstance();

            int row = mReadings.getRowCount();
            double longitude = NO_LOCATION;
            double latitude = NO_LOCATION;
            if (location != null) {
                longitude = location.getLongitude();
                latitude = location.getLatitude();
            }
            reading.initialise(row, 0, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH),
                    calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    NativeReading.READING_MASK_INCLUDED, true,
                    Math.max(1, mReadings.getMaxModified() + 1),
                    note, longitude, latitude, null);

            mReadings.addReading(reading);

            if (mOnBatchListener != null) {
                mOnBatchListener.onNewReading(reading);
            }

            return row;
        }
    }

    public int getDefaultReadingInfo() {
        return 0;
    }

    /**
     * Replaces any earlier listener, and passing null stops notifications. The field is set
     * without taking mLock.
     */
    public void setBatchListener(BatchListener onBatchListener) {
        mOnBatchListener = onBatchListener;
    }

    /**
     * Passes straight to the store; row is not checked here.
     */
    public void updateReading(int row, NativeReading reading) {
        synchronized (mLock) {
            mReadings.updateReading(row, reading);
        }
    }

    public int getColumnCount() {
        synchronized (mLock) {
            return mColumns.size();
        }
    }

    /**
     * Reports BLOB_NONE whatever blob type the store was built with.
     */
    public int getBlobType() {
        return NativeReadings.BLOB_NONE;
    }

    public int getRowCount() {
        synchronized (mLock) {
            return mReadings.getRowCount();
        }
    }

    public int getValidCount() {
        synchronized (mLock) {
            return mReadings.getValidCount();
        }
    }

    public int getMinColumnForColumn(int column) {
        return -1;
    }

    public int getMaxColumnForColumn(int column) {
        return -1;
    }

    /**
     * Looks up the column's store and display units before taking the lock, then asks the store
     * for chart bounds, passing modified and the native form of both units. min, max, mean and sd
     * are arrays for the store to fill; an index outside mColumns throws from getColumn first.
     */
    public int getMinMaxForChart(int column, int type,
                                 int modified,
                                 float frequencyFilter,
                                 float frequencyFilterHarm,
                                 float[] min,
                                 float[] max,
                                 float[] mean,
                                 float[] sd) {
        BatchColumn batchColumn = getColumn(column);
        BaseUnits units = batchColumn.getUnits();
        BaseUnit storeUnit = units.getStoreUnit();
        BaseUnit displayUnit = units.getDisplayUnit();

        synchronized (mLock) {
            return mReadings.getMinMaxForChart(column, type,
                    modified,
                    frequencyFilter,
                    frequencyFilterHarm,
                    storeUnit.getNativeUnit(),
                    displayUnit.getNativeUnit(),
                    min,
                    max,
                    mean,
                    sd);
        }
    }

    /**
     * Uses the same unit lookup as getMinMaxForChart, then lets the store fill cells for the given
     * value range and cell count.
     */
    public boolean getHistogramCells(int column,
                                     double lowValue, double highValue, int cellCounts,
                                     int[] cells,
                                     int modified) {
        BatchColumn batchColumn = getColumn(column);
        BaseUnits units = batchColumn.getUnits();
        BaseUnit storeUnit = units.getStoreUnit();
        BaseUnit displayUnit = units.getDisplayUnit();

        synchronized (mLock) {
            return mReadings.getHistogramCells(column,
                    lowValue, highValue, cellCounts,
                    storeUnit.getNativeUnit(),
                    displayUnit.getNativeUnit(),
                    modified,
                    cells);
        }
    }

    /**
     * Asks the store for the row that holds the index-th valid reading.
     */
    public int getRowForValid(int index) {
        synchronized (mLock) {
            return mReadings.getRowForValid(index);
        }
    }

    /**
     * Sized by the current column count and tied to this batch. The addReading overloads call it
     * while already holding mLock.
     */
    public NativeReading allocateReading() {
        return new NativeReading(getColumnCount(), this);
    }

    public void getReading(int row, NativeReading reading) {
        synchronized (mLock) {
            mReadings.getReading(row, reading);
        }
    }

    public void getStatistics(int column, NativeStatistic statistic) {
        synchronized (mLock) {
            mReadings.getStatistics(column, statistic);
        }
    }

    /**
     * Snapshot of header entries whose stamp is strictly greater than modified. Passing -1 returns
     * everything; after writes stamped 1 to 3, getHeaders(2) returns only the entry stamped 3. The
     * map is new, but the BatchHeader objects in it are shared.
     */
    public HashMap<String, BatchHeader> getHeaders(int modified) {
        HashMap<String, BatchHeader> headers = new HashMap<String, BatchHeader>();

        synchronized (mLock) {
            for (Map.Entry<String, BatchHeader> entry : mHeaders.entrySet()) {
                BatchHeader header = entry.getValue();
                if (header.getModified() > modified) {
                    headers.put(entry.getKey(), header);
                }
            }
        }

        return headers;
    }

    /**
     * Filters the per-column headers the same way getHeaders does.
     */
    public HashMap<MultiKey, BatchHeader> getColumnHeaders(int modified) {
        HashMap<MultiKey, BatchHeader> headers = new HashMap<MultiKey, BatchHeader>();

        synchronized (mLock) {
            for (Map.Entry<MultiKey, BatchHeader> entry : mColumnHeaders.entrySet()) {
                BatchHeader header = entry.getValue();
                if (header.getModified() > modified) {
                    headers.put(entry.getKey(), header);
                }
            }
        }

        return headers;
    }

    /**
     * Filters photos the same way, keyed by photo id.
     */
    public HashMap<Integer, BatchPhoto> getPhotos(int modified) {
        HashMap<Integer, BatchPhoto> photos = new HashMap<Integer, BatchPhoto>();

        synchronized (mLock) {
            for (Map.Entry<Integer, BatchPhoto> entry : mPhotos.entrySet()) {
                BatchPhoto photo = entry.getValue();
                if (photo.getModified() > modified) {
                    photos.put(entry.getKey(), photo);
                }
            }
        }

        return photos;
    }

    /**
     * Fills a new store from this one through copyFrom with the given stamp, built under the lock
     * so no reading is added midway through the copy.
     */
    public NativeReadings getReadings(int modified) {
        synchronized (mLock) {
            NativeReadings readings = new NativeReadings(mColumns.size(), mReadings.getBlobType());
            readings.copyFrom(mReadings, modified);
            return readings;
        }
    }

    /**
     * Copies the list so callers can iterate without the lock; the SubBatch objects inside are
     * shared.
     */
    public ArrayList<SubBatch> getSubBatches() {
        synchronized (mLock) {
            return new ArrayList<SubBatch>(mSubBatches);
        }
    }

    /**
     * Merges incoming headers, replacing same-named ones, and raises the local counter to the
     * highest incoming stamp. The next local write then gets a stamp above every merged one, and
     * the counter never goes down.
     */
    public void setUpdatedHeaders(HashMap<String, BatchHeader> setHeaders) {
        synchronized (mLock) {
            mHeaders.putAll(setHeaders);

            for (BatchHeader header : setHeaders.values()) {
                mHeaderModified = Math.max(mHeaderModified, header.getModified());
            }
        }
    }

    public void setUpdatedColumnHeaders(HashMap<MultiKey, BatchHeader> setHeaders) {
        synchronized (mLock) {
            mColumnHeaders.putAll(setHeaders);

            for (BatchHeader header : setHeaders.values()) {
                mColumnHeaderModified = Math.max(mColumnHeaderModified, header.getModified());
            }
        }
    }

    public void setCollectMode(boolean collect) {
        synchronized (mLock) {
            mReadings.setCollectMode(collect);
        }
    }

    /**
     * An empty store takes a full copy with stamp -1; otherwise the update is merged as a partial
     * one. The extra batch info is applied again afterwards in both cases.
     */
    public void setUpdatedReadings(NativeReadings setReadings) {
        synchronized (mLock) {
            if (mReadings.getRowCount() == 0) {
                mReadings.copyFrom(setReadings, -1);
            } else {
                mReadings.updateFromPartial(setReadings);
            }
            mReadings.setBatchInfo(getExtraBatchInfo());
        }
    }

    /**
     * Counts statistic updates; the first call moves -1 to 0, which is the condition isSynced
     * waits for.
     */
    public void setUpdatedStatistics(NativeReadings setReadings) {
        synchronized (mLock) {
            mReadings.copyStatisticsFrom(setReadings);
            mReadings.setBatchInfo(getExtraBatchInfo());
            ++mStatisticModified;
        }
    }

    public int getReadingModified() {
        synchronized (mLock) {
            return mReadings.getMaxModified();
        }
    }

    public int getStatisticModified() {
        synchronized (mLock) {
            return mStatisticModified;
        }
    }

    public int getHeaderModified() {
        synchronized (mLock) {
            return mHeaderModified;
        }
    }

    public int getColumnHeaderModified() {
        synchronized (mLock) {
            return mColumnHeaderModified;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside mColumns.
     */
    public BatchColumn getColumn(int index) {
        synchronized (mLock) {
            return mColumns.get(index);
        }
    }

    public int getPhotoCount() {
        synchronized (mLock) {
            return mPhotos.size();
        }
    }

    /**
     * Merges photos, after clearing the map if clear is true, and raises the photo counter to the
     * highest incoming stamp. It then renumbers positions to 0..n-1 in ascending order of their
     * old positions, so 2, 5, 9 become 0, 1, 2. Renumbering leaves photo stamps unchanged.
     */
    public void setUpdatedPhotos(HashMap<Integer, BatchPhoto> setPhotos, boolean clear) {
        synchronized (mLock) {
            if (clear)
                mPhotos.clear();

            mPhotos.putAll(setPhotos);

            for (BatchPhoto photo : setPhotos.values()) {
                mPhotoModified = Math.max(mPhotoModified, photo.getModified());
            }

            // The TreeMap keeps old positions sorted. If two photos share a position, the one put
            // later replaces the earlier, and only that photo is renumbered.
            TreeMap<Integer, Integer> positions = new TreeMap<Integer, Integer>();

            for (Map.Entry<Integer, BatchPhoto> entry : mPhotos.entrySet()) {
                positions.put(entry.getValue().getPosition(), entry.getKey());
            }

            int i = 0;
            for (Map.Entry<Integer, Integer> entry : positions.entrySet()) {
                mPhotos.get(entry.getValue()).setPosition(i++);
            }
        }
    }

    public BatchPhoto getPhoto(int photoId) {
        synchronized (mLock) {
            return mPhotos.get(photoId);
        }
    }

    /**
     * Linear scan that returns null when no photo holds that position.
     */
    public BatchPhoto getPhotoViaPosition(int position) {
        synchronized (mLock) {
            for (BatchPhoto photo : mPhotos.values()) {
                if (photo.getPosition() == position)
                    return photo;
            }

            return null;
        }
    }

    /**
     * Returns the id of the photo at that position, or -1 if there is none.
     */
    public int getPhotoPositionId(int position) {
        synchronized (mLock) {
            for (Map.Entry<Integer, BatchPhoto> entry : mPhotos.entrySet()) {
                if (entry.getValue().getPosition() == position) {
                    return entry.getKey();
                }
            }

            return -1;
        }
    }

    public int getPhotoModified() {
        synchronized (mLock) {
            return mPhotoModified;
        }
    }

    /**
     * Hands out the next photo stamp, moving -1 to 0 first so the first stamp is 1.
     */
    public int getNextPhotoModified() {
        synchronized (mLock) {
            if (mPhotoModified == -1)
                mPhotoModified = 0;

            return ++mPhotoModified;
        }
    }

    public int getGlobalModified() {
        synchronized (mLock) {
            return mGlobalModified;
        }
    }

    public void setGlobalModified(int modified) {
        synchronized (mLock) {
            mGlobalModified = modified;
        }
    }

    /**
     * Records the id for getPhotosToDelete, removes the photo and moves each later photo up one
     * position with a fresh stamp, so getPhotos picks up the shift. Deleting position 1 of 0..3
     * moves positions 2 and 3 to 1 and 2; an unknown id is ignored.
     */
    public void deletePhoto(int photoId) {
        synchronized (mLock) {
            BatchPhoto photo = mPhotos.get(photoId);
            if (photo != null) {
                int pos = photo.getPosition();
                mPhotosToDelete.add(photoId);
                mPhotos.remove(photoId);

                for (BatchPhoto p : mPhotos.values()) {
                    if (p.getPosition() > pos) {
                        p.setPosition(p.getPosition() - 1);
                        // getNextPhotoModified takes mLock again, which the reentrant monitor
                        // allows.
                        p.setModified(getNextPhotoModified());
                    }
                }
            }
        }
    }

    /**
     * The new id is one above the highest existing id, or 0 for an empty map, so a deleted id
     * below the maximum is not reused. The photo's position and stamp are left as the caller set
     * them.
     */
    public void addPhoto(BatchPhoto photo) {
        synchronized (mLock) {
            int maxId = -1;
            for (Integer i : mPhotos.keySet()) {
                maxId = Math.max(maxId, i);
            }
            mPhotos.put(maxId + 1, photo);
        }
    }

    /**
     * Returns a copy; with clear true the pending list is emptied, so each id is handed out by one
     * draining call.
     */
    public ArrayList<Integer> getPhotosToDelete(boolean clear) {
        synchronized (mLock) {
            ArrayList<Integer> toDel = new ArrayList<Integer>(mPhotosToDelete);
            if (clear)
                mPhotosToDelete.clear();
            return toDel;
        }
    }

    /**
     * Column header key holding each limit's enabled flag; getLimitValueColumnHeader maps limits
     * to value keys the same way.
     */
    protected String getLimitEnabledColumnHeader(BatchLimitTypes type) {
        switch (type) {
            case HIGH_LIMIT:
                return "HIGH_LIMIT_ENABLED";
            case NOMINAL_LIMIT:
                return "NOMINAL_LIMIT_ENABLED";
            case LOW_LIMIT:
                return "LOW_LIMIT_ENABLED";
            default:
                throw new RuntimeException("getLimitEnabledColumnHeader Invalid Limit");
        }
    }

    protected String getLimitValueColumnHeader(BatchLimitTypes type) {
        switch (type) {
            case HIGH_LIMIT:
                return "HIGH_LIMIT_VALUE";
            case NOMINAL_LIMIT:
                return "NOMINAL_LIMIT_VALUE";
            case LOW_LIMIT:
                return "LOW_LIMIT_VALUE";
            default:
                throw new RuntimeException("getLimitValueColumnHeader Invalid Limit");
        }
    }

    /**
     * The enabled flag is one Base64-encoded byte. An empty decoded array, or an IOException while
     * decoding, reads as disabled.
     */
    public boolean getLimitEnabled(int column, BatchLimitTypes type) {
        try {
            byte[] value = Base64.decode(getColumnHeaderItem(column, getLimitEnabledColumnHeader(type)));
            if (value.length > 0) {
                return MiscUtil.byteToBoolean(value[0]);
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The limit value is a Base64-encoded double; empty or undecodable data gives 0.
     */
    public double getLimitValue(int column, BatchLimitTypes type) {
        try {
            byte[] value = Base64.decode(getColumnHeaderItem(column, getLimitValueColumnHeader(type)));
            if (value.length > 0) {
                return MiscUtil.byteArrayToDouble(value);
            }
            return 0f;
        } catch (IOException e) {
            return 0f;
        }
    }

    /**
     * Built from the runtime class name, so each subclass gets its own key; a class named Foo
     * would use "FooStatistics".
     */
    public String getDisplayStatisticsPrefKey() {
        return getClass().getSimpleName() + "Statistics";
    }

    public String getReadingDateType() {
        return "REAL";
    }

    /**
     * Hook whose result setUpdatedReadings and setUpdatedStatistics hand to the store; empty in
     * this class.
     */
    public byte[] getExtraBatchInfo() {
        return new byte[0];
    }

    /**
     * Offsets are stored per column as Base64 of the double's bytes, the same encoding the limit
     * values use, and read back as 0 when missing or undecodable.
     */
    public void setAltOffset(int column, double value) {
        setColumnHeaderItem(column, HEADER_ALT_OFFSET_VALUE, Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    public double getAltOffsetValue(int column) {
        try {
            byte[] value = Base64.decode(getColumnHeaderItem(column, HEADER_ALT_OFFSET_VALUE));
            if (value.length > 0) {
                return MiscUtil.byteArrayToDouble(value);
            }
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    public void setOffset(int column, double value) {
        setColumnHeaderItem(column, HEADER_OFFSET_VALUE, Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    public double getOffsetValue(int column) {
        try {
            byte[] value = Base64.decode(getColumnHeaderItem(column, HEADER_OFFSET_VALUE));
            if (value.length > 0) {
                return MiscUtil.byteArrayToDouble(value);
            }
            return 0;
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Writes the form getLimitEnabled reads: one byte from booleanToByte, Base64-encoded.
     */
    public void setLimitEnabled(int column, BatchLimitTypes type, boolean enable) {
        setColumnHeaderItem(column, getLimitEnabledColumnHeader(type), Base64.encodeBytes(new byte[]{MiscUtil.booleanToByte(enable)}));
    }

    public void setLimitValue(int column, BatchLimitTypes type, double value) {
        setColumnHeaderItem(column, getLimitValueColumnHeader(type), Base64.encodeBytes(MiscUtil.doubleToByteArray(value)));
    }

    /**
     * Hook for a different label; this class returns the standard one.
     */
    public String getAlternativeLimitName(BatchLimitTypes type) {
        return getLimitName(type);
    }

    public int getDeleteAfterAndIncludingRow() {
        synchronized (mLock) {
            return mDeleteAfterAndIncludingRow;
        }
    }

    /**
     * For row >= 0, removes one reading from the sub-batches per deleted row, then truncates the
     * store. With 10 rows, row 7 removes 3 and leaves 7; a row at or past the count deletes
     * nothing. The row is recorded even when negative, so getDeleteAfterAndIncludingRow reports
     * the last request.
     */
    public void deleteAfterAndIncluding(int row) {
        synchronized (mLock) {
            if (row >= 0) {
                int rowCount = mReadings.getRowCount();
                // rowCount is read before truncating. Emptied sub-batches are dropped, so further
                // removals continue into earlier ones.
                for (int i = 0; i < rowCount - row; ++i) {
                    removeReadingFromLastSubBatch();
                }
                mReadings.setRowCount(row);
            }
            mDeleteAfterAndIncludingRow = row;
        }
    }

    public void addSubBatch(String name, int rowCount) {
        synchronized (mLock) {
            mSubBatches.add(new SubBatch(name, rowCount));
        }
    }

    /**
     * Does nothing while there are no sub-batches; otherwise the newest one grows by one row.
     */
    public void addReadingToLastSubBatch() {
        synchronized (mLock) {
            int count = mSubBatches.size();
            if (count > 0) {
                mSubBatches.get(count - 1).increaseRowCount();
            }
        }
    }

    /**
     * Drops the newest sub-batch once its count reaches 0, so the next removal applies to the one
     * before it.
     */
    public void removeReadingFromLastSubBatch() {
        synchronized (mLock) {
            int count = mSubBatches.size();
            if (count > 0) {
                if (mSubBatches.get(count - 1).decreaseRowCount() == 0) {
                    mSubBatches.remove(count - 1);
                }
            }
        }
    }

    public int getSubBatchCount() {
        synchronized (mLock) {
            return mSubBatches.size();
        }
    }

    public boolean getUseDisplayValueForStats() {
        return false;
    }

    /**
     * Localised labels for the reading info choices, time first and location second.
     */
    public String[] getReadingInfos() {
        Resources r = ElcoMasterSDK.getContext().getResources();
        return new String[] { r.getString(R.string.reading_time), r.getString(R.string.reading_location) };
    }

    public String getReadingInfoPopupTitle() {
        return "";
    }

    public interface BatchListener {
        void onNewReading(NativeReading reading);
    }

    /**
     * Keeps the given order and only converts the list to an array. updateColumnsForReading passes
     * its list through here, so an override can impose another order.
     */
    public String[] sortColumns(ArrayList<String> columns) {
        String[] visibleColumns = new String[columns.size()];

        for (int i = 0; i < columns.size(); i++) {
            visibleColumns[i] = columns.get(i);
        }

        return visibleColumns;
    }

    /**
     * Makes visible every data column whose entry in values is not NaN, appending new ids after
     * the existing visible ones. values is indexed in parallel with getDataColumns and must be at
     * least that long, or values[i] throws.
     */
    public void updateColumnsForReading(double[] values) {
        DataColumnInfo[] dcs = getDataColumns();
        ArrayList<String> values2 = new ArrayList<String>();
        for (int i = 0; i < dcs.length; i++) {
            if (!Double.isNaN(values[i]))
                values2.add(dcs[i].getId());
        }
        ArrayList<String> vcs = new ArrayList<String>(Arrays.asList(getVisibleColumns()));
        for (String dc : values2) {
            if (!vcs.contains(dc)) {
                vcs.add(dc);
            }
        }
        setVisibleColumns(sortColumns(vcs));
    }

    /**
     * Right gives row * columns + column, so with 3 columns, row 1 and column 2 give 5. Down gives
     * column * rows + row, so with 4 rows the same cell gives 9. The -1 is not reached, since
     * getBatchGridDirection returns only these two constants.
     */
    public int rowColumnToReadingNumber(int row, int column) {
        switch (getBatchGridDirection()) {
            case Right:
                return row * getBatchGridColumns() + column;
            case Down:
                return column * getBatchGridRows() + row;
        }
        return -1;
    }

    /**
     * Inverse of rowColumnToReadingNumber: Right with 3 columns turns 5 into row 1, column 2, and
     * Down with 4 rows turns 9 into row 1, column 2. A zero column or row count throws
     * ArithmeticException from the division.
     */
    public RowColumnInfo readingNumberToRowColumn(int number) {
        switch (getBatchGridDirection()) {
            case Right:
                return new RowColumnInfo(number / getBatchGridColumns(), number % getBatchGridColumns());
            case Down:
                return new RowColumnInfo(number % getBatchGridRows(), number / getBatchGridRows());
        }
        return new RowColumnInfo(-1, -1);
    }

    public int getSelectedNumber() {
        synchronized (mLock) {
            return mSelectedNumber;
        }
    }

    public void setSelectedNumber(int selected) {
        synchronized (mLock) {
            mSelectedNumber = selected;
        }
    }

    /**
     * Steps through the grid cells and wraps to 0 after the last one, so 5 goes to 0 on a 2 by 3
     * grid. With no grid, rows times columns is 0 and any non-negative start lands on 0.
     */
    public void nextSelectedNumber() {
        synchronized (mLock) {
            mSelectedNumber++;
            if (mSelectedNumber >= (getBatchGridRows() * getBatchGridColumns()))
                mSelectedNumber = 0;
        }
    }

    /**
     * Sets a first selection only while nothing is selected, a grid exists and valid readings
     * exist. It picks the number equal to the valid count, so 4 valid readings on a 2 by 3 grid
     * select 4, and it wraps to 0 once the grid is full.
     */
    public void initialiseSelected() {
        synchronized (mLock) {
            int totNumbers = getBatchGridRows() * getBatchGridColumns();
            if (mSelectedNumber == -1 && totNumbers > 0 && getValidCount() > 0) {
                mSelectedNumber = getValidCount();
                if (mSelectedNumber >= totNumbers)
                    mSelectedNumber = 0;
            }
        }
    }

    /**
     * Argument type accepted by getVisibleColumnIndexes.
     */
    public enum ColumnIndexTypes {
        Misc, Measurements
    }
}
