/*
 * Keeps a five-step connection state for the app: no network, server check, application check,
 * authentication and reached. runNetworkStateMachine advances the state by one step per call. The
 * server and application checks run asynchronously and call forceUpdate on success, so a good path
 * chains from no connection to reached without waiting for the 15-second periodic run. Failed
 * checks and timeout or unknown-host reports move the state back, and the next periodic run or
 * connectivity broadcast starts over. With background login enabled, the authentication step
 * refreshes the saved user's login through LoginHelper, whose callback ends the service run and
 * reschedules it.
 */
package br.com.lorbeno.qualitystorm.services;

import android.content.Context;
import android.net.wifi.WifiManager;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetClientInfoREST;
import br.com.lorbeno.qualitystorm.communication.GetDatetimeREST;
import br.com.lorbeno.qualitystorm.communication.base.UrlProtocolHandler;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.io.events.ConnectivityBroadcastReceiver;

import java.util.concurrent.CompletableFuture;

public class NetworkService extends AbstractService {

    /**
     * Set by unauthorizedException() and cleared only through the setter.
     */
    private boolean unauthorizedException;

    public boolean isUnauthorizedException() { return unauthorizedException; }

    public void setUnauthorizedException(boolean unauthorizedException) { this.unauthorizedException = unauthorizedException; }

    public enum ConnectionState {

        /**
         * The numbers must keep rising along the path, because isAppConnectionReachable compares
         * them with >=.
         */
        STATE_NO_CONNECTION(0), STATE_CHECKING_SERVER_CONNECTION(1),
        STATE_CHECKING_APPLICATION_CONNECTION(2), STATE_CHECKING_APPLICATION_AUTH(3),
        STATE_APPLICATION_CONNECTIVITY_REACHED(4);

        private int mState;

        ConnectionState(int state) {
            mState = state;
        }

        public int getState() {
            return mState;
        }
    }

    private ConnectionState mConnectionState;

    /**
     * Guards against overlapping passes. It is cleared as soon as the switch returns, before the
     * asynchronous checks finish, so their forceUpdate can start the next pass.
     */
    private volatile boolean mIsNetworkStateMachineRunning;

    /**
     * Start time of the last refreshAccess. It is 0 before any attempt, which makes the first
     * check always outdated.
     */
    private volatile long mLastLoginAttempt;

    private boolean mIsLoginInBackgroundModeEnabled;

    /**
     * Called when a login finishes: logs the outcome and ends the service run, which resets
     * running and queues the next periodic run.
     */
    private LoginHelper mLoginHelper = new LoginHelper((errorCode, user) -> {

        try {

            if (user == null) {
                QLog.d(NetworkService.class, "** Login (FINISHED), Errorcode=" + errorCode);
            } else {
                QLog.d(NetworkService.class, "** Login (FINISHED), User=" + user.getUsuario() + ", Errorcode=" + errorCode);
            }

        } catch (Exception e) {
            QLog.e(NetworkService.class, e);
        }

        callOnFinishAndReschedule(TaskCompletionStatus.FINISHED);
    });

    public NetworkService() {

        setConnectionState(ConnectionState.STATE_NO_CONNECTION);
    }

    public void setLoginInBackgroundModeEnabled(boolean isEnabled) {

        mIsLoginInBackgroundModeEnabled = isEnabled;
    }

    /**
     * Assigns the state directly, so no change is logged, then runs a pass from the first state.
     */
    public void reset() {

        mConnectionState = ConnectionState.STATE_NO_CONNECTION;

        forceUpdate();
    }

    public void forceUpdate() {

        runNetworkStateMachine();
    }

    public boolean isAppConnectionReachable() {

        // True from the application check onward. For example, state 3 (authentication) counts as
        // reachable, but state 1 does not.
        return (getConnectionState().getState() >= ConnectionState.STATE_CHECKING_APPLICATION_CONNECTION.getState());
    }

    public boolean isAppConnected() {

        return (mConnectionState == ConnectionState.STATE_APPLICATION_CONNECTIVITY_REACHED);
    }

    public void timeoutException() {

        mLoginHelper.cancel();

        setConnectionState(ConnectionState.STATE_NO_CONNECTION);
    }

    /**
     * Drops the session and cancels any login, then sends the machine back to the authentication
     * step rather than to a network check.
     */
    public void unauthorizedException() {
        unauthorizedException = true;
        mLoginHelper.cancel();
        UserSession.closeSession();
        setConnectionState(ConnectionState.STATE_CHECKING_APPLICATION_AUTH);
    }

    public void unknowHostException() {

        mLoginHelper.cancel();

        setConnectionState(ConnectionState.STATE_NO_CONNECTION);
    }

