/*
 * Keeps one shared handle for the app's six background services: network, user data, periodical
 * data, system data, push data and log sync. Each bind method stores a listener and either asks
 * Android to bind the service or attaches the listener to the instance it already holds. When
 * Android connects, the matching ServiceConnection stores the service reference, attaches the
 * stored listener and calls onBound. finish unbinds, stops and forgets every service, so the next
 * bind starts from a fresh connection.
 */
package br.com.lorbeno.qualitystorm.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import br.com.lorbeno.qualitystorm.services.AbstractService;
import br.com.lorbeno.qualitystorm.services.LogSyncService;
import br.com.lorbeno.qualitystorm.services.NetworkService;
import br.com.lorbeno.qualitystorm.services.PeriodicalDataSyncService;
import br.com.lorbeno.qualitystorm.services.PushDataService;
import br.com.lorbeno.qualitystorm.services.SystemDataSyncService;
import br.com.lorbeno.qualitystorm.services.UserDataSyncService;

public class AppServices {
    /**
     * 20 * 1000 = 20000 ms, twenty seconds.
     */
    public static final int SYNC_USERDATA_STARTDELAYED_MILIS = 20 * 1000; //20 segundos
    /**
     * 5 * 1000 = 5000 ms; the log connection passes this to startDelayed when it first stores a
     * LogSyncService.
     */
    public static final int SYNC_LOG_STARTDELAYED_MILIS = 5 * 1000; //segundos

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AppServices instance;

    /**
     * Each service reference stays null until its ServiceConnection receives the binder, and
     * finish sets all of them back to null, so getters can return null.
     */
    private UserDataSyncService mUserDataService;
    private PeriodicalDataSyncService mPeriodicalDataService;
    private SystemDataSyncService mSystemDataService;
    private PushDataService mPushDataService;
    private NetworkService mNetworkService;
    private LogSyncService mLogService;
    private Context mAppContext;

    /**
     * Listeners are stored even before a bind completes, so the connection callback can attach
     * them; the start methods pass the last stored listener back in, which is null if no bind
     * method has been called yet.
     */
    private AbstractService.ServiceListener mSystemDataServiceListener;
    private AbstractService.ServiceListener mPeriodicalDataServiceListener;
    private AbstractService.ServiceListener mUserDataServiceListener;
    private AbstractService.ServiceListener mPushDataServiceListener;
    private AbstractService.ServiceListener mNetworkServiceListener;
    private AbstractService.ServiceListener mLogServiceListener;

    /**
     * The constructor reads AppBase's base context, so AppBase must already exist before the first
     * call.
     */
    public static AppServices getInstance() {
        if (instance == null)
            instance = new AppServices();
        return instance;
    }

    private AppServices() {
        super();
        // Every bindService, unbindService and stopService call goes through this single context.
        this.mAppContext = AppBase.getInstance().getBaseContext();
    }

    /**
     * Network is started first, followed by user data, periodical data, push and log. The system
     * data service is not started here; it starts only through startSystemDataService or
     * bindSystemDataService.
     */
    public void init() {
        startNetworkService();
        startUserDataService();
        startPeriodicalDataService();
        startPushDataService();
        startLogService();
    }

    /**
     * First detaches listeners, then unbinds connections that have delivered a service, then stops
     * all six services by class. Last, it nulls the references so that a later bind performs a new
     * bindService.
     */
    public void finish() {
        unbindPeriodicalDataService();
        unbindUserDataService();
        unbindSystemDataService();
        unbindNetworkService();
        unbindLogService();

        // A reference is non-null only after onServiceConnected has run, so a bind still pending
        // when finish is called is not unbound here.
        if (mPeriodicalDataService != null)
            mAppContext.unbindService(mBinderPeriodicalDataServiceConnection);
        if (mUserDataService != null)
            mAppContext.unbindService(mBinderUserDataServiceConnection);
        if (mSystemDataService != null)
            mAppContext.unbindService(mBinderSystemDataServiceConnection);
        if (mNetworkService != null)
            mAppContext.unbindService(mBinderNetworkServiceConnection);
        if (mPushDataService != null)
            mAppContext.unbindService(mBinderPushServiceConnection);
        if (mLogService != null)
            mAppContext.unbindService(mBinderLogServiceConnection);

        // stopService is sent to all six service classes, whether or not they were ever bound.
        Intent svcIntent = new Intent(mAppContext, NetworkService.class);
        mAppContext.stopService(svcIntent);

        svcIntent = new Intent(mAppContext, SystemDataSyncService.class);
        mAppContext.stopService(svcIntent);

        svcIntent = new Intent(mAppContext, PushDataService.class);
        mAppContext.stopService(svcIntent);

        svcIntent = new Intent(mAppContext, UserDataSyncService.class);
        mAppContext.stopService(svcIntent);

        svcIntent = new Intent(mAppContext, PeriodicalDataSyncService.class);
        mAppContext.stopService(svcIntent);

        svcIntent = new Intent(mAppContext, LogSyncService.class);
        mAppContext.stopService(svcIntent);

        // Without these resets, a later bind method would take its else branch and reuse an
        // instance that has already been stopped.
        mSystemDataService = null;
        mUserDataService = null;
        mPeriodicalDataService = null;
        mPushDataService = null;
        mLogService = null;
        mNetworkService = null;
    }

