/*
 * Sends and fetches the logged user's Teste data. The constructor reads the last successful sync
 * time from Configuracoes and hands it to the remote-testes task. A run that has sync enabled, a
 * logged user and a connection shows a progress notification and fetches Empresa. It then
 * optionally pulls remote testes, posts local ones and refreshes users and groups, each step gated
 * on the previous result and on sync still being enabled. Success saves the new time to the field,
 * to Configuracoes and to the remote task. Step results are pushed to Firestore and the
 * notification is cancelled. updateTesteFromRemote reuses that same remote task for a single
 * Teste.
 */
package br.com.lorbeno.qualitystorm.services;

import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetEmpresa;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetTestesFromRemote;
import br.com.lorbeno.qualitystorm.services.tasks.TaskGetUserAndGroup;
import br.com.lorbeno.qualitystorm.services.tasks.TaskPostTeste;
import br.com.lorbeno.qualitystorm.utils.DeviceUtils;
import br.com.lorbeno.qualitystorm.view.ActivityMain;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import java.util.HashMap;

public class UserDataSyncService extends AbstractService {

    private TaskGetUserAndGroup mTaskGetUsers;
    private TaskPostTeste mTaskPostTeste;
    private TaskGetTestesFromRemote mTaskGetTestesFromRemote;
    /**
     * volatile, so a write made by run is seen by reads on other threads.
     */
    private volatile long mLastSuccessfullSync;

    public UserDataSyncService() {
        this.mLastSuccessfullSync = loadLastSuccessfullSync();

        this.mTaskGetTestesFromRemote = new TaskGetTestesFromRemote();
        // Reads the stored value a second time instead of reusing the field just set; both come
        // from the same key.
        this.mTaskGetTestesFromRemote.setLastSuccessfullSync(loadLastSuccessfullSync());

        this.mTaskPostTeste = new TaskPostTeste();
        this.mTaskGetUsers = new TaskGetUserAndGroup();
    }

    @Override
    protected TaskCompletionStatus run() {
        QLog.d(UserDataSyncService.class, "Starting service");
        QLog.d(UserDataSyncService.class, "Memory status - " + DeviceUtils.getMemoryStatistics().toString());
        QLog.d(UserDataSyncService.class, "Free disk space - " + DeviceUtils.getFreeInternalMemory() + "MB");
        QLog.d(UserDataSyncService.class, "Sync enabled - " + !AppBase.getInstance().isSyncDisabled());
        QLog.d(UserDataSyncService.class, "Connectivity - " + AppServices.getInstance().getNetworkService().isAppConnected());

        if (AppBase.getInstance().isSyncDisabled()) {
            // Disabled sync returns BUSY, unlike the ERROR for no user or no connection.
            return TaskCompletionStatus.BUSY;
        }

        if (UserSession.hasUserLogged() && AppServices.getInstance().getNetworkService().isAppConnected()) {
            TaskCompletionStatus taskResult = TaskCompletionStatus.ERROR;
            // Shown before any work and cancelled after it, whatever the outcome.
            int notificationId = showPushForUserSync();
            try {
                // Holds per-step results; keys appear only for steps that ran, so it is empty when
                // Empresa fails.
                HashMap<String, Object> appInfo = new HashMap<>();

                // executa as tarefas obrigatórias de forma síncrona
                boolean successfullTasks = false;
                try {
                    // A new TaskGetEmpresa is made every run, unlike the reused fields; an
                    // exception counts as failure.
                    successfullTasks = (Boolean) new TaskGetEmpresa().call();
                } catch (Exception ex) {
                    QLog.e(UserDataSyncService.class, ex);
                }

                // isSyncDisabled is checked again between steps, so turning sync off mid-run stops
                // the later steps.
                if (successfullTasks && !AppBase.getInstance().isSyncDisabled()) {
                    // When pulling is off, the true from Empresa carries on to the post step.
                    if (EmpresaHelper.isPullTestesFromRemoteEnabled()) {
                        successfullTasks = mTaskGetTestesFromRemote.call();
                        appInfo.put("sync_taskGetTestesFromRemote", successfullTasks);
                    }
                }

                if (successfullTasks && !AppBase.getInstance().isSyncDisabled()) {
                    successfullTasks = (Boolean) mTaskPostTeste.call();
                    appInfo.put("sync_taskPostProdutos", successfullTasks);

                    // '&=' garante que a tarefa de usuarios sempre eh executada
                    successfullTasks &= mTaskGetUsers.call();
                    // This key records the combined post-and-users value. Example: post false,
                    // users true stores false under both keys.
                    appInfo.put("sync_taskGetUsers", successfullTasks);
                }

                if(successfullTasks) {
                    // The same millisecond value goes to the field, Configuracoes and the remote
                    // task.
                    mLastSuccessfullSync = System.currentTimeMillis();
                    updateLastSuccessfullSync(mLastSuccessfullSync);
                    taskResult = TaskCompletionStatus.FINISHED;
                }

                // Pushed on failure too. An exception thrown by a step skips it, since the outer
                // catch is below.
                FirebaseHelper.CloudFirestore.pushAppInfo(appInfo);
            } catch (Exception ex) {
                QLog.e(UserDataSyncService.class, ex);
            }

            try {
                // In its own try, so a cancel failure cannot change the returned result.
                AppNotification.getInstance().cancelNotification(notificationId);
            } catch (Exception ex) {
                QLog.e(UserDataSyncService.class, ex);
            }

            QLog.d(UserDataSyncService.class, " - service stopped. (code=" + taskResult + ")");

            return taskResult;
        }

        // No logged user or no connection.
        return TaskCompletionStatus.ERROR;
    }

