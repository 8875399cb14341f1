/*
 * Process-wide singleton that owns one notification channel and posts, cancels and queries the
 * app's notifications. The first getInstance() call fetches the NotificationManager from the
 * AppBase instance, so AppBase must already exist. If that lookup fails, the manager stays null
 * and every method falls back to doing nothing or returning false. createNotificationChannel is
 * meant to run before anything is posted, since every builder here targets the same channel id.
 * Each show method stamps its notification id into the caller's intent and uses that id both as
 * the PendingIntent request code and as the notification id, then returns it.
 */
package br.com.lorbeno.qualitystorm.application;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

public class AppNotification {

    /**
     * Classe singleton que gerencia as notificações exibidas pelo aplicativo.
     */

    private final static String TAG = AppNotification.class.getName() + "";

    public final static String PUSH_NOTIFICATION_ID = "push.message";
    /**
     * Extra key under which each show method stores the notification id in its intent, so the
     * opened activity can learn which notification launched it.
     */
    public final static String PUSH_UNIQUE_ID = "push.id";
    public final static String PUSH_REMOTE_ASSIST = "push.remote_assist";
    public final static String PUSH_ACTIVITY_CLASS = "push.class";

    /**
     * The one channel id shared by createNotificationChannel and every notification builder in
     * this class.
     */
    private static final String CHANNEL_ID = "application";



    private static AppNotification instance;
    /**
     * Lazy creation with no locking. The first call must happen after AppBase has been
     * constructed, or the manager lookup fails and the manager stays null.
     */
    public static AppNotification getInstance() {
        if (instance==null)
            instance = new AppNotification();
        return instance;
    }

    private NotificationManager mNotificationManager;
    private AppNotification() {
        try {
            // On failure the field is set to null, and every later call checks for null instead of
            // throwing.
            mNotificationManager = (NotificationManager) AppBase.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        } catch (Exception e) {
            mNotificationManager = null;
            QLog.e(AppNotification.class, e);
        }
    }

    /**
     * Without a manager this reports notifications as disabled.
     */
    public boolean checkForNotificationsEnabled() {
        if (mNotificationManager != null) {
            return mNotificationManager.areNotificationsEnabled();
        }
        return false;
    }

