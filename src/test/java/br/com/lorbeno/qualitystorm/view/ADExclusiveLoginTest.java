/*
 * Opens the login screen with the AD-exclusive flag on, through ADLoginTest.openLogin(true), and
 * checks both places that offer sign-in. The login screen must hide its credentials form, disable
 * its button and show the AD block. A newly built signature screen must also hide the credentials
 * and show its AD button.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.ADLoginTest;
import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** get_basic_info's is_login_ad_exclusive leaves only the Microsoft account sign-in (own class: ADHelper keeps the AD flags per process). */
@RunWith(RobolectricTestRunner.class)
public class ADExclusiveLoginTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void adExclusiveHidesPasswordFormOnLoginAndSignature() throws Exception {
        Activity login = ADLoginTest.openLogin(true);
        assertEquals(View.GONE, login.findViewById(R.id.ll_credentials).getVisibility());
        assertFalse(login.findViewById(R.id.btn_entrar).isEnabled());
        assertEquals(View.VISIBLE, login.findViewById(R.id.ll_ad).getVisibility());

        // Built directly and not through AppHost, since only its first layout is checked.
        Activity assinatura = Robolectric.buildActivity(ActivityAssinatura.class).setup().get();
        assertEquals(View.GONE, assinatura.findViewById(R.id.ll_credentials).getVisibility());
        assertEquals(View.VISIBLE, assinatura.findViewById(R.id.btn_ad).getVisibility());
    }
}
