/*
 * Reproves a Pintura test, then releases it. An operator's sign-in is refused, a supervisor
 * authorises, a justification of the same process is chosen and a text is added, and the inspector
 * signs before the test closes. Server rows are edited first so the reproved option needs no photo
 * or reason and the company requires a signature. After syncing, the server's test row is checked
 * for its status, its justification and management entries, and each signature's user id. signIn
 * is shared with other tests: it fills the sign-in screen that the given activity opened and waits
 * for that screen to close.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.view.ActivityTesteReprovarTest.back;
import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityTesteLiberarTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void reprovedTestIsReleasedBySupervisorWithJustificationTextAndSignature() throws Exception {
        StandInServer server = AppHost.startServer();
        // the seed's reproved option asks for a photo and a reason; this test gives neither
        ActivityTesteReprovarTest.row(server, "opcao_resultados", 2).putNull("itens_obrigatorio");
        // the company asks for the user's signature on outcome actions
        ActivityTesteReprovarTest.row(server, "empresas", 1).put("assinatura_obrigatoria", 1);
        ActivityTeste teste = TesteFlow.openTeste("SN-3003", "L2", "Pintura");
        ActivityTesteReprovarTest.fill(teste, 3);

        teste.findViewById(R.id.fb_liberar).performClick();
        Activity liberacao = AppHost.next(teste, 5000);
        // an operator may not authorise a release
        liberacao.findViewById(R.id.fb_liberar_usuario).performClick();
        signIn(liberacao, "operador", "4321");
        // The refusal is shown on liberacao, which stays open for the supervisor's attempt.
        ActivityTesteReprovarTest.assertShown(liberacao, R.string.activity_liberacao_auth_badpermission_message);
        liberacao.findViewById(R.id.fb_liberar_usuario).performClick();
        signIn(liberacao, "supervisor", "abcd");

        liberacao.findViewById(R.id.fb_liberar_defeito).performClick();
        Activity justificativas = AppHost.next(liberacao, 5000);
        // a justification bound to another process is not offered
        AppHost.run(500);
        // find returns null when no view shows the text, so the list must load during the 500 ms
        // run first, or this check would say nothing.
        assertNull(TesteFlow.find(justificativas.getWindow().getDecorView(), "Desvio autorizado"));
        TesteFlow.click(justificativas.getWindow().getDecorView(), "Aprovado pelo cliente");
        back(liberacao, justificativas);
        // A chosen justification alone leaves confirm disabled; it is pressed only after the text
        // below is saved.
        assertFalse(liberacao.findViewById(R.id.fb_liberar_confirmar).isEnabled());

        liberacao.findViewById(R.id.fb_liberar_justificativa).performClick();
        Activity obs = AppHost.next(liberacao, 5000);
        ((EditText) obs.findViewById(R.id.et_observacao_texto)).setText("cliente aceitou");
        obs.findViewById(R.id.bt_observacao_salvar).performClick();
        back(liberacao, obs);
        liberacao.findViewById(R.id.fb_liberar_confirmar).performClick();
        back(teste, liberacao);
        // Confirming the release does not close the test: the required signature comes first.
        assertFalse(teste.isFinishing());
        signIn(teste, "inspetor", "1234");
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // Waits for the synced test row to carry at least one justification; the empty check keeps
        // get(0) from failing before the first sync lands.
        AppHost.waitUntil(() -> !rows(server, "testes").isEmpty() && rows(server, "testes").get(0).path("_justificativas").size() > 0, 30000);
        ObjectNode t = rows(server, "testes").get(0);
        assertEquals(4, t.path("status").asInt());
        for (String k : new String[]{"_justificativas", "_liberacao_gerencias"}) {
            ObjectNode j = (ObjectNode) t.path(k).get(0);
            // Both lists must hold the same triple, user 2, justification id 1 and the typed text,
            // joined with spaces into one comparison.
            assertEquals("2 1 cliente aceitou", j.path("user_id").asInt() + " " + j.path("justificativa_liberacao_id").asInt() + " " + j.path("observacao").asText());
        }
        // the inspector signed the test; the supervisor's sign-in is kept with the release
        assertTrue(t.path("assinaturas_extra").asText().contains("\"user_id\":1,"));
        assertTrue(t.path("_liberacao_gerencias").get(0).path("assinaturas_extra").asText().contains("\"user_id\":2,"));
    }

    /** Signs in on the signature screen that from opened. */
    static void signIn(Activity from, String user, String password) throws Exception {
        // from must already have started the sign-in screen; next waits up to 5000 ms for it.
        Activity assinatura = AppHost.next(from, 5000);
        ((EditText) assinatura.findViewById(R.id.et_username)).setText(user);
        ((EditText) assinatura.findViewById(R.id.et_password)).setText(password);
        assinatura.findViewById(R.id.btn_autenticar).performClick();
        // Waits up to 10000 ms for the screen to close after authenticating; back then hands
        // control to from.
        AppHost.waitUntil(assinatura::isFinishing, 10000);
        back(from, assinatura);
    }
}
