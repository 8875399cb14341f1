/*
 * Keeps one process-wide gauge session built on the ElcoMaster SDK. newInstance initialises the
 * SDK and clears per-screen state. requestPermissions registers a connection callback with
 * GaugeConnectionManager and asks for Bluetooth access; that callback then stores the connected
 * gauge, creates a live batch and starts idle readings. Each reading is joined into a string,
 * parsed into the currently selected TesteItem, which is then cleared, and passed to batch
 * listeners. The selected item and its view holder are shared state: the selection methods write
 * it, the next reading consumes it, and a disconnection clears it. The callbacks read and write
 * everything through the static instance.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolder;
import br.com.lorbeno.qualitystorm.application.AppPermissions;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.lanrelin.sdklib.ElcoMasterSDK;
import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.lanrelin.sdklib.comms.connections.GaugeConnectionManager;
import com.lanrelin.sdklib.data.NativeReading;
import com.lanrelin.sdklib.data.batch.Batch;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class GaugeHelper {
    /**
     * Single shared object, created lazily by newInstance and never set back to null, so
     * resetInstance only clears its fields.
     */
    private static GaugeHelper instance;
    private static final String TAG_LOG = "logger";
    private Context context;
    private GaugeConnection mGauge;
    private Batch mBatch;
    private TesteItemViewHolder testeItemViewHolderSelected;
    private TesteItem testeItem;
    /**
     * Both listener lists are replaced with fresh empty lists by newInstance and resetInstance, so
     * listeners from an earlier screen are dropped in bulk rather than removed one by one.
     */
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    private List<GaugeBatchListener> batchListeners = new ArrayList<>();
    /**
     * Set true at the end of each onConnection and false on a manual disconnect or a reset; read
     * by isDisconnectedWithFirstConnection.
     */
    private boolean firstConnection = false;

    private GaugeHelper(){}

    /**
     * Reuses any existing instance, but every call discards registered listeners and the current
     * selection and re-initialises the SDK with the given context. mGauge, mBatch and
     * firstConnection are kept, so an open connection stays in place.
     */
    public static GaugeHelper newInstance(@NonNull final Context context){
        if (instance == null) {
            instance = new GaugeHelper();
        }
        instance.connectionListeners = new ArrayList<>();
        instance.batchListeners = new ArrayList<>();
        instance.testeItem = null;
        instance.testeItemViewHolderSelected = null;
        instance.initializeGauge(context);
        // Kept for the reading and disconnection callbacks, which only play a tone and vibrate
        // when it is non-null.
        instance.context = context;
        return instance;
    }

    private void initializeGauge(@NonNull final Context context) {
        ElcoMasterSDK.initialise(context);
    }

    /**
     * Null until newInstance has been called once.
     */
    @Nullable
    public static GaugeHelper getInstance(){
        if(instance == null){
            return null;
        }
        return instance;
    }

    public static void resetInstance(){
        if(instance != null){
            instance.connectionListeners = new ArrayList<>();
            instance.batchListeners = new ArrayList<>();
            instance.testeItem = null;
            instance.testeItemViewHolderSelected = null;
            instance.firstConnection = false;
        }
    }

    @Nullable
    public GaugeConnection getGaugeConnection(){
        if(mGauge != null){
            return mGauge;
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when no gauge is stored.
     */
    @NonNull
    public String getConnectionName(){
        if(mGauge != null){
            return mGauge.getDeviceName();
        }
        return "";
    }

    /**
     * Static check that can be called before newInstance and is false while there is no instance.
     */
    public static boolean hasConnection(){
        if(instance != null && instance.isConnected()){
            return true;
        }
        return false;
    }

    public boolean isConnected(){
        // A stored gauge is not enough on its own; the SDK connection must also report isAlive.
        if(mGauge != null && mGauge.isAlive()){
            return true;
        }
        return false;
    }

    /**
     * Does nothing when not connected. mGauge itself is only cleared in onDisconnection.
     */
    public void disconnectGauge(){
        if(isConnected()){
            GaugeConnectionManager.getInstance().close(mGauge);
            instance.firstConnection = false;
        }
    }

    public void addConnectionListener(@NonNull final ConnectionListener connectionListener){
        // Duplicates by equals are ignored, so a listener is notified once per event.
        if(!connectionListeners.contains(connectionListener)){
            connectionListeners.add(connectionListener);
        }
    }

    public void addGaugeBatchListener(@NonNull final GaugeBatchListener gaugeBatchListener){
        if(! batchListeners.contains(gaugeBatchListener)){
            batchListeners.add(gaugeBatchListener);
        }
    }

    public void removeGaugeBatchListener(final GaugeBatchListener gaugeBatchListener){
        batchListeners.remove(gaugeBatchListener);
    }

    /**
     * Only acts while connected. The previously selected holder is always unhighlighted first.
     * Tapping the item that is already selected (same getItemTesteId) clears the selection; any
     * other item becomes the target of the next reading. Example: with item 5 selected, tapping
     * item 5 leaves nothing selected, while tapping item 7 selects 7 and unmarks 5.
     */
    public void setTesteItemViewHolder(@NonNull final TesteItemViewHolder testeItemViewHolder){
        if(isConnected()){
            if(testeItemViewHolderSelected != null){
                testeItemViewHolderSelected.unsetSelectedTesteItem(false);
            }
            if(testeItem != null && Objects.equals(testeItem.getItemTesteId(), testeItemViewHolder.getData().getItemTesteId())){
                testeItemViewHolderSelected = null;
                testeItem = null;
            }else{
                testeItemViewHolderSelected = testeItemViewHolder;
                testeItem = testeItemViewHolder.getData();
                testeItemViewHolder.setSelectedTesteItem();
            }
        }
    }

    /**
     * Re-attaches the highlight to a holder that shows the currently selected item, for example
     * one bound after the selection was made. Holders for other items are left untouched.
     */
    public void markAsTesteItemSelected(final TesteItemViewHolder testeItemViewHolder){
        if(testeItem != null && Objects.equals(testeItem.getItemTesteId(), testeItemViewHolder.getData().getItemTesteId())){
            testeItemViewHolder.setSelectedTesteItem();
            testeItemViewHolderSelected = testeItemViewHolder;
        }

    }

    /**
     * The item is selected even without a matching holder, so the next reading still goes to it.
     * The holder is only highlighted and stored when its data has the same id. Unlike
     * setTesteItemViewHolder, this does not check isConnected.
     */
    public void setTesteItemAndViewHolder(@NonNull final TesteItem testeItemSelected, @Nullable final TesteItemViewHolder testeItemViewHolder){
        testeItem = testeItemSelected;
        if(testeItemViewHolder != null && testeItemViewHolder.getData() != null && Objects.equals(testeItemSelected.getItemTesteId(), testeItemViewHolder.getData().getItemTesteId())){
            testeItemViewHolder.setSelectedTesteItem();
            testeItemViewHolderSelected = testeItemViewHolder;
        }

    }

    /**
     * Clears the selection without unhighlighting the stored holder.
     */
    public void setTesteItemAndSelectedToNull(){
        testeItem = null;
        testeItemViewHolderSelected = null;
    }

    /**
     * The holder's data must be non-null. Objects.equals makes two null ids count as equal.
     */
    public boolean isTesteItemSelected(@Nullable final TesteItemViewHolder testeItemViewHolder){
        if(testeItem == null || testeItemViewHolder == null){
            return false;
        }
        return Objects.equals(testeItem.getItemTesteId(), testeItemViewHolder.getData().getItemTesteId());
    }

    /**
     * True when not connected and no gauge has connected since the last reset or manual disconnect.
     */
    public boolean isDisconnectedWithFirstConnection() {
        return !isConnected() && !firstConnection;
    }

    /**
     * Only runs while not connected. The connection callback is registered before permissions are
     * requested, so a gauge that connects as a result is handled. The device picked in the
     * selection callback is written straight into mGauge.
     */
    public void requestPermissions(Context context, Activity activity) {
        if(!isConnected()){
            initGaugeConnection();

            AppPermissions.requestBluetoothPermissions(context, activity, new ElcoMasterSDK.DeviceSelectedListener() {
                @Override
                public void onDeviceSelected(GaugeConnection selectedDevice) {
                    mGauge = selectedDevice;
                }
            });
        }
    }

    /**
     * Replaces any listener previously set on the shared GaugeConnectionManager.
     */
    private void initGaugeConnection(){
        // Let the Instrument Manager know what you need to do when the gauge connects/disconnects
        GaugeConnectionManager.getInstance().setConnectionListener(new GaugeConnectionManager.ConnectionListener() {
            /**
             * The gauge has been connected
             */
            @Override
            public void onConnection(final GaugeConnection gauge) {
                instance.mGauge = gauge; // Store the GaugeConnection instance

                instance.mBatch = instance.mGauge.createDefaultLiveBatch(); // Get a new live batch

                // Connect the batch to a listener so you know what to do when new readings arrive
                instance.mBatch.setBatchListener(new Batch.BatchListener() {
                    /**
                     * A new reading has been sent from the gauge
                     */
                    @Override
                    public void onNewReading(final NativeReading reading) {
                        // Iterate through measurement values
                        StringBuilder values = new StringBuilder();
                        // Columns whose value is NaN are skipped, and the rest are joined with ",
                        // ". Example: values 1.2, NaN and 3.4 give "1.2, 3.4"; all NaN gives an
                        // empty string.
                        for (int i = 0; i < instance.mBatch.getColumnCount(); i++) {
                            if (!Double.isNaN(reading.getValue(i))) {
                                if (values.length() != 0) {
                                    values.append(", ");
                                }
                                values.append(reading.getValue(i));
                            }


                        }

                        String batchValue = values.toString();
                        // Captured before the selection is cleared, so batch listeners still learn
                        // which item the reading belonged to.
                        TesteItem lastTesteItem = instance.testeItem;
                        // A reading that arrives with nothing selected is neither parsed nor
                        // forwarded to batch listeners.
                        if(instance.testeItem != null){
                            QLog.i(GaugeHelper.class, "[GaugeHelper] OnNewReading() -> " + batchValue);

                            // The selection is dropped right after parsing, so each selection
                            // receives at most one reading.
                            instance.testeItem.getInputValidator().parse(batchValue);
                            if(instance.testeItemViewHolderSelected != null){
                                instance.testeItemViewHolderSelected.unsetSelectedTesteItem(true);
                                instance.testeItemViewHolderSelected = null;
                            }
                            instance.testeItem = null;
                            if(instance.context != null){
                                // The tone generator is released on the main looper 900 ms later,
                                // after the 200 ms tone. The vibrator is cancelled before the 200
                                // ms pulse starts.
                                Handler handler = new Handler(Looper.getMainLooper());
                                final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 60);
                                tone.startTone(24, 200);
                                Vibrator v = (Vibrator) instance.context.getSystemService(Context.VIBRATOR_SERVICE);
                                VibrationEffect effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE);
                                v.cancel();
                                v.vibrate(effect);
                                handler.postDelayed(tone::release, 900);
                            }

                        }

                        // Runs after the selection state above has been cleared, using the
                        // captured item.
                        if(!instance.batchListeners.isEmpty() && lastTesteItem != null){
                            for (final GaugeBatchListener batchListener: instance.batchListeners){
                                batchListener.onBatchListener(lastTesteItem, batchValue);
                            }
                        }
                    }
                });

                instance.mGauge.setLiveBatch(instance.mBatch); // Set the gauge's batch to this batch
                instance.mGauge.queueCommand(new GaugeConnection.IdleReadingCommand(null)); // Start taking readings

                QLog.i(GaugeHelper.class, "[GaugeHelper] OnConnection()");

                // Every registered connection listener is told about each connect, whichever gauge
                // it is.
                if(!instance.connectionListeners.isEmpty()){
                    for (final ConnectionListener connectionListener: instance.connectionListeners){
                        connectionListener.onConnectGauge(instance.mGauge);
                    }
                }
                // Records that a gauge has connected since the last reset or manual disconnect.
                instance.firstConnection = true;

            }

            /**
             * The gauge has been disconnected
             */
            @Override
            public void onDisconnection(GaugeConnection gauge) {
                // Reference comparison: a disconnect from any gauge other than the stored one is
                // ignored.
                if (instance.mGauge == gauge) {

                    QLog.i(GaugeHelper.class, "[GaugeHelper] OnDisconnection()");
                    if(instance.testeItemViewHolderSelected != null){
                        instance.testeItemViewHolderSelected.unsetSelectedTesteItem(false);
                        instance.testeItemViewHolderSelected = null;
                    }
                    instance.testeItem = null;
                    instance.mGauge = null; // Set mGauge to null

                    // Update UI stuff
                    if(!instance.connectionListeners.isEmpty()) {
                        for (final ConnectionListener connectionListener : instance.connectionListeners) {
                            // mGauge was cleared just above, so listeners receive null here rather
                            // than the disconnected gauge.
                            connectionListener.onDisconnectGauge(instance.mGauge);
                        }
                    }
                    if(instance.context != null){
                        // A stronger alert than a reading: volume 80 instead of 60, and a 500 ms
                        // vibration instead of 200 ms.
                        Handler handler = new Handler(Looper.getMainLooper());
                        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_ALARM, 80);
                        tone.startTone(40, 800);
                        Vibrator v = (Vibrator) instance.context.getSystemService(Context.VIBRATOR_SERVICE);
                        VibrationEffect effect = VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE);
                        v.cancel();
                        v.vibrate(effect);
                        handler.postDelayed(tone::release, 500);
                    }


                }
            }
        });
    }

    public interface ConnectionListener {
        void onConnectGauge(final GaugeConnection gaugeConnection);
        void onDisconnectGauge(final GaugeConnection gaugeConnection);
    }

    /**
     * Called for each reading that arrived while an item was selected, with that item and the
     * joined value string.
     */
    public interface GaugeBatchListener {
        void onBatchListener(final TesteItem testeItem, final String value);
    }


}
