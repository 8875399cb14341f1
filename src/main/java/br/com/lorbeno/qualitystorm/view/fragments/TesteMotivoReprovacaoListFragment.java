/*
 * Lists failure reasons (MotivoReprovacao) as a tree, one level at a time, for the line (Linha) of
 * the test held in UserSession, and lets the user select reasons, attach causes and write remarks.
 * mNavigationReprovacoes acts as a stack: its last element decides which level getData and count
 * query, and an empty stack means the first level. Click handling drills into a level, selects a
 * reason or deselects it. A selection is kept in three maps keyed by reason: causes, remarks, and
 * path to root. The adapter's bind listener reads those maps to highlight rows, show cause counts
 * and attach the remarks menu. Voice dictation results come back through onActivityResult and go
 * to the menu view that last started speech.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.list.SimpleListAdapter;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntityMultipleViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacaoLinha;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.helpers.MotivoReprovacaoHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTesteMotivoReprovacao;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Rows use ORMEntityMultipleViewHolder with the row_listing_multiple layout; selection is drawn
 * from the path map, not from the row's own flags.
 */
public class TesteMotivoReprovacaoListFragment extends SimpleListFragment<MotivoReprovacao, ORMEntityMultipleViewHolder> {
    private boolean remarksEnabled = false; //Este campo e usado para habilitar ou deabilitar o campo de observacao dos motivos de reprovacao.
    private boolean isUserListBlocked = false; //Este campo e usado para bloquear ou nao a edicao da lista de causas.

    /**
     * Line of the current test, read once in the constructor; it decides exclusive reasons,
     * ancestor ids, and whether causes and top-level selection are enabled.
     */
    private Linha mProcesso;
    /**
     * Navigation stack of opened parent reasons; back navigation pops it one level at a time.
     */
    private List<MotivoReprovacao> mNavigationReprovacoes;
    /**
     * Causes per selected reason; a key may map to an empty list, and having a key is what
     * checkDefectWithRemarksRequired treats as "reason informed".
     */
    private HashMap<MotivoReprovacao,List<Causa>> hashMotivoReprovacaoAndCausaSelected;
    private HashMap<MotivoReprovacao, String> hashRemarks;
    /**
     * For each selected reason, its path to the root; a row is highlighted when it appears in any
     * of these paths, so ancestors of a selected leaf show as selected too.
     */
    private HashMap<MotivoReprovacao, List<MotivoReprovacao>> hashMotivoReprovacaoPathSelected;
    private boolean mIsTopLevelSelectionEnabled;
    /**
     * Reason whose cause dialog was opened last; the dialog's result is stored under this key.
     */
    private MotivoReprovacao mLastCheckedMotivoReprovacao;
    /**
     * One cause dialog, created once and reused, with new arguments on each show.
     */
    private TesteCausaFragment fCausa;
    /**
     * Menu view that last started dictation; onSpeechResult writes the recognized text into it.
     */
    private TesteMotivoReprovacaoMenuView lastSelectedMenuView;

    public boolean isRemarksEnabled() {
        return remarksEnabled;
    }

    public void setRemarksEnabled(boolean remarksEnabled) {
        this.remarksEnabled = remarksEnabled;
    }

    public boolean isUserListBlocked() {
        return isUserListBlocked;
    }

    public void setUserListBlocked(boolean userListBlocked) {
        isUserListBlocked = userListBlocked;
    }

    public HashMap<MotivoReprovacao, List<Causa>> getHashMotivoReprovacaoAndCausaSelected() {
        return hashMotivoReprovacaoAndCausaSelected;
    }

    /**
     * Replaces the cause map and adds a path entry for every key so those reasons and their
     * ancestors highlight; the adapter is refreshed only if it already exists.
     */
    public void setHashMotivoReprovacaoAndCausaSelected(HashMap<MotivoReprovacao, List<Causa>> hashMotivoReprovacaoAndCausaSelected) {
        this.hashMotivoReprovacaoAndCausaSelected = hashMotivoReprovacaoAndCausaSelected;

        for (MotivoReprovacao motivoReprovacao : hashMotivoReprovacaoAndCausaSelected.keySet()){
            hashMotivoReprovacaoPathSelected.put(motivoReprovacao,motivoReprovacao.pathToRoot());
        }

        if(getAdapter() != null){
            getAdapter().notifyDataSetChanged();
        }
    }

