/*
 * Sets up the server so that each of three products meets a different refusal. SN-X has no
 * earlier-process record, SN-Y is already open on Pintura, and SN-Z is blocked only by the user's
 * running time log on that open SN-Y test. send types a product, submits it and waits for a toast
 * or dialog. lastLogRuns reads whether a server test's latest time log is still running. The steps
 * depend on order: declining the pause keeps the log running, and accepting it pauses the log and
 * lets the test open.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.insert;
import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The server-side checks run before a test is created on the identification screen, each refusal with its message. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIndividualizadorRefusalsTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void chainingDuplicateAndRunningTestRefuseCreation() throws Exception {
        StandInServer server = AppHost.startServer();
        // process chaining (3) and one running test per user; Montagem precedes Pintura
        ServerPeek.update(server, "empresas", 1, "encadeamento_processo", 3);
        ServerPeek.update(server, "empresas", 1, "limitar_testes_simultaneos_em_linhas_por_usuario", 1);
        // These linha 1 rows give SN-Y and SN-Z the earlier-process record that chaining requires;
        // SN-X has none, so it is the one refused for chaining.
        for (String ri : new String[]{"SN-Y", "SN-Z"}) {
            insert(server, "testes", "linha_id", 1, "individualizador", ri, "status", 1, "user_id", 1);
        }
        // SN-Y is open on Pintura on the server, its time running for this user (as on another device)
        int running = insert(server, "testes", "linha_id", 3, "individualizador", "SN-Y", "status", 6, "user_id", 1);
        // Because is_pause is false, this log counts as running, which is what makes submitting
        // another test ask to pause it.
        insert(server, "tempo_logs", "teste_id", running, "user_id", 1, "is_pause", false, "is_automatic", true,
                "inicio", "2024-05-02 08:00:00", "timestamp", "2024-05-02 08:00:00", "uid", "u-1");
        ActivityIndividualizador indiv = TesteFlow.openIndividualizador("Pintura");
        // Both conditions are awaited because the button is enabled only after the screen's data
        // is ready; a click before that would get no answer.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.llIndividualizador).isShown() && indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);

        // get_continuar_teste: SN-X was not approved in Montagem
        send(indiv, "SN-X");
        assertEquals(indiv.getString(R.string.activity_informa_individualizador_chained_process_execution_error), ShadowToast.getTextOfLatestToast());
        // get_check_teste: SN-Y is already open on the server
        send(indiv, "SN-Y");
        // The expected text is built the same way the screen builds it, through
        // LabelHelper.getLabel with 3, so a label change on the server does not break the check.
        assertEquals(LabelHelper.getLabel(indiv.getString(R.string.activity_informa_individualizador_tests_constraint_pending_error), 3),
                ShadowToast.getTextOfLatestToast());

        // time control: SN-Y still runs, so SN-Z asks to pause it; no keeps it running, yes pauses it and goes on
        send(indiv, "SN-Z");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog must name the running test by its server id.
        assertTrue(((android.widget.TextView) ask.findViewById(android.R.id.message)).getText().toString().contains(Integer.toString(running)));
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(lastLogRuns(server, running));
        // Answering no ends the attempt, so SN-Z must be sent again to get the dialog back and
        // answer yes.
        send(indiv, "SN-Z");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityTeste teste = TesteFlow.next(ActivityTeste.class, indiv, 30000);
        assertNotNull(teste);
        assertEquals("SN-Z", UserSession.getTesteHelper().getTeste().getIndividualizador());
        // Answering yes adds a pause log for the running test, so its latest log no longer runs.
        assertFalse(lastLogRuns(server, running));
    }

    /** Types the product and presses submit, as a user does; waits for the screen's answer. */
    private static void send(ActivityIndividualizador indiv, String produto) throws Exception {
        // Resetting the toast and dialog records makes the wait below see only this submit's
        // answer; otherwise the previous toast would end it at once.
        ShadowToast.reset();
        ShadowDialog.reset();
        TesteFlow.type(indiv, produto, null);
        indiv.findViewById(R.id.btn_enviar).performClick();
        // The wait ends on either kind of answer, because the refusals show a toast and the
        // time-control check shows an AlertDialog.
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null || ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
    }

    /**
     * Keeps only the logs of testeId, in the order rows returns them, and reports whether the last
     * one is not a pause. With no log for that test, the get call throws instead of returning.
     */
    private static boolean lastLogRuns(StandInServer server, int testeId) {
        List<ObjectNode> logs = rows(server, "tempo_logs");
        logs.removeIf(l -> l.get("teste_id").asInt() != testeId);
        return !logs.get(logs.size() - 1).get("is_pause").asBoolean();
    }
}
