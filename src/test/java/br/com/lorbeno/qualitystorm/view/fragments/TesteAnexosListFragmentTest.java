/*
 * Robolectric test of an attachment added to a test on the web. With the company's
 * pendentes_remoto flag set on the server, a test is opened locally, then edited on the server and
 * synced. After that the local Teste has anexos. Reopening it from the tests tab lists laudo.txt
 * under the anexos tab. Tapping the file queues a DownloadManager request, which
 * TesteAgendaFragmentTest.playDownload completes. The camera and text-viewer helpers from the
 * other test classes run first.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.TesteFlow;
import br.com.lorbeno.qualitystorm.view.TesteFotosTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TesteAnexosListFragmentTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** A test's attachment (added on the web) comes with the test pulled from the server, is listed and opens from its tab. */
    @Test
    public void testAttachmentIsListedDownloadedAndOpened() throws Exception {
        StandInServer server = AppHost.startServer();
        ServerPeek.update(server, "empresas", 1, "pendentes_remoto", 1); // the company pulls changed tests from the web
        TesteFotosTest.installCameraApp(true);
        TesteAgendaFragmentTest.installTextViewer();
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        // Keeps the Teste of the open session so its anexos can be polled after the screen is
        // left.
        Teste local = br.com.lorbeno.qualitystorm.application.UserSession.getTesteHelper().getTeste();
        AppHost.run(1100);
        ServerPeek.update(server, "testes", 1, "observacao", "laudo anexado"); // on the web, the seed's attachment is added to it
        TesteFotosTest.leaveAndSync(teste);
        // countAnexos is re-read on each poll, for up to 30 s, until the sync has stored the
        // attachment.
        AppHost.waitUntil(() -> local.countAnexos() > 0, 30000);

        TesteFlow.click(TesteFlow.main, "Testes");
        TesteFlow.click(TesteFlow.main, "SN-3001 | L9");
        ActivityIndividualizador indiv = (ActivityIndividualizador) AppHost.next(TesteFlow.main, 10000);
        AppHost.waitUntil(() -> indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);
        indiv.findViewById(R.id.btn_enviar).performClick();
        ActivityTeste reopened = (ActivityTeste) AppHost.next(indiv, 30000);
        TesteFlow.click(reopened, reopened.getString(R.string.fragment_teste_anexos_title));
        TesteFlow.click(reopened, "laudo.txt");
        // The request can appear some time after the click, so the shadow DownloadManager's
        // request count is polled before playDownload, which expects exactly one request.
        AppHost.waitUntil(() -> org.robolectric.Shadows.shadowOf((android.app.DownloadManager) reopened
                .getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getRequestCount() > 0, 10000);

        Intent view = TesteAgendaFragmentTest.playDownload(reopened);
        try (InputStream in = reopened.getContentResolver().openInputStream(view.getData())) {
            // The first 14 characters must match. A file shorter than that makes substring throw,
            // which also fails the test.
            assertEquals("Laudo da tinta", new String(in.readAllBytes(), StandardCharsets.UTF_8).substring(0, 14));
        }
        // After the download, the first anexo records a local file.
        assertEquals(false, local.anexos().get(0).getLocalFile() == null);
    }
}
