package com.lanrelin.sdklib.comms.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInGauge;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.NativeStatistic;
import com.lanrelin.sdklib.data.batch.Batch;
import com.lanrelin.sdklib.data.batch.Batch.BatchLimitTypes;
import com.lanrelin.sdklib.data.batch.StatisticFormat.StatisticTypes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;


import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GaugeConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The handler below fills this on the main looper with each message's obj; run counts a
     * command as finished once the command object itself appears here.
     */
    private final List<Object> done = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> done.add(m.obj));
    /**
     * Both are set by open and read by tearDown; a test that never calls open leaves them null,
     * and tearDown skips them.
     */
    private StandInGauge gauge;
    private GaugeConnection connection;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        ElcoMasterSDK.initialise(app);
    }

    @After
    public void tearDown() throws Exception {
        if (connection != null) {
            // The connection is a thread: it is closed through the manager first, then joined for
            // up to 5 seconds so it does not outlive the test.
            GaugeConnectionManager.getInstance().close(connection);
            connection.join(5000);
        }
        if (gauge != null) gauge.close();
        // AppBase registers its network receiver 500 ms after start and unregisters it on teardown
        AppHost.run(600);
    }

    private GaugeConnection open(String name) throws Exception {
        gauge = new StandInGauge(name, "00:11:22:33:44:55");
        connection = GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(app, GaugeConnectionType.BluetoothClassic, gauge.device.getAddress(), name));
        return connection;
    }

    /**
     * Gives the command the shared handler before queuing it and waits up to 20 seconds for it to
     * reach done. It fails with the command's error if it did not succeed. It returns the same
     * command so callers can read its results.
     */
    private <T extends GaugeConnection.Command> T run(T command) throws Exception {
        command.setHandler(handler);
        connection.queueCommand(command);
        AppHost.waitUntil(() -> done.contains(command), 20000);
        assertTrue("command done: " + command.getError(), command.isSuccess());
        return command;
    }

    /**
     * Installs a default live batch whose listener appends each reading to a thread-safe list,
     * then runs an idle-reading command; callers poll the returned list as readings arrive.
     */
    private List<NativeReading> live() throws Exception {
        Batch batch = connection.createDefaultLiveBatch();
        List<NativeReading> got = new CopyOnWriteArrayList<>();
        batch.setBatchListener(got::add);
        connection.setLiveBatch(batch);
        run(new GaugeConnection.IdleReadingCommand(null));
        return got;
    }

    @Test
    public void profileGaugeSendsLiveReadingsInItsUnit() throws Exception {
        assertEquals(GaugeConnection224.class, open("Lanrelin 224 PRO").getClass());
        List<NativeReading> got = live();
        gauge.reading("12.5", "UM");
        gauge.reading("0.5", "MM");
        AppHost.waitUntil(() -> got.size() == 2, 10000);
        // 12.5 sent with unit UM arrives unchanged, while 0.5 sent with unit MM arrives as 500, a
        // factor of 1000 between the two.
        assertEquals(12.5, got.get(0).getValue(0), 1e-6);
        assertEquals(500, got.get(1).getValue(0), 1e-6);
    }

    @Test
    public void connectionClassIsChosenByNamePrefix() throws Exception {
        // a gauge that is switched off: its socket is closed, so each connection thread ends at once
        BluetoothDevice off = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        off.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).close();
        // Each pair is a device name and the suffix expected after GaugeConnection. Lower and
        // upper case both match, as e-224/2 b and LANRELIN-130 show. The E- and Lanrelin forms of
        // one model can map to different classes, as 130 and 130MK2 show.
        String[][] cases = {{"Lanrelin 224", "224"}, {"Lanrelin-224/2", "224MK2"}, {"e-224/2 b", "224MK2"},
                {"E-415", "311"}, {"Lanrelin 456", "456MK3"}, {"Lanrelin-456/4", "456MK4"}, {"E-319/4", "319MK3"},
                {"Lanrelin 319", "319MK3"}, {"LANRELIN-130", "130"}, {"E-130", "130MK2"}, {"E-MTG", "MTG"}};
        for (String[] c : cases) {
            GaugeConnection opened = GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(app, GaugeConnectionType.BluetoothClassic, off.getAddress(), c[0]));
            assertEquals(c[0], "GaugeConnection" + c[1], opened.getClass().getSimpleName());
        }
        // A name that matches none of the prefixes yields no connection at all.
        assertNull(GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(app, GaugeConnectionType.BluetoothClassic, off.getAddress(), "Phone")));
        // The result of waitUntil confirms that the manager dropped every connection opened above
        // within 5 seconds.
        assertTrue(AppHost.waitUntil(() -> GaugeConnectionManager.getInstance().getConnections().isEmpty(), 5000));
    }

    @Test
    public void profileGaugeListsAndDownloadsBatchesWithLimitsInTheChosenUnit() throws Exception {
        // ThouUnit sets the display unit of the downloaded batch's column, checked at the end of
        // the test.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ProfileUnits", "ThouUnit").commit();
        open("Lanrelin 224");
        gauge.batch("LINE 1", 3, 20f, 80f, 40f, 50.8f, 60f);
        gauge.batch("LINE 2", 12, 0f, 0f, 10f);
        assertEquals("G224-0042", run(new GaugeConnection.CommsModeCommand(null)).getDetails().getGaugeId());
        ArrayList<GaugeConnectionBatch> list = run(new GaugeConnection.BatchListCommand(null)).getBatches();
        assertEquals(2, list.size());
        assertEquals("LINE 2", list.get(1).getName());
        assertEquals(12, list.get(1).getSlot());
        list.remove(1);
        Batch batch = run(new GaugeConnection.BatchDownloadCommand(null, list)).getDownloadedBatches().get(0);
        assertEquals("LINE 1", batch.getOriginalID());
        NativeStatistic statistic = new NativeStatistic();
        batch.getStatistics(0, statistic);
        assertEquals(3, statistic.getValue(StatisticTypes.COUNT), 0);
        // (40 + 50.8 + 60) / 3 = 150.8 / 3 ≈ 50.267, inside the 0.001 tolerance.
        assertEquals(50.266, statistic.getValue(StatisticTypes.MEAN), 1e-3);
        assertEquals(60, statistic.getValue(StatisticTypes.MAXIMUM), 1e-4);
        assertTrue(batch.getLimitEnabled(0, BatchLimitTypes.HIGH_LIMIT));
        assertEquals(80, batch.getLimitValue(0, BatchLimitTypes.HIGH_LIMIT), 1e-4);
        assertEquals(20, batch.getLimitValue(0, BatchLimitTypes.LOW_LIMIT), 1e-4);
        // The stored 50.8 displays as 2.0 in the chosen unit, that is 50.8 divided by 25.4.
        assertEquals(2.0, batch.getColumn(0).getUnits().toDisplayValue(50.8), 1e-6);
    }

    @Test
    public void profileGaugeBatchWithProbeSerialItemsDownloadsItsReadingsAndEveningDate() throws Exception {
        open("Lanrelin 224");
        // header date 24-05-17 21:35 in packed digits (tens of hours in bits 11-12); the probe serial items come ahead of the readings
        gauge.batch("LINE 3", 5, "B5F02A24", new String[]{"8350523132", "8433343536"}, 20f, 80f, 40f, 60f);
        run(new GaugeConnection.CommsModeCommand(null));
        ArrayList<GaugeConnectionBatch> list = run(new GaugeConnection.BatchListCommand(null)).getBatches();
        Batch batch = run(new GaugeConnection.BatchDownloadCommand(null, list)).getDownloadedBatches().get(0);
        // Only two rows come out, 40 and 60, so the probe serial items are not counted as
        // readings; their mean is 50.
        assertEquals(2, batch.getRowCount());
        NativeStatistic statistic = new NativeStatistic();
        batch.getStatistics(0, statistic);
        assertEquals(50, statistic.getValue(StatisticTypes.MEAN), 1e-4);
        // Formatted with Locale.US in the default time zone, the created date must read back with
        // the evening hour 21, not a morning one.
        assertEquals("2024-05-17 21:35", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(batch.getCreatedDate()));
    }

    @Test
    public void bristolBatchKeepsItsIdAndItsLimitsIdAndLow() throws Exception {
        // LanrelinBristolGaugeBatchItem is an inner class, so it is built on an outer
        // GaugeInterfaceBristol created with null. parseJson fills its public fields, including
        // the nested CTLimit and its Low entry.
        GaugeInterfaceBristol.LanrelinBristolGaugeBatchItem batch = new GaugeInterfaceBristol(null).new LanrelinBristolGaugeBatchItem();
        batch.parseJson(new JSONObject("{\"Id\":42,\"CTLimit\":{\"Id\":7,\"Low\":{\"Enabled\":true,\"Value\":1.5}}}"));
        assertEquals(42, batch.Id);
        assertEquals(7, batch.CTLimit.Id);
        assertTrue(batch.CTLimit.Low.Enabled);
        assertEquals(1.5, batch.CTLimit.Low.Value, 0);
    }

    @Test
    public void cleanlinessGaugeDownloadsThroughBatchCommsAndReadsLiveThroughRemoteControl() throws Exception {
        // A name starting LANRELIN-130 picks GaugeConnection130, whose details carry a PCB id next
        // to the gauge id.
        assertEquals(GaugeConnection130.class, open("LANRELIN-130 A1").getClass());
        GaugeConnectionDetails details = run(new GaugeConnection.CommsModeCommand(null)).getDetails();
        assertEquals("G130-0007", details.getGaugeId());
        assertEquals("PCB-77", details.getGaugePCBId());
        // the stored batch: its calibration entry gives the limits, a reading the gauge excluded stays out of the statistics
        gauge.batch("TANK 2", 7, 1f, 8f, 10f, -2.5f, 5f);
        ArrayList<GaugeConnectionBatch> list = run(new GaugeConnection.BatchListCommand(null)).getBatches();
        assertEquals("TANK 2", list.get(0).getName());
        Batch stored = run(new GaugeConnection.BatchDownloadCommand(null, list)).getDownloadedBatches().get(0);
        // Three rows come back but the count is 2 and the mean 7.5 = (10 + 5) / 2, so the -2.5
        // reading is the one kept out of the statistics.
        assertEquals(3, stored.getRowCount());
        NativeStatistic statistic = new NativeStatistic();
        stored.getStatistics(0, statistic);
        assertEquals(2, statistic.getValue(StatisticTypes.COUNT), 0);
        assertEquals(7.5, statistic.getValue(StatisticTypes.MEAN), 1e-3);
        assertTrue(stored.getLimitEnabled(0, BatchLimitTypes.LOW_LIMIT));
        assertEquals(8, stored.getLimitValue(0, BatchLimitTypes.HIGH_LIMIT), 1e-4);

        List<NativeReading> got = live();
        gauge.reading("2.5", "0");
        gauge.reading("40", "1");
        AppHost.waitUntil(() -> got.size() == 2, 10000);
        assertEquals(2.5, got.get(0).getValue(0), 1e-6);
        // 40 mg/m2 stored as ug/cm2
        assertEquals(4.0, got.get(1).getValue(0), 1e-6);
        connection.getLiveBatch().getStatistics(0, statistic);
        // The live batch holds 2.5 and 4.0, so its mean is (2.5 + 4.0) / 2 = 3.25.
        assertEquals(3.25, statistic.getValue(StatisticTypes.MEAN), 1e-6);
        // Logging is started with an argument of 5 and then stopped, and isLogging follows each
        // command once run has seen it finish.
        run(new GaugeConnection.StartLoggingCommand(null, 5));
        assertTrue(connection.isLogging());
        run(new GaugeConnection.StopLoggingCommand(null));
        assertFalse(connection.isLogging());
    }
}
