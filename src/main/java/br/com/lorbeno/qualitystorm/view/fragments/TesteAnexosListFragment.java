/*
 * Lists the attachments of one Teste and downloads and opens the one the user taps. The inherited
 * loading calls getData, which reads every attachment of mTeste at once and records their number
 * for count. A tap resolves the attachment's URL on a new thread, downloads the file to the
 * Downloads directory under its original name, saves the local path and opens it.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteAnexo;
import br.com.lorbeno.qualitystorm.helpers.DownloadHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;

import java.io.File;
import java.util.Comparator;
import java.util.List;

public class TesteAnexosListFragment extends SimpleListFragment<TesteAnexo, ORMEntitySingleViewHolder> {


    /**
     * Must be set through setTeste before the list loads, since getData reads it without a null
     * check.
     */
    private Teste mTeste;
    /**
     * Size of the last list from getData. count returns it, so when count runs first, as in
     * updateDataset, it reflects the previous load.
     */
    private int mAnexosCounter;

    public void setTeste(Teste teste) {
        mTeste = teste;
    }

    @Override
    public Comparator<TesteAnexo> getComparator() {
        return new Comparator<TesteAnexo>() {
            @Override
            public int compare(TesteAnexo o1, TesteAnexo o2) {
                // Compares original names ignoring case by uppercasing them: "relatorio.pdf" and
                // "Anexo.png" sort as ANEXO.PNG before RELATORIO.PDF. If either name is null the
                // pair counts as equal.
                if(o1.getNomeOriginal() != null && o2.getNomeOriginal() != null) {
                    return o1.getNomeOriginal().toUpperCase().compareTo(o2.getNomeOriginal().toUpperCase());
                }
                return 0;
            }
        };
    }

    @Override
    protected List<TesteAnexo> getData(Object searchQuery, Object offSetFilter) {
        List<TesteAnexo> list = mTeste.anexos();
        mAnexosCounter = list.size();
        return list;
    }

    @Override
    protected long count() {
        return mAnexosCounter;
    }

    @Override
    protected void onListItemClick(View view, Object object, int position) {
        TesteAnexo anexo = (TesteAnexo) object;
        // getAnexoUrl is called from a fresh thread rather than the main thread. Opening the file
        // is posted back to the UI thread once the download completes, and only while the fragment
        // is still attached.
        new Thread(() -> {
            anexo.getAnexoUrl(url -> {
                DownloadHelper.callNativeDownloadService(getContext(), url, Environment.DIRECTORY_DOWNLOADS, anexo.getNomeOriginal(), "Attachment", new DownloadHelper.DownloadListener() {
                    @Override
                    public void onCompleted(Uri uri, File file, String mime) {
                        anexo.setLocalFile(file.getAbsolutePath());
                        anexo.updateOnlyData();
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread(() -> IntentUtils.callAndroidOpenFile(activity, uri, mime));
                    }

                    @Override
                    public void onFailed() {

                    }
                });
            });
        }).start();
    }

    @Override
    public Class<ORMEntitySingleViewHolder> getHolderClassModel() {
        return ORMEntitySingleViewHolder.class;
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_teste_anexos_title);
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_single;
    }
}
