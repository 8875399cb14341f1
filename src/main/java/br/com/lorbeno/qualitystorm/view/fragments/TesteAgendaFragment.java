/*
 * Shows the notes and file name of the activity held by the session's test helper and, when it has
 * an attachment, lets the user download and open it. onCreateView binds the views and then fills
 * them from that activity. The attachment URL is resolved through a callback, and the file name
 * and icon become clickable only when the URL is non-empty. A completed download records the local
 * file on the activity, saves it and asks the system to open the file.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.helpers.DownloadHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;

import java.io.File;

public class TesteAgendaFragment extends Fragment {


    private View view;
    private TextView tvObservacao;
    private TextView tvUrl;
    private ImageView ivAnexo;
    private LinearLayout llAnexo;


    public static TesteAgendaFragment newInstance() {
        return new TesteAgendaFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_teste_agenda, null);
        setHasOptionsMenu(true);

        initComponent();
        showAtividadeInfo();

        return view;
    }

    private void initComponent() {
        tvObservacao = (TextView) view.findViewById(R.id.tv_observacao);
        tvUrl = (TextView) view.findViewById(R.id.tv_url);
        ivAnexo = (ImageView) view.findViewById(R.id.iv_anexo_icon);
        llAnexo = (LinearLayout) view.findViewById(R.id.ll_anexo);
    }

    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_teste_agenda_title);
    }


    private void showAtividadeInfo() {
        Atividade atividade = UserSession.getTesteHelper().getAtividade();
        // With no current activity the views keep their layout values.
        if(atividade != null) {
            String observacao = atividade.getObservacao();
            tvObservacao.setText(observacao);

            String arquivo = atividade.getArquivo();
            tvUrl.setText(arquivo);

            if(atividade.hasAnexo()) {
                // The callback may arrive after the fragment is detached or off the main thread,
                // so it checks for an attached activity and posts the view changes to the UI
                // thread.
                atividade.getAnexoUrl(url -> {
                    FragmentActivity activity = getActivity();
                    if(activity == null) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        // A null or empty URL replaces the file name with an error message and
                        // leaves both views without a click listener.
                        if(TextUtils.isEmpty(url)) {
                            tvUrl.setText(R.string.fragment_teste_agenda_urlbroken_error_message);
                        } else {
                            tvUrl.setOnClickListener(view -> {
                                downloadAnexo(atividade, url);
                            });

                            ivAnexo.setOnClickListener(view -> {
                                downloadAnexo(atividade, url);
                            });
                        }
                    });
                });

            } else {
                // Without an attachment the whole attachment row is hidden.
                llAnexo.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Downloads into the public Downloads directory under the activity's file name, with
     * "Attachment" as the label.
     */
    private void downloadAnexo(final Atividade atividade, final String url) {
        DownloadHelper.callNativeDownloadService(getContext(), url, Environment.DIRECTORY_DOWNLOADS, atividade.getArquivo(), "Attachment", new DownloadHelper.DownloadListener() {
            @Override
            public void onCompleted(Uri uri, File file, String mime) {
                // The local path is saved before the activity check, so it is recorded even when
                // the fragment is detached and the file is not opened.
                atividade.setLocalFile(file.getAbsolutePath());
                atividade.updateOnlyData();
                FragmentActivity activity = getActivity();
                if(activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> IntentUtils.callAndroidOpenFile(activity, uri, mime));
            }

            @Override
            public void onFailed() {

            }
        });

    }
}
