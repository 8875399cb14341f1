/*
 * Shows a grid of actions, and each tap starts a test in its own way: choosing a process, scanning
 * a QR code, typing the data by hand or reading text by OCR. Taps launch other activities, and
 * their results come back through onActivityResult. That method sends scanned or OCR text to
 * helpers that build the Intent for ActivityIndividualizador. The current process kept in
 * UserSession is the shared state: manual and OCR entry need it, and when no process is known the
 * process selector opens instead. A chosen process is written to the session before the test
 * screen opens.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.AcoesViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Acao;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QRUserNotAllowedException;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.QRCodeHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityProcessos;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

import es.dmoral.toasty.Toasty;

public class AcoesFragment extends Fragment {

    RecyclerView mRecyclerView;
    /**
     * Created anew on each onCreateView and null before it runs.
     */
    public SimpleListAdapter<Acao> mAdapter;
    private View mView;
    private LinearProgressIndicator mProgressBar;
    private LinearLayout mLayoutNotFound;


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ViewIds.ID_SELECT_PROCESSO) {
            if (resultCode == Activity.RESULT_OK) {
                // A successful result without a "processo" extra changes nothing and shows no
                // message.
                if (data.hasExtra("processo")) {
                    final Linha processo = (Linha) data.getSerializableExtra("processo");
                    String msgProcesso = String.format(getString(R.string.fragment_acoes_pro_selected_message), processo.getNome());
                    Toasty.success(getActivity(), LabelHelper.getLabel(msgProcesso), Toast.LENGTH_LONG).show();
                    // Stored in UserSession before callActivityIndividualizador runs, so later
                    // taps on manual or OCR find a current process and skip the selector.
                    UserSession.setCurrentProcesso(processo);
                    callActivityIndividualizador();
                }
            } else {
                // Any non-OK result, including a cancel, is reported as no process chosen.
                String msgProcesso = getString(R.string.fragment_acoes_pro_emptypro_message);
                Toasty.error(getActivity(), LabelHelper.getLabel(msgProcesso), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == IntentIntegrator.REQUEST_CODE ||
                requestCode == ViewIds.ID_ANDROID_OCR) {
            if (resultCode == Activity.RESULT_OK){
                // Null or empty text from either source is dropped silently; only non-empty text
                // reaches the handlers.
                String codigoProduto = null;
                if(requestCode == IntentIntegrator.REQUEST_CODE) {
                    // ZXing's parser turns the scanner's result Intent into an IntentResult whose
                    // contents are the decoded text.
                    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    codigoProduto = result.getContents();
                    if(!TextUtils.isEmpty(codigoProduto)) {
                        onActivityResultQRCode(codigoProduto);
                    }
                } else if(requestCode == ViewIds.ID_ANDROID_OCR) {
                    codigoProduto = data.getStringExtra("ocr.result");
                    if(!TextUtils.isEmpty(codigoProduto)) {
                        onActivityResultOCR(codigoProduto);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED){
                String msg = getString(R.string.activity_main_ocrqrcode_read_cancel);
                Toasty.info(getContext(), LabelHelper.getLabel(msg), Toast.LENGTH_LONG).show();
            } else {
                String msg = getString(R.string.activity_main_ocrqrcode_read_failure);
                Toasty.error(getContext(), LabelHelper.getLabel(msg), Toast.LENGTH_LONG).show();
            }
        }
    }

    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_acoes_title);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_acoes, container, false);
        mRecyclerView = mView.findViewById(R.id.recyclerView);
        mProgressBar = mView.findViewById(R.id.progressBar);
        mLayoutNotFound = mView.findViewById(R.id.lt_not_found);
        // The column count comes from AndroidUtils.getGridSpanCount for the current activity.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), AndroidUtils.getGridSpanCount(getActivity()));
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        List<Acao> acoes = Acao.getAcoesData(getActivity());
        // The empty-state layout is visible only when the action list is empty.
        if(acoes.size() == 0) {
            mLayoutNotFound.setVisibility(View.VISIBLE);
        } else {
            mLayoutNotFound.setVisibility(View.GONE);
        }
        mAdapter = new SimpleListAdapter<>(getActivity(), Acao.getAcoesData(getActivity()), AcoesViewHolder.class);
        mRecyclerView.setAdapter(mAdapter);
        // Item ids 0 to 3 select the action, and any other id does nothing. QR scanning starts
        // without a current process because a scanned code can carry its own line id. Manual and
        // OCR entry first send the user to the process selector when none is set.
        mAdapter.addViewItemClickListener((SimpleViewHolder.ViewItemClickListener<Acao>) (view, item, aPosition, id) -> {
            final Activity aContext = (Activity) getContext();
            switch ((int) item.getId()) {
            case 0: // PROCESSO
                callSelectProcesso();
                break;
            case 1: //QRCODE
                IntentUtils.callBarcodeScannerFromFragment(AcoesFragment.this);
                // The event is logged as soon as the scanner is requested, before any result
                // arrives, so it counts attempts and not successful reads.
                FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_TESTE_INPUT_SOURCE, "QRCODE");
                break;
            case 2: //MANUAL
                if(UserSession.getCurrentProcesso() == null) {
                    callSelectProcesso();
                } else {
                    FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_TESTE_INPUT_SOURCE, "MANUAL");
                    startActivity(new Intent(aContext, ActivityIndividualizador.class));
                }
                break;
            case 3: //OCR
                if(UserSession.getCurrentProcesso() == null) {
                    callSelectProcesso();
                } else {
                    IntentUtils.callOCRFromFragment(AcoesFragment.this);
                    FirebaseHelper.Analytics.logEvent(FirebaseHelper.Analytics.EVENT_TESTE_INPUT_SOURCE, "OCR");
                }
                break;
            }
        });
        return mView;
    }

    private void onActivityResultQRCode(String codigoQRCode) {
        // A code that QRCodeHelper.parse cannot read yields null and is ignored without a message.
        final QRCodeHelper.QRCodeResult qrCodeResult = QRCodeHelper.parse(codigoQRCode);
        if(qrCodeResult != null) {
            try {
                // If buildIntent throws QRUserNotAllowedException, an access-denied dialog is
                // shown and nothing is launched.
                final Intent intent = qrCodeResult.buildIntent();
                callActivityInformaIndividualizador(intent);
            } catch (QRUserNotAllowedException e) {
                String contentMessage = LabelHelper.getLabel(getString(R.string.qrcode_linha_accessdenied));
                MessageHelper.okDialog(getContext(), getString(R.string.qrcode_title), contentMessage);
            }
        }
    }

    private void onActivityResultOCR(String resultado) {
        callActivityInformaIndividualizador(resultado);
    }

    /**
     * The OCR text is sent as the product, with the current process id as the parent line. Without
     * a current process, the selector opens and the text is not passed on.
     */
    private void callActivityInformaIndividualizador(String individualizador) {
        if(UserSession.getCurrentProcesso() != null) {
            Intent intent = new Intent(getContext(), ActivityIndividualizador.class);
            intent.putExtra("individualizador.produto", individualizador);
            intent.putExtra("individualizador.linhaParent", UserSession.getCurrentProcesso().getId());
            startActivity(intent);
        } else {
            callSelectProcesso();
        }
    }

    private void callActivityInformaIndividualizador(Intent intent) {
        Integer currentProcessoId = null;
        if(intent.hasExtra("qrcode.linha_id")) {
            // The default 0 is never returned, since hasExtra was checked just before.
            currentProcessoId = intent.getIntExtra("qrcode.linha_id", 0);
        } else if(UserSession.getCurrentProcesso() != null) {
            currentProcessoId = UserSession.getCurrentProcesso().getId();
        }
        if(currentProcessoId != null) {
            Intent activityIntent = new Intent(getContext(), ActivityIndividualizador.class);
            activityIntent.putExtra("individualizador.linhaParent", currentProcessoId.intValue());
            // Optional QR fields are renamed from qrcode.* keys to individualizador.* keys:
            // individualizador becomes produto, agregador becomes lote, and tags keep their name.
            if(intent.hasExtra("qrcode.individualizador")) {
                activityIntent.putExtra("individualizador.produto", intent.getStringExtra("qrcode.individualizador"));
            }
            if(intent.hasExtra("qrcode.agregador")) {
                activityIntent.putExtra("individualizador.lote",intent.getStringExtra("qrcode.agregador"));
            }
            if(intent.hasExtra("qrcode.tags")) {
                activityIntent.putExtra("individualizador.tags", intent.getSerializableExtra("qrcode.tags"));
            }
            startActivity(activityIntent);
        } else {
            callSelectProcesso();
        }
    }

    /**
     * Opens the process selector for a result. The current process, if any, is sent under
     * "processo", and the reply comes back to onActivityResult under ID_SELECT_PROCESSO.
     */
    private void callSelectProcesso() {
        Intent intent = new Intent(getContext(), ActivityProcessos.class);
        if(UserSession.getCurrentProcesso() != null) {
            intent.putExtra("processo", UserSession.getCurrentProcesso());
        }
        startActivityForResult(intent, ViewIds.ID_SELECT_PROCESSO);
    }

    private void callActivityIndividualizador() {
        // Starts the test screen with no extras.
        startActivity(new Intent(getActivity(), ActivityIndividualizador.class));
    }
}
