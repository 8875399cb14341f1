/*
 * Delivers a remote-assist command through RemoteAssistTest.push before any screen exists. The
 * command must be held as a pending request with a single notification, and no activity may start.
 * Launching the app afterwards must run the held command, so that ActivityAbout is either the
 * launched screen or the next one started. The launch must also clear both the pending flag and
 * the notification.
 */
package br.com.lorbeno.qualitystorm.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityAbout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** Apart from RemoteAssistTest: the app's statics live as long as the test JVM, as in one process. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAssistBackgroundTest {
    /**
     * Looked up from the shared application on each call, so every count reflects all
     * notifications posted so far.
     */
    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void aCommandWaitsAsANotificationWhileTheAppIsInTheBackground() throws Exception {
        RemoteAssistTest.push("run.show_about", "true");
        assertTrue(FirebaseRemoteAssistService.hasPendingRequest());
        assertEquals(1, notifications().getActiveNotifications().length);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.remotesupport_notification_open_about),
                shadowOf(notifications().getActiveNotifications()[0].getNotification()).getContentText());
        // peek does not consume the queue, and null here shows the command waited instead of
        // opening a screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // the user opens the app: the command runs (beside the login screen) and its notification goes away
        String first = AppHost.launch().getClass().getName();
        Intent[] second = new Intent[1];
        // The one-element array lets the lambda hand out the intent it consumed.
        // getNextStartedActivity removes the intent, so it can be read only once.
        assertTrue(AppHost.waitUntil(() -> (second[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 4000));
        // Either position is accepted because the login screen and ActivityAbout may start in
        // either order, depending on when the held command runs.
        assertTrue(Arrays.asList(first, second[0].getComponent().getClassName()).contains(ActivityAbout.class.getName()));
        assertFalse(FirebaseRemoteAssistService.hasPendingRequest());
        assertEquals(0, notifications().getActiveNotifications().length);
        AppHost.run(600); // the app registers its connectivity receiver, which the test's end unregisters
    }
}
