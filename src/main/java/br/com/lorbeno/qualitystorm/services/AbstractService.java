/*
 * Base for background services that run one task, run(), on their own handler thread and, unless
 * told to stop, run it again after a fixed interval. A run is queued by an intent carrying the
 * auto-start mode, or by start() or startDelayed(). The handler marks the service running and
 * calls run(). Then callOnFinishAndReschedule notifies the listener and either stops the service
 * or queues the next run. Every listener callback goes out on a new thread, so callbacks arrive in
 * no fixed order relative to each other. The scheduleCounter and running flags are shared between
 * the handler thread and callers of start().
 */
package br.com.lorbeno.qualitystorm.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import br.com.lorbeno.qualitystorm.exceptions.QLog;

public abstract class AbstractService extends Service {

    public enum TaskCompletionStatus {
        FINISHED, ERROR, BUSY
    }

    /**
     * Lets a client bound in the same process reach the service object directly.
     */
    public class LocalBinder extends Binder {

        public AbstractService getService() {
            return AbstractService.this;
        }
    }

    public interface ServiceListener {
        void onBound();

        void onStart();

        void onProgressChange(int progressType, String message, Integer numOfElements, Integer indexOfElement);

        void onError();

        void onFinish();

        void onBusy();
    }

    /**
     * Stored in scheduleCounter while a run is pending; any value above zero counts as scheduled.
     */
    public static final int PERIODICAL_RUNNING = 1;
    /**
     * Returned from getRunIntervalMilis to turn off the periodic rerun.
     */
    public static final int NO_PERIODICAL_SYNC = -1;

    public static final String START_MODE_PARAM = "service.start_mode";
    public static final String STOP_MODE_PARAM = "service.stop_mode";

    public static final int AUTO_START = 10;
    public static final int MANUAL_START = 11;

    public static final int AUTO_STOP = 20;

    /**
     * Default for missing intent extras, so an extra holding 255 is treated as absent. It shares
     * its value with RUN_SERVICE, but the handler never inspects what.
     */
    public static final int NO_INTENT_DATA = 0xff;
    public static final int RUN_SERVICE = 0xff;

    private volatile int scheduleCounter;
    private volatile boolean running;

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;

    private final IBinder mBinder = new LocalBinder();
    private ServiceListener mServiceListener;
    private int stopMode;
    private int startMode;

