/*
 * Runs one download of the user's lines as a Callable. The synchronized syncUserLinhas() passes
 * the database-changed flag to GetUserLinhaREST.execute and returns its success. It records the
 * request time for getRequestTimeMillis().
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetUserLinhaREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetUserLinhas implements Callable<Boolean> {

    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetUserLinhas() {
    }

    public Boolean call() {
        QLog.d(TaskGetUserLinhas.class, "call()");
        return Boolean.valueOf(this.syncUserLinhas());
    }

    public long getRequestTimeMillis() {
        return this.mRequestTimeMillis;
    }

    private synchronized boolean syncUserLinhas() {
        boolean bwerror = ORMHelper.wasDatabaseChanged();
        this.mRequestTimeMillis = System.currentTimeMillis();
        // Resets mSyncOk to false so the field does not keep an earlier run's success while the
        // request is in flight.
        this.mSyncOk = false;
        this.mSyncOk = (new GetUserLinhaREST()).execute(bwerror);
        QLog.i(TaskGetUserLinhas.class, "msync=" + this.mSyncOk);
        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
        return this.mSyncOk;
    }
}
