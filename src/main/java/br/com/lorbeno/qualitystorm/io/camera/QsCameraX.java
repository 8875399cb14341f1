/*
 * Activity that shows a back-camera preview through CameraX, saves one photo to a caller-chosen
 * file and can run live text recognition whose lines the user picks from a list. onCreate reads
 * the intent, builds the OCR views and analyser, then requests the camera provider asynchronously.
 * Its listener binds preview, analysis and capture and stores the Camera, which the torch, zoom
 * and focus handlers null-check until then. OCR callbacks arrive off the UI thread and are posted
 * back to it. The photo Uri and the chosen text return through setResult.
 */
package br.com.lorbeno.qualitystorm.io.camera;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TextViewHolder;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.SyncDisabled;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.OCRUtils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.text.Text;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nullable;

@SyncDisabled
public class QsCameraX extends AppCompatActivity implements OCRUtils.OCRListener {
    /**
     * Boolean extra: when true and no output path was given, a temporary file from
     * FileUtils.createTempFile() becomes the output.
     */
    public static final String EXTRA_OUTPUT_IMAGE_CREATE_IF_NOTEXISTS = "image.create";
    public static final String EXTRA_OUTPUT_IMAGE_FILEPATH = "output";
    public static final String EXTRA_OUTPUT_OCR = "ocr.result";
    /**
     * Boolean extra that shows the OCR panel and button and creates the analyser. Without it the
     * screen is a plain camera.
     */
    public static final String EXTRA_OCR_ENABLED = "ocr";

    /**
     * One background thread runs both the OCR analyser and the capture callbacks, so their work
     * runs one task at a time. onDestroy shuts it down.
     */
    private ExecutorService executorService;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private PreviewView mPreviewView;
    /**
     * Set only when the camera is bound, so takePicture ignores taps that come earlier.
     */
    private ImageCapture mImageCapture;

    /**
     * Output target for the photo. When it stays null, capturing returns only the OCR text and no
     * image.
     */
    private File mImageFile;

    private FloatingActionButton fbCapture;
    private FloatingActionButton fbFlash;
    private FloatingActionButton fbOcr;

    private RelativeLayout mRlOcr;
    private RecyclerView mRvOcr;
    private LinearProgressIndicator mPgOcr;
    private TextView mTvOcr;

    private Camera mCamera;
    /**
     * The torch state is tracked here rather than read from the camera. Each flash tap flips it,
     * and it picks the flash icon.
     */
    private boolean mTorchEnabled;

    private OCRUtils.OCRImageAnalyser mOcrImageAnalyser;
    /**
     * Fixed from the intent for the activity's lifetime. The next flag is the one the OCR button
     * toggles at runtime.
     */
    private boolean mOcrExtensionEnabled;
    private boolean mOcrUpdateResultsEnabled;
    /**
     * Backing list of the OCR adapter, cleared and refilled in place and touched only on the UI
     * thread.
     */
    private ArrayList<String> mOcrResultList;
    private SimpleListAdapter<String> mOcrListAdapter;
    /**
     * Last OCR line the user tapped, or null if none. Returned as EXTRA_OUTPUT_OCR.
     */
    private String mSelectedText;

    private QsCameraOrientationEventListener mOrientationListener;

    /**
     * The executor exists from construction, before onCreate runs.
     */
    public QsCameraX() {
        this.executorService = Executors.newSingleThreadExecutor();
        this.mOcrExtensionEnabled = false;
        this.mOcrUpdateResultsEnabled = false;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qs_camerax);

        this.mPreviewView = findViewById(R.id.previewView);
        this.fbCapture = findViewById(R.id.fb_capture);
        this.fbFlash = findViewById(R.id.fb_flash);
        this.fbOcr = findViewById(R.id.fb_ocr);
        this.mRlOcr = findViewById(R.id.rl_ocr);
        this.mRvOcr = findViewById(R.id.rv_ocr);
        this.mPgOcr = findViewById(R.id.pb_ocr);
        this.mTvOcr = findViewById(R.id.tv_ocr);

        this.prepareOrientationListener();

        // Preset so that leaving with Back, or a capture error that only calls finish(), reports
        // RESULT_CANCELED.
        this.setResult(RESULT_CANCELED);

        this.parseIntent();

