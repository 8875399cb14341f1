/*
 * Reads a Bluetooth gauge into an inspection item. With a StandInGauge open, the test finds the
 * row titled Espessura medida and presses its Bluetooth button three times. The first press asks
 * for permissions, the second, once they are granted, picks the gauge from the discovered devices,
 * and the third selects the row so the gauge's reading fills it. The test then checks that the
 * row's selection background clears when the gauge's link drops. found broadcasts a discovered
 * device, and findList searches the picker's view tree for its list.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInGauge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class GaugeReadingTest {
    private StandInGauge gauge;

    @After
    public void tearDown() {
        // gauge is null when the test failed before creating it.
        if (gauge != null) gauge.close();
        AppHost.stopServer();
    }

    /** The row of the item with this title: the view holding its number field and Bluetooth button. */
    private static View row(View decor, String title) {
        View v = TesteFlow.find(decor, title);
        while (v != null && v.findViewById(R.id.it_number) == null) {
            // The climb ends with null at the top of the tree, whose parent is not a View. The
            // caller's waitUntil then keeps polling until the row exists.
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        return v;
    }

    private static void found(ActivityTeste teste, BluetoothDevice device) {
        teste.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    @Test
    public void gaugeReadingLandsInTheExternallyReadItem() throws Exception {
        AppHost.startServer();
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        gauge = new StandInGauge("Lanrelin 224", "00:11:22:33:44:55");
        View[] rows = new View[1];
        AppHost.waitUntil(() -> (rows[0] = row(teste.getWindow().getDecorView(), "Espessura medida")) != null, 10000);
        View row = rows[0];
        EditText value = row.findViewById(R.id.it_number);
        View bluetooth = row.findViewById(R.id.imageView);

        // no gauge yet: the app asks for the Bluetooth permissions
        bluetooth.performClick();
        // Only the first requested permission is checked, and only for its Bluetooth prefix.
        assertTrue(shadowOf(teste).getLastRequestedPermission().requestedPermissions[0].startsWith("android.permission.BLUETOOTH"));
        shadowOf(teste.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);

        // granted: the picker lists discovered gauges only
        bluetooth.performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(picker);
        // An unrelated phone and the gauge are both broadcast as found. A list of one entry shows
        // that only the gauge is offered.
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
        shadowOf(phone).setName("Pixel 8");
        found(teste, phone);
        found(teste, gauge.device);
        AppHost.run(100);
        ListView list = findList(picker.getWindow().getDecorView());
        assertEquals(1, list.getAdapter().getCount());
        // Position 0 is that single entry, the gauge. Picking it is what opens the connection.
        shadowOf(list).performItemClick(0);
        assertTrue(GaugeHelper.hasConnection());

        // the row is selected for the gauge and the gauge's reading fills it
        bluetooth.performClick();
        gauge.reading("12.5", "UM");
        // The reading 12.5 in unit UM shows in the field as 12.50. The field is polled because the
        // reading arrives asynchronously.
        assertTrue(AppHost.waitUntil(() -> "12.50".equals(value.getText().toString()), 10000));

        // selected again, then the gauge drops its link: the selection is cleared
        bluetooth.performClick();
        AppHost.run(100);
        // rounded_shadow_inside marks the row as selected for the gauge, and rounded_edittext,
        // checked below, marks it cleared.
        assertEquals(R.drawable.rounded_shadow_inside, shadowOf(row.findViewById(R.id.rl_icon).getBackground()).getCreatedFromResId());
        teste.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, gauge.device));
        // The disconnect is broadcast for the gauge's own device, and the wait polls until
        // GaugeHelper reports no connection.
        assertTrue(AppHost.waitUntil(() -> !GaugeHelper.hasConnection(), 10000));
        AppHost.run(100);
        assertEquals(R.drawable.rounded_edittext, shadowOf(row.findViewById(R.id.rl_icon).getBackground()).getCreatedFromResId());
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) {
            // Children are searched depth-first in order, and the first ListView found wins. The
            // method returns null when the tree holds none.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }
}
