/*
 * Loads reference data from the server. Each run first fetches Empresa synchronously. Only if that
 * succeeds does it clear the engine and submit six tasks in parallel, plus six result and reason
 * tasks unless fast login and online pull of testes are both on. It then waits for their combined
 * boolean and runs the photo task synchronously. On full success it rebuilds the user's allowed
 * processes. The outcome is written to Configuracoes. All task objects are built once in the
 * constructor and reused on every run, and only the linhas and photo tasks receive the service
 * listener.
 */
package br.com.lorbeno.qualitystorm.services;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetVersionREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetCausa;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetCausaLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetEmpresa;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetItemTesteNullAndFotos;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetJustificativasLiberacao;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetLabels;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetListasDinamicas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetMotivosReprovacao;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetMotivosReprovacaoLinhas;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetOpcoesResultados;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTags;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTiposResultados;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetUserLinhas;

import java.util.concurrent.atomic.AtomicBoolean;

public class SystemDataSyncService extends AbstractService {

    /**
     * Cached-thread-pool engine owned by this service and reused on every run.
     */
    private ProcessorEngine mProcessorEngine;
    private TaskGetLabels mTaskGetLabels;
    private TaskGetTags mTaskGetTag;
    private TaskGetLinhas mTaskGetLinhas;
    private TaskGetJustificativasLiberacao mTaskGetJustificativasLiberacao;
    private TaskGetMotivosReprovacao mTaskGetMotivosReprovacao;
    private TaskGetMotivosReprovacaoLinhas mTaskGetMotivosReprovacaoLinhas;
    private TaskGetCausa mTaskGetCausa;
    private TaskGetCausaLinhas mTaskGetCausaLinhas;
    private TaskGetTiposResultados mTaskGetTiposResultados;
    private TaskGetOpcoesResultados mTaskGetOpcoesResultados;
    private TaskGetEmpresa mTaskGetEmpresa;
    private TaskGetItemTesteNullAndFotos mTaskGetItemTesteFoto;
    private TaskGetUserLinhas mTaskGetUserLinhas;
    private GetVersionREST mGetVersion;
    private TaskGetListasDinamicas mTaskGetListasDinamicas;

    public SystemDataSyncService() {
        this.mProcessorEngine = ProcessorEngine.newCachedThreadPool();

        this.mTaskGetLabels = new TaskGetLabels();
        this.mTaskGetTag = new TaskGetTags();
        this.mTaskGetLinhas = new TaskGetLinhas();
        this.mTaskGetJustificativasLiberacao = new TaskGetJustificativasLiberacao();
        this.mTaskGetMotivosReprovacao = new TaskGetMotivosReprovacao();
        this.mTaskGetMotivosReprovacaoLinhas = new TaskGetMotivosReprovacaoLinhas();
        this.mTaskGetCausa = new TaskGetCausa();
        this.mTaskGetCausaLinhas = new TaskGetCausaLinhas();
        this.mTaskGetTiposResultados = new TaskGetTiposResultados();
        this.mTaskGetOpcoesResultados = new TaskGetOpcoesResultados();
        this.mTaskGetEmpresa = new TaskGetEmpresa();
        this.mTaskGetItemTesteFoto = new TaskGetItemTesteNullAndFotos();
        this.mTaskGetUserLinhas = new TaskGetUserLinhas();
        this.mTaskGetListasDinamicas = new TaskGetListasDinamicas();
    }

    /**
     * Only the linhas and photo tasks are given the listener; the other tasks get none.
     */
    @Override
    public void setServiceListener(ServiceListener listener) {
        super.setServiceListener(listener);
        if (this.mTaskGetLinhas != null) {
            this.mTaskGetLinhas.setServiceListener(listener);
        }
        if (this.mTaskGetItemTesteFoto != null) {
            this.mTaskGetItemTesteFoto.setServiceListener(listener);
        }
    }

