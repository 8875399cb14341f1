/*
 * Reproves a Pintura test whose process requires a signature. The reason screen picks a cause, the
 * test stays open until the inspector signs, and the synced server row must show status 2 and the
 * inspector's user id. The same test is then reopened from the finished tab of the tests list
 * through the individualizador's view button. Its item's comments screen must hide the new-comment
 * area. Server rows are edited up front so the reproved option, reason and remarks ask for nothing
 * more.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;
import static br.com.lorbeno.qualitystorm.view.ActivityTesteReprovarTest.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;
import br.com.lorbeno.qualitystorm.view.fragments.TesteListFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityTesteReprovarAssinaturaTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void reproveAsksTheLinhasSignatureThenTheClosedTestsCommentsAreReadOnly() throws Exception {
        StandInServer server = AppHost.startServer();
        // the seed's reproved option asks for a photo and a reason; this test gives neither
        ActivityTesteReprovarTest.row(server, "opcao_resultados", 2).putNull("itens_obrigatorio");
        // a reproved item needs no reason and remarks here
        ActivityTesteReprovarTest.row(server, "system_configs", 7).put("valor", "0");
        // the process (not the company) asks for a signature on outcome actions
        ActivityTesteReprovarTest.row(server, "linhas", 3).put("assinatura_obrigatoria", 1);
        ActivityTeste teste = TesteFlow.openTeste("SN-3004", "L4", "Pintura");
        ActivityTesteReprovarTest.fill(teste, 3);

        teste.findViewById(R.id.fb_reprovar).performClick();
        Activity motivos = AppHost.next(teste, 5000);
        TesteFlow.click(motivos, "Dimensional");
        ActivityTesteReprovarTest.check(motivos, "Fora de tolerância");
        // The latest dialog holds the causes chosen with check; its bt_informa_causas button
        // confirms them before the reprove button on motivos is pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_informa_causas).performClick();
        AppHost.run(300);
        motivos.findViewById(R.id.fb_reprovar).performClick();
        AppHost.run(300);
        back(teste, motivos);
        // not reproved until the user signs
        assertFalse(teste.isFinishing());
        // Answers the signature screen that teste opened after the reprove, using the release
        // test's helper.
        ActivityTesteLiberarTest.signIn(teste, "inspetor", "1234");
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // Status 2 is awaited directly; the empty check keeps get(0) from failing before the first
        // sync.
        AppHost.waitUntil(() -> !rows(server, "testes").isEmpty() && rows(server, "testes").get(0).path("status").asInt() == 2, 30000);
        ObjectNode t = rows(server, "testes").get(0);
        assertEquals(2, t.path("status").asInt());
        // The signature record carries user 1, the inspector who signed in.
        assertTrue(t.path("assinaturas_extra").asText().contains("\"user_id\":1,"));

        // the reproved test, reopened from the tests list: its item's comments can be read, not added
        TesteListFragment list = AcoesFragmentTest.showTab(TesteFlow.main, TesteListFragment.class);
        ((BottomNavigationView) TesteFlow.main.findViewById(R.id.bottomnav_view)).setSelectedItemId(R.id.menuitem_indv_finalizados);
        AcoesFragmentTest.tapRow(list, 0, R.id.ln_layout);
        ActivityIndividualizador indiv = TesteFlow.next(ActivityIndividualizador.class, TesteFlow.main, 5000);
        // The click waits until btn_visualizar is shown, up to 10000 ms.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.btn_visualizar).isShown(), 10000);
        indiv.findViewById(R.id.btn_visualizar).performClick();
        // Opening the closed test is given up to 20000 ms, plus 500 ms for its item rows, before
        // the comments icon is used.
        ActivityTeste closed = TesteFlow.next(ActivityTeste.class, indiv, 20000);
        AppHost.run(500);
        ActivityTesteReprovarTest.itemRow(closed).findViewById(R.id.iv_comments).performClick();
        Activity comentarios = AppHost.next(closed, 5000);
        assertEquals(ActivityTesteComentarios.class, comentarios.getClass());
        // isShown is false when the view or any ancestor is not visible, so the check holds
        // however the screen hides the new-comment area.
        assertFalse(comentarios.findViewById(R.id.ll_comentario_novo).isShown());
    }
}
