/*
 * Runs the same photo-capture loop as its camera activity sibling, using request code
 * ID_ANDROID_CAMERAX and with no ML solver step. takePicture checks free disk space and the
 * maxFotos limit before launching the camera through CameraHelper. onActivityResult accepts both
 * camera request codes and runs onPictureTaken on a future. That future checks the captured file
 * and then saves it as a Foto on a separate thread, linked to the session's Teste and the optional
 * preselected ResultadoTesteItem. After each save it increments fotoCounter and posts the next
 * takePicture to the main looper. The counter is kept across recreation, and cancellation, errors,
 * low disk space or the limit finish the activity.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CameraHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.CompletableFuture;

/**
 * Used to process photo capture.
 */
@SyncDisabled
public class ActivityTesteCameraX extends AppCompatActivity {
    /* INSTANCE */
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private int minFotos = 0;
    /**
     * Stays 0 when the extra is missing, which makes the first takePicture show the limit dialog
     * and finish.
     */
    private int maxFotos = 0;
    private int fotoCounter = 0; // contador de fotos
    private ResultadoTesteItem rtiArgPreSelected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the same layout as the Android camera activity, with the same pg_bar and tv_message
        // views.
        setContentView(R.layout.activity_teste_camera_android);

        // maxFotos must be parsed before takePicture runs, and the views must be bound before
        // showMessage on the next line.
        parseIntentData();
        initComponents();
        showMessage(getString(R.string.activity_camera_android_opening_camera_message), true);

        // On recreation only the counter is restored; the pending camera result still arrives
        // through onActivityResult.
        if (savedInstanceState != null) {
            fotoCounter = savedInstanceState.getInt("camera.foto_counter", fotoCounter);
            return;
        }