    /**
     * Synchronized because the asynchronous checks, broadcasts and error reports all write the
     * state; only real changes are logged.
     */
    public synchronized void setConnectionState(ConnectionState state) {

        if (mConnectionState == null) {
            mConnectionState = state;
        } else if (mConnectionState != state) {
            mConnectionState = state;
            QLog.d(NetworkService.class, "(CHANGED) Connection State = " + state);
        }
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    /**
     * Acts only when the state crosses the reachable line. Example: in the server-check state (1),
     * a lost network changes nothing here, and the state falls to no connection when that check
     * fails.
     */
    public void setNetworkStatusChanged(boolean available) {

        if (available) {

            if (!isAppConnectionReachable()) {

                setConnectionState(ConnectionState.STATE_CHECKING_SERVER_CONNECTION);

                forceUpdate();
            }

        } else {

            if (isAppConnectionReachable()) {

                setConnectionState(ConnectionState.STATE_NO_CONNECTION);

                forceUpdate();
            }
        }
    }

    @Override
    protected TaskCompletionStatus run() {

        QLog.d(NetworkService.class, "<NETWORK: PERIODICAL CHECKING>");
        QLog.d(NetworkService.class, "state=" + mConnectionState.toString());

        TaskCompletionStatus status = runNetworkStateMachine();

        // The handler calls callOnFinishAndReschedule again after run() returns. Each call clears
        // pending messages before queueing, so only one next run stays queued.
        callOnFinishAndReschedule(status);

        return status;
    }

    private TaskCompletionStatus runNetworkStateMachine() {

        QLog.d(NetworkService.class, "<NETWORK STATE MACHINE>");

        // A pass already in progress makes this call return BUSY, which the base class reports to
        // listeners as an error.
        if (mIsNetworkStateMachineRunning) {
            QLog.d(NetworkService.class, "<NETWORK STATE MACHINE> BUSY");
            return TaskCompletionStatus.BUSY;
        }

        mIsNetworkStateMachineRunning = true;

        try {

            switch (mConnectionState) {

                case STATE_NO_CONNECTION: {

                    // A detected network moves straight on to the server check in the same pass.
                    if (handle_STATE_NO_CONNECTION()) {

                        handle_STATE_CHECKING_SERVER_CONNECTION();
                    }

                    break;
                }

                case STATE_CHECKING_SERVER_CONNECTION: {

                    handle_STATE_CHECKING_SERVER_CONNECTION();

                    break;
                }

                case STATE_CHECKING_APPLICATION_CONNECTION: {

                    handle_STATE_CHECKING_APPLICATION_CONNECTION();

                    break;
                }

                case STATE_CHECKING_APPLICATION_AUTH: {

                    // Authentication either moves to reached in the same pass or leaves the state
                    // as it is.
                    if (handle_STATE_CHECKING_APPLICATION_AUTH()) {

                        handle_STATE_CONNECTIVITY_REACHED();
                    }

                    break;
                }

                case STATE_APPLICATION_CONNECTIVITY_REACHED: {

                    handle_STATE_CONNECTIVITY_REACHED();

                    break;
                }

                default:
                    break;
            }

        } catch (Exception e) {
            QLog.e(NetworkService.class, e);
        }

        mIsNetworkStateMachineRunning = false;

        // Returned even when a step failed; failures show only in the state.
        return TaskCompletionStatus.FINISHED;
    }

    private boolean handle_STATE_NO_CONNECTION() {

        QLog.d(NetworkService.class, "<NETWORK CHECK> STATE_NO_CONNECTION");

        boolean result = false;

        if (ConnectivityBroadcastReceiver.isNetworkAvailable()) {

            setConnectionState(ConnectionState.STATE_CHECKING_SERVER_CONNECTION);

            result = true;
        } else {

            // Without a network, a login still in flight is abandoned.
            if (mLoginHelper.isRunning()) {
                mLoginHelper.cancel();
            }
        }

        return result;
    }

    private void handle_STATE_CHECKING_SERVER_CONNECTION() {

        QLog.d(NetworkService.class, "<NETWORK CHECK> STATE_CHECKING_SERVER_CONNECTION");

        // Runs on the common fork-join pool and returns at once. A failure goes back to no
        // connection without calling forceUpdate, so the retry waits for the next periodic run or
        // broadcast.
        CompletableFuture.runAsync(() -> {

            boolean isServerConnected = tryServerConnection();

            if (isServerConnected) {

                setConnectionState(ConnectionState.STATE_CHECKING_APPLICATION_CONNECTION);
                forceUpdate();
            } else {

                setConnectionState(ConnectionState.STATE_NO_CONNECTION);
            }
        });
    }

    private void handle_STATE_CHECKING_APPLICATION_CONNECTION() {

        QLog.d(NetworkService.class, "<NETWORK CHECK> STATE_CHECKING_APPLICATION_CONNECTION");

        CompletableFuture.runAsync(() -> {

            boolean success = false;

            try {

                if (GetDatetimeREST.execute() != null) {
                    success = true;
                }

            } catch (Exception exc) {
                QLog.e(NetworkService.class, exc);
            }

            if (success) {

                setConnectionState(ConnectionState.STATE_CHECKING_APPLICATION_AUTH);
                forceUpdate();
            } else {

                // A failure steps back to the server check, not to no connection.
                setConnectionState(ConnectionState.STATE_CHECKING_SERVER_CONNECTION);
            }
        });
    }

    private boolean handle_STATE_CHECKING_APPLICATION_AUTH() {

        QLog.d(NetworkService.class, "<NETWORK CHECK> STATE_CHECKING_APPLICATION_CONNECTION");

        boolean result = false;

        // With background login off, the app counts as connected as soon as the application check
        // has passed.
        if (mIsLoginInBackgroundModeEnabled) {

            // A login started more than 20 seconds ago is cancelled so a new one can start.
            // Example: a login started at 0 s and still running at 15 s means waiting; at 25 s it
            // is cancelled and retried.
            if (isLoginAttemptOutdate() && mLoginHelper.isRunning()) {
                mLoginHelper.cancel();
            }

            // hasUserLogged is checked first, so hasSavedCredentials never reads a missing logged
            // user. The second call also loads the credentials into the login helper.
            if (UserSession.hasUserLogged() && hasSavedCredentials()) {

                if (!mLoginHelper.isRunning()) {

                    mLoginHelper.refreshAccess();
                    mLastLoginAttempt = System.currentTimeMillis();

                    // The state becomes reached as soon as the login starts, before its result
                    // arrives.
                    setConnectionState(ConnectionState.STATE_APPLICATION_CONNECTIVITY_REACHED);
                    result = true;

                    QLog.d(NetworkService.class, "[SERVER_AVAILABLE] UserSession: trying to reconnect - starting login call");

                } else {

                    QLog.d(NetworkService.class, "[SERVER_AVAILABLE] UserSession: waiting answer for last login call");
                }

            } else {

                QLog.d(NetworkService.class, "[SERVER_AVAILABLE] UserSession: invalid credentials to continue or no session was established previously");
            }

        } else {

            setConnectionState(ConnectionState.STATE_APPLICATION_CONNECTIVITY_REACHED);
            result = true;
        }

        return result;
    }

    private boolean handle_STATE_CONNECTIVITY_REACHED() {

        QLog.d(NetworkService.class, "<NETWORK CHECK> STATE_CONNECTIVITY_REACHED");

        return true;
    }

    private boolean isLoginAttemptOutdate() {

        long now = System.currentTimeMillis();

        return (now - mLastLoginAttempt) > 20 * 1000L;
    }

    public String getExternalIp() {

        // Asks the server only once the application is reachable, and the REST call blocks the
        // caller. An empty string means the address is unknown.
        if (isAppConnectionReachable()) {

            GetClientInfoREST rest = new GetClientInfoREST();

            GetClientInfoREST.ClientData data = rest.execute();

            if (data != null) {
                return data.getIp();
            }
        }

        return "";
    }

    public boolean isNetworkAvailable() {
        return ConnectivityBroadcastReceiver.isNetworkAvailable();
    }

    @Override
    protected int getRunIntervalMilis() {
        return 15 * 1000;
    }

    /**
     * Blocks the caller until protocol detection completes on another thread. No network, an
     * exception or a failed detection all give false.
     */
    public Boolean tryServerConnection() {

        try {
            // The signal level is only logged; reading it may fail without affecting the result.
            QLog.d(NetworkService.class, "Wifi Signal Level=" + getWifiSignalLevel());
        } catch (Exception exc) {
            QLog.e(NetworkService.class, exc);
        }

        boolean isOk = false;

        try {

            isOk = CompletableFuture.supplyAsync(() -> {

                boolean success = false;

                if (isNetworkAvailable()) {

                    UrlProtocolHandler.UrlProtocolData data = UrlProtocolHandler.detect();

                    QLog.d(LoginHelper.class, "HTTP Protocol= " + data.protocol + ", Connection=" + data.success);

                    success = data.success;
                }

                return success;

            }).get();
        } catch (Exception exc) {
            QLog.e(NetworkService.class, exc);
        }

        return isOk;
    }

    /**
     * Copies whatever it finds into the login helper as a side effect. Returns true when the
     * username comes with a password, an OAuth id token, or both.
     */
    private boolean hasSavedCredentials() {

        boolean result = false;

        User user = UserSession.getLoggedUser();
        String username = user.getUsuario();
        String password = user.getPassword();
        String oauthIdToken = user.getOauthIdToken();

        if (username != null && password != null) {

            mLoginHelper.setUsername(username);
            mLoginHelper.setPassword(password);

            result = true;
        }

        if (username != null && oauthIdToken != null) {

            mLoginHelper.setOauthIdToken(oauthIdToken);

            result = true;
        }

        return result;
    }

    public int getWifiSignalLevel() {

        WifiManager wifiManager = (WifiManager) AppBase.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int rssi = wifiManager.getConnectionInfo().getRssi();

        // Maps the RSSI to one of five levels, 0 to 4.
        return WifiManager.calculateSignalLevel(rssi, 5);
    }
}
