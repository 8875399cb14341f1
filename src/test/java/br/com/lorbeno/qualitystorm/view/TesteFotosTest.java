package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TesteFotosTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Photos of the native camera, scored, tagged, rotated, edited, drawn, deleted, then uploaded. */
    @Test
    public void photosAreTakenEditedAndUploaded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        AppHost.startServer();
        installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");

        // item Acabamento's camera: the photo goes to the ML solver, whose option is set on the item
        rowOf(teste, "Acabamento").findViewById(R.id.iv_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        playCamera(camera, 40, 20);
        ActivityMlSolver ml = (ActivityMlSolver) AppHost.next(camera, 10000);
        AppHost.waitUntil(() -> ml.findViewById(R.id.ll_ml_solver_acoes).isShown(), 10000);
        ml.findViewById(R.id.bt_ml_solver_aceitar).performClick();
        returnResult(camera, ml);
        assertTrue(camera.isFinishing());
        Foto first = UserSession.getTesteHelper().getTeste().fotos().get(0);
        assertNotNull(first.resultadoTesteItem().getOpcaoResultadoId());

        // gallery: a second photo with no item, then leave the camera
        TesteFotosFragment gallery = fragment(teste, TesteFotosFragment.class);
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        camera = AppHost.next(teste, 5000);
        playCamera(camera, 40, 20);
        Intent again = waitCameraIntent(camera);
        shadowOf(camera).receiveResult(again, Activity.RESULT_CANCELED, null);
        AppHost.run(300);
        gallery.update();
        AppHost.waitUntil(() -> gallery.mAdapter.getItemCount() == 2, 5000);
        assertEquals(2, UserSession.getTesteHelper().getTeste().fotos().size());
        // TODO continue
    }

    /** The device: temp files in the app's cache dir (as Android sets java.io.tmpdir), free space, a camera app. */
    static void installCameraApp(boolean nativeCamera) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_camera_native_key), nativeCamera).commit();
        // a device with free space (1 GB of 4 kB blocks) and a camera app
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), 262144, 262144, 262144);
        ComponentName cam = new ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cam, filter);
    }

    /** Plays the camera app: writes a JPEG into the Uri it was handed and returns RESULT_OK. */
    static void playCamera(Activity camera, int width, int height) throws Exception {
        Intent capture = waitCameraIntent(camera);
        Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the FileProvider's "files" root is the app's files dir (opening the Uri needs java.io opened to Robolectric)
        assertEquals("/files/", out.getPath().substring(0, 7));
        try (OutputStream os = new java.io.FileOutputStream(new java.io.File(camera.getFilesDir(), out.getPath().substring(7)))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        AppHost.run(300);
    }

    static Intent waitCameraIntent(Activity camera) throws Exception {
        return waitStarted(camera, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction()));
    }

    /** The next intent started for a result that matches (the queue is shared by all activities). */
    static Intent waitStarted(Activity from, java.util.function.Predicate<Intent> match) throws Exception {
        Intent[] found = new Intent[1];
        AppHost.waitUntil(() -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(from).getNextStartedActivityForResult()) != null) {
                found[0] = match.test(next.intent) ? next.intent : null;
            }
            return found[0] != null;
        }, 10000);
        assertNotNull(found[0]);
        return found[0];
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity caller, Activity finished) throws Exception {
        AppHost.waitUntil(finished::isFinishing, 5000);
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppHost.run(300);
    }

    /** The list row (a direct child of a RecyclerView or list) that shows the text. */
    static View rowOf(Activity a, String text) throws Exception {
        View[] found = new View[1];
        AppHost.waitUntil(() -> (found[0] = TesteFlow.find(a.getWindow().getDecorView(), text)) != null, 10000);
        View v = found[0];
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    static <T extends Fragment> T fragment(ActivityTeste a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
