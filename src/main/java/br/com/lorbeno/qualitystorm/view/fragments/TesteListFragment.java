/*
 * Shows a paged, searchable list of Teste records picked by a view mode, with popup actions to
 * open, delete or copy each one. getData builds a where clause from the paging offset and the
 * mode, then fetches one page ordered by updated_at descending. It stores the oldest updated_at as
 * the next offset, then filters the page in memory by search text and by whether the linked
 * atividade can run. onCreateView sends popup event ids to the open, delete and copy handlers, and
 * these start ActivityIndividualizador or change the database. getData reads viewMode on every
 * call, so a new mode applies from the next load.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.SimpleViewHolder;
import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteViewHolder;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.helpers.AtividadeHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static android.widget.Toast.LENGTH_SHORT;

/**
 * A fragment representing a list of Items.
 */
public class TesteListFragment extends SimpleListFragment<Teste,TesteViewHolder> {

    /**
     * getData matches PENDING, CANCELED, FINISHED and NOT_SYNCED explicitly; any other value,
     * DELETED (2) included, falls into its last branch and lists rows with deleted_at set.
     */
    public final static int VIEW_MODE_PENDING = 0;
    public final static int VIEW_MODE_FINISHED = 1;
    public final static int VIEW_MODE_DELETED = 2;
    public final static int VIEW_MODE_CANCELED = 3;
    public final static int VIEW_MODE_NOT_SYNCED = 4;
    /**
     * Starts as VIEW_MODE_PENDING in the constructor and is read on every getData call.
     */
    private int viewMode;

    public TesteListFragment() {
        super();
        this.viewMode = VIEW_MODE_PENDING;
    }

    public int getViewMode() {
        return viewMode;
    }

    /**
     * Only stores the value; nothing is reloaded here, so the list shows the new mode only after
     * the next data load.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * Pages by timestamp rather than by row number: a null offset loads the newest page, and a
     * non-null offset loads the page of rows strictly older than it.
     */
    @Override
    protected List<Teste> getData(Object search, Object offset) {
        List<Teste> list = new LinkedList<>();

        String whereClause;
        List<String> whereArgs = new LinkedList<>();

        // First page: the only base condition is that updated_at exists, so rows without it never
        // appear in any mode.
        if (offset == null) {
            whereClause = "updated_at is not null ";
        } else {
            // The offset is bound through its toString, which is the updatedAt of the previous
            // page's last row.
            whereClause = "updated_at < ?";
            whereArgs.add(offset.toString());
        }

        boolean deletedMode = false;


        // PENDING and CANCELED bind the status value from the enum, FINISHED writes the codes 1 to
        // 4 straight into the SQL with no argument, and NOT_SYNCED binds "0" against block_synced.
        if (viewMode == VIEW_MODE_PENDING) {
            whereClause = whereClause.concat(" AND status = ?");
            whereArgs.add(Integer.toString(Teste.Status.STATUS_PENDENTE.getValue()));
        } else if (viewMode == VIEW_MODE_CANCELED) {
            whereClause = whereClause.concat(" AND status = ? ");
            whereArgs.add(Integer.toString(Teste.Status.STATUS_CANCELADO.getValue()));
        } else if (viewMode == VIEW_MODE_FINISHED) {
            whereClause = whereClause.concat(" AND status IN (1,2,3,4)");
        } else if (viewMode == VIEW_MODE_NOT_SYNCED) {
            whereClause = whereClause.concat(" AND block_synced = ?");
            whereArgs.add("0");
        } else {
            // Passed to listByWhereClause so the query runs in deleted mode for this branch.
            deletedMode = true;
            whereClause = whereClause.concat(" AND deleted_at IS NOT NULL ");
        }

        // The argument order must follow the order of the ? marks; for example, an offset plus
        // PENDING gives two arguments, offset first and status second.
        String[] array = new String[whereArgs.size()];
        array = whereArgs.toArray(array);

        // Returns at most getPageSize() rows, newest first.
        List<Teste> queryList = Teste.listByWhereClause(
                deletedMode,
                Teste.class, whereClause,
                array,
                "updated_at desc",
                getPageSize());

        // pega a ref para o objeto mais "velho" retornado na lista
        // param: offset, que e' utilizado na clausula 'where' da prox chamada da lista
        if (!queryList.isEmpty()) {
            // Because of the descending order, the last row is the oldest. Its timestamp becomes
            // the next offset before the in-memory filters run, so a page may show fewer rows than
            // the page size, even none, while paging still moves on.
            Teste ref = queryList.get(queryList.size()-1);
            if (ref != null) this.setSearchOffset(ref.getUpdatedAt());
        }

        // Filtra strings manualmente, incluindo elementos que contenham a string de busca
        List<Teste> resultList = queryList.stream()
                .filter((teste) -> {

                    // Null fields become empty strings so the contains checks below never
                    // dereference null; text fields are lowercased, ids are compared as digits.
                    String idStr = teste.getId() != null ? teste.getId().toString() : "";
                    String atividadeIdStr = teste.getAtividadeId() != null ? teste.getAtividadeId().toString() : "";
                    String loteStr = teste.getAgregador() != null ? teste.getAgregador().toLowerCase(Locale.ROOT) : "";
                    String produtoStr = teste.getIndividualizador() != null ? teste.getIndividualizador().toLowerCase(Locale.ROOT) : "";
                    String linhaNomeStr = teste.linha() != null && teste.linha().getNome() != null ? teste.linha().getNome().toLowerCase(Locale.ROOT) : "";
                    String tagNomeStr = teste.flattenTagNames().toLowerCase();
                    String linhaStr = teste.linha() != null ? teste.linha().getStrLinhasParentToRoot().toLowerCase(Locale.ROOT) : "";

                    // A null search keeps every row. Otherwise the row is kept when the search
                    // text is a substring of any of the seven fields; for example, "12" matches id
                    // 123, a lote "ab12" or a line name containing "12".
                    boolean filterCheck = (search == null ||
                            (search != null
                                    && (idStr.contains(search.toString()) || produtoStr.contains(search.toString())
                                        || atividadeIdStr.contains(search.toString()) || loteStr.contains(search.toString())
                                            || linhaNomeStr.contains(search.toString()) || linhaStr.contains(search.toString())
                                            || tagNomeStr.contains(search.toString())
                                    )
                            )
                    );

                    return filterCheck;

                })
                .collect(Collectors.toList());

        // Filtra elementos que nao podem ser executados conforme a atividade vinculada
        resultList = resultList.stream()
                .filter(teste -> {

                    // Tests with no linked atividade are always kept; the rest pass only when
                    // AtividadeHelper.canExecute allows their atividade.
                    if (teste.getAtividadeId() == null) {
                        return true;
                    }

                    // Filtra elementos cuja atividade vinculada nao pode ser executada
                    return AtividadeHelper.canExecute(teste.atividade());
                })
                .collect(Collectors.toList());

        // The result is copied into the LinkedList created at the top.
        list.addAll(resultList);

        return list;

    }