        // take photo
        new Handler(Looper.getMainLooper()).postDelayed(this::takePicture, 20);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("camera.foto_counter", fotoCounter);
    }

    /**
     * Initialize the screen components.
     */
    private void initComponents() {
        mProgressBar = findViewById(R.id.pg_bar);
        mMessage = findViewById(R.id.tv_message);
    }

    /**
     * Parse the activity data.
     */
    private void parseIntentData() {
        Bundle args = getIntent().getExtras();

        if (!args.isEmpty()) {
            fotoCounter = getIntent().getIntExtra("camera.foto_counter", 0);

            if (args.get("camera.resultado_teste_item") != null) {
                rtiArgPreSelected = (ResultadoTesteItem) args.get("camera.resultado_teste_item");
            }

            minFotos = getIntent().getIntExtra("camera.min_fotos", 0);
            maxFotos = getIntent().getIntExtra("camera.max_fotos", 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // No null check here, so a session without a TesteHelper throws in onStop.
        UserSession.getTesteHelper().setFotoResultadoTesteItem(null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts both camera request codes, although takePicture only uses ID_ANDROID_CAMERAX.
        if (requestCode == ViewIds.ID_ANDROID_CAMERA || requestCode == ViewIds.ID_ANDROID_CAMERAX) {
            if (resultCode == RESULT_OK) {
                if (CameraHelper.parseActivityResult(resultCode, data)) {
                    // Saving is moved off the UI thread; onPictureTaken posts its own UI work.
                    CompletableFuture.runAsync(this::onPictureTaken);
                } else {
                    showErrorMessage();
                    finish();
                }
            } else {
                // A cancelled camera ends the capture loop.
                finish();
            }
        }
    }

    /**
     * Show a message on the screen.
     *
     * @param message      the message to be shown
     * @param showProgress show progress bar
     */
    private void showMessage(final String message, final boolean showProgress) {
        runOnUiThread(() -> {
            mMessage.setText(message);
            mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Open the system camera to take a picture.
     */
    private void takePicture() {
        try {
            if (CameraHelper.hasMinFreeDiskSpace()) {
                // For example, with maxFotos 5 and fotoCounter 5 the camera is not opened; the
                // limit dialog shows and the activity finishes.
                if (fotoCounter < maxFotos) {
                    showMessage(getString(R.string.activity_camera_android_opening_camera_message), true);
                    CameraHelper.startActivityForResult(this, ViewIds.ID_ANDROID_CAMERAX);
                } else {
                    showPhotoLimitAlertDialog();
                    finish();
                }
            } else {
                showLowDiskSpaceMessage();
                finish();
            }
        } catch (Exception e) {
            // The exception is only logged here and the activity stays open.
            QLog.e(ActivityTesteCameraX.class, e);
        }
    }

    /**
     * Called when the camera returns a picture; saves it as a {@link Foto}.
     */
    private void onPictureTaken() {
        // Runs on the future's thread; a null file means nothing was captured, so the loop ends.
        File file = CameraHelper.getFile();
        if (file == null) {
            showErrorMessage();
            runOnUiThread(this::finish);
            return;
        }

        showMessage(getString(R.string.activity_camera_android_saving_picture_message), true);

        // The save runs on a further new thread, so the future's thread returns at once.
        new Thread(() -> {
            Teste teste = UserSession.getTesteHelper().getTeste();

            try {
                // cria uma nova entidade Foto
                Foto foto = Foto.create(file, UserSession.getLoggedUser().getId(), 0);
                // Both ids of the current Teste are copied so the photo can be linked either way.
                foto.setTesteId(teste.getId());
                foto.setTesteLocalId(teste.getLocalId());

                if (rtiArgPreSelected != null) {
                    foto.setResultadoTesteItemId(rtiArgPreSelected.getId());
                    foto.setResultadoTesteItemLocalId(rtiArgPreSelected.getLocalId());
                    foto.setResultadoTesteItemFieldTimestamp(rtiArgPreSelected.getFieldTimestamp());
                }

                // The picture is deleted only after the Foto is saved, so a throwing update leaves
                // it in place.
                foto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
                CameraHelper.deletePicture();

                // Incremented on this worker thread; the UI-thread toasts and dialog read it
                // afterwards.
                fotoCounter++;

                // For example, with maxFotos 1 the first saved photo reaches the limit, which
                // shows the dialog and posts finish.
                if (fotoCounter >= maxFotos) {
                    showPhotoLimitAlertDialog();
                    runOnUiThread(this::finish);
                }

                // Shows the running total; the next capture is then posted to the main looper 20
                // ms later.
                showPhotoCounter();

                // take the next picture after 20 milliseconds
                new Handler(Looper.getMainLooper()).postDelayed(this::takePicture, 20);
            } catch (Exception e) {
                // A failure while saving is logged, shown as a camera error and ends the activity.
                QLog.e(ActivityTesteCameraX.class, e);
                showErrorMessage();
                runOnUiThread(this::finish);
            }
        }).start();
    }

    /**
     * Show a message informing the user that the disk is full.
     */
    private void showLowDiskSpaceMessage() {
        runOnUiThread(() -> {
            String message = getString(R.string.activity_camera_lowdiskspace_error_message);
            // Toasts use the activity context, so they are shown from the UI thread through
            // runOnUiThread.
            Toasty.error(this, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Show a message informing the user that the camera failed.
     */
    private void showErrorMessage() {
        runOnUiThread(() -> {
            String message = getString(R.string.activity_camera_camerafailure_error_message);
            Toasty.error(this, message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Show a message informing the user how many photos have been captured.
     */
    private void showPhotoCounter() {
        runOnUiThread(() -> {
            // The count is passed as a string into the resource's format placeholder.
            String message = String.format(getString(R.string.activity_camera_photocaptured_message), Integer.toString(fotoCounter));
            Toasty.info(this, message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Show a message informing the user that the photo limit has been reached.
     */
    private void showPhotoLimitAlertDialog() {
        runOnUiThread(() -> {
            String message = String.format(getString(R.string.activity_camera_photolimit_error_message), Integer.toString(maxFotos));
            String title = getString(R.string.activity_camera_photolimit_error_title);
            // The OK button only dismisses the dialog; the activity's finish is requested
            // separately by the caller.
            new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.dialog_option_ok, (dialog, whichButton) -> {
                        // do nothing
                    })
                    .show();
        });
    }
}
