/*
 * Robolectric tests of ThicknessUnits built by pick(). pick() commits the ThicknessUnits
 * preference first and only then has UnitManager create a unit with MicronUnit as the stored unit.
 * The first test converts microns to mils and inches and back. The second reads a batch's stored
 * microns through its column's units.
 */
package com.lanrelin.sdklib.data.units;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.batch.DryFilmThicknessBatch;
import com.lanrelin.sdklib.data.batch.StatisticFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A thickness is stored in microns and shown in the unit the user picked (a preference named after
 * the unit set), converting both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UnitsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ElcoMasterSDK.initialise(mContext);
    }

    private ThicknessUnits pick(String unitName) {
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("ThicknessUnits", unitName).commit();
        return new ThicknessUnits(UnitManager.getInstance().createUnitForBatch(ThicknessUnits.class, MicronUnit.class));
    }

    @Test
    public void micronsConvertToMilsAndBack() {
        ThicknessUnits units = pick("ThouUnit");
        assertTrue(units.getDisplayUnit() instanceof ThouUnit);
        assertEquals(1.0, units.toDisplayValue(25.4), 1e-9);
        // 100 / 25.4 = 3.937 mils: values show with one decimal (3.9) and statistics with two
        // (3.94).
        assertEquals(3.9, units.toDisplayValue(100), 1e-9);
        assertEquals("3.9", units.toDisplayString(100));
        assertEquals("3.94", units.toStatisticString(100));
        assertEquals(50.8, units.toStoreValue(2.0), 1e-9);
        // The unrounded display value converts back to exactly the stored 123.
        assertEquals(123.0, units.toStoreValue(units.toDisplayValueNoRound(123.0)), 1e-9);
        // 100 um and 99 um both show as 3.9 mils, so they compare equal.
        assertEquals(0, units.compareStored(100, 99));

        ThicknessUnits inches = pick("InchUnit");
        // One inch is 25400 microns.
        assertEquals(25400.0, inches.toStoreValue(1.0), 1e-6);
        assertEquals(1.0, inches.toDisplayValue(25400), 1e-9);
    }

    @Test
    public void batchShowsStoredMicronsInThePickedUnit() {
        pick("ThouUnit");
        DryFilmThicknessBatch batch = new DryFilmThicknessBatch();
        batch.addReading(new double[]{25.4, 20, 30}, null, "");
        batch.addReading(new double[]{76.2, 70, 80}, null, "");
        NativeReading reading = batch.allocateReading();
        batch.getReading(1, reading);
        // 76.2 / 25.4 = 3.0 mils.
        assertEquals("3.0", reading.toDisplayString(0));
        NativeStatistic statistic = new NativeStatistic();
        batch.getStatistics(0, statistic);
        // The statistic stays in microns, (25.4 + 76.2) / 2 = 50.8; only its string is in mils,
        // 2.00.
        assertEquals(50.8, statistic.getValue(StatisticFormat.StatisticTypes.MEAN), 1e-9);
        assertEquals("2.00", batch.getColumn(0).getUnits().toStatisticString(statistic.getValue(StatisticFormat.StatisticTypes.MEAN)));
    }
}
