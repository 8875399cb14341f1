/*
 * Checks and requests runtime permissions for Bluetooth device picking and for the app as a whole.
 * Each request method builds a list of only the permissions not yet granted and asks for them with
 * request code 0, and does nothing when the list is empty. requestAllPermissions keeps a weak
 * reference to its activity, so that a refusal reported through onRequestPermissionsResult can
 * show an explanation dialog whose Yes button runs the whole request again. The hosting activity
 * has to forward its permission result to onRequestPermissionsResult for that retry to happen.
 */
package br.com.lorbeno.qualitystorm.application;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;

import com.lanrelin.sdklib.ElcoMasterSDK;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Gerenciador de permissões necessárias ao aplicativo.
 */
public class AppPermissions {

    /**
     * Set by requestAllPermissions and read again only by the refusal dialog. Being weak, it does
     * not keep a finished activity alive, but get() can then return null.
     */
    private static WeakReference<AppCompatActivity> mActivity;

    public static void requestBluetoothPermissions(Context context, Activity bluetoothActivity, ElcoMasterSDK.DeviceSelectedListener listener) {
        // The permission set depends on the API level, as chosen by getPermissions.
        String[] permissions = getPermissions();

        List<String> listPermissionsNeeded = new LinkedList<>();
        for (String permission : permissions) {
            int p = ContextCompat.checkSelfPermission(context, permission);
            if (p != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(permission);
            }
        }

        // When anything is missing, only the request is made and the device picker is not shown.
        // The caller must call this again after the grant to open the picker.
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(bluetoothActivity, listPermissionsNeeded.toArray(new String[] {}), 0);
        } else {
            // Reached only when every listed permission is already granted.
            ElcoMasterSDK.showPickerClassic(bluetoothActivity, "Selecione o dispositivo", "", listener);
        }
    }

    private static String[] getPermissions() {
        String[] permissions;
        // API 31 (S) and later use the dedicated connect and scan permissions. Older levels need
        // the legacy Bluetooth permission plus location, which classic device discovery requires
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[] {
                android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_SCAN
            };
        } else {
            permissions = new String[] {
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        return permissions;
    }

    /**
     * Verifica se as permissoes necessarias a este aplicativo foram concedidas
     * e solicita as que ainda faltam.
     */
    public static void requestAllPermissions(AppCompatActivity activity) {
        // Stored before any check, so a later refusal dialog retries with this activity.
        mActivity = new WeakReference<>(activity);
        List<String> listPermissionsNeeded = new LinkedList<>();

        // On API 33 and later the notification permission and the three media-read permissions
        // replace the storage pair checked below. Exactly one of the two blocks applies on any
        // device.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.POST_NOTIFICATIONS);
            }

            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_MEDIA_AUDIO);
            }
            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_MEDIA_IMAGES);
            }
            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_MEDIA_VIDEO);
            }
        }

        //android.permission.WRITE_EXTERNAL_STORAGE and android.permission.READ_EXTERNAL_STORAGE are deprecated starting with API 33
        //Instead, request scoped storage permissions.
        //For accessing shared files, permissions depend on the types of files your app interacts with:
        // Images and videos - Request READ_MEDIA_IMAGES or READ_MEDIA_VIDEO.
        // Audio files - Request READ_MEDIA_AUDIO.
        if (Build.VERSION.SDK_INT < 33) {
            // Below API 33 the broad external storage read and write permissions are requested
            // instead.
            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        // Camera, network state, internet and both location permissions are checked on every API
        // level.
        if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(mActivity.get(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        // Nothing is requested when everything is granted, so no system dialog and no result
        // callback follow.
        if (listPermissionsNeeded.size() > 0) {
            String [] permissionsNeeded = listPermissionsNeeded.toArray(new String[] {});
            // Uses request code 0, the same as requestBluetoothPermissions, so a result handler
            // cannot tell the two requests apart by code.
            ActivityCompat.requestPermissions(mActivity.get(), permissionsNeeded, 0);
        }
    }

    /**
     * Se as permissões necessárias ao aplicativo não forem concedidas, deverá haver algum tipo de tratamento aqui
     */
    public static void onRequestPermissionsResult(Context context, String[] permissions, int[] grantResults) {
        boolean permissoesNegadas = false;
        // Any single DENIED entry marks the whole request as refused.
        if (grantResults.length > 0) {
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_DENIED) {
                    permissoesNegadas = true;
                }
            }
        }
        // A length mismatch also counts as refusal. For example, 3 permissions with an empty
        // results array, as when the request is interrupted, shows the dialog. An empty request
        // with empty results shows nothing.
        if ((permissions.length != grantResults.length) || permissoesNegadas) {
            //Aqui devera ser algum trecho de codigo para impedir o uso do aplicativo sem as permissoes!
            showPermissionsRequirements(context);
        }
    }


    /**
     * Mensagem padrão para a manipulação e descrição necessárias sobre as permissões necessárias ao funcionamento do aplicativo
     */
    private static void showPermissionsRequirements(Context context) {
        // Yes runs requestAllPermissions again. Any other button only closes the dialog, so the
        // app carries on without the permissions.
        MessageHelper.yesNoDialog(context,
                context.getString(R.string.activity_login_nopermission_title),
                context.getString(R.string.activity_login_nopermission_message),
                (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Stays null until requestAllPermissions has run at least once, and in that case
                // Yes does nothing.
                if (mActivity != null) {
                    //Requer novamente a solicitacao de todas as permissoes necessarias ao aplicativo
                    requestAllPermissions(mActivity.get());
                }
            }
        });
    }
}
