package com.lanrelin.sdklib.comms.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInGauge;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GaugeConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object> done = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> done.add(m.obj));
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
            GaugeConnectionManager.getInstance().close(connection);
            connection.join(5000);
        }
        if (gauge != null) gauge.close();
    }

    private GaugeConnection open(String name) throws Exception {
        gauge = new StandInGauge(name, "00:11:22:33:44:55");
        connection = GaugeConnectionManager.getInstance().open(new GaugeConnectionInfo(app, GaugeConnectionType.BluetoothClassic, gauge.device.getAddress(), name));
        return connection;
    }

    private <T extends GaugeConnection.Command> T run(T command) throws Exception {
        command.setHandler(handler);
        connection.queueCommand(command);
        AppHost.waitUntil(() -> done.contains(command), 20000);
        assertTrue("command done: " + command.getError(), command.isSuccess());
        return command;
    }

    private List<NativeReading> live() throws Exception {
        Batch batch = connection.createDefaultLiveBatch();
        List<NativeReading> got = new ArrayList<>();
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
        assertEquals(12.5, got.get(0).getValue(0), 1e-6);
        assertEquals(500, got.get(1).getValue(0), 1e-6);
    }
}