    @Override
    protected TaskCompletionStatus run() {
        TaskCompletionStatus result = TaskCompletionStatus.ERROR;
        try {
            // exibe os dados sobre o aplicativo
            printLogcatData();

            // executa as tarefas obrigatórias de forma síncrona
            boolean successfullTasks = (Boolean) mTaskGetEmpresa.call();

            // - Labels, Tags, Linhas, Causas, Tipos, Opcoes, etc.
            // executa as tarefas não obrigatórias de forma assíncrona
            if (successfullTasks) {
                // garante que não há processamento em background
                mProcessorEngine.cancelAllTasks();

                mProcessorEngine.submit(mTaskGetLabels);
                mProcessorEngine.submit(mTaskGetTag);
                mProcessorEngine.submit(mTaskGetListasDinamicas);
                mProcessorEngine.submit(mTaskGetJustificativasLiberacao);
                mProcessorEngine.submit(mTaskGetLinhas);
                mProcessorEngine.submit(mTaskGetUserLinhas);

                // The lambda needs an effectively final holder. If no web version is present the
                // flag stays false and the full task set is submitted.
                final AtomicBoolean fastLoginOn = new AtomicBoolean(false);
                UserSession.getWebVersion().ifPresent(p -> {
                    fastLoginOn.set(p.supportFastLogin());
                });

                // Reduces to !fastLogin || !pullOnline: the six tasks are skipped only when both
                // are true. Example: fastLogin true with pull off submits them; both true skips
                // them.
                if(!fastLoginOn.get() ||
                        (fastLoginOn.get() && !EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled())) {
                    mProcessorEngine.submit(mTaskGetTiposResultados);
                    mProcessorEngine.submit(mTaskGetOpcoesResultados);
                    mProcessorEngine.submit(mTaskGetMotivosReprovacao);
                    mProcessorEngine.submit(mTaskGetMotivosReprovacaoLinhas);
                    mProcessorEngine.submit(mTaskGetCausa);
                    mProcessorEngine.submit(mTaskGetCausaLinhas);
                }

                try {
                    // se ocorrer uma excecao o resultado anterior é mantido
                    successfullTasks = mProcessorEngine.waitForBooleanResult();
                } catch (Exception ex) {
                    QLog.e(SystemDataSyncService.class, ex);
                }

                // Runs whatever the parallel result; its return value is ignored, and an exception
                // from it goes to the outer catch.
                mTaskGetItemTesteFoto.call();

                // atualiza a lista de processos permitidos do usuario
                if(successfullTasks) {
                    // Rebuilt only when Empresa and the parallel tasks all succeeded.
                    UserSession.buildUserListProcessosAllowed();
                }
            }

            // Reached with false straight after a failed Empresa fetch, skipping all other tasks.
            updateSystemDataSyncStatus(successfullTasks);

            result = successfullTasks ? TaskCompletionStatus.FINISHED : TaskCompletionStatus.ERROR;
        } catch (Exception ex) {
            QLog.e(SystemDataSyncService.class, ex);
            updateSystemDataSyncStatus(false);
        }

        return result;
    }

    private void printLogcatData() {
        QLog.d(SystemDataSyncService.class, "buildVersion=" + AppBase.getInstance().getBuildVersion());
    }

    private void updateSystemDataSyncStatus(boolean status) {
        // processfinished only moves from false: once set true it is never reset here. Example:
        // first run true sets it; a later failing run leaves it true.
        if (!Configuracoes.findByKey("services.SystemDataSyncService.processfinished").getBoolean(false)) {
            Configuracoes.findByKey("services.SystemDataSyncService.processfinished").setBoolean(status);
        }

        if (status) {
            // Stored as a long, and the database-changed flag is cleared only after a successful
            // sync.
            Configuracoes.findByKey("services.SystemDataSyncService.lastSuccessfullSync").setLong(System.currentTimeMillis());
            ORMHelper.setWasDatabaseChanged(false);
        }
    }

}
