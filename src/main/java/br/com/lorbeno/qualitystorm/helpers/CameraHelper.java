/*
 * Runs one photo capture at a time through static state shared by all callers.
 * startActivityForResult creates a temporary image file and launches either the native camera
 * intent or the QsCameraX activity. parseActivityResult then decides from that file's size whether
 * a photo was saved, getFile and getUri expose the file, and deletePicture removes it and resets
 * the state. Calls must follow that order, since each one reads fields the previous one set. All
 * of these methods synchronize on the class.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.utils.DeviceUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.IntentUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTesteCameraAndroid;
import br.com.lorbeno.qualitystorm.view.ActivityTesteCameraX;
import br.com.lorbeno.qualitystorm.view.ViewIds;

import java.io.File;
import java.util.concurrent.CompletableFuture;

public class CameraHelper {

    public static final String EXTRA_FOTO_MIN = "camera.min_fotos";
    public static final String EXTRA_FOTO_MAX = "camera.max_fotos";
    public static final String EXTRA_FOTO_COUNTER = "camera.foto_counter";
    public static final String EXTRA_RESULTADO_TESTE_ITEM = "camera.resultado_teste_item";

    private static Uri mTempPictureFileUri = null;
    private static File mTempPictureFile = null;
    private static AppCompatActivity mActivity;

    private static boolean hasPictureTaken = false;

    /**
     * Chooses the capture screen by the same preference that startActivityForResult uses to pick
     * the native camera.
     */
    public static Class getCameraActivity(){
        if(AppPreferences.isCameraNativeEnabled()){
            return ActivityTesteCameraAndroid.class;
        }
        return ActivityTesteCameraX.class;
    }

    //100 Mb livre mínimo
    private static final int MIN_FREE_DISK_SPACE_MBYTES = 100;

    /**
     * True only when free internal memory exceeds 100, so exactly 100 fails the check.
     */
    public static boolean hasMinFreeDiskSpace() {
        return DeviceUtils.getFreeInternalMemory() > MIN_FREE_DISK_SPACE_MBYTES;
    }

    public static synchronized void startActivityForResult(final AppCompatActivity activity, int requestCode) {
        // Clearing the flag first keeps an earlier capture's result from carrying over. When the
        // file cannot be created, nothing is launched and parseActivityResult will report false.
        hasPictureTaken = false;
        mActivity = activity;
        mTempPictureFile = FileUtils.createTempFileFromImages(activity);
        if (mTempPictureFile != null) {
            //Ajusta a permissão do arquivo
            mTempPictureFile.setWritable(true);
            QLog.d(CameraHelper.class, "Picture file: " + mTempPictureFile.getAbsolutePath());
            mTempPictureFileUri = FileUtils.getUriForFile(activity, mTempPictureFile);
            if (mTempPictureFileUri != null) {
                if (AppPreferences.isCameraNativeEnabled()) {
                    IntentUtils.callAndroidCameraForResult(activity, requestCode, mTempPictureFileUri);
                } else {
                    // The CameraX path receives the absolute file path instead of a URI, and it
                    // always uses ViewIds.ID_ANDROID_CAMERAX as the request code, ignoring
                    // requestCode.
                    final Intent intent = new Intent(activity, QsCameraX.class);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mTempPictureFile.getAbsolutePath());
                    activity.startActivityForResult(intent, ViewIds.ID_ANDROID_CAMERAX);
                }
            }
        } else {
            QLog.d(CameraHelper.class, "Picture file IS NULL on creation");
        }
    }

    /**
     * resultCode and data are not read; a capture counts as successful only when the temporary
     * file has a non-zero length.
     */
    public static synchronized boolean parseActivityResult(int resultCode, Intent data) {
        if(mTempPictureFile == null){
            QLog.e(CameraHelper.class, new Exception("Picture file is NULL"));
            hasPictureTaken = false;
        } else {
            hasPictureTaken = mTempPictureFile.length() > 0;
            //Valida se foto esperou o arquivo salvar
            if(!hasPictureTaken){
                QLog.e(CameraHelper.class, new Exception("Picture waiting for complete saving at: " + mTempPictureFile.getAbsolutePath()));
                //Aguarda a escrita do arquivo de imagem
                try {
                    hasPictureTaken = CompletableFuture.supplyAsync(() -> {
                        // Forty checks, each followed by a 250 ms sleep, give a wait of about 10
                        // seconds. Because the sleep comes after the check, even a file found on
                        // the first check costs 250 ms. get() blocks the calling thread until the
                        // loop ends, and if it throws, the flag stays false.
                        int maxLoop = 40; //Aguarda max de 10 segundos
                        boolean hasSavedFile = false;
                        while(maxLoop-- > 0 && !hasSavedFile){
                            hasSavedFile = mTempPictureFile.length() > 0;
                            QLog.d(CameraHelper.class, "Picture waiting loop: " + maxLoop);
                            //Delay antes das tentativas
                            try { Thread.sleep(250); } catch (Exception e) { }
                        }
                        return hasSavedFile;
                    }).get();
                } catch (Exception e) {
                    QLog.e(CameraHelper.class, e);
                }
            }
            if(!hasPictureTaken){
                QLog.e(CameraHelper.class, new Exception("Picture file has NO LENGTH: " + mTempPictureFile.getAbsolutePath()));
            }
        }
        return hasPictureTaken;
    }

    public static synchronized File getFile(){
        return mTempPictureFile;
    }

    public static synchronized Uri getUri(){
        return mTempPictureFileUri;
    }

    /**
     * Clears all three fields, so a later parseActivityResult without a new capture reports false.
     */
    public static synchronized boolean deletePicture() {
        if (mTempPictureFile != null) {
            FileUtils.forceDelete(mTempPictureFile);
            QLog.d(CameraHelper.class, "Picture file deleted: " + mTempPictureFile.getAbsolutePath());
            mTempPictureFile = null;
            mTempPictureFileUri = null;
            hasPictureTaken = false;
        } else {
            QLog.e(CameraHelper.class, new Exception("Picture NO FILE TO DELETE"));
        }
        return false;
    }

}
