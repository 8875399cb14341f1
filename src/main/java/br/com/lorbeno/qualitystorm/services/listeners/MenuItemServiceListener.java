/*
 * Shows the app's connectivity state as the icon of a menu item, reading isAppConnected from the
 * network service. The constructor and setMenuItemAppConnectivity repaint at once, and onFinish
 * repaints whenever the service reports a finish. The icon is always set on the owning activity's
 * UI thread. The other service callbacks do nothing.
 */
package br.com.lorbeno.qualitystorm.services.listeners;

import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.AbstractService;

public class MenuItemServiceListener implements AbstractService.ServiceListener {

    private AppCompatActivity mActivity;
    private MenuItem mMenuItemAppConnectivity;

    public MenuItemServiceListener(AppCompatActivity activity, MenuItem menuItemAppConnectivity) {
        this.mActivity = activity;
        this.mMenuItemAppConnectivity = menuItemAppConnectivity;

        updateStatus();
    }

    /**
     * Menu items can be recreated, so a new item is swapped in here and repainted at once.
     */
    public void setMenuItemAppConnectivity(MenuItem menuItemAppConnectivity) {
        this.mMenuItemAppConnectivity = menuItemAppConnectivity;

        updateStatus();
    }

    public AppCompatActivity getActivity() {
        return mActivity;
    }

    /**
     * Only stores the activity; no repaint happens until the next onFinish or menu item change.
     */
    public void setActivity(AppCompatActivity activity) {
        this.mActivity = activity;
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
        // With no menu item or no activity yet, the call is skipped.
        if (mMenuItemAppConnectivity != null && mActivity != null) {
            try {
                mActivity.runOnUiThread(() -> {
                    // Connected picks the swap icon, not connected picks the wifi-off icon.
                    int resId = AppServices.getInstance().getNetworkService().isAppConnected() ? R.drawable.ic_swap_vert_white_24dp : R.drawable.ic_signal_wifi_off_white_24dp;
                    // The drawable is loaded from the application's resources, not the activity's.
                    Drawable icon = AppBase.getInstance().getResources().getDrawable(resId);

                    // Checked again because the field can be replaced between posting and running
                    // on the UI thread.
                    if (mMenuItemAppConnectivity != null)
                        mMenuItemAppConnectivity.setIcon(icon);
                });
            } catch (Exception e) {
                QLog.e(MenuItemServiceListener.class, e);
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