    public HashMap<MotivoReprovacao, String> getHashRemarks() {
        return hashRemarks;
    }

    public void setHashRemarks(HashMap<MotivoReprovacao, String> hashRemarks) {
        this.hashRemarks = hashRemarks;
    }

    /**
     * Needs an active test in UserSession, since the line is read from it here; the dialog
     * listener forwards only RESULT_OK results.
     */
    public TesteMotivoReprovacaoListFragment() {
        mProcesso = UserSession.getTesteHelper().getTeste().linha();
        mNavigationReprovacoes = new LinkedList<>();
        hashMotivoReprovacaoAndCausaSelected = new HashMap<>();
        hashRemarks = new HashMap<>(); //HashMap que ira armazenar os motivos de reprovacao e sua respectiva observacao
        hashMotivoReprovacaoPathSelected = new HashMap<>();
        mIsTopLevelSelectionEnabled = LinhaHelper.isMotivoReprovacaoTopLevelSelectionEnabled(mProcesso);
        fCausa = new TesteCausaFragment();
        fCausa.setOnResultListener((resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) onActivityResultInformaCausa(data);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The listener is registered on every view creation before delegating to the superclass.
        super.setBindViewHolderListener(new SimpleListAdapter.BindViewHolderListener() {
            @Override
            public <K> String getViewHolderText(SimpleViewHolder holder, K data) {
                String labelProblemas = null;
                ORMEntityMultipleViewHolder viewHolder = ((ORMEntityMultipleViewHolder) holder);
                MotivoReprovacao mrData = ((MotivoReprovacao) data);

                // True when the reason lies on any stored path, not only when it was clicked
                // itself.
                viewHolder.setSelected(hasMotivoReprovacaoPathSelected(mrData));

                List<Causa> problemas = hashMotivoReprovacaoAndCausaSelected.get(mrData);
                if (!ListUtils.isEmpty(problemas))
                    labelProblemas = problemas.size() + " " + getString(R.string.activity_informa_causa_counter_message);

                boolean isLeaf = mrData.getChildCount() == 0;

                // Only selectable rows get the menu: leaves always, parents only when top-level
                // selection is enabled for the line.
                if (mIsTopLevelSelectionEnabled || isLeaf){
                    if(remarksEnabled){
                        // A new menu view is bound on each bind; its listener writes straight into
                        // hashRemarks, so remarks survive rebinding and are restored below.
                        TesteMotivoReprovacaoMenuView view = new TesteMotivoReprovacaoMenuView();
                        view.bindOnLayout(holder.getContext(),TesteMotivoReprovacaoListFragment.this,viewHolder,mrData); //bindOnLayout realiza a tarefa de desenhar o layout
                        view.setOnRemarkChangedListener(new TesteMotivoReprovacaoMenuView.ReprovacaoMenuListener() {
                            @Override
                            public void onRemarkChanged(MotivoReprovacao motivo, String remark) {
                                hashRemarks.put(motivo,remark);//Captura o valor onTextChange, e insere na memoria juntamente com seu motivo de reprovacao
                            }

                            @Override
                            public void onRemarkDeleted(MotivoReprovacao motivo) {
                                hashRemarks.remove(motivo);
                            }

                            @Override
                            public void onSpeechStarted(TesteMotivoReprovacaoMenuView menuView) {
                                lastSelectedMenuView = menuView;
                            }
                        });
                        holder.setTag(view);//Associa o menu ao holder
                        // Restores a remark typed earlier, since the freshly bound view starts
                        // empty.
                        if(hashRemarks.containsKey(mrData)){
                            view.setRemark(hashRemarks.get(mrData));//Atualizando o campo de texto ou seja, a observacao sobre o motivo de reprovacao
                        }
                    }
                }else{
                    // Rows that can't be selected have their extra views cleared so no menu is
                    // shown for them.
                    viewHolder.removeAllViews();
                }
                
                return labelProblemas;
            }
        });
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only dictation results with data are handled; other request codes are left to the
        // superclass call above.
        if (requestCode == ViewIds.ID_ANDROID_GOOGLE_VOICE_RECOGNITION && resultCode == Activity.RESULT_OK && data != null) {
            onSpeechResult(data);//Metodo responsavel pela ditacao do usuario
        }
    }
    
    @Override
    public Comparator<MotivoReprovacao> getComparator() {
        // Compares names case-insensitively through upper case, for example "abc" against "ABD"
        // compares "ABC" with "ABD" and sorts first; if either name is null the two count as
        // equal.
        return (o1, o2) -> {
            int comparator = 0;
            if (o1.getNome() != null && o2.getNome() != null)
                comparator = o1.getNome().toUpperCase().compareTo(o2.getNome().toUpperCase());
            return comparator;
        };

    }

    @Override
    protected List<MotivoReprovacao> getData(Object query, Object filter) {
        List<MotivoReprovacao> lista;
        if (query == null) {
            if (getLastNodeMotivoReprocacao() == null) {
                lista = getFirstLevelMotivoReprovacao();
            } else {
                lista = MotivoReprovacao.findByWhereClause(MotivoReprovacao.class,
                        "motivo_reprovacao_id=?",
                        new String[]{getLastNodeMotivoReprocacao().getId().toString()},
                        null, null);
            }
        } else {
            if (getLastNodeMotivoReprocacao() == null) {
                lista = getFirstLevelMotivoReprovacao(query.toString());
            } else {
                lista = MotivoReprovacao.findByWhereClause(MotivoReprovacao.class,
                        "motivo_reprovacao_id=? AND nome like ? ",
                        new String[]{getLastNodeMotivoReprocacao().getId().toString(),"%" + query.toString() + "%"},
                        null, null);
            }
        }
        // Refreshes the floating buttons each time data is loaded, since selections may have
        // changed.
        updateFabButtonReprovacao();
        // Parents that aren't already blocked are flagged blocked unless top-level selection is
        // enabled; the flag is set in memory only, with no update call here.
        for (MotivoReprovacao motivo : lista)
            if (!motivo.isBloqueado() && motivo.getChildCount() > 0L) {
                motivo.setBloqueado(!mIsTopLevelSelectionEnabled);
            }
        // First-level lists can hold the same reason twice, from the generic roots and from line
        // links, so duplicates by id are dropped.
        lista = distinct(lista);
        return lista;
    }

    @Override
    protected long count() {
        if (getLastNodeMotivoReprocacao() == null) {
            return countFirstLevelMotivoReprovacao();
        } else {
            return MotivoReprovacao.count(MotivoReprovacao.class, "motivo_reprovacao_id = ?", new String[]{Integer.toString(getLastNodeMotivoReprocacao().getId().intValue())});
        }
    }

    @Override
    public Class<ORMEntityMultipleViewHolder> getHolderClassModel() {
        return ORMEntityMultipleViewHolder.class;
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_multiple;
    }

    @Override
    protected void onListItemClick(View view, Object data, int position) {
        MotivoReprovacao motivoReprovacao = (MotivoReprovacao) data;
        switch (position){
            case 0:
                // Descends only when the reason has children, so a leaf never opens an empty
                // level.
                if (MotivoReprovacao.count(MotivoReprovacao.class, "motivo_reprovacao_id=?", new String[]{motivoReprovacao.getId().toString()}) > 0) {
                    mNavigationReprovacoes.add(motivoReprovacao);
                    updateDataset();
                }
                break;
            case 1:
                // The selecionado flag is persisted first so the activity's refresh and the FAB
                // count see it; the path is stored before notify so the row highlights, then the
                // cause dialog opens.
                motivoReprovacao.setSelecionado(true);
                motivoReprovacao.update();
                ((ActivityTesteMotivoReprovacao) getActivity()).updateSelectedMotivoReprovacao();
                hashMotivoReprovacaoPathSelected.put(motivoReprovacao,motivoReprovacao.pathToRoot());
                getAdapter().notifyDataSetChanged();
                callActivityTesteInformaCausa(motivoReprovacao);
                break;
            case 2:
                // Deselecting persists the flag and removes the reason from all three maps, so its
                // causes and remark no longer count in validation.
                motivoReprovacao.setSelecionado(false);
                motivoReprovacao.update();
                ((ActivityTesteMotivoReprovacao) getActivity()).updateSelectedMotivoReprovacao();
                hashMotivoReprovacaoPathSelected.remove(motivoReprovacao);

                if(hashMotivoReprovacaoAndCausaSelected.containsKey(motivoReprovacao))
                    hashMotivoReprovacaoAndCausaSelected.remove(motivoReprovacao);

                if(hashRemarks.containsKey(motivoReprovacao))
                    hashRemarks.remove(motivoReprovacao);

                getAdapter().notifyDataSetChanged();
                break;
        }

        // Runs after every action, including drilling down.
        updateFabButtonReprovacao();
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_motivo_reprovacao_title);
    }

