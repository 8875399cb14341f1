/*
 * Downloads a file into a given directory through the Android DownloadManager and reports the
 * result to a DownloadListener. callNativeDownloadService returns early when the target file
 * already exists or the app is offline. Otherwise it enqueues a request and registers a
 * DownloadBroadcastReceiver on the application. That receiver waits for the completion broadcast
 * carrying its download id, reads the status, calls the listener and unregisters itself.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;

import java.io.File;
import java.util.Objects;

public class DownloadHelper {
    /**
     * @param directory   diretorio onde sera salvo
     * @param name        nome a ser usado como titulo e nome do arquivo (com extensao)
     * @param description descricao exibida na notificacao do download
     */
    public static long callNativeDownloadService(Context context, String url, String directory, String name, String description, DownloadListener listener) {
        // Returns -1 unless a request was enqueued. That happens when the file already exists
        // (onCompleted runs at once with its URI and MIME type), when url is null or there is no
        // connection (onFailed runs), when FileUtils.getFile returns null, or when enqueuing
        // throws. In the last two cases the listener gets no callback.
        final File file = FileUtils.getFile(directory, name);
        long downloadId = -1;
        if (file != null) {
            //Verifica se o arquivo já existe
            if(file.exists()) {
                 if(listener != null) {
                     //Callback
                     listener.onCompleted(FileUtils.getUriForFile(context, file), file, FileUtils.getMimeType(file.getAbsolutePath()));
                 }
            } else if(url == null || !AppServices.getInstance().getNetworkService().isAppConnected()) {
                 if(listener != null) {
                     listener.onFailed();
                 }
            } else {
                final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(name);
                request.setDescription(description);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The download is written straight to the target file, so a later call with the
                // same directory and name finds the file and skips the network.
                request.setDestinationUri(Uri.fromFile(file));
                try {
                    final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    downloadId = Objects.requireNonNull(downloadManager).enqueue(request);
                    // The receiver is registered right after enqueue, with the id it will filter
                    // on.
                    registerDownloadManagerBroadcastReceiver(downloadManager, downloadId, listener);
                } catch (Exception e) {
                    QLog.e(DownloadHelper.class, e);
                }
            }
        }
        return downloadId;
    }

    private static void registerDownloadManagerBroadcastReceiver(DownloadManager downloadManager, long downloadId, DownloadListener listener){
        BroadcastReceiver receiver = new DownloadBroadcastReceiver(downloadManager, downloadId, listener);
        AppBase.getInstance().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private static void unregisterDownloadManagerBroadcastReceiver(BroadcastReceiver receiver){
        AppBase.getInstance().unregisterReceiver(receiver);
    }

    public static interface DownloadListener {

        void onCompleted(Uri uri, File file, String mimeType);

        void onFailed();
    }

    /**
     * One instance exists per download and holds the manager to query, the id to match and the
     * listener to notify.
     */
    private static class DownloadBroadcastReceiver extends BroadcastReceiver {

        private DownloadManager mDownloadManager;
        private long mDownloadId;
        private DownloadListener mListener;

        public DownloadBroadcastReceiver(DownloadManager downloadManager, long downloadId, DownloadListener listener){
            mDownloadManager = downloadManager;
            mListener = listener;
            mDownloadId = downloadId;
        }

        /**
         * Broadcasts for other download ids are ignored and leave the receiver registered. For its
         * own id, it queries the status: a successful download calls onCompleted with the local
         * file, its content URI and MIME type, and a failed one calls onFailed. Any other status,
         * or an empty cursor, calls nothing. In every case the receiver then unregisters.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == mDownloadId) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(mDownloadId);
                Cursor c = mDownloadManager.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        if(mListener != null) {
                            String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            String filePath = Uri.parse(uriString).getPath();
                            // No callback runs when the local URI has no path.
                            if (filePath != null) {
                                File file = new File(filePath);
                                final Uri uri = FileUtils.getUriForFile(context, file);
                                final String mime = FileUtils.getMimeType(filePath);
                                //Callback
                                mListener.onCompleted(uri, file, mime);
                            }
                        }
                    } else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
                        if(mListener != null) {
                            mListener.onFailed();
                        }
                    }
                }
                unregisterDownloadManagerBroadcastReceiver(this);
            }
        }
    }
}