    /**
     * Rebinds with whatever listener was stored by the last bindSystemDataService call.
     */
    public void startSystemDataService() {
        bindSystemDataService(mSystemDataServiceListener);
    }

    /**
     * Unlike the other bind methods, when the service is already connected this one also calls
     * start() after attaching the new listener.
     */
    public void bindSystemDataService(AbstractService.ServiceListener listener) {
        mSystemDataServiceListener = listener;

        if (mSystemDataService == null) {
            Intent svcIntent = new Intent(mAppContext, SystemDataSyncService.class);
            // Start and stop modes go out as intent extras; this service gets 11 and 20, while the
            // other services get 10 or 11 with 1.
            svcIntent.putExtra("service.start_mode", 11);
            svcIntent.putExtra("service.stop_mode", 20);
            // BIND_AUTO_CREATE creates the service if it is not running; the reference arrives
            // later and asynchronously in mBinderSystemDataServiceConnection.
            mAppContext.bindService(svcIntent, mBinderSystemDataServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            mSystemDataService.setServiceListener(listener);
            mSystemDataService.start();
        }
    }

    /**
     * Only clears the service's listener; the binding and the service itself stay alive.
     */
    public void unbindSystemDataService() {
        if (mSystemDataService != null)
            mSystemDataService.setServiceListener(null);
    }

    public void startPushDataService() {
        bindPushDataService(mPushDataServiceListener);
    }

    /**
     * If the service is not bound yet, the listener is attached in onServiceConnected. Otherwise
     * it is swapped in right away.
     */
    public void bindPushDataService(AbstractService.ServiceListener listener) {
        mPushDataServiceListener = listener;

        if (mPushDataService == null) {
            Intent svcIntent = new Intent(mAppContext, PushDataService.class);
            svcIntent.putExtra("service.start_mode", 10);
            svcIntent.putExtra("service.stop_mode", 1);
            mAppContext.bindService(svcIntent, mBinderPushServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            mPushDataService.setServiceListener(listener);
    }

    public void unbindPushDataService() {
        if (mPushDataService != null)
            mPushDataService.setServiceListener(null);
    }

    /**
     * Detaches the listener, then asks the bound instance to stop itself. The field keeps pointing
     * at that instance, unlike after finish.
     */
    public void stopPushDataService() {
        unbindPushDataService();
        if (mPushDataService != null)
            mPushDataService.stopSelf();
    }

    public void startUserDataService() {
        bindUserDataService(mUserDataServiceListener);
    }

    public void bindUserDataService(AbstractService.ServiceListener listener) {
        mUserDataServiceListener = listener;

        if (mUserDataService == null) {
            Intent svcIntent = new Intent(mAppContext, UserDataSyncService.class);
            svcIntent.putExtra("service.start_mode", 11);
            svcIntent.putExtra("service.stop_mode", 1);
            mAppContext.bindService(svcIntent, mBinderUserDataServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            mUserDataService.setServiceListener(listener);
    }

    /**
     * Both the listener detach and stopSelf run only when a user data service reference exists.
     */
    public void stopUserDataService() {
        if (mUserDataService != null) {
            unbindUserDataService();
            mUserDataService.stopSelf();
        }
    }

    public void unbindUserDataService() {
        if (mUserDataService != null)
            mUserDataService.setServiceListener(null);
    }

    public void startNetworkService() {
        bindNetworkService(mNetworkServiceListener);
    }

    /**
     * Network, push and log use start mode 10; user data, periodical data and system data use 11.
     */
    public void bindNetworkService(AbstractService.ServiceListener listener) {
        mNetworkServiceListener = listener;

        if (mNetworkService == null) {
            Intent svcIntent = new Intent(mAppContext, NetworkService.class);
            svcIntent.putExtra("service.start_mode", 10);
            svcIntent.putExtra("service.stop_mode", 1);
            mAppContext.bindService(svcIntent, mBinderNetworkServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            mNetworkService.setServiceListener(listener);
    }

    public void unbindNetworkService() {
        if (mNetworkService != null)
            mNetworkService.setServiceListener(null);
    }



    public void startPeriodicalDataService() {
        bindPeriodicalDataService(mPeriodicalDataServiceListener);
    }

    /**
     * Same pattern as bindUserDataService: remember the listener, then bind or attach directly.
     */
    public void bindPeriodicalDataService(AbstractService.ServiceListener listener) {
        mPeriodicalDataServiceListener = listener;

        if (mPeriodicalDataService == null) {
            Intent svcIntent = new Intent(mAppContext, PeriodicalDataSyncService.class);
            svcIntent.putExtra("service.start_mode", 11);
            svcIntent.putExtra("service.stop_mode", 1);
            mAppContext.bindService(svcIntent, mBinderPeriodicalDataServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            mPeriodicalDataService.setServiceListener(listener);
    }

    public void stopPeriodicalDataService() {
        unbindPeriodicalDataService();
        if (mPeriodicalDataService != null)
            mPeriodicalDataService.stopSelf();
    }

    public void unbindPeriodicalDataService() {
        if (mPeriodicalDataService != null)
            mPeriodicalDataService.setServiceListener(null);
    }

    public void startLogService() {
        bindLogService(mLogServiceListener);
    }

    /**
     * The log service is only stored by its connection callback, which also schedules its delayed
     * start.
     */
    public void bindLogService(AbstractService.ServiceListener listener) {
        mLogServiceListener = listener;

        if (mLogService == null) {
            Intent svcIntent = new Intent(mAppContext, LogSyncService.class);
            svcIntent.putExtra("service.start_mode", 10);
            svcIntent.putExtra("service.stop_mode", 1);
            mAppContext.bindService(svcIntent, mBinderLogServiceConnection, Context.BIND_AUTO_CREATE);
        } else
            mLogService.setServiceListener(listener);
    }

    public void unbindLogService() {
        if (mLogService != null)
            mLogService.setServiceListener(null);
    }

    /**
     * The binder is cast to AbstractService.LocalBinder, so the service must run in this process
     * and return that binder type. onBound fires only when a listener was stored before the
     * connection arrived.
     */
    private ServiceConnection mBinderSystemDataServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mSystemDataService = (SystemDataSyncService)((AbstractService.LocalBinder) service).getService();

            if (mSystemDataServiceListener != null) {
                mSystemDataService.setServiceListener(mSystemDataServiceListener);
                mSystemDataServiceListener.onBound();
            }
        }
        // On disconnect, only the listener is detached. The reference is kept, so later bind calls
        // take the else branch.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mSystemDataService.setServiceListener(null);
        }
    };

    private ServiceConnection mBinderUserDataServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mUserDataService = (UserDataSyncService)((AbstractService.LocalBinder) service).getService();

            if (mUserDataServiceListener != null) {
                mUserDataService.setServiceListener(mUserDataServiceListener);
                mUserDataServiceListener.onBound();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mUserDataService.setServiceListener(null);
        }
    };

    private ServiceConnection mBinderPeriodicalDataServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Setting the reference here is what lets getPeriodicalDataService and finish see this
            // service.
            mPeriodicalDataService = (PeriodicalDataSyncService)((AbstractService.LocalBinder) service).getService();

            if (mPeriodicalDataServiceListener != null) {
                mPeriodicalDataService.setServiceListener(mPeriodicalDataServiceListener);
                mPeriodicalDataServiceListener.onBound();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPeriodicalDataService.setServiceListener(null);
        }
    };

    private ServiceConnection mBinderPushServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPushDataService = (PushDataService)((AbstractService.LocalBinder) service).getService();

            if (mPushDataServiceListener != null) {
                mPushDataService.setServiceListener(mPushDataServiceListener);
                mPushDataServiceListener.onBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mPushDataService.setServiceListener(null);
        }
    };

    private ServiceConnection mBinderNetworkServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Every time the network service connects, it is told to start 100 ms later, before
            // the listener is attached.
            mNetworkService = (NetworkService)((AbstractService.LocalBinder) service).getService();

            if (mNetworkService != null)
                mNetworkService.startDelayed(100);

            if (mNetworkServiceListener != null) {
                mNetworkService.setServiceListener(mNetworkServiceListener);
                mNetworkServiceListener.onBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mNetworkService.setServiceListener(null);
        }
    };

    private ServiceConnection mBinderLogServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogSyncService logService = (LogSyncService)((AbstractService.LocalBinder) service).getService();

            // Only the first LogSyncService to connect is stored and started, with a 5000 ms
            // delay. A later connection while a reference exists just reattaches the listener to
            // the stored instance.
            if (mLogService == null) {
                mLogService = logService;
                mLogService.startDelayed(AppServices.SYNC_LOG_STARTDELAYED_MILIS);
            }

            if (mLogServiceListener != null) {
                mLogService.setServiceListener(mLogServiceListener);
                mLogServiceListener.onBound();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mLogService.setServiceListener(null);
        }
    };

    /************************* GETTERS *********************************/

    public UserDataSyncService getUserDataService() {
        // Returns null until the user data connection has fired, and again after finish.
        return mUserDataService;
    }

    public PeriodicalDataSyncService getPeriodicalDataService() {
        return mPeriodicalDataService;
    }

    public SystemDataSyncService getSystemDataSyncService() {
        return mSystemDataService;
    }

    public PushDataService getPushDataService() {
        return mPushDataService;
    }

    public NetworkService getNetworkService() {
        return mNetworkService;
    }

    public LogSyncService getLogService() {
        return mLogService;
    }

}
