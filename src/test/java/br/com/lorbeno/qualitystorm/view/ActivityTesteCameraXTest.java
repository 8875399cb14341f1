/*
 * Describes a back camera with flash and an accelerometer to Robolectric's camera and sensor
 * services. It then walks the gallery into the in-app camera, builds QsCameraX from the intent the
 * app started, and checks the torch, the button rotation and the stored photo.
 * deviceWithBackCamera runs before the server starts, so the camera and permission are in place
 * when the app opens the camera. bound waits for binding by watching the flash icon change. The
 * capture's end is played by hand: QsCameraX is torn down, a JPEG is written to the EXTRA_OUTPUT
 * path and RESULT_OK is delivered to the camera activity.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;
import android.util.Size;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.view.fragments.TesteFotosFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ActivityTesteCameraXTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /**
     * With the in-app camera, the gallery opens QsCameraX on the FileProvider file: CameraX binds the back camera,
     * the buttons turn with the device, and the picture it saves there is stored.
     */
    @Test
    public void inAppCameraPhotoIsStored() throws Exception {
        SensorManager sensors = deviceWithBackCamera();
        AppHost.startServer();
        TesteFotosTest.installCameraApp(false);
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        TesteFotosFragment gallery = TesteFotosTest.fragment(teste, TesteFotosFragment.class);
        TesteFlow.click(teste, gallery.getTitle());
        gallery.getView().findViewById(R.id.fb_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        // With installCameraApp(false) the gallery's button starts ActivityTesteCameraX, and this
        // assertion pins that choice.
        assertEquals(ActivityTesteCameraX.class, camera.getClass());

        // QsCameraX is caught by its component's class name among the intents the camera activity
        // started; its EXTRA_OUTPUT extra carries the file path used further down.
        Intent qs = TesteFotosTest.waitStarted(camera, i -> i.getComponent() != null && i.getComponent().getClassName().equals(QsCameraX.class.getName()));
        // bound returns only after binding, so the flash click below acts on a bound camera.
        ActivityController<QsCameraX> cx = bound(qs);
        // once bound, the torch button works
        FloatingActionButton flash = cx.get().findViewById(R.id.fb_flash);
        flash.performClick();
        // getCreatedFromResId tells which drawable resource the icon was last loaded from; after
        // one click it must be the flash-on icon.
        assertEquals(R.drawable.ic_baseline_flash_on_24, shadowOf(flash.getDrawable()).getCreatedFromResId());

        // gravity along the device's x axis: right side up, the buttons turn 90°; along -y: upside down, 180°
        View capture = cx.get().findViewById(R.id.fb_capture);
        tilt(sensors, 9.8f, 0f);
        // A delta of 0 demands the exact angle, so the wait inside tilt must cover the whole turn.
        assertEquals(90f, capture.getRotation(), 0f);
        assertEquals(90f, flash.getRotation(), 0f);
        tilt(sensors, 0f, -9.8f);
        assertEquals(180f, capture.getRotation(), 0f);

        // Robolectric's camera gives no preview surface or frames, so the capture never completes: its end
        // (the picture written to the path, RESULT_OK) is played
        cx.pause().stop().destroy();
        try (FileOutputStream out = new FileOutputStream(qs.getStringExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 30x20 JPEG at quality 90 is written to the path QsCameraX was asked to save to, so
            // a real picture file is there when the result arrives.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera activity receives RESULT_OK as the answer to the qs intent; the wait then
        // allows 5000 ms for exactly one photo to reach the session's test.
        shadowOf(camera).receiveResult(qs, Activity.RESULT_OK, new Intent());
        AppHost.waitUntil(() -> UserSession.getTesteHelper().getTeste().fotos().size() == 1, 5000);
        assertEquals(1, UserSession.getTesteHelper().getTeste().fotos().size());
    }

    /** Creates QsCameraX from the intent the app started (deviceWithBackCamera first) and returns once CameraX bound it. */
    public static ActivityController<QsCameraX> bound(Intent started) throws InterruptedException {
        // setup takes QsCameraX through create, start and resume with the started intent, so it
        // sees the extras the app passed.
        ActivityController<QsCameraX> cx = Robolectric.buildActivity(QsCameraX.class, started).setup();
        // once bound, the flash icon is redrawn from the camera's info
        FloatingActionButton flash = cx.get().findViewById(R.id.fb_flash);
        // The drawable object present right after setup is kept; binding replaces it, so object
        // identity (!=) is the signal rather than equality.
        Drawable unbound = flash.getDrawable();
        // Fails the calling test if the icon has not been redrawn within 10000 ms.
        assertTrue(AppHost.waitUntil(() -> flash.getDrawable() != unbound, 10000));
        return cx;
    }

    /** A back camera with a flash, as CameraX needs it described (streams, level), and an accelerometer. */
    public static SensorManager deviceWithBackCamera() {
        Context app = RuntimeEnvironment.getApplication();
        // The characteristics start empty; each key is set below.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // Each of the four sizes is added in all three formats, giving twelve output entries.
        for (Size size : new Size[] {new Size(1920, 1080), new Size(1280, 960), new Size(640, 480), new Size(320, 240)}) {
            // HAL formats: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YCbCr_420_888
            streams.addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size);
        }
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(back).set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadowOf(back).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        // The active array matches the largest stream size, 1920x1080.
        shadowOf(back).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1920, 1080));
        shadowOf(back).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[] {CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        // Registered as camera id "0"; CAMERA is also granted, so a permission check by the app
        // finds it granted.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The returned manager carries the accelerometer, so tilt can later send events through
        // it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return sensors;
    }

    /** The accelerometer reads gravity on the device's x and y axes; the buttons' 500 ms turn then runs. */
    private static void tilt(SensorManager sensors, float x, float y) throws InterruptedException {
        // The event goes to the listeners registered on the manager, with values x, y and 0 for z
        // and a fixed timestamp of 1.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0f}).setTimestamp(1).build());
        // 700 ms covers the 500 ms turn with 200 ms to spare, so the rotation read after tilt is
        // the final one.
        AppHost.run(700);
    }
}
