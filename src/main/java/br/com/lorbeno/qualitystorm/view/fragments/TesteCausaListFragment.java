/*
 * Lists causes one tree level at a time for the cause picker, with a drill-down stack in
 * mNavigationCausas: an empty stack shows the root level for the current test's line (mProcesso),
 * otherwise the children of the last pushed cause. getData and count take the same branches so the
 * list and its total agree, and an optional text filter narrows either level by name. Clicking
 * drills down or toggles the persisted `selecionado` flag and notifies the OnUpdateListener, which
 * the parent sheet uses to refresh its summary. onBackPressed pops the stack and reports true only
 * at the root, letting the parent decide whether to close.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntityMultipleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.CausaLinha;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.helpers.CausaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import es.dmoral.toasty.Toasty;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

public class TesteCausaListFragment extends SimpleListFragment<Causa, ORMEntityMultipleViewHolder> {

    private OnUpdateListener mListener;
    /**
     * Drill-down stack; the last element is the cause whose children are shown.
     */
    private List<Causa> mNavigationCausas;
    private Linha mProcesso;
    private boolean mIsTopLevelSelectionEnabled;
    /**
     * Dismissed when a level turns out empty.
     */
    private BottomSheetDialogFragment mParentFragment;

    private interface Action {
        int DRILLDOWN = 0;
        int SELECT = 1;
        int UNSELECT = 2;
    }

    /**
     * This constructor leaves mParentFragment null.
     */
    public TesteCausaListFragment() {
        this(null);
    }

    public TesteCausaListFragment(BottomSheetDialogFragment fragment) {
        mParentFragment = fragment;
        mNavigationCausas = new LinkedList<>();
        // The line and its top-level selection setting are read once, from the test in the current
        // UserSession.
        mProcesso = UserSession.getTesteHelper().getTeste().linha();
        mIsTopLevelSelectionEnabled = LinhaHelper.isMotivoReprovacaoTopLevelSelectionEnabled(mProcesso);
    }

    @Override
    public Comparator<Causa> getComparator() {
        // Orders by name case-insensitively via toUpperCase; if either name is null the pair
        // counts as equal.
        return (causa, select) -> {
            if (causa.getNome() != null && select.getNome() != null) {
                return causa.getNome().toUpperCase().compareTo(select.getNome().toUpperCase());
            }
            return 0;
        };
    }

    @Override
    protected List<Causa> getData(Object textFilter, Object offSetFilter) {
        List<Causa> causas;
        // textFilter is the search text. When it is null, the whole current level is listed unfiltered.
        if (textFilter == null) {
            if (getSelectedCausa() == null) {
                causas = getFirstLevelCausas();
            } else {
                causas = Causa.findByWhereClause(
                    Causa.class, "causa_id=?",
                    new String[]{
                        getSelectedCausa().getId().toString()
                    },
                    null, null);
            }
        } else {
            if (getSelectedCausa() == null) {
                causas = getFirstLevelCausas(textFilter.toString());
            } else {
                causas = Causa.findByWhereClause(
                    Causa.class, "causa_id=? AND nome like ? ",
                    new String[]{
                        getSelectedCausa().getId().toString(),
                        "%" + textFilter.toString() + "%"
                    }, null, null);
            }
        }

        // Causes that have children and are not already blocked become blocked when top-level
        // selection is off for the line, so only leaf causes can be picked. The change is only
        // made on these in-memory objects here.
        for (Causa causa : causas) {
            if (!causa.isBloqueado()) {
                if (causa.getChildCount() > 0) {
                    causa.setBloqueado(!mIsTopLevelSelectionEnabled);
                }
            }
        }

        if (mListener != null) {
            mListener.onUpdate();
        }

        // The unfiltered root query can return a cause both as a global root and through a line
        // link, so duplicates are dropped by id.
        List<Causa> distinctList = distinct(causas);

        // Any empty level, root or drilled-down, filtered or not, leads to the sheet closing.
        if (distinctList.isEmpty()) {
            showEmptyList();
        }

        return distinctList;
    }

    private void showEmptyList() {
        // The 500 ms delay posts to the main looper, so the parent is dismissed and the error
        // toast shown after the current load finishes.
        new Handler(getActivity().getMainLooper())
                .postDelayed(
                        () -> {
                            String message = getContext().getString(R.string.fragment_teste_causa_list_empty_message);
                            mParentFragment.dismiss();
                            Toasty
                                    .error(
                                            getActivity(),
                                            message,
                                            Toast.LENGTH_LONG
                                    )
                                    .show();
                        },
                        500
                );
    }

    @Override
    protected long count() {
        long quantidade;

        if (getSelectedCausa() == null) {
            quantidade = countFirstLevelCausas();
        } else {
            // Mirrors the unfiltered child query in getData.
            quantidade = Causa.count(Causa.class, "causa_id = ?", new String[]{Integer.toString(getSelectedCausa().getId().intValue())});
        }

        return quantidade;
    }

    @Override
    public Class<ORMEntityMultipleViewHolder> getHolderClassModel() {
        return ORMEntityMultipleViewHolder.class;
    }

    @Override
    protected void onListItemClick(View view, Object item, int action) {
        Causa causa = (Causa)item;

        switch (action) {
            case Action.DRILLDOWN:
                long count = Causa.count(
                    Causa.class, "causa_id=?",
                    new String[]{causa.getId().toString()});

                // Causes without children are not pushed, so the stack only ever holds causes with
                // at least one child.
                if (count > 0) {
                    mNavigationCausas.add(causa);
                    updateDataset();
                }

                break;

            case Action.SELECT:
                causa.setSelecionado(true);
                // Persisting the flag lets the parent read the selection from storage.
                causa.update();
                if (mListener != null) {
                    mListener.onUpdate();
                }

                break;

            case Action.UNSELECT:
                causa.setSelecionado(false);
                causa.update();
                if (mListener != null) {
                    mListener.onUpdate();
                }

                break;
        }

        if (mListener != null) {
            mListener.onUpdate();
        }
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_causa_title);
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_multiple;
    }

    @Override
    public boolean onBackPressed() {
        // Pops one level and reloads; false tells the parent that back was consumed inside the
        // list.
        if (mNavigationCausas.size() > 0) {
            mNavigationCausas.remove(mNavigationCausas.size() - 1);
            updateDataset();
            return false;
        } else {
            return true;
        }
    }

    public interface OnUpdateListener {
        void onUpdate();
    }

    /**
     * Joins the ids of the line's parent-to-root chain with commas for an SQL IN clause: ids 7 and
     * 3 give ",7,3" and then "7,3". An empty chain yields an empty string.
     */
    private String getProcessosIds() {
        StringBuilder ids = new StringBuilder();
        List<Linha> linhas = mProcesso.getLinhasParentToRoot();

        if (!linhas.isEmpty()) {
            for (Linha linha : linhas) {
                ids.append(",").append(linha.getId());
            }
        }

        if (ids.length() > 0) {
            ids.deleteCharAt(0);
        }

        return ids.toString();
    }

    private Causa getSelectedCausa() {
        if (!mNavigationCausas.isEmpty()) {
            return mNavigationCausas.get(mNavigationCausas.size() - 1);
        }

        return null;
    }

    /**
     * Keeps the first object seen for each id; the result follows HashMap iteration order, not the
     * query order.
     */
    private List<Causa> distinct(List<Causa> list) {
        List<Causa> distinctCauas = new LinkedList<>();
        HashMap<Object, Causa> distinctHash = new HashMap<>();

        for (Causa causa : list) {
            if (!distinctHash.containsKey(causa.getId())) {
                distinctHash.put(causa.getId(), causa);
            }
        }

        for (Causa causa : distinctHash.values()) {
            distinctCauas.add(causa);
        }

        return distinctCauas;
    }

    public void setOnUpdateListener(OnUpdateListener listener) {
        mListener = listener;
    }

    /**
     * With exclusive causes only the root causes linked to this line are used; otherwise global
     * roots not tied to any line (`vinculado_linha=0`, no parent) are combined with roots linked
     * to the line's whole parent-to-root chain.
     */
    private List<Causa> getFirstLevelCausas() {
        List<Causa> causas;

        if (this.mProcesso.isCausasExclusivos()) {
            List<Linha> linhas = new LinkedList<>();
            linhas.add(this.mProcesso);
            causas = new LinkedList<>();
            causas.addAll(CausaLinha.causasRootByProcessoIds(linhas));
        } else {
            causas = Causa.findByWhereClause(
                Causa.class, "vinculado_linha=0 AND causa_id is NULL",
                new String[]{}, null, null);

            causas.addAll(CausaLinha.causasRootByProcessoIds(this.mProcesso.getLinhasParentToRoot()));
        }

        return causas;
    }

    /**
     * Counts the same two sources as getFirstLevelCausas, counting CausaLinha rows instead of the
     * causes they resolve to.
     */
    private long countFirstLevelCausas() {
        long quantidade;

        if (this.mProcesso.isCausasExclusivos()) {
            quantidade = CausaLinha.count(
                CausaLinha.class, "linha_id = ?",
                new String[]{
                    mProcesso.getId().toString()
                });
        } else {
            String procIds = getProcessosIds();
            quantidade = Causa.count(
                Causa.class,
                "vinculado_linha = 0 AND causa_id is NULL",
                new String[]{}
            ) + CausaLinha.count(CausaLinha.class, "linha_id IN (" + procIds + ")", new String[]{});
        }

        return quantidade;
    }

    /**
     * Filtered root level: the global roots are matched with SQL LIKE, while each line link is
     * expanded through CausaHelper.firstLevelPathTree and the resulting causes are matched by a
     * lowercase substring test. With exclusive causes only this line's links are searched.
     */
    private List<Causa> getFirstLevelCausas(String filter) {
        List<Causa> causas = new LinkedList<>();
        List<CausaLinha> causaLinhas;

        if (this.mProcesso.isCausasExclusivos()) {
            causaLinhas = CausaLinha.findByWhereClause(
                CausaLinha.class, "linha_id = ?",
                new String[]{
                    this.mProcesso.getId().toString()
                }, null, null);
        } else {
            causas = Causa.findByWhereClause(
                Causa.class, "vinculado_linha=0 AND causa_id is NULL AND nome like ? ",
                new String[]{
                    "%" + filter.toString() + "%"
                }, null, null);

            String procIds = getProcessosIds();
            causaLinhas = CausaLinha.findByWhereClause(CausaLinha.class, "linha_id IN (" + procIds + ")", new String[]{}, null, null);
        }

        for (CausaLinha causaLinha : causaLinhas) {
            Causa causa = Causa.findById(Causa.class, causaLinha.getCausaId());

            if (causa != null) {
                // Links to disabled, deleted or missing causes are skipped.
                if (!causa.isDisabled() && !causa.isDeleted()) {
                    List<Causa> drilldownCausas = new LinkedList<>();

                    if (CausaHelper.firstLevelPathTree(causa, drilldownCausas)) {
                        List<Causa> causasFiltredListByName = drilldownCausas
                                .stream()
                                .filter(c -> c.getNome().toLowerCase().contains(filter.toString().toLowerCase()))
                                .collect(Collectors.toList());

                        for (Causa causaDrillDown : causasFiltredListByName) {
                            causas.add(causaDrillDown);
                        }
                    }
                }
            }
        }

        return causas;
    }

}
