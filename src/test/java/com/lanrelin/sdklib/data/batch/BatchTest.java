/*
 * Robolectric tests on DryFilmThicknessBatch. The first adds readings through both addReading
 * overloads with a listener attached and checks counts, valid-row mapping, statistics and display
 * strings. The second copies a batch into a fresh one through the changed-since getters, first in
 * full and then as a partial update. stat() and value() read one statistic or one stored value
 * through a fresh NativeStatistic or NativeReading each call. The SDK is initialised before each
 * test, ahead of creating any batch.
 */
package com.lanrelin.sdklib.data.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.batch.Batch.BatchLimitTypes;
import com.lanrelin.sdklib.data.batch.StatisticFormat.StatisticTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A batch takes readings and gives statistics over its included ones; its saved state (the
 * changed-since members a store pulls out, and the setUpdated members that load them) reads back
 * equal, in full and as a partial update.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BatchTest {
    /**
     * Mask for a reading that counts toward the valid rows and the statistics.
     */
    private static final int IN = NativeReading.READING_MASK_INCLUDED;

    @Before
    public void setUp() {
        ElcoMasterSDK.initialise(RuntimeEnvironment.getApplication());
    }

    /**
     * Each value t becomes the row t, t - 1, t + 1 across the three columns, included and dated at
     * the epoch.
     */
    private static DryFilmThicknessBatch batchOf(double... thickness) {
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        for (double value : thickness) {
            batch.addReading(new Date(0), new double[]{value, value - 1, value + 1}, IN, null);
        }
        return batch;
    }

    private static double stat(Batch batch, int column, StatisticTypes type) {
        NativeStatistic statistic = new NativeStatistic();
        batch.getStatistics(column, statistic);
        return statistic.getValue(type);
    }

    private static double value(Batch batch, int row, int column) {
        NativeReading reading = batch.allocateReading();
        batch.getReading(row, reading);
        return reading.getValue(column);
    }

    @Test
    public void readingsGiveStatisticsOverIncludedOnes() {
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        final List<Double> heard = new ArrayList<>();
        batch.setBatchListener(new Batch.BatchListener() {
            @Override
            public void onNewReading(NativeReading reading) {
                heard.add(reading.getValue(0));
            }
        });
        batch.addReading(null, new double[]{10, 9, 11}, IN, null);
        // Gauge-excluded: it counts as a row and reaches the listener, but not the valid count or
        // any statistic.
        batch.addReading(null, new double[]{500, 499, 501}, NativeReading.READING_MASK_GAUGE_EXCLUDED, null);
        // The overload without a date or mask still counts as included, as the valid count of 3
        // shows.
        batch.addReading(new double[]{20, 19, 21}, null, "A");
        batch.addReading(null, new double[]{30, 29, 31}, IN, null);

        assertEquals(4, batch.getRowCount());
        assertEquals(3, batch.getValidCount());
        // Valid index 2 maps to row 3 because row 1 is excluded.
        assertEquals(3, batch.getRowForValid(2));
        assertEquals(List.of(10.0, 500.0, 20.0, 30.0), heard);
        assertEquals(3, stat(batch, 0, StatisticTypes.COUNT), 0);
        assertEquals(20, stat(batch, 0, StatisticTypes.MEAN), 1e-9);
        // The included values 10, 20 and 30 give sqrt((100 + 0 + 100) / 2) = 10, so the deviation
        // divides by n - 1.
        assertEquals(10, stat(batch, 0, StatisticTypes.STANDARD_DEVIATION), 1e-9);
        assertEquals(10, stat(batch, 0, StatisticTypes.MINIMUM), 0);
        // Column 2 holds 11, 21, 31 and the excluded 501, so its maximum is 31.
        assertEquals(31, stat(batch, 2, StatisticTypes.MAXIMUM), 0);
        // Microns show whole readings and statistics with one decimal more.
        assertEquals("20.0", batch.getColumn(0).getUnits().toStatisticString(stat(batch, 0, StatisticTypes.MEAN)));
        NativeReading reading = batch.allocateReading();
        batch.getReading(2, reading);
        assertEquals("20", reading.toDisplayString(0));
    }

    @Test
    public void savedBatchReadsBackEqual() {
        DryFilmThicknessBatch saved = batchOf(12.5, 40, 33);
        // Mask 0 adds a fourth row that is not valid: 4 rows but 3 valid, on both sides of the
        // copy.
        saved.addReading(new Date(0), new double[]{900, 900, 900}, 0, null);
        saved.setGaugeId("G-17");
        saved.setNote("deck 3");
        saved.setCreatedDate(new Date(1700000000123L));
        saved.setLimitEnabled(0, BatchLimitTypes.HIGH_LIMIT, true);
        saved.setLimitValue(0, BatchLimitTypes.HIGH_LIMIT, 37.5);
        saved.setOffset(1, -2.25);
        // needsSaving() stays true after doSave() until doneSave(), so the state can be read out
        // in between.
        assertEquals(1, saved.doSave());
        assertTrue(saved.needsSaving());

        DryFilmThicknessBatch loaded = new DryFilmThicknessBatch();
        // -1 asks for everything; headers, column headers and readings are loaded into an empty
        // batch.
        loaded.setUpdatedHeaders(saved.getHeaders(-1));
        loaded.setUpdatedColumnHeaders(saved.getColumnHeaders(-1));
        loaded.setUpdatedReadings(saved.getReadings(-1));
        saved.doneSave();
        assertFalse(saved.needsSaving());

        assertEquals("G-17", loaded.getGaugeId());
        assertEquals("deck 3", loaded.getNote());
        assertEquals(new Date(1700000000123L), loaded.getCreatedDate());
        // A limit set on one column holds for Min and Max too, and reads back from Base64.
        assertTrue(loaded.getLimitEnabled(2, BatchLimitTypes.HIGH_LIMIT));
        assertFalse(loaded.getLimitEnabled(2, BatchLimitTypes.LOW_LIMIT));
        assertEquals(37.5, loaded.getLimitValue(2, BatchLimitTypes.HIGH_LIMIT), 0);
        assertEquals(-2.25, loaded.getOffsetValue(1), 0);
        assertEquals(4, loaded.getRowCount());
        assertEquals(3, loaded.getValidCount());
        // Every row is compared, the excluded one too.
        for (int row = 0; row < 4; row++) {
            for (int column = 0; column < 3; column++) {
                assertEquals(value(saved, row, column), value(loaded, row, column), 0);
            }
        }
        for (StatisticTypes type : new StatisticTypes[]{StatisticTypes.COUNT, StatisticTypes.MEAN, StatisticTypes.STANDARD_DEVIATION}) {
            assertEquals(stat(saved, 0, type), stat(loaded, 0, type), 1e-12);
        }

        // Later changes travel alone: only readings and headers stamped after the last load.
        int readingsLoaded = loaded.getReadingModified();
        int headersLoaded = loaded.getHeaderModified();
        saved.addReading(new Date(0), new double[]{50, 49, 51}, IN, null);
        saved.setNote("deck 4");
        // Stamps taken from the loaded batch select only the changes made afterwards: the one new
        // reading and the one changed header, the note.
        assertEquals(1, saved.getReadings(readingsLoaded).getValidCount());
        assertEquals(1, saved.getHeaders(headersLoaded).size());
        loaded.setUpdatedReadings(saved.getReadings(readingsLoaded));
        loaded.setUpdatedHeaders(saved.getHeaders(headersLoaded));
        // Partial readings are appended: row 0 stays 12.5, the new 50 lands at row 4, and both
        // means are (12.5 + 40 + 33 + 50) / 4 = 33.875.
        assertEquals(5, loaded.getRowCount());
        assertEquals(50, value(loaded, 4, 0), 0);
        assertEquals(12.5, value(loaded, 0, 0), 0);
        assertEquals("deck 4", loaded.getNote());
        assertEquals(stat(saved, 0, StatisticTypes.MEAN), stat(loaded, 0, StatisticTypes.MEAN), 1e-12);
    }
}
