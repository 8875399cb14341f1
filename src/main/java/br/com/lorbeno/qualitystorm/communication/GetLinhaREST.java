/*
 * Downloads "Linha" definitions from the REST service and turns each returned JSON object into ORM
 * entities, then stores and checks them. The full sync, execute(withData, listener), starts a
 * one-second progress timer. It picks a changes-only request when the logged user has an update
 * timestamp, or otherwise a paged request for everything. Each JSON object is processed
 * concurrently by processBlock, which fills a sorted map of Linha and several synchronized lists
 * that saveBuffers then writes in batches. After storing, checkStoringIntegrity validates item
 * counts, requestLinhaTreeRelationships fetches trees for Linhas without a parent, and the user's
 * timestamp is updated only if every stage succeeded. The buffers are shared by the calling
 * thread, the worker tasks and the timer, so resetBuffers runs before each fetch and again between
 * storing and the tree fetch.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.communication.base.RESTProgressListener;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.AgregadorPredefinido;
import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.CausaLinha;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.IndividualizadorPredefinido;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.UserLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all per-run state in instance fields: buffers, progress counters, the current step and the
 * timer. The calling thread, the worker tasks and the progress timer thread all read and write
 * these fields.
 */
public class GetLinhaREST {
    /**
     * Integer codes the server sends for tri-state settings. parseLinha maps the INHERITED code to
     * null and the other codes to true or false. The inherited code is 0 for some settings and 2
     * for others, so each field must be compared against its own constant.
     */
    private static final int CANCELAMENTO_ATIVIDADES_INHERITED = 0;
    private static final int CANCELAMENTO_ATIVIDADES_ENABLED = 1;
    private static final int ASSINATURA_OBRIGATORIA_INHERITED = 2;
    private static final int CAUSA_INHERITED = 2;
    private static final int EXPANDABLE_TESTE_LIST_INHERITED = 2;
    private static final int MOTIVO_REPROVACAO_TOP_SELECTION_INHERITED = 2;
    private static final int CAUSA_TOP_SELECTION_INHERITED = 2;
    private static final int LIMITE_SIMULTANEO_EXECUCAO_POR_USUARIO_INHERITED = 0;
    private static final int LIMITE_SIMULTANEO_EXECUCAO_POR_USUARIO_ENABLED = 1;
    /**
     * For limite_fotos, 0 means null (inherited) and 1 means true. Any other code, including 2,
     * means false.
     */
    private static final int PHOTO_LIMIT_INHERITED = 0;
    private static final int PHOTO_LIMIT_ENABLED = 1;
    private static final int PHOTO_LIMIT_DISABLED = 2;

    private static final String URL_GET_LINHAS = "get_linhas";
    private static final String URL_GET_LINHAS_TREE_BY_BLOCK = "get_linhas_tree_by_block";

    /**
     * Fires notifyProgress once per second on its own thread. It is created in initProcessorEngine
     * and stopped in stopProcessorEngine.
     */
    private Timer tmrProgress;
    private RESTProgressListener mProgressListener;
    /**
     * The current phase. It is written by the sync thread and read by the timer thread to label
     * each progress report.
     */
    private GetLinhaREST.Step mMessageProgress;
    /**
     * Progress counter that concurrent worker tasks increment. setProgressValue replaces the
     * object instead of resetting it. Every increment reads the field at that moment, so it always
     * hits the current instance.
     */
    private AtomicInteger mMessageProgressValue = new AtomicInteger(0);
    /**
     * Denominator reported with the progress. It starts at 100, grows by each page size in
     * first-time mode, and is replaced via setMaximumProgressValue in later phases.
     */
    private int mMessageProgressTotalValue = 100;
    /**
     * Four-thread pool used only by the changes path. The first-time path and the tree fetch run
     * their tasks on CompletableFuture's common pool instead.
     */
    private ProcessorEngine processorEngine = ProcessorEngine.newMultiThreadPool(4);
    /**
     * Read once when the instance is built. It is passed as the overwrite argument to processBlock
     * on the first-time and tree-fetch paths; the changes path passes true.
     */
    private Boolean mOverwrite = ORMHelper.wasDatabaseChanged();

    /**
     * Parsed Linhas keyed by id in ascending order. parseLinha puts into it, so a repeated id
     * keeps only the last parsed Linha. Iterating a synchronizedSortedMap needs a manual lock on
     * the map, which is why resetBuffers and saveBuffers synchronize on it.
     */
    private SortedMap<Integer, Linha> sortedMapOfOrmLinhas = Collections.synchronizedSortedMap(new TreeMap<Integer, Linha>((o1, o2) -> {
        if (o1.intValue() == o2.intValue()) {
            return 0;
        } else {
            return o1.intValue() < o2.intValue() ? -1 : 1;
        }
    }));

    /**
     * Entities waiting for saveBuffers, appended concurrently by the parse methods. Duplicates are
     * not filtered, so an entity that appears in two blocks is queued twice.
     */
    private List<IndividualizadorPredefinido> listOfOrmIndividualizadorPreDefToSave = Collections.synchronizedList(new LinkedList());
    private List<AgregadorPredefinido> listOfOrmAgregadorPreDefToSave = Collections.synchronizedList(new LinkedList());
    private List<UserLinha> listOfOrmUserLinhaToSave = Collections.synchronizedList(new LinkedList());
    private List<ItemTeste> listOfOrmItemTesteToSave = Collections.synchronizedList(new LinkedList());
    private List<Bloco> listOfOrmBlocoToSave = Collections.synchronizedList(new LinkedList());
    private List<CausaLinha> listOfOrmCausaLinhaToSave = Collections.synchronizedList(new LinkedList());

