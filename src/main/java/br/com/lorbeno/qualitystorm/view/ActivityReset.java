/*
 * Starts the splash activity as the root of a brand-new task and then finishes. The whole app
 * starts over from its entry point, with no older screens left behind.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;

/**
 * Shown while the app restarts (AppBase.restartApp, e.g. after a crash): it brings the splash
 * screen back in a fresh task and closes itself.
 */
public class ActivityReset extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_app);

        Intent intent = new Intent(this, ActivitySplash.class);
        // Clearing the task drops every activity already stacked below, not just this one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
