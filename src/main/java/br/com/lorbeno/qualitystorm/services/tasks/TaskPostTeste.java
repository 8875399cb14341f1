/*
 * Uploads locally stored Teste records to the server and prunes old ones. call() sorts every
 * stored Teste into two groups and submits one JobPostTest per Teste to a fresh ProcessorEngine.
 * It then averages the request times the jobs recorded and shuts the engine down. Each job runs
 * sync (test block, then photos, then an optional timestamp check against the server). On failure
 * the job clears the block-synced flag so a later run retries. Otherwise it hard-deletes the Teste
 * once it is closed and fully synced, or marked deleted, and its retention period has expired.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetTesteBlockThumbprintREST;
import br.com.lorbeno.qualitystorm.communication.PostFotoREST;
import br.com.lorbeno.qualitystorm.communication.PostFullTesteBlockREST;
import br.com.lorbeno.qualitystorm.communication.dto.TesteThumbprintResult;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class TaskPostTeste implements Callable {

    private ProcessorEngine mProcessorEngine;
    private volatile long mRequestTimeMillis;

    @Override
    public Object call() throws Exception {
        Boolean result = true;
        // A new engine is created on every call and shut down before returning, so no jobs or
        // timings carry over between runs.
        mProcessorEngine = ProcessorEngine.newMultiThreadPool(1);
        List<Teste> listTestesToSyncing = null;
        List<Teste> listTestesToRemove = new LinkedList<>();
        List<Teste> listTestes = Teste.list(true, Teste.class);
        Teste[] arrayTestes = listTestes.toArray(new Teste[0]);

        listTestes.clear();
        listTestes = null;

        for (Teste teste : arrayTestes) {
            // Tests that are block-synced with no pending photos or time logs only need the
            // deletion check, and only closed ones get it. Every other Teste gets a full sync job.
            // A synced but still open Teste gets no job at all.
            if (teste.isBlockSynced() && !teste.hasFotosPendingToSync() && !teste.hasTempoLogPendingToSync()) {
                if (teste.isEncerrado()) {
                    if (listTestesToSyncing == null) {
                        listTestesToSyncing = new LinkedList<>();
                    }
                    listTestesToSyncing.add(teste);
                }
            } else {
                listTestesToRemove.add(teste);
            }
        }

        if (listTestesToSyncing != null) {
            for (Teste teste : listTestesToSyncing) {
                // The false flag skips the network steps, so this job only runs
                // checkForTestDeletion.
                mProcessorEngine.submit(new JobPostTest(teste, false));
            }
        }
        for (Teste teste : listTestesToRemove) {
            mProcessorEngine.submit(new JobPostTest(teste));
        }

        // The engine's boolean result for all submitted jobs becomes this task's return value.
        result = mProcessorEngine.waitForBooleanResult();

        // Calcula tempo médio de requisição.
        Callable[] listTasks = mProcessorEngine.getListTasks();

        for (Callable task : listTasks) {
            // The cast holds because only JobPostTest instances are submitted above.
            JobPostTest jobPostTeste = (JobPostTest) task;

            mRequestTimeMillis += jobPostTeste.getRequestTimeMillis();
        }

        // Divides by the task count, or by 1 when no task was submitted, to avoid dividing by
        // zero. Example: jobs timing 300, 0 and 600 ms sum to 900, giving 300. Jobs that made no
        // request add 0 and lower the average.
        mRequestTimeMillis = mRequestTimeMillis / (mProcessorEngine.getListTasks().length > 0 ? mProcessorEngine.getListTasks().length : 1);

        if (mProcessorEngine != null) {
            mProcessorEngine.shutdown();
        }

        QLog.d(TaskPostTeste.class, "call()=" + result);

        return result;
    }

    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    /**
     * Lets callers build a full-sync job outside the engine, typically to run forceSync on it
     * directly.
     */
    public JobPostTest createJobPostTeste(Teste teste) {
        return new JobPostTest(teste);
    }

    /**
     * Syncs a single Teste. Its timing field holds the duration of the job's most recent request,
     * so with several photos only the last upload's time remains.
     */
    public class JobPostTest implements Callable {

        private Teste mTesteOnJob;
        private boolean mSyncOk;
        private boolean isSyncEnabled;
        /**
         * When set by forceSync, every step ignores the app-wide sync-disabled switch.
         */
        private boolean forceSyncEnabled;
        private SimpleDateFormat mSqlDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        private volatile long mRequestTimeMillis;

        public JobPostTest(Teste teste) {
            mTesteOnJob = teste;
            isSyncEnabled = true;
            forceSyncEnabled = false;
        }

        /**
         * Only call() uses this constructor, with false, to build deletion-check-only jobs.
         */
        private JobPostTest(Teste teste, boolean syncEnabled) {
            this(teste);

            isSyncEnabled = syncEnabled;
        }

        /**
         * Runs call() on the calling thread with the sync-disabled switch bypassed. A null Teste
         * or any exception yields false, and exceptions are logged.
         */
        public boolean forceSync() {
            boolean result = false;

            if (mTesteOnJob == null)
                return result;

            forceSyncEnabled = true;

            try {
                result = (boolean) call();
            } catch (Exception ex) {
                QLog.e(JobPostTest.class, ex);
            }

            return result;
        }

        @Override
        public Object call() throws Exception {
            if (mTesteOnJob == null) {
                return false;
            }

            Boolean result = false;

            if (isSyncEnabled) {
                QLog.d(TaskPostTeste.class, "Starting [Teste] sync: " + mTesteOnJob.toString());

                result = sync(mTesteOnJob);
            } else {
                result = true;
            }

            // A failed sync clears block-synced so the next run re-posts the whole block. A
            // deleted Teste, or a success, goes to the retention check instead.
            if (!result && mTesteOnJob != null && !mTesteOnJob.isDeleted()) {
                mTesteOnJob.setBlockSynced(false);
                mTesteOnJob.updateOnlyData();
            } else {
                checkForTestDeletion(mTesteOnJob);
            }

            return result;
        }

        public long getRequestTimeMillis() {
            return mRequestTimeMillis;
        }

        /**
         * Each step runs only if the app is still connected, the earlier steps succeeded, and sync
         * is enabled or forced. Once mSyncOk turns false it stays false. Step 3 runs only when
         * remote checking is enabled in preferences, and a deleted Teste passes it as successful.
         */
        private boolean sync(Teste teste) {
            mSyncOk = true;

            // 1 - Sincroniza o Teste e os itens nesta requisição.
            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                if (mSyncOk && (!AppBase.getInstance().isSyncDisabled() || forceSyncEnabled)) {
                    mSyncOk = syncTeste(teste);
                } else {
                    mSyncOk = false; // Cancela o job.
                }
            } else {
                mSyncOk = false;
            }

            // 2 - Sincroniza as fotos do Teste.
            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                if (mSyncOk && (!AppBase.getInstance().isSyncDisabled() || forceSyncEnabled)) {
                    mSyncOk = syncFotos(teste);
                } else {
                    mSyncOk = false;
                }
            } else {
                mSyncOk = false;
            }

            // 3 - Confere o Teste + Itens + Fotos com os 'timestamps' do servidor.
            if (AppPreferences.isDatabaseSyncRemoteCheckingEnabled()) {
                if (!teste.isDeleted()) {
                    if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                        if (mSyncOk && (!AppBase.getInstance().isSyncDisabled() || forceSyncEnabled)) {
                            mSyncOk = checkSyncedTest(teste);
                        } else {
                            mSyncOk = false;
                        }
                    } else {
                        mSyncOk = false;
                    }

                    if (mSyncOk) {
                        // The schedule binding check runs only after the server timestamps
                        // matched.
                        checkScheduleIdBindings(teste);
                    }
                } else {
                    mSyncOk = true;
                }
            }

            return mSyncOk;
        }

        /**
         * Returns false when offline or when sync is disabled without force. A Teste that is
         * already block-synced counts as success with no request. Otherwise it posts the full
         * block and records the request duration.
         */
        private boolean syncTeste(Teste teste) {
            boolean result = false;

            if (teste == null)
                return result;

            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                if (!AppBase.getInstance().isSyncDisabled() || forceSyncEnabled) {
                    if (!teste.isBlockSynced()) {
                        mRequestTimeMillis = System.currentTimeMillis();

                        result = new PostFullTesteBlockREST().execute(teste);

                        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;
                    } else {
                        result = true;
                    }
                }
            }

            return result;
        }

        /**
         * An empty photo list counts as success. The result is the AND of every upload, so one
         * failed photo makes the step fail but the remaining photos are still tried. Losing the
         * connection, or sync becoming disabled mid-loop, returns false at once.
         */
        private boolean syncFotos(Teste teste) {
            boolean result = false;

            if (teste == null)
                return result;

            List<Foto> listFotos = teste.fotos(true);

            if (!ListUtils.isEmpty(listFotos)) {
                result = true;

                for (int i = 0; i < listFotos.size(); i++) {
                    if (mSyncOk) {
                        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                            if (!AppBase.getInstance().isSyncDisabled() || forceSyncEnabled) {
                                Foto foto = listFotos.get(i);

                                // Consistência do TesteId.

                                if (!isValidId(foto.getTesteId())) {
                                    // A photo linked to the Teste only by local id takes the
                                    // Teste's server id and is saved locally before any upload.
                                    if (foto.getTesteLocalId() != null) {
                                        if (teste != null) {
                                            foto.setTesteId(teste.getId());
                                            // Set Id on Local[Foto].
                                            foto.updateOnlyData();
                                        }
                                    }
                                }

                                // Consistência do ResultadoTesteItemId.
                                if (!isValidId(foto.getResultadoTesteItemId())) {
                                    // The server id of the result item is looked up through the
                                    // photo's local result-item link. If no such row exists, the
                                    // photo keeps its invalid id.
                                    Integer localId = foto.getResultadoTesteItemLocalId();

                                    if (localId != null) {
                                        ResultadoTesteItem resultadoTesteItem = ResultadoTesteItem.findByLocalId(true, ResultadoTesteItem.class, localId);

                                        if (resultadoTesteItem != null) {
                                            foto.setResultadoTesteItemId(resultadoTesteItem.getId());
                                            foto.update();
                                        }
                                    }
                                }

                                // Only photos with a valid server TesteId that are flagged for
                                // sync are uploaded. Others leave the result unchanged.
                                if (foto != null && isValidId(foto.getTesteId()) && foto.isSincronizar()) {
                                    boolean ok = false;
                                    mRequestTimeMillis = System.currentTimeMillis();

                                    ok = new PostFotoREST().execute(foto);

                                    mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

                                    result &= ok;
                                } else {
                                    result &= true;
                                }
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        break;
                    }
                }
            } else {
                result = true;
            }

            return result;
        }

        /**
         * Compares local field timestamps with the server's thumbprint. A null thumbprint fails.
         * The Teste timestamp must be equal. Item counts must be equal, and every local item
         * timestamp must appear remotely. Photos pass when the local count is at most the remote
         * count.
         */
        private boolean checkSyncedTest(Teste teste) {
            boolean result = false;

            if (teste.isDeleted())
                return true;

            GetTesteBlockThumbprintREST thumbprintREST = new GetTesteBlockThumbprintREST(teste);
            TesteThumbprintResult thumbprint = thumbprintREST.execute();

            if (thumbprint != null) {
                // Verifica Teste.timestamp
                result = teste.getFieldTimestamp().longValue() == thumbprint.testeFieldtimestamp.longValue();

                // Verifica timestampes dos Itens Teste.
                if (result) {
                    List<TesteItem> listLocalItems = teste.testeItems();

                    if (listLocalItems.size() == 0) {
                        // Falls back to the job's own Teste when the passed Teste returns no
                        // items.
                        listLocalItems = mTesteOnJob.testeItems();
                    }

                    result = listLocalItems.size() == thumbprint.testeItemsFieldtimestamp.size();

                    if (result) {
                        for (TesteItem itemLocal : listLocalItems) {
                            boolean test = false;

                            for (Long itemRemote : thumbprint.testeItemsFieldtimestamp) {
                                if (itemRemote.longValue() == itemLocal.getFieldTimestamp().longValue()) {
                                    test = true;
                                    break;
                                }
                            }

                            if (!test) {
                                result = false;
                                break;
                            }
                        }
                    }
                }

                // Verifica quantidade de fotos.
                if (result) {
                    List<Foto> listLocalItems = teste.fotos();

                    // Example: 3 local photos against 2 remote timestamps fails, and the loop
                    // below resets each local photo whose timestamp is not found remotely.
                    result = listLocalItems.size() <= thumbprint.photosFieldtimestamp.size();

                    if (!result) {
                        for (Foto foto : listLocalItems) {
                            boolean test = false;

                            for (Long fotoRemote : thumbprint.photosFieldtimestamp) {
                                if (fotoRemote.longValue() == foto.getFieldTimestamp().longValue()) {
                                    test = true;
                                    break;
                                }
                            }

                            if (!test) {
                                // Clearing the server id, flagging for sync and stamping a new
                                // timestamp queues the photo for upload on a later run.
                                foto.setId(null);
                                foto.setSincronizar(true);

                                // Atualiza o timestamp da [Foto] para que seja re-sincronizada.
                                foto.setFieldTimestamp(System.currentTimeMillis());

                                // Atualiza a [Foto] localmente.
                                foto.updateOnlyData();

                                result = false;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Only non-null positive ids count, so 0 and -5 are rejected.
         */
        private boolean isValidId(Integer id) {
            return id != null && (id == null || id > 0);
        }

        /**
         * Flags the Teste with remote check 10 when its local Atividade points to a different
         * Teste id. It does nothing when either id is missing or the Atividade is not found.
         */
        public synchronized void checkScheduleIdBindings(Teste teste) {
            // Verifica se a [Atividade] está vinculada a outro [Teste].

            if (teste.getId() != null && teste.getAtividadeId() != null) {
                Atividade atividade = Atividade.findById(Atividade.class, Integer.valueOf(teste.getAtividadeId().intValue()));

                if (atividade != null) {
                    if (atividade.getTesteId() != null) {
                        if (atividade.getTesteId().intValue() != teste.getId().intValue()) {
                            // Diferença localizada.
                            teste.setRemoteCheck(10);
                            teste.updateOnlyData();
                        }
                    }
                }
            }
        }

        /**
         * Operator precedence groups this as (closed and block-synced and no pending photos) or
         * deleted.
         */
        public synchronized void checkForTestDeletion(Teste teste) {
            if (teste.isEncerrado() && teste.isBlockSynced() && !teste.hasFotosPendingToSync()
                    || teste.isDeleted()) {

                String lastTimestampISO = teste.getUpdatedAt();

                // A Teste with no updatedAt is never removed. Otherwise it is hard-deleted once
                // the retention period since that ISO timestamp has expired.
                if (lastTimestampISO != null) {
                    if (DateUtils.isRetentionExpired(DateUtils.parseDateFromIsoDateTime(lastTimestampISO))) {
                        TesteHelper.delete(teste, ORMEntity.DeleteMode.HARD);
                    }
                }
            }
        }
    }
}
