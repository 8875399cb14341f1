/*
 * Drives the gallery through the external camera app until the photo limit is reached, then checks
 * that another press opens no camera and shows the limit message instead. It opens a Pintura test,
 * switches to the gallery tab, starts the camera activity, plays five captures into it, and reads
 * the count from the session's current test.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityTesteCameraAndroidTest {
    /**
     * Runs after each test, pass or fail, so the server the test started is stopped before the
     * next test starts one.
     */
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** The camera keeps taking photos up to the company's maximum (5), then stops; the gallery opens no camera. */
    @Test
    public void cameraStopsAtCompanyPhotoLimit() throws Exception {
        AppHost.startServer();
        TesteFotosTest.installCameraApp(true);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        TesteFotosFragment gallery = TesteFotosTest.fragment(teste, TesteFotosFragment.class);
        TesteFlow.click(teste, gallery.getTitle());
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        for (int i = 0; i < 5; i++) {
            TesteFotosTest.playCamera(camera, 30, 20);
        }
        // The camera finishes without being closed once the fifth photo is stored; the wait gives
        // it up to 5000 ms before the assertion.
        AppHost.waitUntil(camera::isFinishing, 5000);
        assertTrue(camera.isFinishing());
        assertEquals(5, UserSession.getTesteHelper().getTeste().fotos().size());

        gallery.getView().findViewById(R.id.fb_camera).performClick();
        AppHost.run(300);
        // next must return null here: no activity was started from teste within 500 ms, so the
        // camera stayed closed.
        assertEquals(null, AppHost.next(teste, 500));
        assertEquals(String.format(teste.getString(R.string.fragment_fotos_photolimit_error_message), "5"), ShadowToast.getTextOfLatestToast());
    }
}
