/*
 * Syncs activities and the user–activity links for the logged-in user from the server. The work
 * runs only when a user is logged in and the network service reports the app connected. It then
 * schedules a delayed data push if both downloads succeeded. The time the sync took is kept for
 * getRequestTimeMillis.
 */
package br.com.lorbeno.qualitystorm.services.tasks;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetAtividadeREST;
import br.com.lorbeno.qualitystorm.communication.GetAtividadeUserREST;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.concurrent.Callable;

public class TaskGetAtividades implements Callable {
    private volatile boolean mSyncOk;
    private volatile long mRequestTimeMillis;

    public TaskGetAtividades() {
    }

    @Override
    public Object call() throws Exception {
        QLog.d(TaskGetAtividades.class, "call()");
        return syncAtividades();
    }

    public long getRequestTimeMillis() {
        return mRequestTimeMillis;
    }

    /**
     * Synchronized, so two calls on one instance cannot interleave their timing or result fields.
     */
    private synchronized boolean syncAtividades() {
        mRequestTimeMillis = System.currentTimeMillis();
        mSyncOk = false;

        // Without a logged user or a connection, nothing is fetched and the result is false.
        if(UserSession.hasUserLogged() && AppServices.getInstance().getNetworkService().isAppConnected()) {
            User usuarioAtual = UserSession.getLoggedUser();

            if(usuarioAtual != null) {
                // Get atividades
                mSyncOk = new GetAtividadeREST().execute(usuarioAtual.getId());

                // Get relacionamento atividade usuario e dependências
                GetAtividadeUserREST getAtividadeUserREST = new GetAtividadeUserREST();
                // The user-link download runs even when the activity download failed; the two
                // results are ANDed.
                mSyncOk &= getAtividadeUserREST.execute(usuarioAtual.getId());

                if (mSyncOk) {
                    // Schedule a delayed push of the synced data
                    AppServices.getInstance().getPushDataService().startDelayed(200);
                }
            }
        }

        // Turns the start timestamp into elapsed milliseconds, even when nothing was fetched.
        mRequestTimeMillis = System.currentTimeMillis() - mRequestTimeMillis;

        return mSyncOk;
    }
}