    @Override
    protected int getRunIntervalMilis() {
        if(AppPreferences.isDatabaseSyncEnabled())
            return AppPreferences.getSyncIntervalInMillis();

        // -1 when database sync is off in preferences.
        return -1;
    }

    public boolean updateTesteFromRemote(Teste mTeste) {
        // sincroniza os dados de Teste do servidor remoto para o dispositivo
        mTaskGetTestesFromRemote.setTeste(mTeste);
        try {
            return mTaskGetTestesFromRemote.call();
        } catch (Exception e) {
            QLog.e(UserDataSyncService.class, e);
            // Task exceptions are logged and reported as false.
            return false;
        }
    }

    private void updateLastSuccessfullSync(long time) {
        Configuracoes configuracoes = Configuracoes.findByKey("services.UserDataSyncService.lastSuccessfullSync");
        // Stored as the decimal string of the long; loadLastSuccessfullSync reads it back with
        // getLong, defaulting to 0L.
        configuracoes.setString(Long.toString(time));
        configuracoes.update();

        mTaskGetTestesFromRemote.setLastSuccessfullSync(time);
    }

    private long loadLastSuccessfullSync() {
        return Configuracoes.findByKey("services.UserDataSyncService.lastSuccessfullSync").getLong(0L);
    }

    private int showPushForUserSync() {
        // The id is taken synchronously and returned, so run can cancel it while the notification
        // itself is posted on another thread.
        final int notificationId = AppNotification.getInstance().getUniqueId();
        final String title = getString(R.string.userdatasyncservice_label_sync_title);
        final String message = getString(R.string.userdatasyncservice_label_sync_message);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AppBase.getInstance(), ActivitySplash.class);
                intent.putExtra("push.message", Boolean.toString(true));
                intent.putExtra("push.class", ActivityMain.class.getCanonicalName());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP); // coloca o chamador à frente de todas as activities ja abertas
                AppNotification.getInstance().showProgressBarIndeterminateNotification(notificationId, AppBase.getInstance(),
                        intent, title, message);
            }
        });
        // 10 equals Thread.MAX_PRIORITY.
        t.setPriority(10);
        t.start();

        return notificationId;
    }

    private void cancelPushForUserSync(int notificationId) {
        AppNotification.getInstance().cancelNotification(notificationId);
    }

}