    /**
     * Only starts the timer. It is a daemon timer, so it cannot keep the process alive; the first
     * tick comes after one second, then one tick per second.
     */
    private void initProcessorEngine() {
        this.tmrProgress = new Timer(true);
        this.tmrProgress.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                GetLinhaREST.this.notifyProgress();
            }
        }, 1000L, 1000L);
    }

    /**
     * Cancels pending pool tasks and shuts the pool down, then purges and cancels the timer so its
     * thread ends. The null check covers a timer that was never started.
     */
    private void stopProcessorEngine() {
        this.processorEngine.cancelAllTasks();
        this.processorEngine.shutdown();
        if (this.tmrProgress != null) {
            this.tmrProgress.purge();
            this.tmrProgress.cancel();
        }

    }

    /**
     * Fetches and saves the tree of a single Linha id without a listener or timer. The buffers are
     * cleared first so that only this tree is saved.
     */
    public boolean execute(int linhaId) {
        this.resetBuffers();
        return this.requestLinhaTreeRelationships(List.of(linhaId));
    }

    /**
     * Returns true only when fetching, storing, the integrity check and any tree fetch all
     * succeed. Any Exception thrown inside the try is swallowed and the method returns false. The
     * pool and timer are stopped after the try in both cases.
     */
    public boolean execute(boolean withData, RESTProgressListener listener) {
        this.mProgressListener = listener;
        this.initProcessorEngine();
        this.resetBuffers();
        boolean success = false;

        try {
            boolean ok = false;
            // The stored timestamp decides the mode. It is written at the end of a successful run,
            // so a user's first run, or any run after a failed first run, takes the paged full
            // path.
            if (UserSession.getLoggedUser().hasAtualizacaoLinhaTimestamp()) {
                this.mMessageProgress = GetLinhaREST.Step.REQUESTING_CHANGES;
                // Futures are collected inside the callback and awaited after requestChangedLinhas
                // returns. A task that fails is logged and does not change ok.
                List<Future<Boolean>> futures = new LinkedList();
                ok = this.requestChangedLinhas(withData, (jsonObjects) -> {

                    for (JSONObject jsonObject : jsonObjects) {
                        // The result of processBlock is discarded, so a block that fails to parse
                        // still counts toward progress and does not fail the run.
                        futures.add(processorEngine.submit(() -> {
                            GetLinhaREST.this.processBlock(true, jsonObject);
                            GetLinhaREST.this.incrementProgressValue();
                            return true;
                        }));
                    }
                });
                // Waits for every task, because saveBuffers reads the buffers these tasks fill.
                futures.forEach((future) -> {

                    try {
                        future.get();
                    } catch (Exception e) {
                        QLog.e(GetLinhaREST.class, e);
                    }

                });
            } else {
                this.mMessageProgress = GetLinhaREST.Step.REQUESTING_FIRST_TIME;
                // requestAllLinhas calls this callback once per page on the same thread. Each page
                // is fully processed and awaited before the next page is requested.
                ok = this.requestAllLinhas(withData, (jsonObjects) -> {

                    // Grows the total by the page size. Example: the first page has 50 objects, so
                    // the total goes from 100 to 150 while the counter climbs to 50.
                    this.mMessageProgressTotalValue += jsonObjects.size();
                    List<Future<Boolean>> futures2 = new LinkedList();
                    for (JSONObject jsonObject : jsonObjects) {
                        // Runs on the common pool, not processorEngine, so the four-thread limit
                        // does not apply here.
                        futures2.add(CompletableFuture.supplyAsync(() -> {
                            GetLinhaREST.this.processBlock(this.mOverwrite, jsonObject);
                            GetLinhaREST.this.incrementProgressValue();
                            return true;
                        }));
                    }
                    futures2.forEach((future) -> {

                        try {
                            future.get();
                        } catch (Exception e) {
                            QLog.e(GetLinhaREST.class, e);
                        }

                    });

                });
            }

            if (ok) {
                this.mMessageProgress = GetLinhaREST.Step.PROCESSING;
                if (ok) {
                    this.mMessageProgress = GetLinhaREST.Step.STORING;
                    this.setProgressValue(0);
                    // Sets the total to the sum of all buffer sizes, so the processed counts that
                    // saveBuffers reports add up to it. Example: 10 Linhas, 30 blocos and 200 item
                    // testes give a total of 240.
                    this.setMaximumProgressValue(this.sortedMapOfOrmLinhas.size() + this.listOfOrmBlocoToSave.size() + this.listOfOrmIndividualizadorPreDefToSave.size() + this.listOfOrmAgregadorPreDefToSave.size() + this.listOfOrmUserLinhaToSave.size() + this.listOfOrmItemTesteToSave.size() + this.listOfOrmCausaLinhaToSave.size());
                    // Adds each processed count reported by the batch writer to the counter.
                    this.saveBuffers((processed, total) -> {
                        this.incrementProgressValue(processed);
                    });
                    // Clears the buffers after saving. requestLinhaTreeRelationships skips ids
                    // already in the map and calls saveBuffers again, so without this it would
                    // skip fresh ids and write this run's entities a second time.
                    this.resetBuffers();
                    this.mMessageProgress = GetLinhaREST.Step.INTEGRITY_CHECKING;
                    this.setProgressValue(0);
                    // A false result means every Linha row was deleted. The tree fetch and the
                    // timestamp update are then skipped.
                    ok = this.checkStoringIntegrity();
                    if (ok) {
                        List<Integer> linhasWithoutParent = LinhaHelper.getLinhasWithoutParent();
                        if (!linhasWithoutParent.isEmpty()) {
                            this.mMessageProgress = Step.ADDITIONAL_INFO;
                            this.setProgressValue(0);
                            // The tree fetch result decides ok. The disabled and deleted marking
                            // on the next line runs regardless of that result.
                            ok = this.requestLinhaTreeRelationships(linhasWithoutParent);
                            this.updateDisabledAtAndDeletedAtLinhaTreeRelationships(linhasWithoutParent);
                        }
                    }

                    if (ok) {
                        User user = UserSession.getLoggedUser();
                        if (user != null) {
                            // Recording the time here means the next run takes the changes path.
                            user.setAtualizacaoLinhaTimestamp(System.currentTimeMillis());
                            user.updateOnlyData();
                        }
                    }

                    success = ok;
                }
            }
        } catch (Exception e) {
        }

        // Reached after the try completes or after any Exception it threw, so the pool and timer
        // are shut down before every return.
        this.stopProcessorEngine();
        return success;
    }

    /**
     * The map is cleared under its own lock to match saveBuffers. The lists' clear is already
     * synchronized by the wrappers.
     */
    private void resetBuffers() {
        synchronized(this.sortedMapOfOrmLinhas) {
            this.sortedMapOfOrmLinhas.clear();
        }

        this.listOfOrmBlocoToSave.clear();
        this.listOfOrmIndividualizadorPreDefToSave.clear();
        this.listOfOrmAgregadorPreDefToSave.clear();
        this.listOfOrmUserLinhaToSave.clear();
        this.listOfOrmItemTesteToSave.clear();
        this.listOfOrmCausaLinhaToSave.clear();
    }

    /**
     * Writes Linhas first and then each child list as a separate batch, all with the same
     * listener, which may be null. The map values are copied to a list under the map's lock, so a
     * concurrent put cannot break the iteration.
     */
    private void saveBuffers(ORMManager.OrmTransactionProgressUpdateListener listener) {
        synchronized(this.sortedMapOfOrmLinhas) {
            ORMManager.getInstance().insertOrUpdateBatch(new LinkedList(this.sortedMapOfOrmLinhas.values()), listener);
        }

        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmBlocoToSave, listener);
        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmIndividualizadorPreDefToSave, listener);
        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmAgregadorPreDefToSave, listener);
        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmUserLinhaToSave, listener);
        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmItemTesteToSave, listener);
        ORMManager.getInstance().insertOrUpdateBatch(this.listOfOrmCausaLinhaToSave, listener);
    }

    /**
     * Pages through the full list. It starts at last_id 0, and each page's last object's id
     * becomes the next last_id. Paging stops when nextId is 0 or less: after a null response, an
     * empty page, a last object without an id, or a callback exception. Example: ids 1 to 50 lead
     * to a request with last_id 50; an empty next page ends the loop with ok true. ok is reset
     * each pass, so only the final pass decides the result.
     */
    private boolean requestAllLinhas(boolean withData, RequestLinhasByBlockListener listener) {
        int nextId = 0;

        boolean ok;
        do {
            ok = true;
            String response = this.requestAllLinhasREST(withData, nextId, false, true);
            // Defaulting to -1 makes every early exit from this pass end the loop.
            nextId = -1;
            if (response != null) {
                List<JSONObject> list = this.convertJsonResponseToList(response);
                if (ListUtils.isEmpty(list)) {
                    // In a do-while, continue jumps to the condition, which is false here because
                    // nextId is -1.
                    continue;
                }

                JSONObject jsonObject = list.get(list.size() - 1);

                try {
                    // A last object without an id yields -1. This page is still handled, but
                    // paging ends afterwards.
                    int lastId = jsonObject.has("id") ? jsonObject.getInt("id") : -1;
                    if (list != null && listener != null) {
                        // If the callback throws, nextId stays -1 and ok becomes false, so paging
                        // stops with a failure.
                        listener.onReceiveJSONLinhaList(list);
                    }
                    // Only page further once the current page was handled
                    nextId = lastId;
                } catch (Exception e) {
                    QLog.e(GetLinhaREST.class, e);
                    ok = false;
                }

                continue;
            }

            // Reached only when the response is null.
            ok = false;
        } while(nextId > 0);

        return ok;
    }

    /**
     * Sends one request with the timestamp parameters and no paging. It returns true whenever a
     * response arrives, even if the list is empty or null. It returns false on a null response or
     * when the callback throws.
     */
    private boolean requestChangedLinhas(boolean withData, RequestLinhasByBlockListener listener) {
        boolean success = false;
        String response = this.requestAllLinhasREST(withData, 0, true, false);
        if (response != null) {
            List<JSONObject> list = this.convertJsonResponseToList(response);
            if (!ListUtils.isEmpty(list)) {
                if (list != null && listener != null) {
                    try {
                        listener.onReceiveJSONLinhaList(list);
                    } catch (Exception e) {
                        QLog.e(GetLinhaREST.class, e);
                        return success;
                    }
                }
            }

            success = true;
        }

        return success;
    }

    /**
     * Requests the tree of one Linha. The body parameter "linhas" is a JSON array holding a single
     * object with the id as a string; for example, id 7 gives [{"id":"7"}]. A timestamp is added
     * only when the Linha exists locally and LinhaHelper.hasData accepts it. The success rules
     * match requestChangedLinhas.
     */
    private boolean requestTreeLinhaREST(int linhaId, RequestLinhasByBlockListener listener) {
        List<RESTParam> params = new ArrayList();
        JSONArray linhaIds = new JSONArray();
        Linha linha = Linha.findById(Linha.class, linhaId);
        boolean success = false;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", Integer.toString(linhaId));
            linhaIds.put(jsonObject);
        } catch (JSONException e) {
            QLog.e(GetLinhaREST.class, e);
            return false;
        }

        RESTParam linhasParam = new RESTParam("linhas", linhaIds.toString());
        params.add(linhasParam);
        if (linha != null && LinhaHelper.hasData(linha)) {
            // Converts the stored updated_at ISO text to epoch milliseconds for the timestamp
            // parameter.
            Long timestamp = DateUtils.parseDateFromIsoDateTime(linha.getUpdatedAt()).getTime();
            RESTParam timestampParam = new RESTParam("timestamp", Long.toString(timestamp));
            params.add(timestampParam);
        }

        // The timeout is four times the configured network timeout, as in requestAllLinhasREST.
        String response = RESTApi.RESTBuilder.newBuilder().uri("get_linhas_tree_by_block").encode(false).formParamsBody(params).timeout(AppPreferences.getNetworkTimeout() * 4).build().readString();
        if (response != null) {
            List<JSONObject> blocks = this.convertJsonResponseToList(response);
            if (!ListUtils.isEmpty(blocks) && blocks != null && listener != null) {
                try {
                    listener.onReceiveJSONLinhaList(blocks);
                } catch (Exception e) {
                    QLog.e(GetLinhaREST.class, e);
                    return success;
                }
            }

            success = true;
        }

        return success;
    }

    /**
     * Builds the form parameters for get_linhas and returns the raw response, which may be null.
     * The timestamp, with_disabled and with_trashed parameters go together, only when
     * withTimestamp is set and a stored timestamp exists. user_id is sent only when a user is
     * logged in. last_id and limit are sent only when withBlocks is set. Example: the first-time
     * call (true, 0, false, true) sends user_id, last_id=0, limit, with_causa_linha=false and
     * with_data=true.
     */
    private String requestAllLinhasREST(boolean withData, int lastId, boolean withTimestamp, boolean withBlocks) {
        int linhasLimit = AppPreferences.getMaxBlocksForRemoteUpdating();
        List<RESTParam> params = new ArrayList();
        if (withTimestamp) {
            Long timestamp = LinhaHelper.getMaxLinhaUpdatedAtTimestampByUser(UserSession.getLoggedUser());
            // With no stored timestamp, the changes request goes out with no timestamp parameters
            // at all.
            if (timestamp != null) {
                RESTParam paramTimestamp = new RESTParam("timestamp", Long.toString(timestamp));
                params.add(paramTimestamp);
                RESTParam paramWithDisabled = new RESTParam("with_disabled", Boolean.toString(true));
                params.add(paramWithDisabled);
                RESTParam paramWithTrashed = new RESTParam("with_trashed", Boolean.toString(true));
                params.add(paramWithTrashed);
            }
        }

        Integer userId = null;
        if (UserSession.hasUserLogged()) {
            userId = UserSession.getLoggedUser().getId();
        }

        if (userId != null) {
            RESTParam paramUserId = new RESTParam("user_id", userId.toString());
            params.add(paramUserId);
        }

        if (withBlocks) {
            RESTParam paramlastId = new RESTParam("last_id", Integer.toString(lastId));
            params.add(paramlastId);
            RESTParam paramLimitNumberBlocks = new RESTParam("limit", Integer.toString(linhasLimit));
            params.add(paramLimitNumberBlocks);
        }

        RESTParam paramWithCausaLinha = new RESTParam("with_causa_linha", Boolean.toString(false));
        params.add(paramWithCausaLinha);
        RESTParam paramWithData = new RESTParam("with_data", Boolean.toString(withData));
        params.add(paramWithData);
        return RESTApi.RESTBuilder.newBuilder().uri("get_linhas").formParamsBody(params).timeout(AppPreferences.getNetworkTimeout() * 4).build().readString();
    }

    /**
     * Atomic so that concurrent worker tasks do not lose increments.
     */
    private void incrementProgressValue() {
        this.mMessageProgressValue.incrementAndGet();
    }

    private void incrementProgressValue(int inc) {
        this.mMessageProgressValue.addAndGet(inc);
    }

    /**
     * Swaps in a new counter instead of setting the old one to the value.
     */
    private void setProgressValue(int value) {
        this.mMessageProgressValue = new AtomicInteger(value);
    }

    /**
     * A non-positive value falls back to 100, so listeners never receive a total of zero. Example:
     * no Linhas to check gives 0, which becomes 100.
     */
    private void setMaximumProgressValue(int value) {
        if (value > 0) {
            this.mMessageProgressTotalValue = value;
        } else {
            this.mMessageProgressTotalValue = 100;
        }

    }

    /**
     * Runs on the timer thread. It reports the current step's ordinal, the total and the counter.
     * A null step, which is possible before the first assignment, is reported as
     * REQUESTING_FIRST_TIME.
     */
    private void notifyProgress() {
        int index = this.mMessageProgressValue.get();
        GetLinhaREST.Step step = Step.REQUESTING_FIRST_TIME;
        if (this.mMessageProgress != Step.REQUESTING_FIRST_TIME) {
            if (this.mMessageProgress == Step.REQUESTING_CHANGES) {
                step = Step.REQUESTING_CHANGES;
            } else if (this.mMessageProgress == Step.PROCESSING) {
                step = Step.PROCESSING;
            } else if (this.mMessageProgress == Step.STORING) {
                step = Step.STORING;
            } else if (this.mMessageProgress == Step.INTEGRITY_CHECKING) {
                step = Step.INTEGRITY_CHECKING;
            } else if (this.mMessageProgress == Step.ADDITIONAL_INFO) {
                step = Step.ADDITIONAL_INFO;
            }
        }

        // Listener exceptions are caught because an exception that escapes a java.util.Timer task
        // ends the timer thread, and progress reports would stop.
        if (this.mProgressListener != null) {
            try {
                // The step number is the enum ordinal; for example, STORING is sent as 3.
                this.mProgressListener.onProgress(step.ordinal(), this.mMessageProgressTotalValue, index, null);
            } catch (Exception e) {
                QLog.e(GetLinhaREST.class, e);
            }
        }

    }

    /**
     * Returns null when the parser reports a remote error or holds no array. Otherwise it returns
     * the array's elements in order. Elements that are not JSON objects are logged and skipped, so
     * the list can be shorter than the array.
     */
    private List<JSONObject> convertJsonResponseToList(String response) {
        JSONParser responseParser = new JSONParser(response);
        if (responseParser.hasRemoteError()) {
            return null;
        } else {
            List<JSONObject> list = null;
            if (responseParser.getJSONArray() != null) {
                int length = responseParser.getJSONArray().length();
                list = new LinkedList();

                for(int i = 0; i < length; ++i) {
                    try {
                        JSONObject jsonObject = responseParser.getJSONArray().getJSONObject(i);
                        if (list != null) {
                            list.add(jsonObject);
                        }
                    } catch (Exception e) {
                        QLog.e(GetLinhaREST.class, e);
                    }
                }
            }

            return list;
        }
    }

    /**
     * Returns true without checking when EmpresaHelper reports its pull-from-remote and online
     * mode. Otherwise it checks each Linha whose sincronizar flag is "1", which parseLinha sets on
     * every parsed Linha. Checked Linhas without a version, or whose stored item count matches the
     * expected counter, get the flag cleared and saved. Any mismatch fails the whole check.
     */
    private boolean checkStoringIntegrity() {
        if (EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled()) {
            return true;
        } else {
            List<Linha> incompletedLinhas = new LinkedList();
            // Arguments are the value and then the column, the same order used for linha_id
            // further down.
            List<Linha> linhas = Linha.findByValue(Linha.class, "1", "sincronizar");
            this.setMaximumProgressValue(linhas.size());
            if (!ListUtils.isEmpty(linhas)) {
                for (Linha linha : linhas) {
                    this.incrementProgressValue();
                    if (linha.hasVersao()) {
                        long countItemTesteToCheck = linha.itemTestesCount();
                        // Compares the stored item count with the expected count from qnt_versao.
                        // Example: a counter of 12 with 11 stored item testes marks the Linha
                        // incomplete.
                        if (countItemTesteToCheck != linha.getItemTestesContador()) {
                            incompletedLinhas.add(linha);
                        } else {
                            linha.setSincronizar(false);
                            linha.updateOnlyData();
                        }
                    } else {
                        linha.setSincronizar(false);
                        linha.updateOnlyData();
                    }
                }
            }

            // On any incomplete Linha, sets the processfinished configuration flag to false and
            // deletes every Linha row. The "1=1" clause matches all rows, not only the incomplete
            // ones.
            if (incompletedLinhas.size() > 0) {
                Configuracoes.findByKey("services.SystemDataSyncService.processfinished").setBoolean(false);
                Linha.delete(Linha.class, "1=1", new String[0]);
            }

            return incompletedLinhas.size() == 0;
        }
    }

    /**
     * For each id, collects Linhas and stamps them disabled and deleted. If the Linha exists
     * locally, the list is handed to LinhaHelper.hasFullPathTree, and anything collected is
     * discarded when it returns true. If the Linha is missing locally, its stored children with
     * that linha_id are collected. The Linha itself is added when LinhaHelper.hasDisabledTree
     * accepts it.
     */
    private void updateDisabledAtAndDeletedAtLinhaTreeRelationships(List<Integer> linhaIds) {
        linhaIds.stream().forEach((linhaId) -> {
            List<Linha> linhas = new LinkedList();
            Linha linha = Linha.findById(Linha.class, linhaId);
            if (linha != null) {
                if (LinhaHelper.hasFullPathTree(linha, linhas)) {
                    linhas.clear();
                }
            } else {
                linhas.addAll(Linha.findByWhereClause(Linha.class, "linha_id=?", new String[]{Integer.toString(linhaId)}, null, null));
            }

            if (LinhaHelper.hasDisabledTree(linha)) {
                linhas.add(linha);
            }

            linhas.stream().forEach((blocoTreeLinha) -> {
                // Each timestamp comes from its own nowIsoDateTime call, and each Linha is saved
                // immediately rather than buffered.
                blocoTreeLinha.setDisabledAt(DateUtils.nowIsoDateTime());
                blocoTreeLinha.setDeletedAt(DateUtils.nowIsoDateTime());
                blocoTreeLinha.updateOnlyData();
            });
        });
    }

    /**
     * Fetches trees one id at a time and returns the AND of every fetch's success. An exception
     * from a fetch is logged and leaves the result unchanged. The buffers are saved once at the
     * end without a progress listener. An empty id list returns true.
     */
    private boolean requestLinhaTreeRelationships(List<Integer> linhaIds) {
        if (!ListUtils.isEmpty(linhaIds)) {
            // Progress advances once per id whose response held a non-empty list, because the
            // increment sits inside the callback.
            this.setMaximumProgressValue(linhaIds.size());
            AtomicBoolean result = new AtomicBoolean(true);
            linhaIds.forEach((linhaId) -> {
                try {
                    // get() blocks right after supplyAsync, so the fetches run in sequence. The
                    // non-short-circuit & folds each result into the running value; for example,
                    // true, then false, then true ends as false.
                    result.set(CompletableFuture.supplyAsync(() -> this.requestTreeLinhaREST(linhaId, (jsonObjects) -> {
                        jsonObjects.forEach((jsonObject) -> {
                            try {
                                int blocoId = jsonObject.getInt("id");
                                // Skips blocks already parsed in this run, so shared parts of
                                // different trees are processed only once.
                                if (!this.sortedMapOfOrmLinhas.containsKey(blocoId)) {
                                    this.processBlock(this.mOverwrite, jsonObject);
                                }
                            } catch (Exception e) {
                                QLog.e(GetLinhaREST.class, e);
                            }

                        });
                        this.incrementProgressValue();
                    })).get() & result.get());
                } catch (Exception e) {
                    QLog.e(GetLinhaREST.class, e);
                }

            });
            this.saveBuffers(null);
            return result.get();
        } else {
            return true;
        }
    }

    /**
     * Parses one block: the Linha itself, then its user links, causa links, blocos, predefined
     * individualizadores and agregadores, and item testes, each only when its key is present. Any
     * exception is logged and the method returns false. Entities queued before the failure stay in
     * the buffers.
     */
    private boolean processBlock(boolean overwrite, JSONObject jsonObject) {
        boolean ok = true;

        try {
            int id = jsonObject.getInt("id");
            String createdAt = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
            String updatedAt = jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at");
            String deletedAt = jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at");
            Linha linha = Linha.findById(Linha.class, id);

            // Reusing the stored instance keeps local values for any fields this parse does not
            // set.
            Linha linhaReference = linha != null ? linha : new Linha();
            this.parseLinha(linhaReference, jsonObject, id, createdAt, updatedAt, deletedAt);
            if (jsonObject.has("usuarios_linhas")) {
                this.parseUsuariosLinha(linhaReference, jsonObject.getJSONArray("usuarios_linhas"));
            }

            if (jsonObject.has("causas_linhas")) {
                this.parseCausasLinha(linhaReference, jsonObject.getJSONArray("causas_linhas"));
            }

            if (jsonObject.has("blocos")) {
                this.parseBlocos(linhaReference, jsonObject.getJSONArray("blocos"));
            }

            // Predefined lists are parsed only when the Linha flags just set by parseLinha enable
            // them.
            if (linhaReference.isIndividualizadorPredefinido() && jsonObject.has("individualizador_predefinidos")) {
                this.parseIndividualizadorPredefinido(linhaReference, jsonObject.getJSONArray("individualizador_predefinidos"));
            }

            if (linhaReference.isAgregadorPredefinido() && jsonObject.has("agregador_predefinidos")) {
                this.parseAgregadorPredefinido(linhaReference, jsonObject.getJSONArray("agregador_predefinidos"));
            }

            if (jsonObject.has("item_testes")) {
                this.parseItemTestes(linhaReference, jsonObject.getJSONArray("item_testes"));
            }
        } catch (Exception e) {
            QLog.e(GetLinhaREST.class, e);
            ok = false;
        }

        return ok;
    }

    /**
     * nome, dupla_aprovacao, individualizador_predefinido, agregador_predefinido and custom_import
     * are required; a missing key throws and aborts processBlock. The map put is the last step, so
     * a Linha that fails parsing never enters the map.
     */
    private void parseLinha(Linha linha, JSONObject jsonObject, int id, String createdAt, String updatedAt, String deletedAt) throws Exception {
        linha.setId(id);
        linha.setLocalId(id);
        linha.setNome(jsonObject.getString("nome"));
        linha.setDescricao(jsonObject.isNull("descricao") ? null : jsonObject.getString("descricao"));
        linha.setVersao(jsonObject.isNull("versao") ? null : jsonObject.getInt("versao"));
        linha.setDuplaAprovacao(jsonObject.getInt("dupla_aprovacao"));
        linha.setIndividualizadorPredefinido(jsonObject.getInt("individualizador_predefinido"));
        linha.setAgregadorPredefinido(jsonObject.getInt("agregador_predefinido"));
        linha.setCustomImport(jsonObject.getInt("custom_import"));
        // A null value counts as inherited (0) and becomes null; 1 becomes true; any other code
        // becomes false.
        Integer limitarTestesSimultaneosPorUsuario = jsonObject.isNull("limitar_testes_simultaneos_por_usuario") ? 0 : jsonObject.getInt("limitar_testes_simultaneos_por_usuario");
        if (limitarTestesSimultaneosPorUsuario == LIMITE_SIMULTANEO_EXECUCAO_POR_USUARIO_INHERITED) {
            linha.setLimitarTestesSimultaneosPorUsuario(null);
        } else {
            linha.setLimitarTestesSimultaneosPorUsuario(limitarTestesSimultaneosPorUsuario == LIMITE_SIMULTANEO_EXECUCAO_POR_USUARIO_ENABLED);
        }

        // A null value counts as inherited; for example, 2 sets the limit to false rather than
        // null.
        Integer photoLimit = !jsonObject.isNull("limite_fotos") ? jsonObject.getInt("limite_fotos") : 0;
        if (photoLimit == PHOTO_LIMIT_INHERITED) {
            linha.setFotosLimit(null);
        } else {
            linha.setFotosLimit(photoLimit == PHOTO_LIMIT_ENABLED);
        }

        linha.setMinFotos(jsonObject.isNull("limite_fotos_min") ? null : jsonObject.getInt("limite_fotos_min"));
        linha.setMaxFotos(jsonObject.isNull("limite_fotos_max") ? null : jsonObject.getInt("limite_fotos_max"));
        linha.setLinhaId(jsonObject.isNull("linha_id") ? null : jsonObject.getInt("linha_id"));
        linha.setSubOrder(jsonObject.isNull("sub_order") ? 0 : jsonObject.getInt("sub_order"));
        linha.setTipoLinha(jsonObject.isNull("tipo_linha") ? 0 : jsonObject.getInt("tipo_linha"));
        // A null value defaults to inherited (2), giving null. Any other positive code becomes
        // true and 0 becomes false.
        Integer expandableTesteList = jsonObject.isNull("expandable_teste_list") ? 2 : jsonObject.getInt("expandable_teste_list");
        // modo_execucao defaults to 3 when null.
        linha.setModoExecucao(jsonObject.isNull("modo_execucao") ? 3 : jsonObject.getInt("modo_execucao"));
        if (expandableTesteList == EXPANDABLE_TESTE_LIST_INHERITED) {
            linha.setExpandableTestelist(null);
        } else {
            linha.setExpandableTestelist(expandableTesteList > 0);
        }

        Integer selecionarMotivoReprovacaoPai = jsonObject.isNull("selecionar_motivo_reprovacao_pai") ? 2 : jsonObject.getInt("selecionar_motivo_reprovacao_pai");
        if (selecionarMotivoReprovacaoPai == MOTIVO_REPROVACAO_TOP_SELECTION_INHERITED) {
            linha.setSelecionarMotivoReprovacaoPaiEnabled(null);
        } else {
            linha.setSelecionarMotivoReprovacaoPaiEnabled(selecionarMotivoReprovacaoPai > 0);
        }

        Integer selecionarCausaPai = jsonObject.isNull("selecionar_causa_pai") ? 2 : jsonObject.getInt("selecionar_causa_pai");
        if (selecionarCausaPai == CAUSA_TOP_SELECTION_INHERITED) {
            linha.setSelecionarCausaPaiEnabled(null);
        } else {
            linha.setSelecionarCausaPaiEnabled(selecionarCausaPai > 0);
        }

        // Here 0 is inherited and only 1 is true. Every other code, 2 included, becomes false.
        Integer cancelamentoAtividades = jsonObject.isNull("cancelamento_atividade") ? 0 : jsonObject.getInt("cancelamento_atividade");
        if (cancelamentoAtividades == CANCELAMENTO_ATIVIDADES_INHERITED) {
            linha.setCancelamentoAtividade(null);
        } else {
            linha.setCancelamentoAtividade(jsonObject.getInt("cancelamento_atividade") == CANCELAMENTO_ATIVIDADES_ENABLED);
        }

        // Here 2 is inherited; 0 becomes false and 1 or 3 becomes true.
        Integer assinaturaObrigatoria = jsonObject.isNull("assinatura_obrigatoria") ? 2 : jsonObject.getInt("assinatura_obrigatoria");
        if (assinaturaObrigatoria == ASSINATURA_OBRIGATORIA_INHERITED) {
            linha.setAssinaturaObrigatoria(null);
        } else {
            linha.setAssinaturaObrigatoria(jsonObject.getInt("assinatura_obrigatoria") > 0);
        }

        Integer causasEnabled = jsonObject.isNull("causas") ? 2 : jsonObject.getInt("causas");
        if (causasEnabled == CAUSA_INHERITED) {
            linha.setCausasEnabled(null);
        } else {
            linha.setCausasEnabled(causasEnabled > 0);
        }

        JSONObject jsonObjectListasDinamicas;
        // lista_dinamica may arrive as a JSON object or as a string holding JSON. optJSONObject
        // returns null for a string, which is then parsed. A parse failure is logged and leaves
        // the stored config unchanged.
        if (jsonObject.has("lista_dinamica") && !jsonObject.isNull("lista_dinamica")) {
            try {
                jsonObjectListasDinamicas = jsonObject.optJSONObject("lista_dinamica");
                if (jsonObjectListasDinamicas == null) {
                    String listasDinamicasStr = jsonObject.optString("lista_dinamica");
                    if (listasDinamicasStr != null) {
                        jsonObjectListasDinamicas = new JSONObject(listasDinamicasStr);
                    }
                }

                linha.setListasDinamicasStrConfig(jsonObjectListasDinamicas.toString());
            } catch (Exception e) {
                QLog.e(GetLinhaREST.class, e);
            }
        }

        // Flags the Linha for checkStoringIntegrity.
        linha.setSincronizar(true);
        linha.setPermissaoBotoes(jsonObject.isNull("config_buttons") ? null : jsonObject.getInt("config_buttons"));
        // Each button flag is null when absent and otherwise true only for a positive value.
        linha.setPermissaoBotaoAprovarHabilitado(jsonObject.isNull("button_aprovar") ? null : jsonObject.getInt("button_aprovar") > 0);
        linha.setPermissaoBotaoReprovarHabilitado(jsonObject.isNull("button_reprovar") ? null : jsonObject.getInt("button_reprovar") > 0);
        linha.setPermissaoBotaoLiberarHabilitado(jsonObject.isNull("button_liberar") ? null : jsonObject.getInt("button_liberar") > 0);
        int itemTestesCount = 0;
        // The expected item count is looked up in qnt_versao by the version number as a string.
        // Example: versao 3 with qnt_versao {"3": 12} gives 12. A missing entry is logged and
        // leaves 0. No version also gives 0.
        if (linha.getVersao() != null) {
            try {
                String versaoStr = Integer.toString(linha.getVersao());
                if (jsonObject.has("qnt_versao")) {
                    JSONObject jsonQntVersao = jsonObject.getJSONObject("qnt_versao");
                    itemTestesCount = jsonQntVersao.getInt(versaoStr);
                }
            } catch (Exception e) {
                QLog.e(GetLinhaREST.class, e);
            }
        }

        linha.setItemTestesContador(itemTestesCount);
        linha.setMotivosCausasExclusivas(jsonObject.isNull("motivos_causas") ? 0 : jsonObject.getInt("motivos_causas"));
        linha.setCreatedAt(createdAt);
        linha.setUpdatedAt(updatedAt);
        linha.setDeletedAt(deletedAt);
        linha.setDisabledAt(!jsonObject.isNull("disabled_at") ? jsonObject.getString("disabled_at") : null);
        this.sortedMapOfOrmLinhas.put(id, linha);
    }

    /**
     * Each entry's id is a user id. An existing UserLinha for the same user and Linha is updated
     * instead of duplicated, using the first match. Every entry is queued, changed or not. Stored
     * links missing from the JSON are left as they are.
     */
    private void parseUsuariosLinha(Linha linha, JSONArray usuariosLinhaList) throws Exception {
        for(int j = 0; j < usuariosLinhaList.length(); ++j) {
            JSONObject jsonUsuariosLinha = usuariosLinhaList.getJSONObject(j);
            int userId = jsonUsuariosLinha.getInt("id");
            int linhaId = linha.getId();
            List<UserLinha> usuariosLinhaSaved = UserLinha.findByWhereClause(UserLinha.class, "user_id=? AND linha_id=?", new String[]{Integer.toString(userId), Integer.toString(linhaId)}, null, null);
            UserLinha usuarioLinhaReference = !usuariosLinhaSaved.isEmpty() ? usuariosLinhaSaved.get(0) : null;
            if (usuarioLinhaReference == null) {
                usuarioLinhaReference = new UserLinha();
            }

            usuarioLinhaReference.setLinhaId(linhaId);
            usuarioLinhaReference.setUserId(userId);
            usuarioLinhaReference.setDisabledAt(!jsonUsuariosLinha.isNull("disabled_at") ? jsonUsuariosLinha.getString("disabled_at") : null);
            this.listOfOrmUserLinhaToSave.add(usuarioLinhaReference);
        }

    }

    /**
     * Each entry's id is a causa id, matched with the same first-stored-pair rule as the user
     * links.
     */
    private void parseCausasLinha(Linha linha, JSONArray causasLinhaList) throws Exception {
        for(int j = 0; j < causasLinhaList.length(); ++j) {
            JSONObject jsonCausasLinha = causasLinhaList.getJSONObject(j);
            int causaId = jsonCausasLinha.getInt("id");
            int linhaId = linha.getId();
            List<CausaLinha> causaLinhasSaved = CausaLinha.findByWhereClause(CausaLinha.class, "causa_id=? AND linha_id=?", new String[]{Integer.toString(causaId), Integer.toString(linhaId)}, null, null);
            CausaLinha causaLinhaReference = !causaLinhasSaved.isEmpty() ? causaLinhasSaved.get(0) : null;
            if (causaLinhaReference == null) {
                causaLinhaReference = new CausaLinha();
            }

            causaLinhaReference.setLinhaId(linhaId);
            causaLinhaReference.setCausaId(causaId);
            causaLinhaReference.setDisabledAt(!jsonCausasLinha.isNull("disabled_at") ? jsonCausasLinha.getString("disabled_at") : null);
            this.listOfOrmCausaLinhaToSave.add(causaLinhaReference);
        }

    }

    /**
     * Each bloco takes linha_id from its own JSON, not from the parent Linha. is_latest and
     * is_replicavel are true only when present and positive.
     */
    private void parseBlocos(Linha linha, JSONArray blocos) throws Exception {
        for(int j = 0; j < blocos.length(); ++j) {
            JSONObject jsonBloco = blocos.getJSONObject(j);
            int blocoId = jsonBloco.getInt("id");
            Bloco bloco = Bloco.findById(Bloco.class, blocoId);
            if (bloco == null) {
                bloco = new Bloco();
            }

            bloco.setId(blocoId);
            bloco.setLocalId(blocoId);
            bloco.setLinhaId(jsonBloco.getInt("linha_id"));
            bloco.setVersao(jsonBloco.isNull("versao") ? null : jsonBloco.getInt("versao"));
            bloco.setHash(jsonBloco.isNull("hash") ? null : jsonBloco.getString("hash"));
            bloco.setLatest(!jsonBloco.isNull("is_latest") && jsonBloco.getInt("is_latest") > 0);
            bloco.setNome(jsonBloco.isNull("nome") ? null : jsonBloco.getString("nome"));
            bloco.setDescricao(jsonBloco.isNull("descricao") ? null : jsonBloco.getString("descricao"));
            bloco.setReplicavel(!jsonBloco.isNull("is_replicavel") && jsonBloco.getInt("is_replicavel") > 0);
            bloco.setIdentificador(jsonBloco.isNull("identificador") ? null : jsonBloco.getString("identificador"));
            bloco.setCodigo(jsonBloco.isNull("codigo") ? null : jsonBloco.getString("codigo"));
            String createdAt = jsonBloco.isNull("created_at") ? null : jsonBloco.getString("created_at");
            String updatedAt = jsonBloco.isNull("updated_at") ? null : jsonBloco.getString("updated_at");
            String deletedAt = jsonBloco.isNull("deleted_at") ? null : jsonBloco.getString("deleted_at");
            String disabledAt = !jsonBloco.isNull("disabled_at") ? jsonBloco.getString("disabled_at") : null;
            bloco.setCreatedAt(createdAt);
            bloco.setUpdatedAt(updatedAt);
            bloco.setDeletedAt(deletedAt);
            bloco.setDisabledAt(disabledAt);
            this.listOfOrmBlocoToSave.add(bloco);
        }

    }

    /**
     * A stored entry whose id and created, updated and deleted timestamps match the JSON, as
     * judged by its equals overload, is kept unchanged and not queued. Other entries are
     * rewritten, queued and kept. Stored entries for this Linha that are not kept are then
     * soft-deleted immediately, while the queued ones are written later by saveBuffers.
     */
    private void parseIndividualizadorPredefinido(Linha linha, JSONArray individualidadorArray) throws Exception {
        List<IndividualizadorPredefinido> individualizadorToKeepTmpList = new LinkedList();

        for(int j = 0; j < individualidadorArray.length(); ++j) {
            JSONObject jsonIndividualizador = individualidadorArray.getJSONObject(j);
            int indivId = jsonIndividualizador.getInt("id");
            IndividualizadorPredefinido addIndividualizador = IndividualizadorPredefinido.findById(IndividualizadorPredefinido.class, indivId);
            String createdAt = jsonIndividualizador.isNull("created_at") ? null : jsonIndividualizador.getString("created_at");
            String updatedAt = jsonIndividualizador.isNull("updated_at") ? null : jsonIndividualizador.getString("updated_at");
            String deletedAt = jsonIndividualizador.isNull("deleted_at") ? null : jsonIndividualizador.getString("deleted_at");
            if (addIndividualizador == null) {
                addIndividualizador = new IndividualizadorPredefinido();
            } else {
                if (addIndividualizador.equals(indivId, createdAt, updatedAt, deletedAt)) {
                    individualizadorToKeepTmpList.add(addIndividualizador);
                    continue;
                }

                if (addIndividualizador.equals(indivId, createdAt, updatedAt, deletedAt)) {
                    individualizadorToKeepTmpList.add(addIndividualizador);
                    continue;
                }
            }

            addIndividualizador.setId(jsonIndividualizador.getInt("id"));
            addIndividualizador.setLocalId(addIndividualizador.getId());
            addIndividualizador.setRi(jsonIndividualizador.getString("ri"));
            addIndividualizador.setDescricao(jsonIndividualizador.isNull("descricao") ? null : jsonIndividualizador.getString("descricao"));
            addIndividualizador.setLinhaId(jsonIndividualizador.getInt("linha_id"));
            addIndividualizador.setCreatedAt(createdAt);
            addIndividualizador.setUpdatedAt(updatedAt);
            addIndividualizador.setDeletedAt(deletedAt);
            String disabledAt = null;
            if (!jsonIndividualizador.isNull("disabled_at")) {
                disabledAt = jsonIndividualizador.getString("disabled_at");
            }

            addIndividualizador.setDisabledAt(disabledAt);
            this.listOfOrmIndividualizadorPreDefToSave.add(addIndividualizador);
            individualizadorToKeepTmpList.add(addIndividualizador);
        }

        // Example: the server returns ids 4 and 5 while the local store holds 4, 5 and 6, so 6 is
        // soft-deleted. Each stored entry is compared against the whole keep list.
        List<IndividualizadorPredefinido> individualizadores = IndividualizadorPredefinido.findByValue(IndividualizadorPredefinido.class, linha.getId(), "linha_id");
        // Soft-delete stored entries that the server no longer returns
        individualizadores.parallelStream().forEach((individualizador) -> {
            boolean individualizadorIsSaved = false;

            for (IndividualizadorPredefinido individualizadorToKeep : individualizadorToKeepTmpList) {
                if (individualizador.getId().intValue() == individualizadorToKeep.getId().intValue()) {
                    individualizadorIsSaved = true;
                    break;
                }
            }

            if (!individualizadorIsSaved) {
                individualizador.delete(ORMEntity.DeleteMode.SOFT);
            }

        });
    }

    /**
     * Uses the same rule as the individualizadores: unchanged entries are kept without queuing,
     * changed or new ones are queued, and stored entries for this Linha that are not returned are
     * soft-deleted at once.
     */
    private void parseAgregadorPredefinido(Linha linha, JSONArray agregadorArray) throws Exception {
        List<AgregadorPredefinido> agregadorToKeepTmpList = new LinkedList();

        for(int j = 0; j < agregadorArray.length(); ++j) {
            JSONObject jsonAgregador = agregadorArray.getJSONObject(j);
            int agregadorId = jsonAgregador.getInt("id");
            AgregadorPredefinido addAgregador = AgregadorPredefinido.findById(AgregadorPredefinido.class, agregadorId);
            String createdAt = jsonAgregador.isNull("created_at") ? null : jsonAgregador.getString("created_at");
            String updatedAt = jsonAgregador.isNull("updated_at") ? null : jsonAgregador.getString("updated_at");
            String deletedAt = jsonAgregador.isNull("deleted_at") ? null : jsonAgregador.getString("deleted_at");
            if (addAgregador == null) {
                addAgregador = new AgregadorPredefinido();
            } else if (addAgregador.equals(agregadorId, createdAt, updatedAt, deletedAt)) {
                agregadorToKeepTmpList.add(addAgregador);
                continue;
            }

            addAgregador.setId(jsonAgregador.getInt("id"));
            addAgregador.setLocalId(addAgregador.getId());
            addAgregador.setNome(jsonAgregador.getString("nome"));
            addAgregador.setDescricao(jsonAgregador.isNull("descricao") ? null : jsonAgregador.getString("descricao"));
            addAgregador.setLinhaId(jsonAgregador.getInt("linha_id"));
            addAgregador.setCreatedAt(createdAt);
            addAgregador.setUpdatedAt(updatedAt);
            addAgregador.setDeletedAt(deletedAt);
            String disabledAt = null;
            if (!jsonAgregador.isNull("disabled_at")) {
                disabledAt = jsonAgregador.getString("disabled_at");
            }

            addAgregador.setDisabledAt(disabledAt);
            this.listOfOrmAgregadorPreDefToSave.add(addAgregador);
            agregadorToKeepTmpList.add(addAgregador);
        }

        // Runs only when the agregador_predefinidos key was present, so a block without it leaves
        // stored agregadores untouched.
        List<AgregadorPredefinido> agregadores = AgregadorPredefinido.findByValue(AgregadorPredefinido.class, linha.getId(), "linha_id");
        // Soft-delete stored entries that the server no longer returns
        agregadores.parallelStream().forEach((agregador) -> {
            boolean agregadorIsSaved = false;

            for (AgregadorPredefinido agregadorToKeep : agregadorToKeepTmpList) {
                if (agregador.getId().intValue() == agregadorToKeep.getId().intValue()) {
                    agregadorIsSaved = true;
                    break;
                }
            }

            if (!agregadorIsSaved) {
                agregador.delete(ORMEntity.DeleteMode.SOFT);
            }

        });
    }

    /**
     * Item testes whose id and timestamps match the stored row are skipped. The rest are rewritten
     * and queued. is_valor_default, critico and obrigatorio are required keys. An array element
     * that is not a JSON object fails the cast and aborts the block in processBlock.
     */
    private void parseItemTestes(Linha linha, JSONArray itemTestes) throws Exception {
        for(int j = 0; j < itemTestes.length(); ++j) {
            JSONObject jsonItemTeste = (JSONObject)itemTestes.get(j);
            int itemTesteId = jsonItemTeste.getInt("id");
            String createdAt = jsonItemTeste.isNull("created_at") ? null : jsonItemTeste.getString("created_at");
            String updatedAt = jsonItemTeste.isNull("updated_at") ? null : jsonItemTeste.getString("updated_at");
            String deletedAt = jsonItemTeste.isNull("deleted_at") ? null : jsonItemTeste.getString("deleted_at");
            ItemTeste itemTeste = ItemTeste.findById(ItemTeste.class, itemTesteId);
            if (itemTeste == null) {
                itemTeste = new ItemTeste();
            } else if (itemTeste.equals(itemTesteId, createdAt, updatedAt, deletedAt)) {
                continue;
            }

            itemTeste.setId(itemTesteId);
            itemTeste.setLocalId(itemTesteId);
            // The name is trimmed, and a null descricao is stored as an empty string rather than
            // null.
            itemTeste.setNome(jsonItemTeste.getString("nome").trim());
            itemTeste.setDescricao(jsonItemTeste.isNull("descricao") ? "" : jsonItemTeste.getString("descricao"));
            itemTeste.setLinhaId(jsonItemTeste.isNull("linha_id") ? null : jsonItemTeste.getInt("linha_id"));
            itemTeste.setBlocoId(jsonItemTeste.isNull("bloco_id") ? null : jsonItemTeste.getInt("bloco_id"));
            itemTeste.setTipoResultadoId(jsonItemTeste.isNull("tipo_resultado_id") ? null : jsonItemTeste.getInt("tipo_resultado_id"));
            itemTeste.setVersao(jsonItemTeste.isNull("versao") ? null : jsonItemTeste.getInt("versao"));
            itemTeste.setPath(jsonItemTeste.isNull("path") ? null : jsonItemTeste.getString("path"));
            itemTeste.setHash(jsonItemTeste.isNull("hash") ? null : jsonItemTeste.getString("hash"));
            itemTeste.setCodigo(jsonItemTeste.isNull("codigo") ? null : jsonItemTeste.getString("codigo"));
            itemTeste.setFormula(jsonItemTeste.isNull("formula") ? null : jsonItemTeste.getString("formula"));
            itemTeste.setIdentificador(jsonItemTeste.isNull("identificador") ? null : jsonItemTeste.getString("identificador"));
            itemTeste.setIsValorDefault(jsonItemTeste.getInt("is_valor_default"));
            String disabledAt = null;
            if (!jsonItemTeste.isNull("disabled_at")) {
                disabledAt = jsonItemTeste.getString("disabled_at");
            }

            itemTeste.setDisabledAt(disabledAt);
            // valor_default is changed only when its key is present, so an absent key keeps the
            // stored value.
            if (jsonItemTeste.has("valor_default")) {
                itemTeste.setValorDefault(jsonItemTeste.isNull("valor_default") ? null : jsonItemTeste.getString("valor_default"));
            }

            itemTeste.setCritico(jsonItemTeste.getInt("critico"));
            itemTeste.setObrigatorio(jsonItemTeste.getInt("obrigatorio"));
            // Photo limits are enabled only for a positive value; a null minimum is stored as 0.
            itemTeste.setLimiteFotosEnabled(!jsonItemTeste.isNull("limite_fotos") && jsonItemTeste.getInt("limite_fotos") > 0);
            itemTeste.setLimiteFotosMin(jsonItemTeste.isNull("limite_fotos_min") ? 0 : jsonItemTeste.getInt("limite_fotos_min"));
            itemTeste.setBloqueado(jsonItemTeste.isNull("bloqueado") ? 0 : jsonItemTeste.getInt("bloqueado"));
            itemTeste.setMlModeloGrupoId(jsonItemTeste.isNull("ml_modelo_grupo_id") ? null : jsonItemTeste.getInt("ml_modelo_grupo_id"));
            itemTeste.setLeituraExterna(jsonItemTeste.isNull("leitura_externa") ? 0 : jsonItemTeste.getInt("leitura_externa"));
            itemTeste.setCreatedAt(createdAt);
            itemTeste.setUpdatedAt(updatedAt);
            itemTeste.setDeletedAt(deletedAt);
            this.listOfOrmItemTesteToSave.add(itemTeste);
        }

    }

    /**
     * The request methods call this callback on their own thread and catch anything it throws.
     */
    private interface RequestLinhasByBlockListener {
        void onReceiveJSONLinhaList(List<JSONObject> jsonObjects);
    }

    /**
     * Each step is reported to the progress listener by its ordinal, from 0 for
     * REQUESTING_FIRST_TIME to 5 for ADDITIONAL_INFO.
     */
    enum Step {
        REQUESTING_FIRST_TIME,
        REQUESTING_CHANGES,
        PROCESSING,
        STORING,
        INTEGRITY_CHECKING,
        ADDITIONAL_INFO;

        private Step() {
        }
    }
}
