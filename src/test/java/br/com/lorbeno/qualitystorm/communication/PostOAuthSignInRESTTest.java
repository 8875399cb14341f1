/*
 * Robolectric check against a local server: an unknown account signed in with the request's own
 * validation key is answered without an HTTP error and without authorization. The same request
 * with a key digested for another day is refused with an HTTP error.
 */
package br.com.lorbeno.qualitystorm.communication;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.communication.base.OAuthLoginStatusResult;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.utils.StringUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostOAuthSignInRESTTest {
    @After
    public void stopServer() {
        // Stops the server even when an assertion fails, so the next test can start its own.
        AppHost.stopServer();
    }

    @Test
    public void serverRefusesValidationKeyOfAnotherDay() throws Exception {
        AppHost.startServer();
        AppHost.run(600); // the app's start registers its connectivity receiver after 500 ms
        // Polls for up to 20 s until the network service exists and reports the app's server
        // reachable; the null check covers the time before the service is created.
        AppHost.waitUntil(() -> AppServices.getInstance().getNetworkService() != null
                && AppServices.getInstance().getNetworkService().isAppConnectionReachable(), 20000);
        // The account is unknown to the server, so success here can only mean the request was
        // accepted, never authorized.
        OAuthDataRequest.UserData user = new OAuthDataRequest.UserData();
        user.setOid("0000-unknown");
        user.setEmail("nobody@demo.local");
        OAuthDataRequest request = new OAuthDataRequest(user);

        OAuthLoginStatusResult today = PostOAuthSignInREST.execute(request);
        assertFalse(today.isHttpError()); // accepted: unknown account, no token
        assertFalse(today.isAuthorized());

        // Replaces the key with a digest built for a fixed past day, which the server must refuse.
        request.setValidationKey(StringUtils.getDigest("QualityStorm", "2020-01-01"));
        OAuthLoginStatusResult stale = PostOAuthSignInREST.execute(request);
        // Refusal shows as an HTTP error, not as a plain unauthorized answer.
        assertTrue(stale.isHttpError());
        assertFalse(stale.isAuthorized());
    }
}
