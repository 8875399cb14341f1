/*
 * Keeps a login-screen button's left icon in step with the network service's reachability. The
 * constructor paints the icon at once, and each later onFinish callback from the service repaints
 * it on the UI thread. The other service callbacks do nothing.
 */
package br.com.lorbeno.qualitystorm.services.listeners;

import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.AbstractService;

public class LoginNetworkButtonStatusListener implements AbstractService.ServiceListener {

    private AppCompatActivity mActivity;
    private Button mButton;

    public LoginNetworkButtonStatusListener(AppCompatActivity activity, Button button) {
        this.mActivity = activity;
        this.mButton = button;

        // Called here so the button shows the current state before any service callback arrives.
        updateStatus();
    }

    private void updateStatus() {
        this.onFinish();
    }

    @Override
    public void onBound() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public synchronized void onFinish() {
        // Both references must be set, or the call does nothing.
        if (mButton != null && mActivity != null) {
            try {
                // The view may only be changed on the UI thread, and onFinish can come from a
                // service thread. Reachability is read when the posted code runs, not when
                // onFinish is called.
                mActivity.runOnUiThread(() -> {
                    if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
                        int resId = AppServices.getInstance().getNetworkService().isAppConnectionReachable() ? R.drawable.ic_swap_vert_white_24dp : R.drawable.ic_signal_wifi_off_white_24dp;
                        // Reachable shows the swap icon on the left, with no top, right or bottom
                        // drawable.
                        mButton.setCompoundDrawablesWithIntrinsicBounds(resId,0, 0, 0);
                    } else {
                        // Not reachable shows the unknown-host icon instead.
                        mButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_network_unknowhost_24dp,0, 0, 0);
                    }
                });
            } catch (Exception e) {
                // Only a failure while posting is caught here. An exception inside the posted code
                // is thrown later on the UI thread, outside this try.
                QLog.e(LoginNetworkButtonStatusListener.class, e);
            }
        }
    }

    @Override
    public void onProgressChange(int i, String s, Integer integer, Integer integer1) {
    }

    @Override
    public void onBusy() {
    }

    @Override
    public void onError() {
    }
}
