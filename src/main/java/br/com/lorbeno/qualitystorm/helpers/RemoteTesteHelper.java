/*
 * Static bridge between local Teste entities and the REST endpoints: it creates, pulls, refreshes
 * and syncs Teste records. Most methods first ask the network service whether the app is
 * connected. When it is not, the pull mode from EmpresaHelper decides the outcome: mode 0
 * (offline) turns it into a RESTOfflineException, and mode 1 (almost offline) counts it as success
 * without contacting the server. After a remote call succeeds, the Teste is read back from the
 * local store by id or by params, not taken from the response. Callers get results through the
 * return value, thrown exceptions, or the CreateTesteIfNotExistsCallback interface, depending on
 * the method.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetContinuarTesteREST;
import br.com.lorbeno.qualitystorm.communication.GetCustomTesteREST;
import br.com.lorbeno.qualitystorm.communication.GetItemTesteThumbREST;
import br.com.lorbeno.qualitystorm.communication.GetTesteBlockREST;
import br.com.lorbeno.qualitystorm.communication.GetTesteConstraintsREST;
import br.com.lorbeno.qualitystorm.communication.GetTestesByParamREST;
import br.com.lorbeno.qualitystorm.communication.PostTestesByParamREST;
import br.com.lorbeno.qualitystorm.communication.dto.TesteConstraintsResult;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.JSONRemoteException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTestesFromRemote;
import br.com.lorbeno.qualitystorm.services.tasks.TaskPostTeste;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class RemoteTesteHelper {

    /*
     * ========================================================================
     * Métodos interfaces públicas para operação com Teste remotos
     * ========================================================================
     */
    public static boolean createTesteIfNotExists(Teste teste, CreateTesteIfNotExistsCallback callback) {

        // A Teste that already has an id counts as existing and never touches the network. Without
        // an id, it is posted when connected. If that fails or there is no connection, the outcome
        // follows the config. With pull enabled, mode 0 yields a RESTOfflineException, mode 1
        // yields true, and any other mode stays false. With pull disabled, the result is true.
        boolean result;
        Exception exception = null;

        if (teste.getId() == null) {

            result = false;
            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                try {
                    result = new TaskPostTeste().createJobPostTeste(teste).forceSync();
                } catch (Exception e) {
                    // This exception is kept even if the mode below later makes result true. In
                    // that case the callback gets onException while the method still returns true.
                    exception = e;
                    QLog.e(RemoteTesteHelper.class, null);
                }
            }
            if (!result) {
                // A configuração está informada para trabalhar OFFLINE?
                if (EmpresaHelper.isPullTestesFromRemoteEnabled()) {
                    int modo = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
                    if (modo == 0) {
                        // A configuração informa para trabalhar OFFLINE.
                        exception = new RESTOfflineException();  //Aviso a ser apresentado ao usuário
                    } else if (modo == 1) {
                        // A configuração informa para trabalhar QUASE OFFLINE.
                        result = true;
                    }
                } else {
                    result = true;
                }
            }
            QLog.d(TaskGetTestesFromRemote.class, "tryCreateTeste=" + result);

        } else {

            // O teste já existe.
            result = true;
        }

        if (callback != null) {
            if (exception != null) {
                // Houve erro
                callback.onException(exception);
            } else {
                // Sem erro
                if (!result) {   //Falhou?
                    if (teste.getId() == null) {
                        int modo = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
                        if (EmpresaHelper.isPullTestesFromRemoteEnabled()) {
                            if (modo == 0) {
                                // Modo OFFLINE: o teste local é descartado
                                TesteHelper.delete(teste, ORMEntity.DeleteMode.HARD);
                                teste = null;
                            }
                        }
                    } else {
                        // O teste recebeu um id durante a tentativa
                        result = true;
                    }
                }
                callback.onComplete(result, teste);
            }
        }

        return result;
    }

    /**
     * The class-level lock stops this method and getTesteByParams from running at the same time.
     * On success, the callback gets the Teste found locally by the given params, not the Teste
     * passed in, and it may be null if nothing matches. A failed remote update becomes a
     * RESTTransferException passed to the callback, not thrown. Offline in a mode other than 0 or
     * 1 returns false without calling the callback at all.
     */
    public static synchronized boolean updateTesteFromRemote(Teste teste, String individualizador, String agregador, int linhaId, Integer produtoId, List<Tag> tags, CreateTesteIfNotExistsCallback callback) {

        boolean result;
        Exception exception = null;

        // The mode is read once up front, but it only matters when there is no connection.
        int modo = EmpresaHelper.getPullTestsFromRemoteModoExecucao();

        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            result = AppServices.getInstance().getUserDataService().updateTesteFromRemote(teste);
            if (!result) {
                exception = new RESTTransferException();
            }
        } else {
            result = false;
            if (modo == 0) {
                // A configuração está informada para trabalhar OFFLINE.
                exception = new RESTOfflineException();  //Aviso a ser apresentado ao usuário
            } else if (modo == 1) {
                // A configuração informa para trabalhar QUASE OFFLINE.
                result = true;
            }
        }

        if (result) {
            // updateTesteFromRemote com sucesso
            Teste novoTeste = Teste.findTesteByParams(individualizador, agregador, linhaId, produtoId, tags);
            if (callback != null) {
                callback.onComplete(result, novoTeste);
            }
        } else if (callback != null) {
            // updateTesteFromRemote com erro
            if (exception != null) {
                callback.onException(exception);
            }
        }

        QLog.d(TaskGetTestesFromRemote.class, "trySyncTeste=" + result);

        return result;
    }

    /**
     * Retorna o Teste pendente no servidor para os parâmetros informados.
     *
     * @param individualizador
     * @param agregador
     * @param linhaId
     * @param produtoId
     * @param tags
     * @return o Teste obtido do servidor, ou null se não houver
     * @throws RESTTransferException
     * @throws RESTOfflineException sem conexão no modo OFFLINE
     */
    public synchronized static Teste getTesteByParams(String individualizador, String agregador, int linhaId, Integer produtoId, List<Tag> tags) throws RESTTransferException, RESTOfflineException {

        // Two requests: first ask whether a pending Teste exists, then fetch it. Without a
        // connection, mode 0 throws RESTOfflineException and any other mode returns null.
        // getPendingTesteByParams checks connectivity again, so a connection lost between the two
        // checks can still throw in mode 0.
        Teste teste;

        int modo = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
        // Existe conectividade
        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            // Verificando se existe uma teste disponivel para pegar
            boolean hasPending = getPendingTesteByParams(individualizador, agregador, linhaId, produtoId, tags);
            if (hasPending) {
                // O servidor diz que existe um teste disponível para pegar
                teste = _getTesteByParams(individualizador, agregador, linhaId, produtoId, tags);
            } else {
                // O servidor diz que não existe um teste disponível para pegar
                teste = null;
            }
        } else {
            // Não existe conectividade
            teste = null;
            if (modo == 0) {
                // A configuração está informada para trabalhar OFFLINE.
                throw new RESTOfflineException();
            }
        }

        return teste;
    }

    private static Teste _getTesteByParams(String individualizador, String agregador, int linhaId, Integer produtoId, List<Tag> tags) throws RESTTransferException, RESTOfflineException {
        if (!AppServices.getInstance().getNetworkService().isAppConnected()) {
            throw new RESTOfflineException();
        }

        // This is the same request as in getPendingTesteByParams, passing the pending status and
        // 1, but with the first flag set to true. On success the Teste is looked up locally by the
        // same params, so it is null if nothing matching is stored.
        boolean result = new GetTestesByParamREST().hasPendingProduto(true, individualizador, agregador, linhaId, Teste.Status.STATUS_PENDENTE.getValue(), 1, produtoId, tags);

        Teste teste = null;
        if (result) {
            teste = Teste.findTesteByParams(individualizador, agregador, linhaId, produtoId, tags);
        }

        QLog.d(TaskGetTestesFromRemote.class, "tryPullTesteByParams=" + result);

        return teste;
    }

    /**
     * Returns false without throwing when offline in any mode other than 0. Callers cannot tell
     * that case apart from "nothing pending".
     */
    public static boolean getPendingTesteByParams(String individualizador, String agregador, int linhaId, Integer produtoId, List<Tag> tags) throws RESTTransferException, RESTOfflineException {
        int modo = EmpresaHelper.getPullTestsFromRemoteModoExecucao();
        boolean hasPending = false;
        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            hasPending = new GetTestesByParamREST().hasPendingProduto(false, individualizador, agregador, linhaId, Teste.Status.STATUS_PENDENTE.getValue(), 1, produtoId, tags);
        } else {
            if (modo == 0) {
                // A configuração está informada para trabalhar OFFLINE.
                throw new RESTOfflineException();
            }
        }
        return hasPending;
    }

    /**
     * Wraps one id and fieldtimestamp pair in a single-element list for GetTesteBlockREST. Unlike
     * the by-params methods, having no connection always throws here, whatever the pull mode.
     */
    public static boolean getTesteByIdAndFieldtimestamp(Integer testeId, long fieldtimestamp, boolean async) throws RESTOfflineException, RESTTransferException {
        boolean result;
        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            Teste.TesteReferencia testeReferencia = new Teste.TesteReferencia();
            testeReferencia.id = testeId;
            testeReferencia.fieldtimestamp = fieldtimestamp;
            List<Teste.TesteReferencia> testeReferenciaList = new LinkedList<>();
            testeReferenciaList.add(testeReferencia);
            GetTesteBlockREST request = new GetTesteBlockREST(testeReferenciaList);
            result = request.execute(async);
        } else {
            // Sem internet
            throw new RESTOfflineException();
        }
        return result;
    }

    /**
     * Returns at once: the work runs on CompletableFuture's default executor, so the callback runs
     * on that pool thread and not on the caller's thread.
     */
    public static void getTesteByIdAndFieldtimestampAsync(int testeId, long fieldtimestamp, boolean async, CreateTesteIfNotExistsCallback callback) {
        CompletableFuture.runAsync(() -> {
            if (!AppServices.getInstance().getNetworkService().isAppConnected()) {
                // Sem internet
                RESTOfflineException exception = new RESTOfflineException();
                QLog.e(RemoteTesteHelper.class, exception);
                if (callback != null) {
                    callback.onException(exception);
                    // The early return sits inside the callback check, so with a null callback the
                    // request is still attempted while offline.
                    return;
                }
            }
            boolean result = false;
            Teste.TesteReferencia testeReferencia = new Teste.TesteReferencia();
            testeReferencia.id = testeId;
            testeReferencia.fieldtimestamp = fieldtimestamp;
            List<Teste.TesteReferencia> testeReferenciaList = new LinkedList<>();
            testeReferenciaList.add(testeReferencia);
            GetTesteBlockREST request = new GetTesteBlockREST(testeReferenciaList);
            try {
                result = request.execute(async);
                Teste teste = null;
                // A false result gives onComplete(false, null). On success, the Teste is read back
                // from the local store by its id.
                if (result) {
                    teste = Teste.findById(Teste.class, testeId);
                }
                if (callback != null) {
                    callback.onComplete(result, teste);
                }
            } catch (Exception e) {
                // This also catches exceptions thrown from inside onComplete, which are then
                // reported through onException.
                QLog.e(RemoteTesteHelper.class, e);
                if (callback != null) {
                    callback.onException(e);
                }
            }

        });
    }

    /**
     * There is no connectivity check here. Note that tags come before produtoId in this parameter
     * list, unlike getTesteByParams.
     */
    public static Teste getCustomTesteByParams(String individualizador, String agregador, int linhaId, List<Tag> tags, Integer produtoId) throws RESTTransferException {
        GetCustomTesteREST request = new GetCustomTesteREST(individualizador, agregador, linhaId, tags, produtoId);
        return request.execute();
    }

    /**
     * Posts the params, then fetches the Teste block by the id and fieldtimestamp in the response,
     * passing true for async, and finally reads the Teste locally. A RESTTransferException from
     * the post propagates. A null response, a false fetch, or any exception during the fetch
     * (offline included, which is logged) returns null.
     */
    public static Teste postTesteByParams(String individualizador, String agregador, int linhaId, List<Tag> tags, Integer produtoId) throws RESTTransferException {
        PostTestesByParamREST.TesteParamResponse response = PostTestesByParamREST.execute(individualizador, agregador, linhaId, tags, produtoId);
        if (response != null) {
            try {
                if (getTesteByIdAndFieldtimestamp(response.getTesteId(), response.getTesteFieldTimestamp(), true)) {
                    // Teste vinculado ao individualizador com sucesso
                    return Teste.findById(Teste.class, response.getTesteId());
                }
            } catch (Exception e) {
                QLog.e(RemoteTesteHelper.class, e);
            }

        }
        return null;
    }

    /**
     * Solicita a imagem de thumbnail ao servidor REST
     *
     * @param itemTesteId
     * @return
     */
    public static boolean getItemTesteThumb(int itemTesteId) {

        // try-with-resources closes the request on every path. Any failure is logged and gives
        // false.
        boolean result = false;

        try (GetItemTesteThumbREST request = new GetItemTesteThumbREST(itemTesteId)) {
            result = request.execute();
        } catch (Exception e) {
            QLog.e(ActivityIndividualizador.class, e);
        }

        return result;
    }

    public static boolean getContinuarTeste(String individualizador, Linha linha) {
        boolean result;

        // No connectivity check is made. The boolean comes straight from the request.
        GetContinuarTesteREST request = new GetContinuarTesteREST();
        result = request.execute(individualizador, linha);

        return result;
    }

    /**
     * Retorna as constraints de um novo Teste baseado nos parâmetros informados.
     *
     * @param individualizador
     * @param agregador
     * @param linhaId
     * @param tags
     * @return
     * @throws RESTTransferException
     * @throws JSONRemoteException
     */
    public static TesteConstraintsResult getCheckTesteConstraintsByParams(String individualizador, String agregador, int linhaId, List<Tag> tags) throws RESTTransferException, JSONRemoteException {
        // Thin wrapper: the connectivity handling and both declared exceptions come from
        // GetTesteConstraintsREST.
        GetTesteConstraintsREST request = new GetTesteConstraintsREST();
        return request.execute(individualizador, agregador, linhaId, tags);
    }

    /**
     * Sincroniza o teste com o servidor
     *
     * @param testeId id do Teste a ser sincronizado
     * @return true - Se sincronizou perfeitamente
     */
    public static boolean syncTeste(int testeId) {
        // An id with no local Teste returns false without any network call.
        Teste teste = Teste.findById(Teste.class, testeId);
        if (teste == null) {
            return false;
        }
        return syncTeste(teste);
    }

    /**
     * Sincroniza o teste com o servidor
     *
     * @param teste Teste a ser sincronizado
     * @return true - Se sincronizou perfeitamente
     */
    public static boolean syncTeste(Teste teste) {
        if (teste == null) {
            return false;
        }
        boolean result;
        // Runs the post job synchronously with no connectivity check or pull-mode handling, unlike
        // createTesteIfNotExists.
        result = new TaskPostTeste().createJobPostTeste(teste).forceSync();
        return result;
    }

    /*
     * ========================================================================
     * Callbacks
     * ========================================================================
     */
    public interface CreateTesteIfNotExistsCallback {
        /**
         * teste may be null even when success is true, for example when the local lookup after a
         * successful update finds nothing.
         */
        void onComplete(boolean success, Teste teste);

        void onException(Exception e);
    }

}