    /**
     * @return retorna a quantidade total de registros
     */
    @Override
    protected long count() {
        // registro podem marcados como 'deletados' sem no entanto serem apagados
        return Teste.count(Teste.class);
    }

    /**
     * Tells the base list which holder type to build for each row.
     */
    @Override
    public Class getHolderClassModel() {
        return TesteViewHolder.class;
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_individualizador_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The popup menu is what produces the event ids handled by the listener below.
        this.getAdapter().setPopupMenuEnabled(true);

        // Event ids: 0 opens the test for editing, 10 deletes it, 20 copies it; any other id is
        // ignored.
        this.getAdapter().addViewItemClickListener((SimpleViewHolder.ViewItemClickListener<Teste>) (view1, item, position, eventId) -> {

            // 0: editar, 10: excluir, 20: copiar
            switch (eventId) {
                case 0:
                    // Cancelled tests are never opened; the user only gets an OK dialog.
                    if (item.isCancelado()) {
                        String title = LabelHelper.getLabel(R.string.fragment_individualizador_title);
                        String buffer = LabelHelper.getLabel(R.string.fragment_individualizador_canceled_message);
                        MessageHelper.okDialog(getContext(), title, buffer);
                    } else {
                        callActivityIndividualizador(view1, item);
                    }
                    break;
                case 10:
                    onDeleteClickEvent(item);
                    break;
                case 20:
                    onCopyClickEvent(view1, item);
                    break;
            }

        });

        return view;
    }

    /**
     * Opens the test only when it has no remote check (null or 0) and the session has permission
     * on the test's linha; every other case ends in the error toast at the bottom.
     */
    private void callActivityIndividualizador(View view, Teste item) {

        Context context = view.getContext();
        AppCompatActivity activity = ((AppCompatActivity) context);

        // O param de #activity length_1 significa se podera ou nao da entrada por opcao de teste
        boolean boolActivity_length_1 = item == null || !item.isEncerrado();

        // Booleano #activity lenght_2 significa se esta no escopo do QStorm
        boolean boolActivity_length_2 = false;

        // With no linha the permission stays false, so the test cannot be opened.
        if (item.linha() != null) {
            boolActivity_length_2 = UserSession.hasPermissionToProcesso(item.linha());
        }

        // For example, a test with remoteCheck 10 skips this block and shows the error toast.
        if (item.getRemoteCheck() == null || item.getRemoteCheck() == 0) {

            if (boolActivity_length_2) {

                Intent it = new Intent(activity, ActivityIndividualizador.class);

                Integer itemLocalId = item.getLocalId();

                it.putExtra("individualizador.teste_local_id", itemLocalId);
                it.putExtra("individualizador.produto", item.getIndividualizador());
                it.putExtra("individualizador.lote", item.getAgregador());
                it.putExtra("individualizador.linhaParent", item.getLinhaId());
                // Creating a new test from the opened screen is allowed only while this test is
                // not encerrado.
                it.putExtra("individualizador.create_teste_enabled", boolActivity_length_1);

                startActivity(it);

                // Returning here keeps the error toast below from showing after a successful
                // launch.
                return;
            }

        }

        String mensagem = LabelHelper.getLabel(getString(R.string.fragment_individualizador_notallowed_message));
        Toasty.error(getContext(), mensagem, LENGTH_SHORT).show();

    }