    @Override
    public boolean onBackPressed() {
        if (mNavigationReprovacoes.size() > 0) {
            mNavigationReprovacoes.remove(mNavigationReprovacoes.size() - 1);
            updateDataset();
            return false;
        } else {
            MotivoReprovacao.clearBySelecionadoOrBloqueado();
            return true;
        }
    }

    /**
     * Posted to the UI thread; buttons are visible when at least one reason is selected in the
     * database and gone otherwise.
     */
    private void updateFabButtonReprovacao() {
        //TODO: Fazer mudanÃ§a de visibilidade do botao apenas se ele estiver com a visibilidade diferente do desejado
        getActivity().runOnUiThread(() -> {
            int visibilidade = (int) MotivoReprovacao.countBySelection();
            ((ActivityTesteMotivoReprovacao) getActivity()).setFloatButtonsVisibility((visibilidade > 0) ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Joins the ids of the line's ancestors with commas for an IN clause: ids 3 and 7 build ",3,7"
     * and the leading comma is dropped to give "3,7".
     */
    private String getProcessosIds() {
        StringBuilder idsBuilder = new StringBuilder();
        List<Linha> linhas = mProcesso.getLinhasParentToRoot();

        if (!linhas.isEmpty()) {
            for (Linha l : linhas) {
                idsBuilder.append(",").append(l.getId());
            }
        }
        if (idsBuilder.length() > 0) {
            idsBuilder.deleteCharAt(0);
        }
        return idsBuilder.toString();
    }

    /**
     * Top of the navigation stack, or null at the first level.
     */
    private MotivoReprovacao getLastNodeMotivoReprocacao() {
        return !mNavigationReprovacoes.isEmpty() ? mNavigationReprovacoes.get(mNavigationReprovacoes.size() - 1) : null;
    }

    /**
     * With exclusive reasons only reasons linked to this line are used; otherwise unlinked root
     * reasons plus reasons linked to this line or its ancestors. For each usable link, the last
     * element of the list filled by MotivoReprovacaoHelper.firstLevelPathTree is added, and only
     * when it returns true with a non-empty list.
     */
    private List<MotivoReprovacao> getFirstLevelMotivoReprovacao() {
        List<MotivoReprovacao> lista = new LinkedList<>();
        List<MotivoReprovacaoLinha> mrLinhaList = new LinkedList<>();
        if (mProcesso.isMotivosExclusivos())
            mrLinhaList = MotivoReprovacaoLinha.findByWhereClause(MotivoReprovacaoLinha.class, "linha_id = ?",
                    new String[]{mProcesso.getId().toString()}, null, null);
        else {
            lista = MotivoReprovacao.findByWhereClause(MotivoReprovacao.class, "vinculado_linha=0 AND motivo_reprovacao_id is NULL", new String[]{}, null, null);
            mrLinhaList = MotivoReprovacaoLinha.findByWhereClause(MotivoReprovacaoLinha.class, "linha_id IN (" + getProcessosIds() + ")", new String[]{}, null, null);
        }
        for (MotivoReprovacaoLinha mrLinha : mrLinhaList) {
            MotivoReprovacao mr = MotivoReprovacao.findById(MotivoReprovacao.class, mrLinha.getMotivoReprovacaoId());
            // Links to missing, disabled or deleted reasons are skipped.
            if (mr != null && !mr.isDisabled() && !mr.isDeleted()) {
                List<MotivoReprovacao> selectedMR = new LinkedList<>();
                if (MotivoReprovacaoHelper.firstLevelPathTree(mr, selectedMR) && selectedMR.size() > 0)
                    lista.add(selectedMR.get(selectedMR.size() - 1));
            }
        }
        return lista;
    }

    /**
     * Filtered variant: generic roots are filtered in SQL, while linked reasons are filtered in
     * memory by a case-insensitive contains, and every matching element of the filled list is
     * added, not just the last.
     */
    private List<MotivoReprovacao> getFirstLevelMotivoReprovacao(String filter) {
        List<MotivoReprovacao> lista = new LinkedList<>();
        List<MotivoReprovacaoLinha> mrLinhaList = new LinkedList<>();
        if (mProcesso.isMotivosExclusivos())
            mrLinhaList = MotivoReprovacaoLinha.findByWhereClause(MotivoReprovacaoLinha.class, "linha_id = ?",
                    new String[]{mProcesso.getId().toString()}, null, null);
        else {
            lista = MotivoReprovacao.findByWhereClause(MotivoReprovacao.class, "vinculado_linha=0 AND motivo_reprovacao_id is NULL AND nome like ? ",
                    new String[]{"%" + filter.toString() + "%"}, null, null);
            mrLinhaList = MotivoReprovacaoLinha.findByWhereClause(MotivoReprovacaoLinha.class, "linha_id IN (" + getProcessosIds() + ")", new String[]{}, null, null);
        }
        for (MotivoReprovacaoLinha mrLinha : mrLinhaList) {
            MotivoReprovacao mr = MotivoReprovacao.findById(MotivoReprovacao.class, mrLinha.getMotivoReprovacaoId());
            if (mr != null && !mr.isDisabled() && !mr.isDeleted()) {
                List<MotivoReprovacao> selectedMR = new LinkedList<>();
                if (MotivoReprovacaoHelper.firstLevelPathTree(mr, selectedMR)) {
                    List<MotivoReprovacao> considerarMR = selectedMR.stream()
                            .filter(motivo -> motivo.getNome().toLowerCase().contains(filter.toString().toLowerCase())
                            ).collect(Collectors.toList());
                    for (MotivoReprovacao motivo : considerarMR) {
                        lista.add(motivo);
                    }
                }

            }
        }
        return lista;
    }

    /**
     * Exclusive lines count their link rows; otherwise the count is unlinked roots plus link rows
     * of the line and its ancestors.
     */
    private long countFirstLevelMotivoReprovacao() {
        long count = 0;
        if (mProcesso.isMotivosExclusivos())
            count = MotivoReprovacaoLinha.count(MotivoReprovacaoLinha.class, "linha_id = ?", new String[]{mProcesso.getId().toString()});
        else {
            String ids = getProcessosIds();
            count = MotivoReprovacao.count(MotivoReprovacao.class, "vinculado_linha = 0 AND motivo_reprovacao_id is NULL", new String[]{});
            count += MotivoReprovacaoLinha.count(MotivoReprovacaoLinha.class, "linha_id IN (" + ids + ")", new String[]{});
        }
        return count;
    }

    /**
     * Keeps the first reason seen for each id; the output follows HashMap iteration order, not
     * input order, so callers rely on the comparator for sorting.
     */
    private List<MotivoReprovacao> distinct(List<MotivoReprovacao> motivosReprovacaoComDuplicata) {
        List<MotivoReprovacao> motivosReprovacao = new LinkedList<>();
        HashMap<Integer, MotivoReprovacao> hashMotivos = new HashMap<>();

        for (MotivoReprovacao motivo : motivosReprovacaoComDuplicata) {
            if (!hashMotivos.containsKey(motivo.getId())) {
                hashMotivos.put(motivo.getId(), motivo);
            }
        }

        for (MotivoReprovacao motivo : hashMotivos.values()) {
            motivosReprovacao.add(motivo);
        }
        return motivosReprovacao;
    }


    private void callActivityTesteInformaCausa(MotivoReprovacao motivoReprovacao) { //Metodo que abre o dialogo de informar causa.
        mLastCheckedMotivoReprovacao = motivoReprovacao;//Passando o motivo de reprovacao que foi selecionado, e atribuido para a variavel global
        // An empty list is stored even when causes are disabled, so the reason still counts as
        // informed in validation.
        if (!hashMotivoReprovacaoAndCausaSelected.containsKey(motivoReprovacao)) //Checando se ja existe algum motivo informado no map, caso nao existe, inicializa com uma lista vazia
            hashMotivoReprovacaoAndCausaSelected.put(motivoReprovacao, new LinkedList<>());
        // The dialog gets the current causes, whether parent causes may be picked, and whether
        // editing is blocked.
        if (LinhaHelper.isCausasEnabled(mProcesso)) {
            Bundle bundle = new Bundle();
            List<Causa> causasLista = hashMotivoReprovacaoAndCausaSelected.get(motivoReprovacao);
            if (!ListUtils.isEmpty(causasLista)) {
                bundle.putSerializable("causa.lista", (Serializable) causasLista);
            }
            bundle.putBoolean("causa.lista.selecaopai", LinhaHelper.isCausaTopLevelSelectionEnabled(mProcesso));
            bundle.putBoolean("causa.lista.blocked", isUserListBlocked);
            fCausa.setArguments(bundle);
            fCausa.show(getActivity().getSupportFragmentManager(), TesteCausaFragment.class.getName());
        }
    }

    /**
     * The stored causes are replaced only when the result carries a list and a reason is pending;
     * the adapter is refreshed either way so the counter updates.
     */
    private void onActivityResultInformaCausa(Intent data) { //Metodo que recupera o valor que esta sendo informado de causa
        List<Causa> causasList = null;

        if (data != null) {

            if (data.hasExtra("causa.lista")) {
                causasList = (List<Causa>) data.getSerializableExtra("causa.lista");//Pegando as causas recuperadas do dialogo de informar causa
            }

            if (mLastCheckedMotivoReprovacao != null && causasList != null) {
                hashMotivoReprovacaoAndCausaSelected.put(mLastCheckedMotivoReprovacao,causasList);
            }
            getAdapter().notifyDataSetChanged(); //Atualizando o layout da tela
        }
    }

    /**
     * Takes the first recognition alternative only and sets it as the remark of the menu that
     * started dictation.
     */
    private void onSpeechResult(Intent data) {//Metodo que vai receber o tipo de retorno e converter em String
        StringBuilder solucao = new StringBuilder();
        ArrayList<String> result;
        result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if(result.size()>0) {
            solucao.append(result.get(0));

            if(lastSelectedMenuView != null){
                lastSelectedMenuView.setRemark(solucao.toString());
            }
        }
    }

    /**
     * Linear scan over every stored path; the cost grows with the number of selected reasons and
     * path lengths.
     */
    private boolean hasMotivoReprovacaoPathSelected(MotivoReprovacao motivoReprovacao) {
        boolean exists = false;
        for (List<MotivoReprovacao> motivos : hashMotivoReprovacaoPathSelected.values()) {
            if (motivos.contains(motivoReprovacao)) {
                exists = true;
                break;
            }
        }
        return exists;
    }

    /**
     * Example with the rule on: reason A has a remark and one cause, reason B has one cause but no
     * remark, so B makes the result false; with no remarks at all it fails at once.
     */
    public boolean checkDefectWithRemarksRequired() {//Metodo que verifica na configuracao do sistema se a reprovacao exige observacao; caso exija e haja motivos de reprovacao informados, cada motivo precisa ter causas e uma observacao.
        boolean permitir = true;
        if(SystemConfigs.isOnlyReproveWithRemarksEnabled() && !hashMotivoReprovacaoAndCausaSelected.isEmpty()){
            if (hashRemarks.isEmpty()){
                permitir = false;
            }else{
                permitir = true;
                for (MotivoReprovacao motivo : hashMotivoReprovacaoAndCausaSelected.keySet()){
                    boolean comRemarks = (hashRemarks.containsKey(motivo));
                    boolean comCausas = (hashMotivoReprovacaoAndCausaSelected.get(motivo).size() > 0);
                    permitir &= comRemarks & comCausas;
                }
            }
        }
        return permitir;
    }
}
