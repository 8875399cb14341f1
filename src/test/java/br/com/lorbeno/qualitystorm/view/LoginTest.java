package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void seededUserSignsInOnlineAndReachesMainScreen() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        assertEquals(ActivityMain.class, main.getClass());
    }
}
