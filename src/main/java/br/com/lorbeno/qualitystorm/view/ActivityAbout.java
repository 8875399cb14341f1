/*
 * Screen that shows the app's build version; tapping the version opens the store page through
 * IntentUtils. On the first resume with network available, it runs an app-update check and, when
 * the check reports an update, applies it. The isGooglePlayUpdateExecuted flag limits this to one
 * attempt per activity instance. Activity results with request code 0xFFFF are logged as
 * update-flow outcomes, and the home button closes the screen.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.utils.NetworkUtils;

import javax.annotation.Nullable;

public class ActivityAbout extends AppCompatActivity {

    private TextView tvVersion;
    /**
     * Plain field, not saved in the Bundle, so a recreated activity checks again.
     */
    private boolean isGooglePlayUpdateExecuted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initToolbar();
        initComponents();
        AndroidUtils.systemBarLolipop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isGooglePlayUpdateExecuted && NetworkUtils.isNetworkAvailable()) {
            try {
                AndroidUtils.checkGooglePlayUpdates(this, (result, appUpdateInfo, appUpdateManager) -> {
                    // Applies the update only when the result is true and both the info and
                    // manager objects were supplied.
                    if (result && appUpdateInfo != null && appUpdateManager != null) {
                        try {
                            AndroidUtils.applyGooglePlayUpdates(this, appUpdateInfo, appUpdateManager);
                        } catch (Exception e1) {
                            QLog.e(ActivityAbout.class, e1);
                        }
                    }
                });
            } catch (Exception e) {
                QLog.e(ActivityAbout.class, e);
            }
            // Set even when the check threw, so later resumes do not retry it.
            isGooglePlayUpdateExecuted = true;
        }
    }

    private void initComponents() {
        tvVersion = findViewById(R.id.tv_version);
        // The version text comes from the AppBase singleton, which must already exist when this
        // screen is created.
        tvVersion.setText(AppBase.getInstance().getBuildVersion());
        tvVersion.setOnClickListener(v -> {
            IntentUtils.callGooglePlay(this);
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        // Shows the up arrow; onOptionsItemSelected maps its android.R.id.home click to finish().
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else {
            // Any other item shows its title as a short toast, and the click still goes on to
            // super.
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only this request code is handled here; RESULT_OK is logged as completed, and any other
        // result code as failed.
        if (requestCode == 0xFFFF) {
            if (resultCode == RESULT_OK) {
                QLog.i(ActivityAbout.class, "Update flow completed! Result code: " + resultCode);
            } else {
                QLog.i(ActivityAbout.class, "Update flow failed! Result code: " + resultCode);
            }
        } else {
            // Results for all other request codes are passed to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
