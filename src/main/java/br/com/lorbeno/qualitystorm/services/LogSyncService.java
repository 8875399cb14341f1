/*
 * Uploads stored user log records to the server and, when a user is logged in, logcat files too,
 * every five minutes on the base service's handler thread. Each pass needs the network service to
 * report the application as reachable. Records and files are deleted locally only after their
 * upload reports success, so items that fail are retried on the next pass.
 */
package br.com.lorbeno.qualitystorm.services;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.PostFileREST;
import br.com.lorbeno.qualitystorm.communication.PostUserLogREST;
import br.com.lorbeno.qualitystorm.communication.PostUserStatusREST;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.UserLog;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LogcatHelper;

import java.io.File;
import java.util.List;

public class LogSyncService extends AbstractService {

    @Override
    protected AbstractService.TaskCompletionStatus run() {

        QLog.d(LogSyncService.class, "call()");

        if (AppServices.getInstance().getNetworkService() != null &&
                AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {

            syncUserLog();

            if (UserSession.hasUserLogged()) {

                SystemDataSyncService systemData = AppServices.getInstance().getSystemDataSyncService();
                UserDataSyncService userData = AppServices.getInstance().getUserDataService();

                // Logcat upload goes ahead when either data sync service exists and is idle. For
                // example, a running system sync with an idle user sync still uploads.
                if ((systemData != null && !systemData.isRunning()) ||
                        (userData != null && !userData.isRunning())) {

                    syncLogcatFiles();
                }
            }
        }

        return AbstractService.TaskCompletionStatus.FINISHED;
    }

    private void syncLogcatFiles() {

        File[] files = LogcatHelper.list();

        if (files.length > 0) {

            for (int i = 0; i < files.length; i++) {

                boolean isOk = false;

                // Reachability is checked again before each file; losing it ends the loop and
                // leaves the remaining files for the next pass. An exception on one file is
                // logged, and the loop moves on.
                if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {

                    File file = files[i];

                    try {

                        isOk = new PostFileREST().execute(file);

                        if (isOk) {

                            if (file.exists()) {
                                file.delete();
                            }
                        }

                    } catch (Exception exc) {
                        QLog.e(LogSyncService.class, exc);
                    }

                } else {
                    break;
                }
            }
        }
    }

    private void syncUserLog() {
        List records = UserLog.list(UserLog.class);

        // Stops as soon as the state is no longer fully connected, which is a stricter test than
        // the reachability check in run().
        for (int i = 0; i < records.size() && AppServices.getInstance().getNetworkService().isAppConnected(); i++) {

            UserLog log = (UserLog) records.get(i);
            boolean isOk = new PostUserLogREST().execute(log, this);

            // A log whose result is 3 also sends its user's status. Such a log is deleted only if
            // that post succeeds as well, or if the user is no longer found.
            if (isOk && log.getResult().intValue() == 3) {

                User authUser = User.findById(User.class, log.getUserId());

                if (authUser != null) {
                    isOk = new PostUserStatusREST().execute(authUser, this);
                }
            }

            if (isOk) {
                log.delete(ORMEntity.DeleteMode.HARD);
            }

        }
    }

    @Override
    protected int getRunIntervalMilis() {
        return 5 * 60 * 1000;
    }

}