    @Override
    public IBinder onBind(Intent intent) {
        parseIntent(intent);

        // Binding with the auto-start mode also queues a run. The message's what is 0, and the
        // handler does not read arg1; it runs the task for any message.
        if (startMode == AUTO_START) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = stopMode;
            mServiceHandler.sendMessage(msg);
        }

        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Named after the concrete subclass. Every call of run() happens on this one thread, in
        // queue order.
        HandlerThread thread = new HandlerThread(this.getClass().getName(), Process.THREAD_PRIORITY_DEFAULT);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public void onDestroy() {
        // Runs still waiting in the queue are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        parseIntent(intent);

        if (startMode == AUTO_START) {
            Message msg = mServiceHandler.obtainMessage();
            msg.arg1 = stopMode;
            mServiceHandler.sendMessage(msg);
        }

        // The system will not recreate the service after killing it, so a new intent is needed to
        // start it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * A mode changes only when its extra is present, so modes carry over to later intents. Both
     * start at 0, which matches neither AUTO_START nor AUTO_STOP.
     */
    private void parseIntent(Intent intent) {
        if (intent != null) {

            int stopMode = intent.getIntExtra(STOP_MODE_PARAM, NO_INTENT_DATA);
            if (stopMode != NO_INTENT_DATA) {
                this.stopMode = stopMode;
            }

            int startMode = intent.getIntExtra(START_MODE_PARAM, NO_INTENT_DATA);
            if (startMode != NO_INTENT_DATA) {
                this.startMode = startMode;
            }
        }
    }

    public synchronized void start() {

        // Drops any pending run, including the delayed runnable posted by reschedule, so only this
        // one stays queued.
        mServiceHandler.removeCallbacksAndMessages(null);

        scheduleCounter = PERIODICAL_RUNNING;

        Message msg = mServiceHandler.obtainMessage();
        msg.what = RUN_SERVICE;
        mServiceHandler.sendMessageDelayed(msg, 1);
    }

    public synchronized void startDelayed(int delayMillis) {

        mServiceHandler.removeCallbacksAndMessages(null);

        scheduleCounter = PERIODICAL_RUNNING;

        Message msg = mServiceHandler.obtainMessage();
        msg.what = RUN_SERVICE;

        mServiceHandler.sendMessageDelayed(msg, delayMillis);
    }

    public void setServiceListener(ServiceListener listener) {
        mServiceListener = listener;
    }

    public ServiceListener getServiceListener() {
        return mServiceListener;
    }

    /**
     * Forwards progress on a new thread so a slow listener does not stall the task; listener
     * exceptions are only logged.
     */
    protected void setProgress(final int id, final String message, final Integer totalElements, final Integer currentElement) {

        if (mServiceListener != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        mServiceListener.onProgressChange(id, message, totalElements, currentElement);
                    } catch (Exception e) {
                        QLog.e(AbstractService.class, e);
                    }
                }
            }).start();
        }
    }

    protected void callOnBusy() {

        if (mServiceListener != null) {

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        mServiceListener.onBusy();
                    } catch (Exception e) {
                        QLog.e(AbstractService.class, e);
                    }
                }
            }).start();
        }
    }

    /**
     * Any status other than FINISHED, including BUSY, is reported as onError.
     */
    protected void callOnFinishAndReschedule(final TaskCompletionStatus status) {

        if (mServiceListener != null) {

            new Thread(() -> {

                try {
                    if (status == TaskCompletionStatus.FINISHED) {
                        mServiceListener.onFinish();
                    } else {
                        mServiceListener.onError();
                    }

                } catch (Exception exc) {
                    QLog.e(AbstractService.class, exc);
                }

            }).start();
        }

        running = false;

        // Clears the pending mark so that reschedule below is not skipped.
        if (isScheduled())
            scheduleCounter = 0;

        // With AUTO_STOP the service ends after a single run; otherwise the next run is queued.
        if (stopMode == AUTO_STOP) {
            stopSelf();
        } else {
            reschedule();
        }
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Example: with the default interval, a run is sent 5000 ms after this call. If the subclass
     * returns NO_PERIODICAL_SYNC, nothing is queued, but scheduleCounter stays at 1 until the next
     * finish resets it.
     */
    private void reschedule() {

        if (isScheduled()) return;

        scheduleCounter = PERIODICAL_RUNNING;

        int runIntervalMilis = getRunIntervalMilis();

        if (runIntervalMilis == NO_PERIODICAL_SYNC) return;

        mServiceHandler.removeCallbacksAndMessages(null);

        Message msg = mServiceHandler.obtainMessage();
        msg.what = RUN_SERVICE;

        // The delay sits on a posted runnable that sends the message, so
        // removeCallbacksAndMessages in start() or in a later reschedule cancels it.
        mServiceHandler.postDelayed(() -> mServiceHandler.sendMessage(msg), runIntervalMilis);
    }

    private boolean isScheduled() {
        return scheduleCounter > 0;
    }

    protected int getRunIntervalMilis() {
        return 5 * 1000;
    }

    protected abstract TaskCompletionStatus run();

    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            // A message that arrives while a run is flagged reports busy and is dropped, not
            // queued.
            if (running) {
                callOnBusy();
                return;
            }

            running = true;

            if (mServiceListener != null) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            mServiceListener.onStart();
                        } catch (Exception e) {
                            QLog.e(AbstractService.class, e);
                        }
                    }
                }).start();
            }


            // An exception from run() is logged, and the run still counts as FINISHED.
            TaskCompletionStatus status = TaskCompletionStatus.FINISHED;

            try {
                status = run();
            } catch (Exception exc) {
                QLog.e(AbstractService.class, exc);
            }

            callOnFinishAndReschedule(status);
        }
    }
}
