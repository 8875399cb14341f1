/*
 * Shows a dialog that lists nearby Bluetooth gauges, filtered by device-name prefix, and opens a
 * gauge connection for whichever row the user taps. initialise must run first, because it sets the
 * context and the main-thread handler that scan results and connections use. It also registers a
 * receiver for link disconnects. Each picker call replaces the shared adaptor, discovery receiver
 * and dialog held in static fields. It starts a scan, and the dialog's dismiss listener stops that
 * scan and unregisters the receiver.
 */
package com.lanrelin.sdklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanrelin.sdklib.comms.connections.DisconnectReceiver;
import com.lanrelin.sdklib.comms.connections.DiscoverReceiver;
import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionInfo;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionType;

public class ElcoMasterSDK {
    /**
     * Set only by initialise; every connection opened here is built with this context, not with
     * the picker's activity.
     */
    private static Context mContext;
    private static BluetoothAdapter mBTAdapter;
    private static AlertDialog mDialog;
    /**
     * Bound to the main looper so that scan results reach the list adaptor on the UI thread.
     */
    private static Handler mHandler;
    /**
     * Shared by the LE scan callback, the discovery receiver and the row click handler; each
     * picker call swaps in a fresh adaptor.
     */
    private static BluetoothDevicesAdaptor mListViewAdaptor;
    private static DisconnectReceiver mDisconnectReceiver;
    private static DiscoverReceiver mDiscoverReceiver;


    // Device name prefixes of supported gauges
    private static String[] mPrefixes = {"E-", "Lanrelin", "LANRELIN-", "A456"};

    /**
     * Receives the connection opened for the tapped row, before the dialog is dismissed.
     */
    public interface DeviceSelectedListener {
        public abstract void onDeviceSelected(GaugeConnection connection);
    }



    static {
        // Fetched once at class load and shared by both pickers for starting and stopping scans.
        mBTAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Call before either picker. It registers the disconnect receiver on the given context for ACL
     * disconnect broadcasts.
     */
    public static void initialise(Context context) {
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
        mDisconnectReceiver = new DisconnectReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        context.registerReceiver(mDisconnectReceiver, filter);
    }


    public static Context getContext() {
        return mContext;
    }

    /**
     * LE scan results arrive off the UI thread, so each one is posted to mHandler before the
     * adaptor is touched.
     */
    private static BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The match is case-sensitive and by prefix. For example, "E-100" and "A456X"
                    // are kept, "lanrelin-1" is dropped, and a device with no name never matches.
                    boolean flag = false;

                    for(String prefix : mPrefixes) {
                        if (device.getName() == null)
                            continue;
                        if (device.getName().startsWith(prefix)) {
                            flag = true;
                            break;
                        }
                    }

                    if (flag) {
                        // A device advertises repeatedly during a scan, so this check keeps it to
                        // one row.
                        if (!mListViewAdaptor.hasBluetoothDevice(device))
                            mListViewAdaptor.add(device);
                    }
                }
            });
        }
    };

    /**
     * Classic picker. Devices come in through DiscoverReceiver broadcasts while adapter discovery
     * runs.
     */
    public static void showPickerClassic(final Activity activity, String title, String filter,
                                           final DeviceSelectedListener listener) {
        final ListView lv = new ListView(activity);


        mListViewAdaptor = new BluetoothDevicesAdaptor(activity);

        // The receiver gets the caller's filter string and the same prefixes, and it fills the
        // same adaptor that the list shows.
        mDiscoverReceiver = new DiscoverReceiver(filter, mListViewAdaptor, mPrefixes);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mDiscoverReceiver, iFilter);

        lv.setAdapter(mListViewAdaptor);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mDialog is cleared after a selection, so a second tap that arrives after
                // dismissal opens no further connection.
                if (mDialog == null)
                    return;

                BluetoothDevice device = mListViewAdaptor.getBluetoothDevice(position);
                // The connection is opened through the manager singleton and tagged as classic,
                // using the device's address and name.
                GaugeConnection connection = GaugeConnectionManager.getInstance().open(
                        new GaugeConnectionInfo(mContext, GaugeConnectionType.BluetoothClassic, device.getAddress(), device.getName()));

                if(listener != null)
                    listener.onDeviceSelected(connection);

                // Dismissing runs the dismiss listener, which cancels discovery and unregisters
                // the receiver.
                mDialog.dismiss();
                mDialog = null;
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(lv);


        // List height of 200dp converted to pixels
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Converts 200dp to pixels using the screen's vertical dpi against the 160-dpi baseline;
        // for example, ydpi 320 gives 200 × 2 = 400 px.
        int dialogHeight = Math.round(200f * (dm.ydpi / 160f));
        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialogHeight));

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
        dlgBuilder.setView(layout);
        dlgBuilder.setTitle(title);
        // With no click listener, Cancel simply dismisses, and that dismissal still runs the
        // cleanup below.
        dlgBuilder.setNegativeButton(android.R.string.cancel, null);

        mDialog = dlgBuilder.create();
        // Cleanup covers every way out: row selection, Cancel, or back.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mBTAdapter.cancelDiscovery();
                activity.unregisterReceiver(mDiscoverReceiver);
            }
        });

        // Discovery starts before the dialog shows, so the list fills while it is on screen.
        mBTAdapter.startDiscovery();
        mDialog.show();
    }

    /**
     * LE picker. It matches the classic one except that rows also come from mLeScanCallback and
     * connections are tagged BluetoothLE.
     */
    public static void showPickerLE(final Activity activity, String title, String filter,
                                    final DeviceSelectedListener listener) {
        final ListView lv = new ListView(activity);


        mListViewAdaptor = new BluetoothDevicesAdaptor(activity);

        mDiscoverReceiver = new DiscoverReceiver(filter, mListViewAdaptor, mPrefixes);
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(BluetoothDevice.ACTION_FOUND);
        iFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(mDiscoverReceiver, iFilter);

        lv.setAdapter(mListViewAdaptor);

        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDialog == null)
                    return;

                BluetoothDevice device = mListViewAdaptor.getBluetoothDevice(position);
                // The LE connection type is the only difference from the classic click handler.
                GaugeConnection connection = GaugeConnectionManager.getInstance().open(
                        new GaugeConnectionInfo(mContext, GaugeConnectionType.BluetoothLE, device.getAddress(), device.getName()));

                if(listener != null)
                    listener.onDeviceSelected(connection);

                mDialog.dismiss();
                mDialog = null;
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(lv);


        // List height of 200dp converted to pixels
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int dialogHeight = Math.round(200f * (dm.ydpi / 160f));
        lv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dialogHeight));

        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
        dlgBuilder.setView(layout);
        dlgBuilder.setTitle(title);
        dlgBuilder.setNegativeButton(android.R.string.cancel, null);

        mDialog = dlgBuilder.create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                mBTAdapter.cancelDiscovery();
                // Stops the LE callback so the adaptor stops receiving rows after the dialog
                // closes.
                mBTAdapter.stopLeScan(mLeScanCallback);
                activity.unregisterReceiver(mDiscoverReceiver);
            }
        });

        // The LE scan feeds mLeScanCallback, which filters by prefix and adds each match to this
        // picker's adaptor.
        mBTAdapter.startLeScan(mLeScanCallback);
        mDialog.show();
    }
}
