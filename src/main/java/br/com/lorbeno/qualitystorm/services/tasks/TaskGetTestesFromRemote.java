/*
 * Pulls tests changed on the server into the local database, but only when the company allows both
 * pulling from remote and web-overwrites-mobile. First, local tests without an id are hard-deleted
 * when the server reports a pending match and returns a finalized one. Then
 * GetTesteAlteradoBlockREST finds which local tests changed since mLastSuccessfullSync, and
 * GetTesteBlockREST fetches those. A notification is posted when that second fetch succeeds.
 * call() logs any exception and returns false instead.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.GetTesteAlteradoBlockREST;
import br.com.lorbeno.qualitystorm.communication.GetTesteBlockREST;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.RemoteTesteHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.ActivityMain;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class TaskGetTestesFromRemote implements Callable<Boolean> {

    private int mRestTimeout = AppPreferences.getNetworkTimeout();
    /**
     * Cutoff handed to GetTesteAlteradoBlockREST. It stays 0 unless setLastSuccessfullSync is
     * called before call().
     */
    private long mLastSuccessfullSync;
    /**
     * setTeste replaces this list with one test, and each sync clears it at the end. The sync
     * itself reads tests from the database, not from this list.
     */
    private List<Teste> mListTeste = new LinkedList<>();
    private boolean mSyncOk;
    /**
     * Holds the duration of the last request made. When both requests run, only the second one's
     * time is kept.
     */
    private volatile long mRequestTimeMillis;

    public TaskGetTestesFromRemote() {
    }

    /**
     * Any exception from the database or REST layer is logged and turned into false, so callers
     * always get a boolean.
     */
    public Boolean call() throws Exception {
        try {
            boolean msync = this.syncTestesFromRemote();
            QLog.d(TaskGetTestesFromRemote.class, "call()=" + msync);
            return msync;
        } catch (Exception e) {
            QLog.e(TaskGetTestesFromRemote.class, e);
            return Boolean.valueOf(false);
        }
    }

    public void setLastSuccessfullSync(long lastSuccessfullSync) {
        this.mLastSuccessfullSync = lastSuccessfullSync;
    }

    public long getRequestTimeMillis() {
        return this.mRequestTimeMillis;
    }

    public void setTeste(Teste aTeste) {
        this.mListTeste.clear();
        this.mListTeste.add(aTeste);
    }

    private boolean syncTestesFromRemote() throws RESTTransferException, RESTOfflineException {
        // Reads every local test. The list is re-read below if the purge step may have deleted
        // any.
        List<Teste> listTeste = Teste.list(Teste.class);

        boolean hasPendingTeste = false;
        if (EmpresaHelper.isPullTestesFromRemoteEnabled() && EmpresaHelper.isWebOverwritesMobileEnabled()) {
            for (Teste testeRemoveOnlineOnly : listTeste) {
                // Only tests without a server id are checked, matched by individualizador,
                // agregador, line, activity and tags.
                if (testeRemoveOnlineOnly.getId() == null) {
                    boolean pendingTeste = RemoteTesteHelper.getPendingTesteByParams(testeRemoveOnlineOnly.getIndividualizador(), testeRemoveOnlineOnly.getAgregador(), testeRemoveOnlineOnly.getLinhaId(), testeRemoveOnlineOnly.getAtividadeId(), testeRemoveOnlineOnly.tags());
                    QLog.d(TaskGetTestesFromRemote.class, "hasPendingTeste=" + pendingTeste);
                    if (pendingTeste) {
                        Teste testeFinalizado = RemoteTesteHelper.getTesteByParams(testeRemoveOnlineOnly.getIndividualizador(), testeRemoveOnlineOnly.getAgregador(), testeRemoveOnlineOnly.getLinhaId(), testeRemoveOnlineOnly.getAtividadeId(), testeRemoveOnlineOnly.tags());
                        // The local copy is hard-deleted only when a finalized test is actually
                        // found for the same params. A pending match alone still marks the list
                        // for re-reading.
                        if (testeFinalizado != null) {
                            TesteHelper.delete(testeRemoveOnlineOnly, ORMEntity.DeleteMode.HARD);
                        }
                        hasPendingTeste = true;
                    }
                }
            }
        }

        // Re-reads after any pending match, even if nothing was deleted, so the sync below never
        // handles a deleted entity.
        if (hasPendingTeste) {
            listTeste = Teste.list(Teste.class);
        }

        // With no local tests there is nothing to compare, so this counts as success and no
        // request is sent.
        if (ListUtils.isEmpty(listTeste)) {
            return true;
        } else {
            return this.syncListTesteFromRemote(listTeste);
        }
    }

    /**
     * Starts at true. With either company setting off, no request runs and the result stays true.
     */
    private synchronized boolean syncListTesteFromRemote(List<Teste> aListTeste) throws RESTTransferException {
        mSyncOk = true;
        if (EmpresaHelper.isPullTestesFromRemoteEnabled() && EmpresaHelper.isWebOverwritesMobileEnabled()) {
            GetTesteAlteradoBlockREST rest = new GetTesteAlteradoBlockREST(aListTeste, mLastSuccessfullSync);
            // If offline here, the first request is skipped. Being offline again at the check
            // below then turns the result into false.
            if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                this.mRequestTimeMillis = System.currentTimeMillis();
                Boolean res = rest.setWithDeleted(true).execute();
                // A null result from execute counts as failure.
                mSyncOk = res != null ? res.booleanValue() : false;
                this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
            }

            if (mSyncOk) {
                if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                    List<Teste.TesteReferencia> listTestesReferencia = rest.getListTestesReferencia();
                    // An empty reference list means nothing changed on the server. That is success
                    // without a second request.
                    if (!listTestesReferencia.isEmpty()) {
                        this.mRequestTimeMillis = System.currentTimeMillis();
                        mSyncOk = (new GetTesteBlockREST(listTestesReferencia)).execute(false);
                        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
                        if (mSyncOk) {
                            // Show notification
                            this.showPushForTestesUpdated();
                        }
                    } else {
                        mSyncOk = true;
                    }
                } else {
                    mSyncOk = false;
                }
            }
        }
        // The list is cleared whatever the outcome, so a test set through setTeste does not carry
        // over to a later call.
        mListTeste.clear();
        return mSyncOk;
    }

    /**
     * Title and message are read on the calling thread. The intent and notification are built on a
     * new thread at maximum priority, so the sync does not wait for them.
     */
    private void showPushForTestesUpdated() {
        final String title = AppBase.getInstance().getString(R.string.taskgettestesfromremote_teste_updated_title);
        final String message = AppBase.getInstance().getString(R.string.taskgettestesfromremote_teste_updated_message);
        Thread thread = new Thread(() -> {
            Intent aIntent = new Intent(AppBase.getInstance(), ActivitySplash.class);
            aIntent.putExtra("push.message", Boolean.toString(true));
            aIntent.putExtra("push.class", ActivityMain.class.getCanonicalName());
            // CLEAR_TOP with SINGLE_TOP reuses an ActivitySplash already on top instead of
            // stacking another. NEW_TASK allows the launch from the application context. The
            // extras name ActivityMain as the class to open.
            aIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            final AppNotification notification = AppNotification.getInstance();
            notification.showSimpleNotification(notification.getUniqueId(), AppBase.getInstance(), aIntent, title, message);
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }
}
