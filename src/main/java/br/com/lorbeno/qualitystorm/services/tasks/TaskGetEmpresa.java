/*
 * Syncs company data and then system configurations from the server, one after the other. It
 * returns true only if both succeed. Each step passes whether the local database was changed to
 * its REST call and logs its own result.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.communication.GetEmpresasREST;
import br.com.lorbeno.qualitystorm.communication.GetSystemConfigsREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetEmpresa implements Callable {
    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetEmpresa() {
    }

    @Override
    public Object call() throws Exception {
        boolean msync = true;

        // The &= does not short-circuit, so the config sync below runs even when this one failed.
        msync &= syncEmpresa();

        msync &= syncSystemConfigs();

        QLog.d(TaskGetEmpresa.class, "call()" + msync);

        return msync;
    }

    /**
     * Both syncs overwrite the same field, so after call this holds the system-config duration
     * only.
     */
    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    private synchronized boolean syncEmpresa() {
        // Read again for each step, so each REST call sees the flag as it stands at that moment.
        boolean databaseChanged = ORMHelper.wasDatabaseChanged();
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = false;
        mSyncOk = new GetEmpresasREST().execute(databaseChanged);
        QLog.i(TaskGetEmpresa.class, "syncEmpresa / msync=" + mSyncOk);
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }

    private synchronized boolean syncSystemConfigs() {
        boolean databaseChanged = ORMHelper.wasDatabaseChanged();
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = false;
        mSyncOk = new GetSystemConfigsREST().execute(databaseChanged);
        QLog.i(TaskGetEmpresa.class, "syncSystemConfigs / msync=" + mSyncOk);
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }
}
