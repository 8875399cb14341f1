/*
 * Builds the list of ListaDinamica models the logged user may see, then opens the search screen
 * for the one that is tapped. getData loads every model, or only those whose name contains the
 * query. It keeps the ones ListaDinamicaHelper grants to UserSession's logged user. When a process
 * (Linha) is set, it narrows the result to the lists that process displays. The SimpleListFragment
 * base uses getHolderClassModel, getLayoutModel and getTitle.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.content.Intent;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.helpers.ListaDinamicaHelper;
import br.com.lorbeno.qualitystorm.view.ActivityListaDinamicaSearch;

import java.util.LinkedList;
import java.util.List;

/**
 * List of models, optionally searched by name, restricted to the user permissions.
 * Filter by process instance if exists.
 */
public class ListasDinamicasListFragment extends SimpleListFragment<ListaDinamica, ORMEntitySingleViewHolder> {
    //The process instance to use.
    private Linha processo;

    public Linha getProcesso() {
        return processo;
    }

    public void setProcesso(Linha processo) {
        this.processo = processo;
    }

    @Override
    protected List<ListaDinamica> getData(Object queryObj, Object obj) {
        List<ListaDinamica> filteredList = new LinkedList<>();

        // A null query loads every row; otherwise the query is wrapped in wildcards, so "abc"
        // becomes "%abc%" and matches any name containing it, with results sorted by nome.
        List<ListaDinamica> dataList =  queryObj == null ?
                ListaDinamica.list(ListaDinamica.class) :
                ListaDinamica.listByWhereClause(ListaDinamica.class, "nome LIKE ?",
                        new String[]{ "%" + queryObj + "%" }, "nome", null);

        dataList.forEach(listaDinamica -> {
            if(ListaDinamicaHelper.hasPermission(listaDinamica, UserSession.getLoggedUser())) {
                filteredList.add(listaDinamica);
            }
        });

        // Without a process only the permission check applies.
        if(processo != null){
            List<ListaDinamica> listasExibicao = processo.listasDinamicasExibicao();

            //Keep only the lists displayed by the process.
            filteredList.removeIf(lista -> {
                // Keeps a list only if its id appears among the process lists. For example,
                // permitted ids 1, 2 and 3 with process lists 2 and 5 leave just 2.
                int listaId = lista.getId();
                return !listasExibicao.stream().anyMatch(listaDinamica ->
                        listaId == listaDinamica.getId());
            });
        }

        return filteredList;
    }

    @Override
    protected long count() {
        // Counts every ListaDinamica row, with no search, permission or process filter applied.
        return ListaDinamica.count(ListaDinamica.class);
    }

    @Override
    protected void onListItemClick(View view, Object obj, int position) {
        ListaDinamica listaDinamica = (ListaDinamica) obj;
        final Intent intent = new Intent(getActivity(), ActivityListaDinamicaSearch.class);
        // The search activity reads these two extras by key, so the key strings must match what it
        // expects.
        intent.putExtra("selection.mode", 0);
        intent.putExtra("listaDinamica.id", listaDinamica.getId());
        getActivity().startActivity(intent);
    }

    @Override
    public Class<ORMEntitySingleViewHolder> getHolderClassModel() {
        return ORMEntitySingleViewHolder.class;
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_single;
    }

    @Override
    public String getTitle() {
        return AppBase.getInstance().getResources().getString(R.string.lista_dinamica_title);
    }
}
