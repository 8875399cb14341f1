/*
 * Checks the identification screen's basic flow on Pintura. Submitting with no product shows the
 * required-field message, built from the server's label. SN-3005 with lot L9 then creates a test,
 * and leaving it stores the test as pending and pauses its time log on the server. The local
 * duplicate check finds that test only with the same lot, and submitting the same values again
 * reopens it instead of creating a second one.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.helpers.TesteConstraintsHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndividualizadorTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void productIsRequiredAndAPendingTestReopensInsteadOfADuplicate() throws Exception {
        StandInServer server = AppHost.startServer();
        ActivityIndividualizador indiv = TesteFlow.openIndividualizador("Pintura");
        AppHost.waitUntil(() -> indiv.findViewById(R.id.llIndividualizador).isShown(), 20000);
        // The product field is still empty here, so this click must be refused.
        indiv.findViewById(R.id.btn_enviar).performClick();
        // Letting the main looper run gives the screen time to post its toast before it is read.
        AppHost.run(300);
        // the label code #ind is replaced by the label the server sends
        assertEquals("Informe o Número de série", ShadowToast.getTextOfLatestToast());

        ActivityTeste teste = TesteFlow.submit(indiv, "SN-3005", "L9");
        Teste created = UserSession.getTesteHelper().getTeste();
        // back saves it as pending and asks pause (yes) or stop (no) for the time log
        TesteFlow.leavePaused(teste);
        assertTrue(teste.isFinishing());
        Teste pending = Teste.findByLocalId(Teste.class, created.getLocalId());
        assertEquals(Teste.Status.STATUS_PENDENTE.getValue(), pending.getStatus().intValue());
        // The paused log reaches the server asynchronously, so the test polls for it; the assert
        // after the wait gives a named failure if it never arrives.
        AppHost.waitUntil(() -> lastTempoLogIsPause(server), 5000);
        assertTrue("the server's time log is paused", lastTempoLogIsPause(server));

        // the local duplicate check finds the open test (same product, lot, process, tags) ...
        assertNotNull(TesteConstraintsHelper.checkLocalTeste("SN-3005", "L9", 3, Collections.emptyList()));
        // A call differing only in lot, L8, finds nothing, so the lot is part of the duplicate
        // match.
        assertNull(TesteConstraintsHelper.checkLocalTeste("SN-3005", "L8", 3, Collections.emptyList()));
        // ... and identifying it again reopens that test
        TesteFlow.submit(TesteFlow.pick("Pintura"), "SN-3005", "L9");
        assertEquals(created.getLocalId(), UserSession.getTesteHelper().getTeste().getLocalId());
    }

    /**
     * Returns false when there are no logs, so get is never called with index -1.
     */
    private static boolean lastTempoLogIsPause(StandInServer server) {
        List<ObjectNode> logs = ServerPeek.rows(server, "tempo_logs");
        return !logs.isEmpty() && logs.get(logs.size() - 1).get("is_pause").asBoolean();
    }
}
