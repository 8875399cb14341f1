/*
 * Lets the user walk down a tree of Linha records one level at a time and pick a leaf to hand back
 * to the calling activity. mProcesso holds the node whose children are shown, with null meaning
 * the root level, and mProcessoLevel tracks the depth. Item clicks descend and onBackPressed
 * climbs back; each step refreshes the title and calls the inherited updateDataset, which in turn
 * calls count and getData. Each level is built by listProcessosByTreeDepth, which keeps only
 * records the session may access, applies the text filter and sorts by name. findByObject replaces
 * the list with one record found by id or by name.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ProcessosListFragment extends SimpleListFragment<Linha, ORMEntitySingleViewHolder> {

    /**
     * Depth below the root level: raised on each descent, lowered on each back step from a
     * non-root node, and read only by updateTitle to pick the plain title when the current node
     * has no label.
     */
    private int mProcessoLevel = 0;
    /**
     * Current parent node; null shows the root records. It is set from outside through setProcesso
     * or by navigation.
     */
    private Linha mProcesso;

    public Linha getProcesso() {
        return mProcesso;
    }

    public void setProcesso(Linha processo) {
        this.mProcesso = processo;
    }

    @Override
    protected List<Linha> getData(Object textFilter, Object offSetFilter) {
        List<Linha> lst = listProcessosByTreeDepth(mProcesso, textFilter, offSetFilter);
        if(lst != null && !lst.isEmpty()) {
            // The last item's name becomes the search offset that the base class passes to its
            // next paged getData call.
            Linha p = lst.get(lst.size()-1);
            if(p != null) {
                setSearchOffset(p.getNome());
            }
        }
        return lst;
    }

    /**
     * Looks up one record and, if the session may access it, shows it as the only list entry.
     * Returns false when nothing matches or access is denied, and in that case the list is left
     * unchanged.
     */
    public boolean findByObject(Object obj) {
        Linha equipamento = null;
        boolean hasPermission = false;
        List<Linha> lst = new LinkedList<>();
        boolean isNumber = false;
        int id = -1;
        try {
            // Any value whose text parses as an int is treated as an id; otherwise the parse
            // failure is swallowed and the text is used as a name fragment. For example "42" loads
            // id 42, while "42a" searches for names containing "42a".
            id = Integer.parseInt(obj.toString());
            isNumber = true;
        } catch(Exception ex) {
        }

        if(isNumber) {
            equipamento = Linha.findById(Linha.class, id);
            if(equipamento != null) {
                hasPermission = UserSession.hasPermissionToProcesso(equipamento);
            }
        } else {
            // Substring match on nome ordered by ascending id, so among several matches only the
            // one with the smallest id is considered.
            List<Linha> list = Linha.findByWhereClause(Linha.class, "nome like ?", new String[]{"%" + obj.toString() + "%"}, "id", "asc");
            if(!list.isEmpty()) {
                equipamento = list.get(0);
                if(equipamento != null) {
                    hasPermission = UserSession.hasPermissionToProcesso(equipamento);
                }
            }
        }

        if(equipamento != null && hasPermission) {
            lst.add(equipamento);
            // setItems also resets the search offset and makes any pending updateDataset result be
            // discarded.
            setItems(lst);
        }
        return hasPermission;

    }

    @Override
    protected long count() {
        // Counts the direct children of the current node, or the rows with no parent at root;
        // neither the text filter nor permissions apply here. The base class compares this total
        // with the adapter's item count to decide whether more pages remain.
        return mProcesso != null ? Linha.count(Linha.class, "linha_id=?", new String[] {mProcesso.getId().toString()}) : Linha.count(Linha.class, "linha_id is null", new String[0]);
    }

    @Override
    protected void onListItemClick(View view, Object obj, int position) {
        Linha processo = (Linha) obj;
        // Three outcomes: a node with children becomes the new parent level; a leaf without a
        // version shows an error dialog and reloads the same level; any other leaf is returned to
        // the caller.
        if(processo.hasChild()) {
            mProcessoLevel++;
            mProcesso = processo;
            updateTitle();
            updateDataset();
        } else if(!processo.hasVersao()){
            final String title = LabelHelper.getLabel(getString(R.string.fragment_processos_noversion_error_title));
            final String message = LabelHelper.getLabel(getString(R.string.fragment_processos_noversion_error_message));
            MessageHelper.okDialog(getContext(), title, message);
            updateDataset();

        } else {
            mProcesso = processo;
            Intent returnIntent = new Intent();
            // Putting a Linha into the Intent requires it to be Serializable or Parcelable, and
            // the caller reads it back under the key "processo".
            returnIntent.putExtra("processo", mProcesso);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }

    }

    @Override
    public Class<ORMEntitySingleViewHolder> getHolderClassModel() {
        return ORMEntitySingleViewHolder.class;
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_single;
    }

    /**
     * Chooses the title by state. At root it uses the root title. When LabelHelper finds a "#pro"
     * label for the node it uses the labelled title. Below root it otherwise uses the plain title,
     * and in any other case the title stays as it is. setTitle is posted to the UI thread and
     * skipped when the fragment is not attached.
     */
    private void updateTitle() {
        if(mProcesso == null) {
            String mTitlePro = LabelHelper.getLabel(getString(R.string.activity_select_processos_are_title));

            //update title in UI Thread
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setTitle(mTitlePro);
                    }
                });
            }
        } else if(LabelHelper.hasLabel("#pro", mProcesso)) {
            String mTitlePro = LabelHelper.getLabel(getString(R.string.activity_select_processos_pro_title), mProcesso);

            //update title in UI Thread
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setTitle(mTitlePro);
                    }
                });
            }

        } else if(mProcessoLevel > 0) {
            String mTitlePro = LabelHelper.getLabel(getString(R.string.activity_select_processos_pro_title));

            //update title in UI Thread
            if(getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().setTitle(mTitlePro);
                    }
                });
            }

        }
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_processos_title);
    }




    /**
     * Always consumes the back press. At root only the reload happens. Elsewhere it moves to the
     * parent, or straight to root when isInternalParent is true, and lowers the depth.
     */
    @Override
    public boolean onBackPressed() {
        if(mProcesso != null) {
            if(mProcesso.isInternalParent()) {
                mProcesso = null;
            } else {
                mProcesso = mProcesso.linhaParent();
            }
            mProcessoLevel--;
            updateTitle();
        }

        updateDataset();
        return true;
    }

    private void callActivityIndividualizador() {
        Intent intent = new Intent(getContext(), ActivityIndividualizador.class);
        startActivity(intent);
    }

    /**
     * At root the candidates come from findRootLinhasContainIDS with the ids from
     * getLinhasIdsNotAgenda(null); below root they come from the node's linhasContainIDS with the
     * ids for that node. Each candidate must pass the session permission check and, when a filter
     * is set, contain it case-insensitively. Records without a name are dropped whenever a filter
     * is set.
     */
    private List<Linha> listProcessosByTreeDepth(Linha linha, Object textFilter, Object offSetFilter) {
        List<Linha> result = new LinkedList<>();
        if(linha == null) {
            List<Linha> allRootLinhas = Linha.findRootLinhasContainIDS(Linha.getLinhasIdsNotAgenda(null));
            if(allRootLinhas != null && !allRootLinhas.isEmpty()) {
                for(Linha l : allRootLinhas) {
                    if(UserSession.hasPermissionToProcesso(l)) {
                        if(textFilter == null) {
                            result.add(l);
                        } else if(l.getNome() != null && l.getNome().toLowerCase().contains(textFilter.toString().toLowerCase())) {
                            result.add(l);
                        }
                    }
                }
            }
        } else {
            List<Linha> allLinhasDepth = linha.linhasContainIDS(Linha.getLinhasIdsNotAgenda(linha.getId()));
            if(allLinhasDepth != null && !allLinhasDepth.isEmpty()) {
                for(Linha l : allLinhasDepth) {
                    if(UserSession.hasPermissionToProcesso(l)) {
                        if(textFilter == null) {
                            result.add(l);
                        } else if(l.getNome() != null && l.getNome().toLowerCase().contains(textFilter.toString().toLowerCase())) {
                            result.add(l);
                        }

                    }
                }
            }
        }
        if(!ListUtils.isEmpty(result)) {
            // Case-sensitive name order with null names first: for names "b", null, "A" the result
            // is null, "A", "b", since uppercase letters compare before lowercase ones.
            Collections.sort(result, (a,b)->{
                if(a.getNome() != null && b.getNome() != null) {
                    return a.getNome().compareTo(b.getNome());
                }
                else if(a.getNome() != null) return 1;
                return b.getNome() == null ? 0 : -1;
            });
        }
        return result;
    }
}
