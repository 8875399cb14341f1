/*
 * Runs a repeated photo-capture loop through the system camera for the test held in UserSession.
 * Each round checks free disk space and the maxFotos limit in takePicture, opens the camera
 * through CameraHelper, and onActivityResult passes a good result to onPictureTaken.
 * onPictureTaken saves the file as a Foto on a background future, linked to the current Teste and,
 * if given, to the preselected ResultadoTesteItem. It then either opens ActivityMlSolver, whose
 * result either ends the loop or asks for another picture, or schedules the next takePicture.
 * fotoCounter is shared by the UI thread and the futures and is kept across activity recreation.
 * Cancellation, errors, low disk space or reaching the limit end the loop by finishing the
 * activity.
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
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CameraHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.util.concurrent.CompletableFuture;

/**
 * Used to process photo capture on Android OS.
 */
@SyncDisabled
public class ActivityTesteCameraAndroid extends AppCompatActivity {
    /* INSTANCE */
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private int minFotos = 0;
    /**
     * Upper bound for fotoCounter; it stays 0 when the extra is missing, and then takePicture
     * never opens the camera and shows the limit dialog at once.
     */
    private int maxFotos = 0;
    /**
     * Starts from the "camera.foto_counter" extra, so photos taken before this activity count
     * toward maxFotos.
     */
    private int fotoCounter = 0; // contador de fotos
    /**
     * When set, each photo is linked to this item, and ML photos are sent to ActivityMlSolver.
     */
    private ResultadoTesteItem rtiArgPreSelected = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_camera_android);

        QLog.d(ActivityTesteCameraAndroid.class, "onCreate()");

        // Views must be bound before showMessage touches them, and intent data must be parsed
        // before takePicture reads maxFotos.
        initComponents();
        parseIntentData();

        // On recreation only the counter is restored and no new capture starts; the camera
        // launched before recreation returns its result through onActivityResult.
        if (savedInstanceState != null) {
            fotoCounter = savedInstanceState.getInt("camera.foto_counter", fotoCounter);
            return;
        }

        // initial photo
        CompletableFuture.runAsync(this::takePicture);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back, so the count survives recreation.
        outState.putInt("camera.foto_counter", fotoCounter);
        QLog.d(ActivityTesteCameraAndroid.class, "onSaveInstanceState()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        QLog.d(ActivityTesteCameraAndroid.class, "onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        QLog.d(ActivityTesteCameraAndroid.class, "onResume()");
    }

    @Override
    public void onStop() {
        super.onStop();

        QLog.d(ActivityTesteCameraAndroid.class, "onStop()");

        // onStop also runs while the camera app covers this activity; the helper may be null,
        // hence the check.
        TesteHelper testeHelper = UserSession.getTesteHelper();
        if (testeHelper != null) {
            testeHelper.setFotoResultadoTesteItem(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        QLog.d(ActivityTesteCameraAndroid.class, "onBackPressed()");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        QLog.d(ActivityTesteCameraAndroid.class, "onActivityResult() resultCode=" + resultCode);

        // Two request codes share this callback: the camera capture and the ML solver.
        if (requestCode == ViewIds.ID_ANDROID_CAMERA) {
            if (resultCode == RESULT_OK) {
                // RESULT_OK alone is not enough; CameraHelper must also accept the result data
                // before the picture is saved.
                if (CameraHelper.parseActivityResult(resultCode, data)) {
                    onPictureTaken();
                } else {
                    showErrorMessage();
                    uiFinish();
                }
            } else {
                // A cancelled camera ends the whole capture loop.
                uiFinish();
            }
        } else if (requestCode == ViewIds.ID_AI_SOLVER) {
            // ml solver return
            if (resultCode == RESULT_OK) {
                // A cancelled solver does not end the loop; it goes straight to the next picture.
                onActivityMlSolverResult(data);
            } else {
                takePicture();
            }
        }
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

        // With empty extras every field keeps its default: counter 0, limits 0 and no preselected
        // item.
        if (!args.isEmpty()) {
            fotoCounter = getIntent().getIntExtra("camera.foto_counter", 0);

            if (args.get("camera.resultado_teste_item") != null) {
                // Bundle.get returns Object, so the stored item is cast back to
                // ResultadoTesteItem.
                rtiArgPreSelected = (ResultadoTesteItem) args.get("camera.resultado_teste_item");
            }

            minFotos = getIntent().getIntExtra("camera.min_fotos", 0);
            maxFotos = getIntent().getIntExtra("camera.max_fotos", 0);
        }
    }

    /**
     * Method called after a ML activity finished it run.
     *
     * @param data the intent after the activity finish.
     */
    private void onActivityMlSolverResult(Intent data) {
        if (data == null) return;

        // Default -1 when the extra is missing. For example, result 1 finishes the activity, while
        // 0 or -1 opens the camera again.
        int result = data.getIntExtra(ActivityMlSolver.PARAM_RESULT, -1);

        if (result > 0) {
            uiFinish();
        } else {
            takePicture();
        }
    }

    /**
     * Open the system camera to take a picture.
     */
    private void takePicture() {
        try {
            // Disk space is checked before the limit. For example, with maxFotos 3 and fotoCounter
            // 3 the limit dialog appears and the activity finishes without opening the camera.
            if (CameraHelper.hasMinFreeDiskSpace()) {
                if (fotoCounter < maxFotos) {
                    showMessage(getString(R.string.activity_camera_android_opening_camera_message), true);
                    // The picture returns through onActivityResult with ID_ANDROID_CAMERA.
                    CameraHelper.startActivityForResult(this, ViewIds.ID_ANDROID_CAMERA);
                } else {
                    showPhotoLimitAlertDialog();
                    uiFinish();
                }
            } else {
                showLowDiskSpaceMessage();
                uiFinish();
            }
        } catch (Exception e) {
            // Any failure while starting the camera is logged and ends the activity.
            QLog.e(ActivityTesteCameraAndroid.class, e);
            uiFinish();
        }
    }

    /**
     * Called when the camera returns a picture; saves it as a {@link Foto}.
     */
    private synchronized void onPictureTaken() {
        // synchronized holds the lock only while the message is posted and the future is
        // scheduled; the save itself runs later on the future's thread.
        showMessage(getString(R.string.activity_camera_android_saving_picture_message), true);

        CompletableFuture.runAsync(() -> {
            File file = CameraHelper.getFile();
            // A null file means nothing was captured, so the loop ends with an error toast.
            if (file == null) {
                QLog.d(ActivityTesteCameraAndroid.class, "onPictureTaken(): file IS NULL");
                showErrorMessage();
                uiFinish();
                return;
            }

            Teste teste = UserSession.getTesteHelper().getTeste();

            try {
                // cria uma nova entidade Foto
                Foto foto = Foto.create(file, UserSession.getLoggedUser().getId(), 0);
                // Both the server id and the local id are copied, so the photo can be linked to
                // either one.
                foto.setTesteId(teste.getId());
                foto.setTesteLocalId(teste.getLocalId());

                if (rtiArgPreSelected != null) {
                    foto.setResultadoTesteItemId(rtiArgPreSelected.getId());
                    foto.setResultadoTesteItemLocalId(rtiArgPreSelected.getLocalId());
                    foto.setResultadoTesteItemFieldTimestamp(rtiArgPreSelected.getFieldTimestamp());
                }

                // The picture is deleted through CameraHelper only after the Foto is saved; if the
                // save throws, the delete is skipped.
                foto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
                CameraHelper.deletePicture();

                // Counted only after a successful save. This runs on the background thread, while
                // showPhotoCounter and showPhotoLimitAlertDialog read the value later on the UI
                // thread.
                fotoCounter++;

                // For example, with maxFotos 2 the second saved photo makes fotoCounter 2, which
                // shows the limit dialog and requests finish.
                if (fotoCounter >= maxFotos) {
                    showPhotoLimitAlertDialog();
                    uiFinish();
                }

                showPhotoCounter();

                // try to process the ml solver
                if (processMlSolver(foto)) {
                    // When the solver opens, the loop pauses until onActivityMlSolverResult;
                    // otherwise the next takePicture is posted to the main looper 20 ms later.
                    return;
                }

                // take the next picture after 20 milliseconds
                new Handler(Looper.getMainLooper()).postDelayed(ActivityTesteCameraAndroid.this::takePicture, 20);
            } catch (Exception e) {
                // A failure while saving is logged, shown to the user and ends the activity.
                QLog.e(ActivityTesteCameraAndroid.class, e);
                showErrorMessage();
                uiFinish();
            }
        });
    }

    /**
     * Check if the {@link Foto} should be solved as ML object.
     *
     * @param foto the photo.
     */
    private boolean processMlSolver(Foto foto) {
        // The solver opens only for an ML photo that also has a preselected item; otherwise the
        // normal loop continues.
        if (!foto.isMl() || rtiArgPreSelected == null) {
            return false;
        }

        // Called from the background future, so the activity start is posted to the UI thread.
        runOnUiThread(() -> callActivityMlSolver(foto));
        return true;
    }

    /**
     * Finish this activity on the GUI thread.
     */
    private void uiFinish() {
        // Lets the futures and timer-free callbacks end the activity without touching it off the
        // UI thread.
        runOnUiThread(this::finish);
    }

    /**
     * Show a message on the screen.
     *
     * @param message      the message to be shown
     * @param showProgress show progress bar
     */
    private void showMessage(final String message, final boolean showProgress) {
        // Views may only be changed on the UI thread, and this is called from background futures.
        runOnUiThread(() -> {
            mMessage.setText(message);
            mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Open the ML Solver activity.
     *
     * @param foto the foto.
     */
    private void callActivityMlSolver(Foto foto) {
        if (foto != null) {
            Intent intent = new Intent(this, ActivityMlSolver.class);
            // Only the local id is passed; ActivityMlSolver has to load the Foto itself.
            intent.putExtra(ActivityMlSolver.PARAM_FOTO_LOCAL_ID, foto.getLocalId());
            startActivityForResult(intent, ViewIds.ID_AI_SOLVER);
        }
    }

    /**
     * Show a message informing the user that the disk is full.
     */
    private void showLowDiskSpaceMessage() {
        runOnUiThread(() -> {
            String message = getString(R.string.activity_camera_lowdiskspace_error_message);
            // Uses the application context, so the toast does not depend on this activity, which
            // is usually finishing at the same moment.
            Toasty.error(AppBase.getInstance(), message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Show a message informing the user that the camera failed.
     */
    private void showErrorMessage() {
        runOnUiThread(() -> {
            String message = getString(R.string.activity_camera_camerafailure_error_message);
            Toasty.error(AppBase.getInstance(), message, Toast.LENGTH_LONG).show();
        });
    }

    /**
     * Show a message informing the user how many photos have been captured.
     */
    private void showPhotoCounter() {
        runOnUiThread(() -> {
            // The counter is formatted as a string into the resource's format placeholder.
            String message = String.format(getString(R.string.activity_camera_photocaptured_message), Integer.toString(fotoCounter));
            Toasty.info(AppBase.getInstance(), message, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Show a message informing the user that the photo limit has been reached.
     */
    private void showPhotoLimitAlertDialog() {
        runOnUiThread(() -> {
            String message = String.format(getString(R.string.activity_camera_photolimit_error_message), Integer.toString(maxFotos));
            String title = getString(R.string.activity_camera_photolimit_error_title);
            // The OK button only dismisses the dialog.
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
