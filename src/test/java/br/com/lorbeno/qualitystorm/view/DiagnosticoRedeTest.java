/*
 * Checks the seven-step network diagnosis screen with the server up, then down. steps() reads each
 * step's ImageView as the drawable resource it was created from, or 0 when it has none. A whole
 * run therefore compares as one list against the OK and FAIL icons. pause().resume() on the same
 * controller is what makes the screen produce the second run after the server stops.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticoRedeTest {
    private static final int[] STEPS = {R.id.im_step1, R.id.im_step2, R.id.im_step3, R.id.im_step4, R.id.im_step5, R.id.im_step6, R.id.im_step7};
    private static final int OK = R.drawable.ic_checking_success_green_24dp;
    private static final int FAIL = R.drawable.ic_checking_failure_red_24dp;

    @After
    public void stop() {
        AppHost.stopServer();
    }

    private static List<Integer> steps(Activity activity) {
        Integer[] icons = new Integer[STEPS.length];
        for (int i = 0; i < STEPS.length; i++) {
            ImageView view = activity.findViewById(STEPS[i]);
            // getCreatedFromResId identifies the icon by its resource id, so OK and FAIL compare
            // as plain ints.
            icons[i] = view.getDrawable() == null ? 0 : shadowOf(view.getDrawable()).getCreatedFromResId();
        }
        return Arrays.asList(icons);
    }

    @Test
    public void sevenStepsPassWithTheServerUpAndFailFromTheServerOnWhenItIsDown() throws Exception {
        AppHost.startServer();
        AppHost.login("inspetor", "1234");
        ActivityController<ActivityDiagnosticoRede> screen = Robolectric.buildActivity(ActivityDiagnosticoRede.class).setup();
        Activity diag = screen.get();
        // step 7 sends a logcat dump (the logcat stand-in writes it)
        List<Integer> up = Arrays.asList(OK, OK, OK, OK, OK, OK, OK);
        // The wait's result is asserted with the current icons as the message, so a timeout shows
        // which steps differ.
        assertTrue(String.valueOf(steps(diag)), AppHost.waitUntil(() -> steps(diag).equals(up), 60000));

        AppHost.stopServer();
        screen.pause().resume();
        // step 7's post discards the answer (RESTApi.readEmpty), so a refused upload still counts as sent
        List<Integer> down = Arrays.asList(OK, FAIL, FAIL, FAIL, FAIL, FAIL, OK);
        assertTrue(String.valueOf(steps(diag)), AppHost.waitUntil(() -> steps(diag).equals(down), 60000));
    }
}
