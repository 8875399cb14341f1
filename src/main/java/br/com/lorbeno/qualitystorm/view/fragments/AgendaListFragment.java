/*
 * Lists the logged-in user's scheduled activities, filtered by a text search and by a view mode
 * that picks a group of status codes, and opens the test screen when one is tapped. getData reads
 * the user's activity links from the database. It drops deleted activities and those whose line is
 * missing, disabled or deleted, matches the filter against several lowercased fields and sorts by
 * start date. A tap is checked against the activity's state and permissions. prepareAtividade then
 * looks for the linked test locally, or fetches it remotely behind a progress dialog, falling back
 * to error dialogs or an offer to open without it. Every successful path ends in
 * callActivityIndividualizador, which fills the Intent from the test when there is one and from
 * the activity otherwise.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.AtividadeViewHolder;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.NoRemoteDataException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.helpers.AtividadeHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.helpers.RemoteTesteHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class AgendaListFragment extends SimpleListFragment<Atividade, AtividadeViewHolder>  {
    /**
     * These mode constants are the only values getData maps to status groups; any other value in
     * mViewMode lists nothing.
     */
    public final static int VIEW_MODE_PENDING = 0;
    public final static int VIEW_MODE_RUNNING = 1;
    public final static int VIEW_MODE_FINISHED = 2;
    public final static int VIEW_MODE_CANCELED = 3;
    private int mViewMode = VIEW_MODE_PENDING;
    public int getViewMode() {
        return mViewMode;
    }

    /**
     * Only stores the mode; the list reflects it the next time getData runs.
     */
    public void setViewMode(int mode) {
        this.mViewMode = mode;
    }
    @Override
    public Comparator<Atividade> getComparator() {
        // Orders by getInicioFim; when either value is null the pair compares as equal.
        return (x, y) -> {
            if(x.getInicioFim() == null || y.getInicioFim() == null) {
                return 0;
            } else {
                return x.getInicioFim().compareTo(y.getInicioFim());
            }
        };
    }

    @Override
    protected List<Atividade> getData(Object filter, Object fieldtimestamp) {
        List<Atividade> atividades = new LinkedList<>();
        List<String> args = new LinkedList<>();
        // Requires a logged-in user; its id is always the first bound argument.
        args.add(Integer.toString(UserSession.getLoggedUser().getId()));
        String whereClause = "user_id = ?";
        if(fieldtimestamp != null) {
            args.add(fieldtimestamp.toString());
            whereClause = "user_id = ? AND created_at > ?";
        }
        final List<AtividadeUser> usuarioAtividades = AtividadeUser.listByWhereClause(AtividadeUser.class, whereClause, args.toArray(new String[0]), "created_at asc", null);
        if(!usuarioAtividades.isEmpty()) {
            for(int i=0;i<usuarioAtividades.size();i++) {
                // Each link is resolved to its activity by id. Links whose activity is missing or
                // marked deleted are skipped, and so are activities whose line is missing,
                // disabled or deleted.
                Atividade atividade = Atividade.findById(Atividade.class, usuarioAtividades.get(i).getAtividadeId());
                if(atividade != null && !atividade.isDeleted()) {
                    Linha linha = atividade.linha();
                    if(linha != null && !linha.isDisabled() && !linha.isDeleted()) {
                        // Each searchable field starts as an empty string, so a missing value
                        // never matches a filter and never causes a failure in the contains test.
                        String atividadeId = "";
                        String atividadeProduto = "";
                        String atividadeAgregador = "";
                        String atividadeLinhaNome = "";
                        String atividadeLinhaParent = "";
                        String atividadeObservacao = "";
                        String atividadeInicio = "";
                        String atividadeFim = "";
                        String atividadeTags = "";
                        if(atividade.getId() != null) atividadeId = atividade.getId().toString();
                        // Fields are lowercased with Locale.ROOT, while the filter's text is used
                        // as given.
                        if(atividade.getProduto() != null) atividadeProduto = atividade.getProduto().toLowerCase(Locale.ROOT);
                        if(atividade.getAgregador() != null) atividadeAgregador = atividade.getAgregador().toLowerCase(Locale.ROOT);
                        if(atividade.linha() != null && atividade.linha().getNome() != null) atividadeLinhaNome = atividade.linha().getNome().toLowerCase(Locale.ROOT);
                        if(atividade.linha() != null) atividadeLinhaParent = atividade.linha().getStrLinhasParentToRoot().toLowerCase(Locale.ROOT);
                        if(atividade.getObservacao() != null) atividadeObservacao = atividade.getObservacao().toLowerCase(Locale.ROOT);
                        atividadeTags = atividade.flattenTagNames().toLowerCase();
                        // Start and end dates are searched in the locale display format, not in
                        // their stored ISO form; a date that does not parse leaves the field
                        // empty.
                        if(atividade.getInicio() != null) {
                            final Date dt = DateUtils.parseDateFromIsoDate(atividade.getInicio());
                            if(dt != null) {
                                atividadeInicio = DateUtils.formatToLocaleDate(dt);
                            }
                        }
                        if(atividade.getFim() != null) {
                            final Date dt = DateUtils.parseDateFromIsoDate(atividade.getFim());
                            if(dt != null) {
                                atividadeFim = DateUtils.formatToLocaleDate(dt);
                            }
                        }
                        // A null filter accepts every activity; otherwise the filter text must
                        // occur as a substring of at least one field.
                        if(filter == null
                                || atividadeId.contains(filter.toString())
                                || atividadeProduto.contains(filter.toString())
                                || atividadeAgregador.contains(filter.toString())
                                || atividadeLinhaNome.contains(filter.toString())
                                || atividadeLinhaParent.contains(filter.toString())
                                || atividadeObservacao.contains(filter.toString())
                                || atividadeInicio.contains(filter.toString())
                                || atividadeFim.contains(filter.toString())
                                || atividadeTags.contains(filter.toString())) {
                            Atividade.AtividadeStatus status = atividade.getAtividadeStatus();
                            // Each view mode shows only its own set of status codes
                            boolean isViewModeActive = false;
                            // For example, status 4 appears only in VIEW_MODE_RUNNING and status 7
                            // only in VIEW_MODE_CANCELED.
                            if(this.mViewMode == VIEW_MODE_PENDING) {
                                isViewModeActive = status.status == 0 || status.status == 2 || status.status == 1;
                            } else if(this.mViewMode == VIEW_MODE_RUNNING) {
                                isViewModeActive = status.status == 3 || status.status == 4;
                            } else if(this.mViewMode == VIEW_MODE_FINISHED) {
                                isViewModeActive = status.status == 5 || status.status == 6;
                            } else if(this.mViewMode == VIEW_MODE_CANCELED) {
                                isViewModeActive = status.status == 7;
                            }
                            if(isViewModeActive) {
                                atividades.add(atividade);
                            }
                        }
                    }
                }
            }
        }
        try {
            // Activities with a start date come first, in ascending date order, and those without
            // one go last. For example, if x is dated and y is not, the result is -1, so x is
            // placed ahead of y.
            atividades.sort((x, y) -> {
                if(x.getInicio() != null && y.getInicio() != null) {
                    return DateUtils.parseDateFromIsoDate(x.getInicio()).compareTo(DateUtils.parseDateFromIsoDate(y.getInicio()));
                } else if(x.getInicio() != null) {
                    return -1;
                } else {
                    return y.getInicio() == null ? 0 : 1;
                }
            });
        } catch (Exception e) {
            // A failure while sorting, such as a start date that does not parse, is logged, and
            // the list is returned in the order it was built.
            QLog.e(AgendaListFragment.class, e);
        }

        return atividades;
    }
    @Override
    protected long count() {
        return Atividade.count(Atividade.class);
    }

    public long countPending() {
        // Delegates to Atividade.countPendingByUserId; a logged user with no id gives 0.
        final Integer loggedUserId = UserSession.getLoggedUser().getId();
        if(loggedUserId != null) {
            return Atividade.countPendingByUserId(loggedUserId);
        } else {
            return 0;
        }
    }

    @Override
    public Class getHolderClassModel() {
        return AtividadeViewHolder.class;
    }

    @Override
    protected void onListItemClick(View view, Object item, int position) {
        final Atividade atividade = (Atividade) item;
        final String dialogTitle = LabelHelper.getLabel(R.string.fragment_atividades_error_title);

        if(atividade.isCancelado()) {
            final String message = LabelHelper.getLabel(R.string.fragment_atividades_error_canceled_message);
            MessageHelper.okDialog(getContext(), dialogTitle, message);
        }
        else if(atividade.isFinalizada()) {
            final String message = LabelHelper.getLabel(R.string.fragment_atividades_error_finished_message);
            final DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openReadonlyTeste(atividade);
                }
            };
            MessageHelper.yesNoDialog(getContext(), dialogTitle, message, listener);
        } else if(atividade.isBloqueado()) {
            final String message = LabelHelper.getLabel(R.string.fragment_atividades_error_blocked_message);
            MessageHelper.okDialog(getContext(), dialogTitle, message);
        } else {
            if(!AtividadeHelper.canExecute(atividade)) {
                final String message = LabelHelper.getLabel(R.string.fragment_atividades_error_notallowed_message);
                MessageHelper.okDialog(getContext(), dialogTitle, message);
            } else {
                prepareAtividade(atividade);
            }
        }
    }

    private void openReadonlyTeste(Atividade atividade) {
        // Looks up the test by the activity's field timestamp. If either id is missing or no local
        // test matches, nothing happens and no message is shown.
        if(atividade.getTesteId() != null && atividade.getTesteFieldtimestamp() != null) {
            final Teste teste = Teste.findByFieldtimestamp(Teste.class, atividade.getTesteFieldtimestamp());
            if (teste != null) {
                callActivityIndividualizador(view, atividade, teste);
            }
        }
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_atividades_title);
    }

    private void prepareAtividade(final Atividade atividade) {
        // There are three outcomes. Without a linked test id and timestamp, the screen opens from
        // the activity alone. If a local test is found by id, the screen opens from that test.
        // Otherwise the test is fetched remotely first.
        if (atividade.getTesteId() != null && atividade.getTesteFieldtimestamp() != null) {
            final int testeRemoteId = atividade.getTesteId();
            final long testeRemoteFieldTimestamp = atividade.getTesteFieldtimestamp();
            final Teste testeRemote = Teste.findById(Teste.class, testeRemoteId);
            if (testeRemote == null) {
                final String progress = LabelHelper.getLabel(getString(R.string.fragment_atividades_dialog_pullingteste_message), atividade.getLinhaId());
                // The progress dialog stays up until one of the callbacks dismisses it on the UI
                // thread.
                final ProgressDialog pDialog = MessageHelper.progressDialog(getActivity(), progress);
                MessageHelper.showDialog((AppCompatActivity) getActivity(), pDialog);

                RemoteTesteHelper.getTesteByIdAndFieldtimestampAsync(testeRemoteId, testeRemoteFieldTimestamp, true, new RemoteTesteHelper.CreateTesteIfNotExistsCallback() {
                    @Override
                    public void onComplete(boolean pRemoteTesteRecovered, Teste pTeste) {
                        // The callback can arrive after the fragment has left its activity;
                        // getActivity() then returns null and the result is dropped.
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        // Posted with runOnUiThread, so the dialogs and the activity start happen
                        // on the main thread whatever thread delivers the callback.
                        activity.runOnUiThread((Runnable) () -> {
                            MessageHelper.dismissDialog(pDialog);
                            if (pRemoteTesteRecovered && pTeste != null) {
                                // A recovered test without an id is removed with a hard delete
                                // before the no-remote-data dialog is shown.
                                if (pTeste.getId() != null) {
                                    callActivityIndividualizador(view, atividade, pTeste);
                                } else {
                                    // Teste details have not been found on remote server
                                    TesteHelper.delete(pTeste, ORMEntity.DeleteMode.HARD);
                                    showDialogException(new NoRemoteDataException());
                                }
                            } else {
                                // O Servidor REST não respondeu ou, não existe um registro com o código informado
                                final int pullTestsFromRemoteModoExecucao = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
                                // When remote pulling is enabled and the execution mode is 0, a
                                // failed fetch is final and an error is shown. Any other
                                // combination lets the user choose to open the activity without
                                // its test.
                                if (EmpresaHelper.isPullTestesFromRemoteEnabled() && pullTestsFromRemoteModoExecucao == 0) {
                                    showDialogException(new RESTTransferException());
                                } else {
                                    showDialogForceOpen(atividade);
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(Exception e) {
                        final Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        activity.runOnUiThread((Runnable) () -> {
                            MessageHelper.dismissDialog(pDialog);
                            QLog.e(AgendaListFragment.class, e);
                            final int pullTestsFromRemoteModoExecucao = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
                            // Same rule as a fetch that returns nothing, but here the dialog text
                            // follows the type of the thrown exception.
                            if (EmpresaHelper.isPullTestesFromRemoteEnabled() && pullTestsFromRemoteModoExecucao == 0) {
                                showDialogException(e);
                            } else {
                                showDialogForceOpen(atividade);
                            }
                        });
                    }
                });
            } else {
                callActivityIndividualizador(view, atividade, testeRemote);
            }
        } else {
            callActivityIndividualizador(view, atividade, null);
        }
    }

    private void showDialogException(Exception e) {
        // Maps the exception type to a message; unlisted types, and null, get the general message.
        String content;
        if(e instanceof RESTOfflineException) {
            content = getString(R.string.fragment_atividades_error_offline_message);
        } else if(e instanceof RESTTransferException) {
            content = getString(R.string.fragment_atividades_error_datatransfer_message);
        } else if(e instanceof NoRemoteDataException) {
            content = getString(R.string.fragment_atividades_error_teste_completed_message);
        } else {
            content = getString(R.string.fragment_atividades_error_general_message);
        }
        MessageHelper.okDialog(getContext(), getString(R.string.fragment_atividades_error_title), content);
    }

    private void showDialogForceOpen(final Atividade atividade) {
        // Asks whether to open anyway; the line id is filled into the message label. Yes opens the
        // screen with no test, so produto, lote, line and tags come from the activity.
        final int linhaId = atividade.getLinhaId();
        final String message = LabelHelper.getLabel(getString(R.string.fragment_atividades_error_offline_allowed), linhaId);
        final String dialogTitle = getString(R.string.fragment_atividades_error_title);
        DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                callActivityIndividualizador(view, atividade, null);
            }
        };
        MessageHelper.yesNoDialog(getContext(), dialogTitle, message, listener);
    }

    private void callActivityIndividualizador(View view, final Atividade atividade, final Teste teste) {

        // The activity's pending notification is cancelled before the screen opens.
        if(atividade.getIdNotificacao() != null) {
            AppNotification.getInstance().cancelNotification(atividade.getIdNotificacao());
        }

        // The context comes from the view that was passed in and is cast, so that view must belong
        // to an AppCompatActivity.
        final AppCompatActivity cContext = (AppCompatActivity) view.getContext();
        final Intent intent = new Intent(cContext, ActivityIndividualizador.class);
        intent.putExtra("individualizador.atividade", atividade.getId());
        // Each value comes from the test when one is given and from the activity otherwise. For
        // example, the line extra is teste.getLinhaId() with a test and atividade.getLinhaId()
        // without one.
        intent.putExtra("individualizador.produto", teste == null ? atividade.getProduto() : teste.getIndividualizador());
        intent.putExtra("individualizador.lote", teste == null ? atividade.getAgregador() : teste.getAgregador());
        intent.putExtra("individualizador.linhaParent", teste == null ? atividade.getLinhaId() : teste.getLinhaId());
        // Tags are converted to a list of strings and cast to Serializable so they fit in an
        // Intent extra.
        intent.putExtra("individualizador.tags", teste == null ? (Serializable) Tag.convertToStringList(atividade.tags()) : (Serializable) Tag.convertToStringList(teste.tags()));
        intent.putExtra("individualizador.somente_leitura", true);
        // Only when a test is known are its local id and create_teste_enabled=false added.
        if(teste != null) {
            intent.putExtra("individualizador.teste_local_id", teste.getLocalId());
            intent.putExtra("individualizador.create_teste_enabled", false);
        }
        startActivity(intent);
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_atividade;
    }
}
