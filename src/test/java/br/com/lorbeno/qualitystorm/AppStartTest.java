package br.com.lorbeno.qualitystorm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.view.ActivityLogin;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): starts the app as Android does (the manifest's Application, then
 * the launcher activity), follows each activity it starts, prints the screens reached and saves a
 * picture of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h760dp")
public class AppStartTest {

    @Test
    public void splashThenLogin() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppBase);
        // Frames come only as the clock advances, as on a device; else the splash's endless logo
        // animation would keep idle() busy forever.
        ShadowChoreographer.setPaused(true);
        List<Activity> screens = new ArrayList<>();
        Activity current = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        while (current != null && screens.size() < 5) {
            screens.add(current);
            shot(current, screens.size());
            current = next(current);
        }
        assertEquals(ActivitySplash.class, screens.get(0).getClass());
        assertTrue(screens.size() > 1);
        Activity login = screens.get(1);
        assertEquals(ActivityLogin.class, login.getClass());
        assertNotNull(login.findViewById(R.id.btn_entrar));
    }

    /** Waits for the activity to start another one (the splash uses a real-time timer), then creates it. */
    private static Activity next(Activity from) throws Exception {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            if (intent != null && intent.getComponent() != null) {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                return Robolectric.buildActivity(type, intent).setup().get();
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static void shot(Activity activity, int index) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", index, activity.getClass().getSimpleName()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + index + ": " + activity.getClass().getName() + " -> " + file.getPath());
    }
}
