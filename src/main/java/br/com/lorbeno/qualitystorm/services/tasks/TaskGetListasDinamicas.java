/*
 * Runs one dynamic-lists download as a Callable. The synchronized sync() passes the
 * database-changed flag to GetListasDinamicasREST.execute and returns its success. It also records
 * the request's duration for getRequestTimeMillis().
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetListasDinamicasREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetListasDinamicas implements Callable<Boolean> {

    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetListasDinamicas() {
    }

    public Boolean call() throws Exception {
        QLog.d(TaskGetListasDinamicas.class, "call()");
        return Boolean.valueOf(this.sync());
    }

    public long getRequestTimeMillis() {
        return this.mRequestTimeMillis;
    }

    private synchronized boolean sync() {
        boolean bwerror = ORMHelper.wasDatabaseChanged();
        this.mRequestTimeMillis = System.currentTimeMillis();
        // The REST result is also kept in mSyncOk, and the duration below is computed only after
        // this call returns.
        this.mSyncOk = (new GetListasDinamicasREST()).execute(bwerror);
        QLog.i(TaskGetListasDinamicas.class, "msync=" + this.mSyncOk);
        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
        return this.mSyncOk;
    }
}
