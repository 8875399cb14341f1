/*
 * Runs every 60 s and does two independent checks. With a logged user, it finds that user's
 * AtividadeUser rows not notified since the start of today. For each whose Atividade exists and is
 * not finalized, it stamps the row and shows a notification that opens ActivitySplash with
 * ActivityIndividualizador extras in read-only mode. Separately, when the network is available and
 * more than an hour has passed since the last check, it asks Google Play for updates. It shows one
 * update notification under a fixed id unless that one is still active. The last-check time and
 * the fixed id are instance fields, so they start over with each new instance.
 */
package br.com.lorbeno.qualitystorm.services;

import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppNotification;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.NetworkUtils;
import br.com.lorbeno.qualitystorm.view.ActivityAbout;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.Calendar;
import java.util.List;

public class PushDataService extends AbstractService {

    /**
     * Despite the name, the value is milliseconds: 3600000 ms is one hour.
     */
    private static final int GOOGLE_PLAY_CHECKING_INTERVAL_HOURS = 3600000;
    /**
     * 32767 * 2 + 1 = 65535. A single fixed id lets isActive tell whether the update notification
     * is still showing, so at most one is posted.
     */
    private int mGooglePlayAppUpdateNotificationId = Short.MAX_VALUE * 2 + 1;
    /**
     * Starting at 0 makes the elapsed time exceed the interval, so the first run with network
     * checks at once.
     */
    private long mGooglePlayAppUpdateLastCheck = 0;

    @Override
    protected TaskCompletionStatus run() {

        // executada a cada 60 segundos - getRunIntervalMilis()
        QLog.d(PushDataService.class, "call()");


        // *************************************
        // verifica novos dados Atividade
        // *************************************
        if (UserSession.hasUserLogged()) {
            // Only with a logged user, since the query below reads getLoggedUser().getId().
            checkForAtividadeChanges();
        }



        // *************************************
        // verifica as atualizações da PlayStore
        // *************************************
        checkForGooglePlayAppUpdates();

        // Always FINISHED, whether or not anything was shown.
        return TaskCompletionStatus.FINISHED;
    }

    private void checkForAtividadeChanges() {
        // Cutoff is today at 00:00:00. Example: at 14:30, a row last notified yesterday at 23:00
        // matches and is notified again; one notified today at 08:00 does not. Each row is thus
        // notified at most once per day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        // verifica se existe alguma Atividade para o Usuario logado.
        String where = "((ultima_notificacao is null) OR (ultima_notificacao < ?)) AND (user_id = ?)";
        // The two placeholders bind in order: the cutoff as an ISO date-time string, then the user
        // id as a string. Rows come back in ascending id order.
        List<AtividadeUser> entities = AtividadeUser.listByWhereClause(AtividadeUser.class, where,
                new String[]{DateUtils.formatToIsoDateTime(calendar.getTime()), Integer.toString(UserSession.getLoggedUser().getId())}, "id asc", null);
        if (!entities.isEmpty()) {
            Atividade atividade = null;
            for (AtividadeUser entity : entities) {
                // A missing or finalized Atividade leaves the row unstamped, so it is looked at
                // again on the next run.
                atividade = Atividade.findById(Atividade.class, entity.getAtividadeId());
                if (atividade != null && !atividade.isFinalizada()) {
                    // The row is stamped and saved before the notification thread starts, so a run
                    // later the same day skips it even if the notification has not been posted
                    // yet.
                    entity.setUltimaNotificacao(DateUtils.nowIsoDateTime());
                    entity.updateOnlyData();
                    showNotificationsForAtividade(atividade);
                }
            }
        }
    }

    private void checkForGooglePlayAppUpdates() {
        // Without network the last-check time is not touched, so the next run with network checks
        // straight away.
        if (!NetworkUtils.isNetworkAvailable()) return;

        long time = System.currentTimeMillis() - mGooglePlayAppUpdateLastCheck;
        // Elapsed milliseconds since the last check. With 60000 ms runs, a check happens on the
        // first run more than 3600000 ms after the previous one.
        if (time > GOOGLE_PLAY_CHECKING_INTERVAL_HOURS) {
            // Stamped before the asynchronous callback, so the next check waits an hour whatever
            // the callback reports.
            mGooglePlayAppUpdateLastCheck = System.currentTimeMillis();
            AndroidUtils.checkGooglePlayUpdates(this, new AndroidUtils.GooglePlayAppUpdatesListener() {
                @Override
                public void onUpdateAvailable(boolean needUpdate, AppUpdateInfo appUpdateInfo, AppUpdateManager appUpdateManager) {
                    if(needUpdate && appUpdateInfo != null && appUpdateManager != null) {
                        // The update notification is still on screen, so it is not posted again.
                        if (AppNotification.getInstance().isActive(mGooglePlayAppUpdateNotificationId)) {
                            return;
                        }

                        Intent intent = new Intent(AppBase.getInstance(), ActivityAbout.class);
                        AppNotification.getInstance().showBigTextNotification(mGooglePlayAppUpdateNotificationId, PushDataService.this, intent,
                                AppBase.getInstance().getString(R.string.app_notification_dialog_push_appupdate_actbutton_text),
                                AppBase.getInstance().getString(R.string.app_notification_dialog_push_appupdate_title),
                                getString(R.string.app_name),
                                AppBase.getInstance().getString(R.string.app_notification_dialog_push_appupdate_message));
                    }
                }
            });
        }
    }

    private void showNotificationsForAtividade(Atividade atividade) {
        // Each Atividade gets its own new thread, which also assigns and saves the notification id
        // off the service thread.
        new Thread(() -> {
            Intent intent = new Intent(AppBase.getInstance(), ActivitySplash.class);
            // push.class carries the canonical name of ActivityIndividualizador, and the
            // individualizador.* extras carry produto, agregador, linha, atividade id and the
            // read-only flag.
            intent.putExtra("push.message", Boolean.toString(true));
            intent.putExtra("push.class", ActivityIndividualizador.class.getCanonicalName());
            intent.putExtra("individualizador.produto", atividade.getProduto());
            intent.putExtra("individualizador.lote", atividade.getAgregador());
            intent.putExtra("individualizador.linhaParent", atividade.getLinhaId());
            intent.putExtra("individualizador.atividade", atividade.getId());
            intent.putExtra("individualizador.somente_leitura", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP); // coloca o chamador à frente de todas as activities ja abertas

            // Example: produto "A" with agregador "L1" gives "A | L1"; a null agregador gives just
            // "A".
            String titulo = atividade.getAgregador() != null ? atividade.getProduto() + " | " + atividade.getAgregador() :
                    atividade.getProduto();

            // A fresh id is saved on the Atividade before the notification is shown under it.
            int notificationId = AppNotification.getInstance().getUniqueId();
            atividade.setIdNotificacao(notificationId);
            atividade.updateOnlyData();
            AppNotification.getInstance().showBigTextNotification(notificationId, this, intent,
                    AppBase.getInstance().getString(R.string.app_notification_dialog_push_atividade_actbutton_text),
                    AppBase.getInstance().getString(R.string.app_notification_dialog_push_atividade_title),
                    atividade.getObservacao(),
                    titulo,
                    AppBase.getInstance().getString(R.string.app_notification_dialog_push_atividade_startat_text) + atividade.getInicio(),
                    AppBase.getInstance().getString(R.string.app_notification_dialog_push_atividade_finishat_text) + atividade.getFim());
        }).start();
    }

    @Override
    protected int getRunIntervalMilis() {
        // 60000 ms: once per minute.
        return 60000;
    }

}
