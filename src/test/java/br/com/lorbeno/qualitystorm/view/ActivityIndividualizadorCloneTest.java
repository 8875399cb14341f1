/*
 * Checks that copying a finished test creates a new pending test that carries over its answers. A
 * Pintura test is opened through TesteFlow, its combo is answered, and it is left paused. It is
 * then marked approved locally and synced, so the server row changes. From the finished filter of
 * the tests tab, the copy icon is confirmed and the identification screen is submitted. The test
 * then checks that the copy has a new local id, the same product and lot, pending status, and the
 * copied combo answer.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.widget.RadioGroup;


import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;
import br.com.lorbeno.qualitystorm.view.fragments.TesteListFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityIndividualizadorCloneTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void aCloneOfAFinishedTestOpensAsANewTestWithItsResults() throws Exception {
        StandInServer server = AppHost.startServer();
        ActivityTeste teste = TesteFlow.openTeste("SN-K", "L1", "Pintura");
        Teste source = UserSession.getTesteHelper().getTeste();
        ((RadioGroup) teste.findViewById(R.id.it_radio_group)).getChildAt(1).performClick(); // Conforme
        TesteFlow.leavePaused(teste);
        // finished (approving is ActivityTesteTest's path) and sent, so the server no longer holds it open
        source = Teste.findByLocalId(Teste.class, source.getLocalId());
        source.setStatus(Teste.Status.STATUS_APROVADO);
        source.update();
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // The wait ends once the first server testes row reaches status 1, which here marks the
        // upload as done. The limit is 30 seconds.
        AppHost.waitUntil(() -> ServerPeek.rows(server, "testes").get(0).get("status").asInt() == 1, 30000);

        // the tests tab's copy of the finished test opens the identification screen, which creates a new test
        TesteListFragment list = AcoesFragmentTest.showTab(TesteFlow.main, TesteListFragment.class);
        ((BottomNavigationView) TesteFlow.main.findViewById(R.id.bottomnav_view)).setSelectedItemId(R.id.menuitem_indv_finalizados);
        // Row 0 is the only test in the finished filter, so its copy icon belongs to the source
        // test.
        AcoesFragmentTest.tapRow(list, 0, R.id.iv_copy);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActivityIndividualizador indiv = TesteFlow.next(ActivityIndividualizador.class, TesteFlow.main, 5000);
        indiv.findViewById(R.id.btn_enviar).performClick();
        TesteFlow.next(ActivityTeste.class, indiv, 30000);
        Teste clone = UserSession.getTesteHelper().getTeste();
        // A different local id shows that a new row was made rather than the source being
        // reopened.
        assertNotEquals(source.getLocalId(), clone.getLocalId());
        // Product and lot are copied unchanged, but the status starts as pending, not the source's
        // approved status.
        assertEquals("SN-K L1 " + Teste.Status.STATUS_PENDENTE.getValue(),
                clone.getIndividualizador() + " " + clone.getAgregador() + " " + clone.getStatus());
        // the combo's result (Conforme) was copied
        assertEquals("Conforme", comboResult(clone));
    }

    /**
     * Returns the option name of the first item whose result type is 1 and that has a chosen
     * option. It returns null if there is none, which makes the final assertEquals fail with the
     * mismatch shown.
     */
    private static String comboResult(Teste teste) {
        for (TesteItem item : teste.testeItems()) {
            ResultadoTesteItem r = item.resultadoTesteItem();
            if (item.tipoResultado().getTipo() == 1 && r != null && r.opcaoResultado() != null) {
                return r.opcaoResultado().getNome();
            }
        }
        return null;
    }
}
