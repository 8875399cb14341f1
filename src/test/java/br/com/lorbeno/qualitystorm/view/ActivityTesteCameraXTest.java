package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityTesteCameraXTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** With the in-app camera, the gallery opens QsCameraX on the FileProvider file; the picture it saves there is stored. */
    @Test
    public void inAppCameraPhotoIsStored() throws Exception {
        AppHost.startServer();
        TesteFotosTest.installCameraApp(false);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        TesteFotosFragment gallery = TesteFotosTest.fragment(teste, TesteFotosFragment.class);
        TesteFlow.click(teste, gallery.getTitle());
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        assertEquals(ActivityTesteCameraX.class, camera.getClass());

        // QsCameraX cannot start here (no CameraX implementation such as camera-camera2 in the build); its capture ends by writing the picture to the path and returning RESULT_OK
        Intent qs = TesteFotosTest.waitStarted(camera, i -> i.getComponent() != null && i.getComponent().getClassName().equals(QsCameraX.class.getName()));
        try (FileOutputStream out = new FileOutputStream(qs.getStringExtra(MediaStore.EXTRA_OUTPUT))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(camera).receiveResult(qs, Activity.RESULT_OK, new Intent());
        AppHost.waitUntil(() -> UserSession.getTesteHelper().getTeste().fotos().size() == 1, 5000);
        assertEquals(1, UserSession.getTesteHelper().getTeste().fotos().size());
    }
}
