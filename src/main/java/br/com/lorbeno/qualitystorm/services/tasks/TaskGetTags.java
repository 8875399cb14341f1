/*
 * Runs one tag download as a Callable. The synchronized syncTags() passes the database-changed
 * flag to GetTagREST.execute and returns whether it succeeded. The request's elapsed time is kept
 * for getRequestTimeMillis().
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetTagREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetTags implements Callable<Boolean> {

    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetTags() {
    }

    public Boolean call() throws Exception {
        QLog.d(TaskGetTags.class, "call()");
        return Boolean.valueOf(this.syncTags());
    }

    public long getRequestTimeMillis() {
        return this.mRequestTimeMillis;
    }

    /**
     * Being synchronized keeps concurrent calls on one instance from mixing up the start timestamp
     * and the duration stored in the same field.
     */
    private synchronized boolean syncTags() {
        boolean bwerror = ORMHelper.wasDatabaseChanged();
        this.mRequestTimeMillis = System.currentTimeMillis();
        this.mSyncOk = (new GetTagREST()).execute(bwerror);
        QLog.i(TaskGetTags.class, "msync=" + this.mSyncOk);
        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
        return this.mSyncOk;
    }
}
