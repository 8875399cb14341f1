/*
 * Robolectric test of the main screen's input popup. The voice, OCR and GPS buttons each start an
 * activity, and the result fed back through the shadow activity becomes the query of the tests
 * tab's SearchView. press opens the popup through fb_search, clicks one of its buttons and returns
 * the intent that was started. searchView finds the query box by walking the view tree
 * depth-first. GPS input is turned on in SystemConfigs before the tab is shown.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.io.camera.QsCameraX;
import br.com.lorbeno.qualitystorm.view.ActivityMapbox;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPopupFragmentTest {
    @After
    public void stopServer() {
        UserSession.signOut();
        AppHost.stopServer();
    }

    /**
     * Visits children in order, depth-first, and returns the first SearchView found, or null if
     * the tree holds none.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) {
            return (SearchView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the main screen's input popup and presses one of its buttons; returns what it started. */
    private static Intent press(Activity main, int button) throws Exception {
        main.findViewById(R.id.fb_search).performClick();
        // 300 ms lets the popup dialog show before its fragment is looked up. The 100 ms after the
        // click lets the start request be recorded.
        AppHost.run(300);
        UserPopupFragment popup = AcoesFragmentTest.fragment(main, UserPopupFragment.class);
        popup.getDialog().findViewById(button).performClick();
        AppHost.run(100);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void voiceOcrAndGpsInputsBecomeTheSearchOfTheTestsTab() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        Teste.forceCreate("SN-P", null, 1, null, Collections.emptyList());
        Teste.forceCreate("SN-Q", null, 1, null, Collections.emptyList());
        // Takes the first SystemConfigs row whose chave matches GPS_ENABLED. get(0) throws if
        // there is no such row.
        SystemConfigs gps = SystemConfigs.findByValue(SystemConfigs.class, SystemConfigs.GPS_ENABLED, "chave").get(0);
        gps.setValor("1"); // the company turns GPS input on
        gps.update();
        TesteListFragment list = AcoesFragmentTest.showTab(main, TesteListFragment.class);

        Intent voice = press(main, R.id.popup_bt_voice);
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // The recognizer returns two candidates. Only the first, "sn-q", becomes the query, and it
        // matches SN-Q despite the different case, leaving one row.
        shadowOf(main).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("sn-q", "s and q"))));
        AppHost.waitUntil(() -> AcoesFragmentTest.shown(list).size() == 1, 5000);
        assertEquals("sn-q", searchView(main.getWindow().getDecorView()).getQuery().toString());
        assertEquals("SN-Q", ((Teste) AcoesFragmentTest.shown(list).get(0)).getIndividualizador());

        Intent camera = press(main, R.id.popup_bt_ocr);
        assertEquals(QsCameraX.class.getName(), camera.getComponent().getClassName());
        // The OCR text arrives as QsCameraX.EXTRA_OUTPUT_OCR and becomes the query exactly as
        // given.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra(QsCameraX.EXTRA_OUTPUT_OCR, "SN-P"));
        AppHost.waitUntil(() -> "SN-P".equals(searchView(main.getWindow().getDecorView()).getQuery().toString()), 5000);
        assertEquals("SN-P", searchView(main.getWindow().getDecorView()).getQuery().toString());

        // The map activity is built from the intent press returned, because Robolectric does not
        // launch started activities on its own.
        Activity map = Robolectric.buildActivity(ActivityMapbox.class, press(main, R.id.popup_bt_gps)).setup().get();
        assertEquals(ActivityMapbox.class, map.getClass());
        // Calling onMapClick and then confirming sets the map activity's result, which is
        // forwarded to main by hand. The query is formatted as "lat,lng", so -26.5 and -48.75 give
        // "-26.5,-48.75".
        AcoesFragmentTest.fragment(map, ActivityMapbox.PickerMapFragment.class).onMapClick(new LatLng(-26.5, -48.75));
        map.findViewById(R.id.bt_mapbox_confirm).performClick();
        shadowOf(main).receiveResult(map.getIntent(), shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        AppHost.run(300);
        assertEquals("-26.5,-48.75", searchView(main.getWindow().getDecorView()).getQuery().toString());
    }
}
