/*
 * Refreshes the logged-in user's record and then their groups as a Callable. Each step is a
 * synchronized method that reads the database-changed flag, calls its REST request, and stores the
 * outcome and duration in shared fields. call() returns true only when a user is logged in and
 * both requests succeed.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetGruposREST;
import br.com.lorbeno.qualitystorm.communication.GetUserREST;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetUserAndGroup implements Callable<Boolean> {

    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetUserAndGroup() {
    }

    public Boolean call() throws Exception {
        User loggedUser = UserSession.getLoggedUser();
        // Short-circuiting means no request runs when nobody is logged in, and groups are fetched
        // only after the user sync succeeds. For example, a failed user sync returns false with
        // syncGroup never called.
        boolean success = loggedUser != null && this.syncUser(loggedUser) && this.syncGroup(loggedUser);
        QLog.d(TaskGetUserAndGroup.class, "call()=" + success);
        return Boolean.valueOf(success);
    }

    public long getRequestTimeMillis() {
        return this.mRequestTimeMillis;
    }

    /**
     * Unlike the other tasks, timing starts before the database-changed check, so that check is
     * counted in the duration.
     */
    private synchronized boolean syncUser(User aUser) {
        this.mRequestTimeMillis = System.currentTimeMillis();
        boolean bwerror = ORMHelper.wasDatabaseChanged();
        this.mSyncOk = (new GetUserREST()).execute(bwerror, aUser.getUsuario());
        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
        return this.mSyncOk;
    }

    /**
     * Writes the same fields as syncUser. After a full run, getRequestTimeMillis() reports only
     * the group request.
     */
    private synchronized boolean syncGroup(User aUser) {
        this.mRequestTimeMillis = System.currentTimeMillis();
        boolean bwerror = ORMHelper.wasDatabaseChanged();
        this.mSyncOk = (new GetGruposREST()).execute(bwerror, aUser);
        this.mRequestTimeMillis = System.currentTimeMillis() - this.mRequestTimeMillis;
        return this.mSyncOk;
    }
}
