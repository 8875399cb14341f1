/*
 * Every 120000 ms, when sync is enabled, a user is logged in and the app is connected, it fetches
 * the logged user's Atividade data through two REST calls for that user's id. When both succeed it
 * starts the push data service with startDelayed(200). Disabled sync, no user or no connection all
 * end the run as FINISHED. Only a logged user whose fetch fails, or a null user, gives ERROR.
 */
package br.com.lorbeno.qualitystorm.services;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetAtividadeREST;
import br.com.lorbeno.qualitystorm.communication.GetAtividadeUserREST;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

public class PeriodicalDataSyncService extends AbstractService {

    @Override
    protected TaskCompletionStatus run() {
        // A disabled sync reports FINISHED rather than ERROR, so the skipped run counts as done.
        if(AppBase.getInstance().isSyncDisabled()) {
            QLog.d(PeriodicalDataSyncService.class, "[PeriodicalDataSyncService] Sync disabled. Abort.");
            return TaskCompletionStatus.FINISHED;
        }

        QLog.d(PeriodicalDataSyncService.class, "[PeriodicalDataSyncService] Sync active. Running...");
        if (UserSession.hasUserLogged() && AppServices.getInstance().getNetworkService().isAppConnected()) {
            TaskCompletionStatus result = TaskCompletionStatus.ERROR;
            User user = UserSession.getLoggedUser();
            if (user != null) {

                // este servico eh executado a cada 2 minutos (getRunIntervalMilis) para buscar
                // os ultimos dados de Atividade disponibilizados.
                boolean taskGetAtividadeUser = new GetAtividadeUserREST().execute(user.getId());
                // Both calls always run, because the second sits in its own statement before the
                // check.
                boolean taskGetAtividadeREST = new GetAtividadeREST().execute(user.getId());
                // Non-short-circuit & on two already computed booleans: both must be true before
                // the push service is started.
                if (taskGetAtividadeUser & taskGetAtividadeREST) {
                    AppServices.getInstance().getPushDataService().startDelayed(200);
                    result = TaskCompletionStatus.FINISHED;
                }
            }

            return result;
        }

        return TaskCompletionStatus.FINISHED;
    }

    @Override
    protected int getRunIntervalMilis() {
        // 120000 ms is two minutes.
        return 120000;
    }

}
