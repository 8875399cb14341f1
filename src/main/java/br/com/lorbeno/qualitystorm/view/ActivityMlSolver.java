/*
 * onCreate loads the Foto by the local id extra, shows it in a processing state, and runs
 * MlHelper.solve on a background thread. onSolved, back on the UI thread, draws the detections and
 * the message and reveals the actions. Either action ends through finishWithResult, which stores
 * the feedback on the MlFoto when one exists and always returns RESULT_OK with PARAM_RESULT.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.MlFoto;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MlHelper;

import java.util.concurrent.CompletableFuture;

/**
 * Sends a photo to the server's ML scoring and shows the detections and the chosen result. The
 * user accepts it (PARAM_RESULT 1: the camera closes) or retakes (PARAM_RESULT 0: the camera takes
 * another picture); the choice is kept as the MlFoto's feedback.
 */
public class ActivityMlSolver extends AppCompatActivity {

    public static final String PARAM_FOTO_LOCAL_ID = "mlsolver.foto_local_id";
    public static final String PARAM_RESULT = "mlsolver.result";

    private ImageView ivFoto;
    private ProgressBar pbProcessando;
    private TextView tvMensagem;
    private View llAcoes;
    /**
     * Set only when solving finishes. It stays null before that and after a failed solve, and then
     * no feedback is stored.
     */
    private MlFoto mMlFoto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ml_solver_foto);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(LabelHelper.getLabel(R.string.activity_ml_solver_title));

        ivFoto = findViewById(R.id.iv_ml_solver_foto);
        pbProcessando = findViewById(R.id.pb_ml_solver);
        tvMensagem = findViewById(R.id.tv_ml_solver_mensagem);
        llAcoes = findViewById(R.id.ll_ml_solver_acoes);
        // Accept answers 1 and retake answers 0. RESULT_OK is returned in both cases, so the
        // caller must read PARAM_RESULT.
        findViewById(R.id.bt_ml_solver_aceitar).setOnClickListener(v -> finishWithResult(MlFoto.FEEDBACK_APROVAR, 1));
        findViewById(R.id.bt_ml_solver_refazer).setOnClickListener(v -> finishWithResult(MlFoto.FEEDBACK_REJEITAR, 0));

        // -1 is the default for a missing extra and is looked up like any other id. A missing
        // photo finishes at once with result 0 and no feedback.
        Foto foto = Foto.findByLocalId(Foto.class, getIntent().getIntExtra(PARAM_FOTO_LOCAL_ID, -1));
        if (foto == null) {
            finishWithResult(null, 0);
            return;
        }

        Bitmap bitmap = foto.getBitmap();
        if (bitmap != null) {
            ivFoto.setImageBitmap(bitmap);
        }
        // The action buttons stay hidden while processing, so they cannot be pressed before
        // mMlFoto is set.
        showProcessing(true, getString(R.string.activity_ml_solver_processing));

        CompletableFuture.runAsync(() -> {
            MlFoto mlFoto = MlHelper.solve(foto);
            // solve runs on the common pool. The result is passed through runOnUiThread because
            // onSolved touches views.
            runOnUiThread(() -> onSolved(mlFoto));
        });
    }

    private void onSolved(MlFoto mlFoto) {
        mMlFoto = mlFoto;
        String message;
        if (mlFoto == null) {
            message = getString(R.string.activity_ml_solver_error);
        } else {
            MlHelper.drawMlDetection(this, ivFoto, mlFoto);
            OpcaoResultado opcao = mlFoto.opcaoResultado();
            // The message names the chosen option when there is one, otherwise it shows a
            // no-result text. The actions become visible in every case, including failure.
            message = opcao != null
                    ? String.format(getString(R.string.activity_ml_solver_result), opcao.getNome())
                    : getString(R.string.activity_ml_solver_no_result);
        }
        showProcessing(false, message);
    }

    private void showProcessing(boolean processing, String message) {
        pbProcessando.setVisibility(processing ? View.VISIBLE : View.GONE);
        llAcoes.setVisibility(processing ? View.GONE : View.VISIBLE);
        tvMensagem.setText(message);
    }

    private void finishWithResult(Integer feedback, int result) {
        // Feedback is written only when solving produced an MlFoto and the action carries a
        // feedback value. The missing-photo path passes null.
        if (mMlFoto != null && feedback != null) {
            mMlFoto.setFeedback(feedback);
            mMlFoto.update();
        }
        Intent data = new Intent();
        data.putExtra(PARAM_RESULT, result);
        setResult(RESULT_OK, data);
        finish();
    }
}
