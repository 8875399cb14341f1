/*
 * Launches other screens and apps through Android intents: a ZXing barcode scan, this app's Play
 * Store page, speech recognition, the map and CameraX activities, a file viewer chooser, the
 * system camera, a photo editor and system settings screens. The class keeps no state, and each
 * method builds one intent and starts it from the given activity, fragment or context. Launches
 * made with startActivityForResult send their answer to that caller's onActivityResult under a
 * request code from ViewIds. The fragment and activity variants differ only in which object
 * receives the result.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.view.ActivityMapbox;
import br.com.lorbeno.qualitystorm.view.ViewIds;
import br.com.lorbeno.qualitystorm.view.fragments.TesteAnexosListFragment;

import com.dsphotoeditor.sdk.activity.DsPhotoEditorActivity;
import com.google.android.gms.vision.text.TextRecognizer;
import com.google.zxing.integration.android.IntentIntegrator;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Locale;

public class IntentUtils {

    /**
     * The scan result returns to this activity's onActivityResult through IntentIntegrator, and
     * only the formats listed below are decoded.
     */
    public static void callBarcodeScannerFromActivity(AppCompatActivity activity) {
        new IntentIntegrator(activity).initiateScan(getBarcodeScannerCodes());
    }

    /**
     * forSupportFragment routes the scan result to the fragment's own onActivityResult rather than
     * to its host activity.
     */
    public static void callBarcodeScannerFromFragment(Fragment fragment) {
        IntentIntegrator.forSupportFragment(fragment).initiateScan(getBarcodeScannerCodes());
    }

    /**
     * Double-brace initialization builds a fresh anonymous ArrayList subclass holding 16 ZXing
     * format names on each call.
     */
    private static ArrayList<String> getBarcodeScannerCodes(){
        return new ArrayList<String>(){{
            add("QR_CODE");
            add("DATA_MATRIX");
            add("UPC_E");
            add("UPC_A");
            add("EAN_8");
            add("EAN_13");
            add("CODE_128");
            add("CODE_39");
            add("CODE_93");
            add("CODABAR");
            add("ITF");
            add("RSS14");
            add("PDF417");
            add("RSS_EXPANDED");
            add("UPC_EAN_EXTENSION");
            add("AZTEC");
        }};
    }

    /**
     * Does nothing when the network service reports the app connection as unreachable. The market:
     * URI opens the store app, and if no activity handles that scheme, the catch falls back to the
     * store's web page for the same package name.
     */
    public static void callGooglePlay(Context context) {
        if (AppServices.getInstance().getNetworkService().isAppConnectionReachable()) {
            final String appPackageName = context.getPackageName(); // getPackageName() from Context or Activity object
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (android.content.ActivityNotFoundException anfe) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    /**
     * Requests free-form dictation in the device's default locale, and the text comes back under
     * ID_ANDROID_GOOGLE_VOICE_RECOGNITION. A device with no recognizer gets an error toast instead
     * of an exception.
     */
    public static void callVoiceRecognitionFromActivity(AppCompatActivity activity) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale seu comentário...");
        try {
            activity.startActivityForResult(intent, ViewIds.ID_ANDROID_GOOGLE_VOICE_RECOGNITION);
        } catch (ActivityNotFoundException a) {
            Toasty.error(activity, "Desculpe, seu dispositivo não suporta reconhecimento de voz.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request is the same as the activity variant, but the result goes to the fragment and the
     * toast uses the fragment's context.
     */
    public static void callVoiceRecognitionFromFragment(Fragment fragment) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Fale seu comentário...");
        try {
            fragment.startActivityForResult(intent, ViewIds.ID_ANDROID_GOOGLE_VOICE_RECOGNITION);
        } catch (ActivityNotFoundException a) {
            Toasty.error(fragment.getContext(), "Desculpe, seu dispositivo não suporta reconhecimento de voz.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void callGpsLocationFromFragment(Fragment fragment) {
        Intent i = new Intent(fragment.getContext(), ActivityMapbox.class);
        fragment.startActivityForResult(i, ViewIds.ID_ANDROID_GPSLOCATION);
    }

    /**
     * Builds a throwaway Play services recognizer only to ask whether it is operational. Any
     * exception counts as unavailable, and finally releases the recognizer on every path.
     */
    public static boolean isOCRImplemented() {
        final TextRecognizer textRecognizer = new TextRecognizer.Builder(AppBase.getInstance()).build();
        try {
            if (textRecognizer.isOperational()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        } finally {
            textRecognizer.release();
        }
    }

    /**
     * Starts the in-app camera activity with the "ocr" extra set, returning under ID_ANDROID_OCR.
     */
    public static void callOCRFromFragment(Fragment fragment) {
        Intent i = new Intent(fragment.getContext(), QsCameraX.class);
        i.putExtra("ocr", true);
        fragment.startActivityForResult(i, ViewIds.ID_ANDROID_OCR);
    }

    /**
     * Same launch as above, with the "image.create" flag passed on as given.
     */
    public static void callOCRFromFragment(Fragment fragment, boolean imageCreate) {
        Intent i = new Intent(fragment.getContext(), QsCameraX.class);
        i.putExtra("ocr", true);
        i.putExtra("image.create", imageCreate);
        fragment.startActivityForResult(i, ViewIds.ID_ANDROID_OCR);
    }

    /**
     * Nothing is started or reported when no installed app resolves the URI with this MIME type.
     * The read grant lets the chosen app open a content URI, and FLAG_ACTIVITY_NO_HISTORY keeps
     * the viewer off the back stack.
     */
    public static void callAndroidOpenFile(Context ctx, Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            if (intent.resolveActivity(AppBase.getInstance().getPackageManager()) != null) {
                ctx.startActivity(Intent.createChooser(intent, ctx.getString(R.string.intentutils_open_with)));
            }
        } catch (ActivityNotFoundException e) {
            QLog.e(TesteAnexosListFragment.class, e);
        }
    }

    /**
     * The camera app writes the photo into the given URI, so it is granted read and write access
     * to it. Nothing happens when no camera app resolves, and the launch is posted to the UI
     * thread so callers on other threads can use it.
     */
    public static void callAndroidCameraForResult(AppCompatActivity activity, int requestCode, Uri uri) {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.runOnUiThread(() -> activity.startActivityForResult(cameraIntent, requestCode));
        }
    }

    /**
     * A null URI starts nothing. The extras take the toolbar and background colors from app
     * resources and pass numeric tool ids for the editor to hide, and the edited image returns
     * under ID_DSPHOTOEDITOR.
     */
    public static void callDSPhotoEditorFromFragment(Context ctx, Fragment fragment, Uri uri) {
        if (uri != null) {
            Intent intent = new Intent(ctx, DsPhotoEditorActivity.class);
            intent.setData(uri);
            intent.putExtra("ds_tool_bar_background_color", ctx.getResources().getColor(R.color.colorPrimary));
            intent.putExtra("ds_main_background_color", ctx.getResources().getColor(R.color.qs_grey_bg));
            intent.putExtra("ds_photo_editor_tools_to_hide", new int[]{2, 1, 5, 3, 11, 13, 0});
            fragment.startActivityForResult(intent, ViewIds.ID_DSPHOTOEDITOR);
        }
    }

    public static void callSystemClockChange(Context ctx) {
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        ctx.startActivity(intent);
    }

    /**
     * Uses a request code so the activity is called back when the user returns, and a device
     * without this settings screen is silently ignored.
     */
    public static void callConnectivitySettings(AppCompatActivity activity){
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_AIRPLANE_MODE_SETTINGS);
            activity.startActivityForResult(intent, ViewIds.ID_SETTINGS_CONNECTIVITY);
        } catch (ActivityNotFoundException e) {
            // ignore
        }
    }
}