    /**
     * Exibe um aviso e abre as configuracoes de notificacao do aplicativo no sistema
     */
    public void openNotificationSettingsForApp(Context context) {
        final String message = context.getString(R.string.app_notification_disabled_message);
        final String packageName = AppBase.getInstance().getPackageName();
        final int uid = AppBase.getInstance().getApplicationInfo().uid;

        // Shows a dialog first. The OK button opens the system notification settings for this app,
        // and cancelling the dialog just closes it.
        new AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.app_notification_dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.dialog_option_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                        // Both the older app_package/app_uid extras and the
                        // android.provider.extra.APP_PACKAGE key are set, so the settings screen
                        // can find the app on older and newer platform versions.
                        intent.putExtra("app_package",packageName);
                        intent.putExtra("app_uid", uid);
                        intent.putExtra("android.provider.extra.APP_PACKAGE", packageName);
                        context.startActivity(intent);
                    }
                }).show();
    }

    /** 
     * Cria o canal de notificacao do aplicativo, caso ainda nao exista.
     */ 
    public void createNotificationChannel() {
        if (mNotificationManager != null) {
            // Creation is skipped once the channel exists. Changes made below to importance, sound
            // or vibration therefore do not reach installs that already have the channel.
            if (mNotificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = AppBase.getInstance().getString(R.string.app_notification_dialog_title);
                String description = AppBase.getInstance().getString(R.string.app_notification_channel_description);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                // Vibration pattern as delay, on, off, on in milliseconds: start at once, buzz 100
                // ms, pause 100 ms, buzz 100 ms.
                channel.setVibrationPattern(new long[]{0, 100, 100, 100});
                channel.enableLights(true);
                channel.enableVibration(true);

                AudioAttributes attributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .build();
                // The channel sound is the device's default notification sound, played with
                // ringtone-style audio attributes.
                Uri settingNotificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                channel.setSound(settingNotificationSound, attributes);

                mNotificationManager.createNotificationChannel(channel);
            }
        }
    }

    //Gera um ID único para a notificação
    public synchronized int getUniqueId() {
        // Keeps the low 28 bits of the clock. The result is never negative, and it repeats every
        // 2^28 ms, about 74.6 hours. Two calls in the same millisecond return the same id, even
        // with synchronized.
        return (int) (System.currentTimeMillis() & 0xfffffffL);
    }

    public synchronized int showSimpleNotification(int id, Context context, Intent intent, String titulo, String texto) {
        // Same as the full overload, using the error-outline icon as the small icon.
        return showSimpleNotification(id, context, R.drawable.ic_error_outline_white_24dp, intent, titulo, texto);
    }

    public synchronized int showSimpleNotification(int id, Context context, int smallIcon, Intent intent, String titulo, String texto) {
        // Changes the caller's Intent object itself, adding CLEAR_TOP and the id extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PUSH_UNIQUE_ID, id);

        // Using the notification id as request code gives each id its own PendingIntent. Posting
        // the same id again replaces the earlier extras, because of FLAG_UPDATE_CURRENT.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Without a manager nothing is posted, but the id is still returned below.
        if (mNotificationManager != null) {
            mNotificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID).
                    setSmallIcon(smallIcon)
                    .setContentTitle(titulo)
                    .setContentText(texto)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
                    .build());
        }

        return id;
    }

    //Mostra a notificação contendo um texto maior
    public synchronized int showBigTextNotification(int id, Context context, Intent showIntent, String buttonTextTitle, String contentTitle, String summary, String ...notificationText) {

        // Stored as the text "true", not as a boolean extra, so readers must call getStringExtra.
        showIntent.putExtra("push_notification", Boolean.toString(true));
        showIntent.putExtra(PUSH_UNIQUE_ID, id);

        PendingIntent showPendingIntent = PendingIntent.getActivity(context, id, showIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        StringBuilder strBuilder = new StringBuilder();
        // Every piece is followed by StringUtils.newLine(), so ("a", "b") gives "a", a newline,
        // "b", then a trailing newline. No pieces give an empty string.
        for (String str : notificationText) {
            strBuilder.append(str);
            strBuilder.append(StringUtils.newLine());
        }

        //Estilo da notificação
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(strBuilder.toString())
                .setBigContentTitle(contentTitle)
                .setSummaryText(summary);

        //Acao após clicar na palavra configurada como um botao
        NotificationCompat.Action showAction = new NotificationCompat.Action.Builder(
                R.drawable.ic_cube_18x18, buttonTextTitle, showPendingIntent)
                .build();

        // The same joined text is shown collapsed as the content text and expanded through
        // BigTextStyle. The notification stays after it is tapped, because auto-cancel is not set.
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setStyle(bigTextStyle)
                .setContentTitle(contentTitle)
                .setContentText(strBuilder.toString())
                .setSmallIcon(R.drawable.ic_notificationa)
                .setLargeIcon(BitmapFactory.decodeResource(
                        AppBase.getInstance().getResources(),
                        R.drawable.ic_notificationa))
                .setContentIntent(showPendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setColor(ContextCompat.getColor(AppBase.getInstance(), R.color.colorPrimary))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setPriority(NotificationManager.IMPORTANCE_HIGH)//for under android 26 compatibility
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC) //Caso bloqueado, aparece o aviso na tela
                .addAction(showAction)
                .build();

        if (mNotificationManager != null) {
            mNotificationManager.notify(id, notification);
        }

        return id;
    }

    //Mostra a notificação contendo uma barra de progresso indeterminada
    public synchronized int showProgressBarIndeterminateNotification(int id, Context context, Intent intent, String titulo, String texto) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(PUSH_UNIQUE_ID, id);

        // As in showSimpleNotification, the id is the request code, and reposting the same id
        // replaces the earlier intent extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (mNotificationManager != null) {
            // setProgress(0, 0, true) gives an indeterminate bar. To remove it, call
            // cancelNotification with the returned id, or post again under the same id.
            mNotificationManager.notify(id, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_sync_white_24dp)
                    .setContentTitle(titulo)
                    .setContentText(texto).setAutoCancel(true)
                    .setProgress( 0, 0, true )
                    .setContentIntent(pendingIntent)
                    .build());
        }

        return id;
    }

    //Metodo para cancelar a mostra da notificação pelo id
    public synchronized void cancelNotification(int notificationId) {
        // Cancelling an id that is not showing does nothing.
        if (mNotificationManager != null)
            mNotificationManager.cancel(notificationId);
    }

    //Metodo para cancelar total da mostra das notificações
    public synchronized void cancelAll(){
        if (mNotificationManager != null)
            mNotificationManager.cancelAll();
    }

    //Metodo que verifica se uma notificação após o id está ativa
    public synchronized boolean isActive(int id) {
        if (mNotificationManager != null) {
            // Only this app's notifications that are currently posted are listed, so an id that
            // was cancelled or auto-cancelled after a tap reports false.
            StatusBarNotification[] notifications = mNotificationManager.getActiveNotifications();
            if (notifications != null) {
                for (StatusBarNotification notif : notifications) {
                    if (notif.getId() == id) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
