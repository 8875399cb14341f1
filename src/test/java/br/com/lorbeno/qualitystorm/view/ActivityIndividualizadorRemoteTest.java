/*
 * The test first sets the company's pendentes_remoto flag and system config 12, then works on
 * Pintura. It closes the process on the server and expects a refusal toast plus a constraints
 * dialog. It then reopens the process so submitting SN-R makes the server create the test, which
 * the app downloads. The test is hard-deleted on the device and SN-R is submitted again, which
 * must pull the same server row instead of making another. serverItems and localItems turn each
 * side's items into sorted field_timestamp lists so the two copies can be compared.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;



import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeSet;

/** With "pull testes from remote" (online) and automation on, tests are created on and pulled from the server. */
@RunWith(RobolectricTestRunner.class)
public class ActivityIndividualizadorRemoteTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void automationCreatesTheTestOnTheServerAndAPendingOneIsPulled() throws Exception {
        StandInServer server = AppHost.startServer();
        ServerPeek.update(server, "empresas", 1, "pendentes_remoto", 1);
        ServerPeek.update(server, "system_configs", 12, "valor", "1"); // automacao_enabled; Pintura has a SYNC trigger
        ActivityIndividualizador indiv = TesteFlow.openIndividualizador("Pintura");
        AppHost.waitUntil(() -> indiv.findViewById(R.id.llIndividualizador).isShown() && indiv.findViewById(R.id.btn_enviar).isEnabled(), 20000);
        // in this mode only get_check_teste's "blocked" (2: the process was closed on the server) refuses, with its details
        ServerPeek.update(server, "linhas", 3, "disabled_at", "2024-05-03 10:00:00");
        TesteFlow.type(indiv, "SN-Q", null);
        // The toast record is cleared just before the click so the wait ends only on this submit's
        // toast.
        ShadowToast.reset();
        indiv.findViewById(R.id.btn_enviar).performClick();
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(LabelHelper.getLabel(indiv.getString(R.string.activity_informa_individualizador_tests_constraint_violation_error), 3),
                ShadowToast.getTextOfLatestToast());
        // The refusal comes with a constraints dialog as well as the toast; its title is checked.
        assertEquals(indiv.getString(R.string.activity_informa_individualizador_tests_constraints_message_title),
                org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clearing disabled_at reopens the process so the next submit is accepted.
        ServerPeek.update(server, "linhas", 3, "disabled_at", null);

        // criar_teste_by_params: the server makes the test for Pintura's current items, the app downloads it
        ActivityTeste teste = TesteFlow.submit(indiv, "SN-R", null);
        assertNotNull(teste);
        Teste created = UserSession.getTesteHelper().getTeste();
        ObjectNode remote = rows(server, "testes").get(0);
        assertEquals("SN-R", remote.get("individualizador").asText());
        // Rows uploaded by the app carry _local_id, so a row without it was made by the server.
        assertFalse("made by the server, not uploaded by the app", remote.has("_local_id"));
        // The local test takes the server's id, which is what lets the later lookup by id find it.
        assertEquals(remote.get("id").asInt(), created.getId().intValue());
        // Equal timestamp lists show the download brought every item the server created, and no
        // others.
        assertEquals(serverItems(server, created.getId()), localItems(created));

        // pending on the server but gone from this device (as when it was started elsewhere)
        TesteFlow.leavePaused(teste);
        // A hard delete removes the row, so findById returns null and the next submit must fetch
        // the test from the server.
        TesteHelper.delete(created, ORMEntity.DeleteMode.HARD);
        assertNull(Teste.findById(Teste.class, created.getId()));

        // get_testes_by_params finds it and get_testes_by_block brings it back instead of a new one
        TesteFlow.submit(TesteFlow.pick("Pintura"), "SN-R", null);
        Teste pulled = UserSession.getTesteHelper().getTeste();
        // Same id, and still a single server row, means the pending test was brought back and no
        // duplicate was created.
        assertEquals(created.getId(), pulled.getId());
        assertEquals(1, rows(server, "testes").size());
        assertEquals(serverItems(server, created.getId()), localItems(pulled));
    }

    /**
     * Collects the field_timestamp of every server item of testeId into a TreeSet, which sorts and
     * removes duplicates. The printed set, for example [10, 20] from 20 and 10, compares equal
     * regardless of row order.
     */
    private static String serverItems(StandInServer server, int testeId) {
        TreeSet<Long> fts = new TreeSet<>();
        for (ObjectNode item : rows(server, "teste_items")) {
            if (item.get("teste_id").asInt() == testeId) {
                fts.add(item.get("field_timestamp").asLong());
            }
        }
        return fts.toString();
    }

    /**
     * Builds the same sorted, duplicate-free text from the local test's items, for direct
     * comparison with serverItems.
     */
    private static String localItems(Teste teste) {
        TreeSet<Long> fts = new TreeSet<>();
        for (TesteItem item : teste.testeItems()) {
            fts.add(item.getFieldTimestamp());
        }
        return fts.toString();
    }
}