    /**
     * Starts ActivityIndividualizador in clone mode: the source test is passed under the clone
     * key, updating is disabled and creating is enabled, so a new test is created from the copied
     * fields.
     */
    private void callActivityIndividualizadorForClone(View view, Teste item) {

        Context context = view.getContext();
        AppCompatActivity activity = ((AppCompatActivity) context);

        // Permission for cloning comes from EmpresaHelper, not from the linha check used for
        // editing and deleting.
        boolean canExecute = EmpresaHelper.hasPermissionToClone(item);

        if (canExecute) {

            Intent it = new Intent(activity, ActivityIndividualizador.class);

            Integer itemLocalId = item.getLocalId();

            it.putExtra("individualizador.clone_rti_teste_local_id", itemLocalId);
            it.putExtra("individualizador.produto", item.getIndividualizador());
            it.putExtra("individualizador.lote", item.getAgregador());
            it.putExtra("individualizador.linhaParent", item.getLinhaId());
            it.putExtra("individualizador.update_teste_enabled", false);
            it.putExtra("individualizador.create_teste_enabled", true);

            // Tags are sent only when the test has any; with none, the extra is left out entirely.
            if (!ListUtils.isEmpty(item.tags())) {
                List<String> tagValues = Tag.convertToStringList(item.tags());
                // The cast chooses the Serializable overload of putExtra for the list of tag
                // strings.
                it.putExtra("individualizador.tags", (Serializable) tagValues);
            }

            startActivity(it);

        } else {

            String mensagem = LabelHelper.getLabel(getString(R.string.fragment_individualizador_notallowed_message));
            Toasty.error(getContext(), mensagem, LENGTH_SHORT).show();

        }


    }


    /**
     * Deleting needs permission on the test's linha and no running background user-data service,
     * and the user must confirm in a dialog.
     */
    private void onDeleteClickEvent(Teste item) {
        String mensagem;

        // Verifica se o usuario tem permissao ao processso
        boolean boolCheck = false;

        if (item.linha() != null) {
            boolCheck = UserSession.hasPermissionToProcesso(item.linha());
        }

        if (boolCheck) {

            // utilizado para evitar delete concorrente enquanto a sincronizacao Background esta em execucao
            boolean boolCheck2 = !AppServices.getInstance().getUserDataService().isRunning();

            // While the service runs, an info toast is shown instead and nothing is deleted.
            if (boolCheck2) {

                mensagem = LabelHelper.getLabel(getString(R.string.fragment_individualizador_deletedialog_message));
                MessageHelper.yesNoDialog(getContext(),
                        getString(R.string.fragment_individualizador_deletedialog_title),
                        mensagem,
                        (dialog, id) -> {

                            // Only the positive button deletes; any other answer leaves the record
                            // unchanged.
                            if (id == DialogInterface.BUTTON_POSITIVE) {

                                // caso o registro esteja "local" utiliza o soft mode (que marca como 'deletado'), se estiver sync usa o hard
                                ORMEntity.DeleteMode mode = ORMEntity.DeleteMode.SOFT;

                                // A remoteCheck of 10 selects a hard delete; null or any other
                                // value keeps the soft delete.
                                if (item.getRemoteCheck() != null && item.getRemoteCheck() == 10) {
                                    mode = ORMEntity.DeleteMode.HARD;
                                }

                                // A record already marked deleted is always removed hard; for
                                // example, a soft-deleted test with remoteCheck null goes to HARD
                                // on the second delete.
                                TesteHelper.delete(item, item.isDeleted() ? ORMEntity.DeleteMode.HARD : mode);
                                // Reloads the list so the removed or newly marked row disappears
                                // from the current view mode.
                                updateDataset();
                            }

                        });

            } else {
                Toasty.info(getContext(), getString(R.string.fragment_individualizador_syncrunning_message), LENGTH_SHORT).show();
            }

        } else {

            mensagem = LabelHelper.getLabel(getString(R.string.fragment_individualizador_notallowed_message));
            Toasty.error(getContext(), mensagem, LENGTH_SHORT).show();

        }


    }




    /**
     * Only encerrado tests can be copied; for other tests this action does nothing and shows no
     * message.
     */
    private void onCopyClickEvent(View view, Teste item) {

        if (item.isEncerrado()) {

            String mensagem = LabelHelper.getLabel(getString(R.string.fragment_individualizador_copydialog_message));
            MessageHelper.yesNoDialog(getContext(),
                    getString(R.string.fragment_individualizador_copydialog_title),
                    mensagem,
                    (dialog, id) -> {

                        if (id == DialogInterface.BUTTON_POSITIVE) {

                            // The clone permission is checked only after the user confirms.
                            callActivityIndividualizadorForClone(view, item);

                        }

                    });

        }


    }


    @Override
    public int getLayoutModel() {
        // Layout inflated for each row.
        return R.layout.row_teste;
    }

    /**
     * Tapping a row does nothing; all actions go through the popup menu events.
     */
    @Override
    protected void onListItemClick(View v, Object item, int position) {

    }

}
