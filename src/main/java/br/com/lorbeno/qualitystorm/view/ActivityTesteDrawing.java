/*
 * Lets the user sketch on a DrawingView, then saves the sketch as a Foto on a background task. The
 * canvas is copied to a bitmap, compressed to a temporary file, and the file becomes a Foto tied
 * to the session's teste and, when given, to a ResultadoTesteItem. The outcome comes back through
 * runOnUiThread: success closes with RESULT_OK, while failure shows an error toast and allows
 * another try. The mSaving flag keeps a second tap from starting a parallel save.
 */
package br.com.lorbeno.qualitystorm.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.BitmapUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import es.dmoral.toasty.Toasty;

/**
 * A finger drawing saved as a photo (source "drawing") of the session's teste, linked to the
 * ResultadoTesteItem given in drawing.resultado_teste_item when there is one. Returns RESULT_OK
 * once the photo is stored.
 */
public class ActivityTesteDrawing extends AppCompatActivity {

    /**
     * Optional extra. When it is absent, the photo is tied only to the teste.
     */
    private static final String EXTRA_RESULTADO_TESTE_ITEM = "drawing.resultado_teste_item";

    private DrawingView mDrawingView;
    private ResultadoTesteItem mResultadoTesteItem;
    /**
     * Set on the UI thread before the task starts and cleared only on the UI thread, once the task
     * has reported back.
     */
    private boolean mSaving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teste_desenho);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(LabelHelper.getLabel(R.string.activity_teste_desenho_title));

        mResultadoTesteItem = (ResultadoTesteItem) getIntent().getSerializableExtra(EXTRA_RESULTADO_TESTE_ITEM);

        // The drawing view is built in code and fills the frame reserved for it in the layout.
        mDrawingView = new DrawingView(this);
        ((FrameLayout) findViewById(R.id.fl_desenho_area)).addView(mDrawingView,
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        findViewById(R.id.bt_desenho_limpar).setOnClickListener(v -> mDrawingView.clear());
        findViewById(R.id.bt_desenho_salvar).setOnClickListener(v -> save());
    }

    private void save() {
        // An empty canvas, or a save already running, makes the tap do nothing.
        if (mSaving || mDrawingView.isEmpty()) {
            return;
        }
        mSaving = true;
        // The bitmap is taken on the UI thread before the background work starts, so strokes drawn
        // meanwhile do not change what gets saved.
        final Bitmap bitmap = mDrawingView.toBitmap();
        // Runs on the common ForkJoinPool, since no executor is passed.
        CompletableFuture.runAsync(() -> {
            boolean saved = false;
            File file = null;
            try {
                file = BitmapUtils.compress(bitmap);
                // When Foto.create returns null, nothing is stored and the user sees the error
                // toast.
                Foto foto = Foto.create(file, UserSession.getLoggedUser().getId(), Foto.SOURCE_ANDROID_DRAWING);
                if (foto != null) {
                    Teste teste = UserSession.getTesteHelper().getTeste();
                    foto.setTesteId(teste.getId());
                    foto.setTesteLocalId(teste.getLocalId());
                    if (mResultadoTesteItem != null) {
                        foto.setResultadoTesteItemId(mResultadoTesteItem.getId());
                        foto.setResultadoTesteItemLocalId(mResultadoTesteItem.getLocalId());
                        foto.setResultadoTesteItemFieldTimestamp(mResultadoTesteItem.getFieldTimestamp());
                    }
                    // Linking fields are set on the created photo first and written together by
                    // this single update.
                    foto.update(TracedModel.Trigger.TRIGGERED_BY_USER);
                    saved = true;
                }
            } catch (Exception e) {
                // Any exception, including one from a missing session user or teste, is logged and
                // reported as a failed save.
                QLog.e(ActivityTesteDrawing.class, e);
            } finally {
                // The compressed file is only temporary and is removed whether or not the photo
                // was stored.
                if (file != null) {
                    FileUtils.forceDelete(file);
                }
            }
            // An effectively final copy is needed so the UI-thread lambda can read the outcome.
            final boolean ok = saved;
            runOnUiThread(() -> {
                // Clearing the flag before either branch lets the user retry after a failed save.
                mSaving = false;
                if (ok) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toasty.error(this, getString(R.string.activity_teste_desenho_save_error), Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * White canvas that keeps the strokes drawn with one finger.
     */
    private static class DrawingView extends View {

        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * A single path collects every stroke. Each ACTION_DOWN starts a new subpath, so separate
         * strokes are not joined.
         */
        private final Path mPath = new Path();

        DrawingView(Context context) {
            super(context);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            // A 6 dp line, converted to pixels. For example, a density of 2 gives 12 px.
            mPaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
            // The white background is drawn into the saved bitmap, so the picture is not
            // transparent behind the strokes.
            setBackgroundColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawPath(mPath, mPaint);
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            // Only the plain actions of the first finger draw. Extra pointers, cancel and
            // everything else return false and leave the path unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPath.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    // Lifting the finger also adds a last segment to the lift point.
                    mPath.lineTo(x, y);
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        boolean isEmpty() {
            return mPath.isEmpty();
        }

        /**
         * Resetting the path makes isEmpty true again, so save ignores taps until something new is
         * drawn.
         */
        void clear() {
            mPath.reset();
            invalidate();
        }

        /**
         * Renders background and path at the view's current size, so the view must already be laid
         * out with a non-zero width and height.
         */
        Bitmap toBitmap() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            draw(new Canvas(bitmap));
            return bitmap;
        }
    }
}
