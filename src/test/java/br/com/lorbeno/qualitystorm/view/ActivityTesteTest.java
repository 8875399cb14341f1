package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertNotNull;

import br.com.lorbeno.qualitystorm.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityTesteTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void newTestOpensFromProcessPicker() throws Exception {
        AppHost.startServer();
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        assertNotNull(teste);
    }
}