        // Order matters: parseIntent sets the OCR flag read here. The analyser created here must
        // exist before startCamera binds it and before initComponents toggles it.
        this.initOcrExtension(this.mOcrExtensionEnabled);
        this.startCamera();
        this.initComponents();

    }

    private void prepareOrientationListener() {
        mOrientationListener = new QsCameraOrientationEventListener(getBaseContext()) {
            @Override
            public void onSimpleOrientationChanged(int orientation) {
                // Each code from the listener maps to one absolute angle applied to all three
                // buttons. Codes outside 1 to 4 leave them unchanged.
                switch (orientation) {
                    case 1:
                        QsCameraX.this.rotateFloatingButton(fbCapture, 0);
                        QsCameraX.this.rotateFloatingButton(fbOcr, 0);
                        QsCameraX.this.rotateFloatingButton(fbFlash, 0);
                        break;
                    case 3:
                        QsCameraX.this.rotateFloatingButton(fbCapture, 180);
                        QsCameraX.this.rotateFloatingButton(fbOcr, 180);
                        QsCameraX.this.rotateFloatingButton(fbFlash, 180);
                        break;
                    case 2:
                        QsCameraX.this.rotateFloatingButton(fbCapture, -90);
                        QsCameraX.this.rotateFloatingButton(fbOcr, -90);
                        QsCameraX.this.rotateFloatingButton(fbFlash, -90);
                        break;
                    case 4:
                        QsCameraX.this.rotateFloatingButton(fbCapture, 90);
                        QsCameraX.this.rotateFloatingButton(fbOcr, 90);
                        QsCameraX.this.rotateFloatingButton(fbFlash, 90);
                        break;
                }
            }
        };
    }

    private void rotateFloatingButton(FloatingActionButton fab, int angle) {
        // Animates to an absolute angle over 500 ms, so repeating the same code causes no further
        // turn.
        fab.animate().rotation(angle).setDuration(500).start();
    }

    private void parseIntent() {
        Intent intent = getIntent();
        if(intent.hasExtra(EXTRA_OUTPUT_IMAGE_FILEPATH)) {
            String filePath = intent.getStringExtra(EXTRA_OUTPUT_IMAGE_FILEPATH);
            this.mImageFile = new File(filePath);
        }
        if(intent.hasExtra(EXTRA_OUTPUT_IMAGE_CREATE_IF_NOTEXISTS)) {
            if(intent.getBooleanExtra(EXTRA_OUTPUT_IMAGE_CREATE_IF_NOTEXISTS, false)) {
                // A temporary file is created only when the caller gave no explicit path.
                if(this.mImageFile == null) {
                    try {
                        this.mImageFile = FileUtils.createTempFile();
                    } catch(Exception e) {
                        // On failure mImageFile stays null, so a capture later returns text only.
                        QLog.e(QsCameraX.class, e);
                    }
                }
            }
        }
        if (intent.hasExtra(EXTRA_OCR_ENABLED)) {
            this.mOcrExtensionEnabled = intent.getBooleanExtra(EXTRA_OCR_ENABLED, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.updateIcons();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The layout stays portrait. The orientation listener turns the button icons instead.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with enable in onResume, so sensor updates stop while the activity is not in
        // front.
        mOrientationListener.disable();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        this.mOrientationListener.disable();

        if(this.executorService != null) {
            // shutdownNow interrupts any running analysis and drops queued callbacks.
            this.executorService.shutdownNow();
        }
        try {
            // get() waits for the provider future. Any failure while getting or shutting it down
            // is only logged.
            if(this.cameraProviderFuture != null && this.cameraProviderFuture.get() != null) {
                this.cameraProviderFuture.get().shutdown();
            }
        } catch (Exception e) {
            QLog.e(QsCameraX.class, e);
        }
    }

    private void initComponents() {
        this.fbCapture.setOnClickListener(view -> this.takePicture());

        this.toggleOcrTextSearch(this.mOcrExtensionEnabled);
        // Each tap flips whether OCR results keep updating. The analyser stays bound either way.
        this.fbOcr.setOnClickListener(view -> toggleOcrTextSearch(!this.mOcrUpdateResultsEnabled));
        this.fbFlash.setOnClickListener(view -> {
            // Flash taps do nothing until the camera is bound.
            if(this.mCamera == null) return;
            this.mTorchEnabled = !this.mTorchEnabled;
            this.mCamera.getCameraControl().enableTorch(this.mTorchEnabled);
            this.updateIcons();
        });

        this.cmControlsConfigPinchToZoom();
    }

    private void startCamera() {
        this.cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        // The listener runs on the main executor, so binding and icon updates happen on the UI
        // thread. If getting the provider fails, mCamera stays null and the camera controls stay
        // inert.
        this.cameraProviderFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = this.cameraProviderFuture.get();
                this.cmControlsBindCameraPreview(cameraProvider);
                this.updateIcons();
            } catch (ExecutionException | InterruptedException e) {
                // Do nothing
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void initOcrExtension(boolean enabled) {
        this.mRlOcr.setVisibility(enabled ? View.VISIBLE: View.GONE);

        this.fbOcr.setVisibility(enabled ? View.VISIBLE: View.GONE);

        this.mPgOcr.setVisibility(enabled ? View.VISIBLE: View.GONE);
        this.mPgOcr.setIndeterminate(false);

        // Reads the field rather than the parameter. onCreate passes the field, so both agree.
        if(this.mOcrExtensionEnabled) {
            this.mOcrImageAnalyser =  new OCRUtils.OCRImageAnalyser(this);
            this.mOcrResultList = new ArrayList<>();
            this.mOcrListAdapter = new SimpleListAdapter<>(this, this.mOcrResultList, TextViewHolder.class);
            // Tapping a row stores its text as the selection and shows it in mTvOcr.
            this.mOcrListAdapter.addViewItemClickListener((holder, item, position, view) -> {
                if(item != null) {
                    this.mSelectedText = (String) item;
                    this.mTvOcr.setText(this.mSelectedText);
                }
            });
            this.mRvOcr.setLayoutManager(new LinearLayoutManager(this));
            this.mRvOcr.setAdapter(this.mOcrListAdapter);
        }
    }

    private void cmControlsConfigPinchToZoom() {
        ScaleGestureDetector.SimpleOnScaleGestureListener listener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if(mCamera == null) {
                    return false;
                }
                CameraInfo cameraInfo = mCamera.getCameraInfo();
                // The new ratio is the current ratio times the gesture's scale factor. For
                // example, at 2.0 a spread of factor 1.1 asks for 2.2.
                mCamera.getCameraControl().setZoomRatio(cameraInfo.getZoomState().getValue().getZoomRatio() * detector.getScaleFactor());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return super.onScaleBegin(detector);
            }
        };

        ScaleGestureDetector detector = new ScaleGestureDetector(this, listener);

        // Every touch is consumed. Only move events reach the scale detector, and each finger lift
        // starts focus and metering at the lift point.
        mPreviewView.setOnTouchListener((view, motionEvent) -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if(mCamera == null) {
                        return false;
                    }
                    MeteringPointFactory factory = mPreviewView.getMeteringPointFactory();
                    MeteringPoint point = factory.createPoint(motionEvent.getX(), motionEvent.getY());
                    FocusMeteringAction action = new FocusMeteringAction.Builder(point).build();
                    mCamera.getCameraControl().startFocusAndMetering(action);
                    return true;
                }
                case MotionEvent.ACTION_MOVE: {
                    detector.onTouchEvent(motionEvent);
                    return true;
                }
                default: {
                    return true;
                }
            }
        });
    }

    private void cmControlsBindCameraPreview(ProcessCameraProvider cameraProvider) {

        Preview preview = new Preview.Builder().build();
        CameraSelector selector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build();
        // KEEP_ONLY_LATEST drops frames that arrive while the analyser is still busy, so
        // recognition never queues up behind the preview.
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        ImageCapture.Builder imageCaptureBuilder = new ImageCapture.Builder();

        // Without OCR, the analysis use case is still bound but has no analyzer, so frames are not
        // processed.
        if(this.mOcrImageAnalyser != null && this.mOcrExtensionEnabled) {
            imageAnalysis.setAnalyzer(executorService, this.mOcrImageAnalyser);
        }

        preview.setSurfaceProvider(mPreviewView.getSurfaceProvider());
        // The capture rotation is taken once from the display at bind time. With the activity
        // locked to portrait, that value does not change afterwards.
        this.mCamera = cameraProvider.bindToLifecycle(this, selector, preview, imageAnalysis, this.mImageCapture = imageCaptureBuilder
                .setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
                .build());
    }

    private void updateIcons() {
        if(this.mCamera == null) return;
        this.updateFlashUnitIcon();
    }

    private void updateFlashUnitIcon() {
        boolean hasFlash = this.mCamera.getCameraInfo().hasFlashUnit();
        this.fbFlash.setEnabled(hasFlash);
        // The icon follows the local torch flag, while the button's enabled state follows the
        // camera's flash hardware.
        int srcId = mTorchEnabled ? R.drawable.ic_baseline_flash_on_24: R.drawable.ic_baseline_flash_off_24;
        Drawable flashDrawable = AppBase.getInstance().getResources().getDrawable(srcId);
        this.fbFlash.setImageDrawable(flashDrawable);
    }

    @Override
    public void onOcrCaptureStarted() {
        if(this.mOcrUpdateResultsEnabled) {
            // Analyser callbacks arrive on the background thread, so view changes are posted to
            // the UI thread.
            runOnUiThread(() -> changeOcrProgressIndeterminate(true));
        }
    }

    @Override
    public void onOcrCaptureFinished(List<String> textList, Text text) {
        // While updates are off, new results are discarded and the list keeps what it last showed.
        if(this.mOcrUpdateResultsEnabled) {
            runOnUiThread(() -> {
                this.mOcrResultList.clear();
                this.mOcrResultList.addAll(textList);
                this.mOcrListAdapter.notifyDataSetChanged();

                changeOcrProgressIndeterminate(false);
            });
        }
    }

    @Override
    public void onOcrCaptureFailed(Exception exception) {
        if(this.mOcrUpdateResultsEnabled) {
            runOnUiThread(() -> {
                // A failed pass empties the list and stops the busy indicator.
                this.mOcrResultList.clear();
                this.mOcrListAdapter.notifyDataSetChanged();

                changeOcrProgressIndeterminate(false);
            });
        }
    }

    private void changeOcrProgressIndeterminate(boolean indeterminate) {
        // The indicator is hidden, switched between indeterminate and determinate, then shown
        // again.
        this.mPgOcr.setVisibility(View.GONE);
        this.mPgOcr.setIndeterminate(indeterminate);
        this.mPgOcr.setVisibility(View.VISIBLE);
    }

    private void toggleOcrTextSearch(boolean newValue) {
        this.mOcrUpdateResultsEnabled = newValue;
        // The analyser is null when OCR is disabled, so only the flag and icon change.
        if(this.mOcrImageAnalyser != null) {
            this.mOcrImageAnalyser.setEnabled(newValue);
        }
        this.fbOcr.setImageResource(this.mOcrUpdateResultsEnabled ? R.drawable.ic_baseline_search_off_24: R.drawable.ic_baseline_search_24);
        // Switching updates off also stops the busy animation.
        if(!newValue) {
            this.changeOcrProgressIndeterminate(false);
        }
    }

    private void takePicture() {
        // With an output file, the result is sent only after the save succeeds. Without one, the
        // activity returns at once with the OCR text only and no data Uri.
        if(this.mImageFile != null) {
            if(this.mImageCapture == null) return;
            ImageCapture.OutputFileOptions options = new ImageCapture.OutputFileOptions.Builder(this.mImageFile).build();
            this.mImageCapture.takePicture(options, this.executorService, new ImageCapture.OnImageSavedCallback() {
                @Override
                public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults) {
                    Intent intent = new Intent();
                    // Text is attached only in OCR mode and may be null if no row was tapped.
                    if(mOcrExtensionEnabled) {
                        intent.putExtra(EXTRA_OUTPUT_OCR, mSelectedText);
                    }
                    // The saved file is handed back as a Uri built by FileUtils.getUriForFile.
                    intent.setData(FileUtils.getUriForFile(QsCameraX.this, mImageFile));
                    QsCameraX.this.setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(@NonNull ImageCaptureException error) {
                    QLog.e(QsCameraX.class, error);
                    // On a capture error the activity finishes with the RESULT_CANCELED preset
                    // from onCreate.
                    finish();
                }
            });
        } else {
            Intent intent = new Intent();
            if(this.mOcrExtensionEnabled) {
                intent.putExtra(EXTRA_OUTPUT_OCR, this.mSelectedText);
            }
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }
}
