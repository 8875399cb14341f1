/*
 * Syncs release justifications and then their per-line links from the server. It returns true only
 * if both succeed. Each step passes the local database-changed flag to its REST call, logs its
 * result and records its duration in a shared field.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetJustificativaLiberacaoLinhaREST;
import br.com.lorbeno.qualitystorm.communication.GetJustificativaLiberacaoREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetJustificativasLiberacao implements Callable {
    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;


    public TaskGetJustificativasLiberacao() {
    }

    @Override
    public Object call() throws Exception {
        QLog.d(TaskGetJustificativasLiberacao.class, "call()");

        // The single & evaluates both sides, left first, so the line links sync runs even when the
        // first sync failed.
        return syncJustificativasLiberacao() & syncJustificativasLiberacaoLinhas();
    }

    /**
     * Both syncs write this field, so after call it holds the duration of the line-links sync.
     */
    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    private synchronized boolean syncJustificativasLiberacao() {
        // Read per step, so each REST call sees the flag as it stands when that step starts.
        boolean databaseChanged = ORMHelper.wasDatabaseChanged();
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = false;
        mSyncOk = new GetJustificativaLiberacaoREST().execute(databaseChanged);
        QLog.i(TaskGetJustificativasLiberacao.class, "syncJustificativasLiberacao / msync=" + mSyncOk);
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }

    /**
     * Synchronized on the same instance as the first step, so the two steps never overlap their
     * timing and result updates.
     */
    private synchronized boolean syncJustificativasLiberacaoLinhas() {
        boolean databaseChanged = ORMHelper.wasDatabaseChanged();
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = false;
        mSyncOk = new GetJustificativaLiberacaoLinhaREST().execute(databaseChanged);
        QLog.i(TaskGetJustificativasLiberacao.class, "syncJustificativasLiberacaoLinhas / msync=" + mSyncOk);
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }
}
