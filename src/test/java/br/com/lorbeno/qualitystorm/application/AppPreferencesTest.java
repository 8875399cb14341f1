/*
 * Robolectric check of the server-address preferences: with SSL on, standard ports and an empty
 * port map to 443. In HTTP/SSL auto mode, SSL reads as off and any standard port maps to 80. The
 * SSL flag set while auto was on comes back once auto is turned off.
 */
package br.com.lorbeno.qualitystorm.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

    /**
     * Each step writes through AppPreferences and reads back, so the asserts trace the rules in
     * order, starting from SSL on.
     */
    @Test
    public void standardPortsFollowTheSslFlagAndProtocolDiscoveryStartsFromHttp() throws Exception {
        AppHost.run(600); // the app registers its connectivity receiver, which the test's end unregisters
        AppPreferences.setSSLEnabled(true);
        AppPreferences.setPort(80);
        // 80 is read back as 443 because SSL is on.
        assertEquals(443, AppPreferences.getPort());
        assertEquals("https://", AppPreferences.getHttpProtocol());
        AppPreferences.setPort(8080);
        // A non-standard port is kept and appended to the host.
        assertEquals(AppPreferences.getHost() + ":8080", AppPreferences.getUrlRESTServer());
        // An empty stored port falls back to the standard port of the current protocol.
        AppPreferences.setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_port_key), "");
        assertEquals(443, AppPreferences.getPort());

        AppPreferences.setHttpSslAutoEnabled(true);
        // Auto mode reads SSL as off, even though it was set on above.
        assertFalse(AppPreferences.isSSLEnabled());
        assertEquals(80, AppPreferences.getPort());
        AppPreferences.setPort(443);
        // 443 is read back as 80 while auto mode holds the protocol at HTTP.
        assertEquals(80, AppPreferences.getPort());
        AppPreferences.setSSLEnabled(true);
        AppPreferences.setHttpSslAutoEnabled(false);
        // The flag written while auto mode was on is the one read after it is turned off.
        assertTrue(AppPreferences.isSSLEnabled());
    }
}
