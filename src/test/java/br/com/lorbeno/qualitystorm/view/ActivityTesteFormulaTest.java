/*
 * Sets a formula on item 16 in the server's item table, opens a Pintura test and fills it. It then
 * checks that the formula item follows the referenced item as that item is typed, emptied and
 * retyped, and that the approved test reaches the server with both values. result reads an item's
 * value by name from the session's current test. type enters a value in the number field and
 * confirms it. sent flattens the server's result rows into one code=value string.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;
import static br.com.lorbeno.qualitystorm.standin.ServerPeek.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A number item whose value is a formula over another item's value (FormulaHelper, Rhino). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityTesteFormulaTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void typingTheReferencedItemComputesTheFormulaItemWhichIsSubmitted() throws Exception {
        StandInServer server = AppHost.startServer();
        // Espessura medida (I16) = Espessura da camada (I14) * 2 - 10.5 (within tolerance: the test is approved)
        update(server, "item_testes", 16, "formula", "{I14} * 2 - 10.5");
        ActivityTeste teste = TesteFlow.openTeste("SN-3007", "L1", "Pintura");

        // the combo approved, Azul, Espessura da camada typed as 10.00
        ActivityTesteReprovarTest.fill(teste, 1);
        assertEquals("9.5", result("Espessura medida"));
        // emptying the referenced item empties the formula item; typing it again computes it again
        type(teste, "");
        assertNull(result("Espessura medida"));
        // The formula again yields 9.5, so typing 1000 leaves the referenced value at 10.00 (9.5 =
        // x * 2 - 10.5 gives x = 10).
        type(teste, "1000");
        assertEquals("9.5", result("Espessura medida"));
        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // the server holds the test approved (1) with the computed value
        AppHost.waitUntil(() -> rows(server, "testes").get(0).path("status").asInt() == 1 && sent(server).contains("IT-14=10.00"), 30000);
        // The trailing space comes from sent's separator and keeps a longer value such as 9.50
        // from matching.
        assertTrue(sent(server), sent(server).contains("IT-16=9.5 "));
    }

    private static void type(ActivityTeste teste, String text) throws Exception {
        android.widget.EditText number = teste.findViewById(R.id.it_number);
        number.setText(text);
        // The editor action is sent after setText so the field treats the entry as confirmed; the
        // 300 ms run then lets the resulting updates finish before the caller asserts.
        number.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        AppHost.run(300);
    }

    private static String sent(StandInServer server) {
        StringBuilder sent = new StringBuilder();
        for (ObjectNode r : rows(server, "resultado_teste_items")) {
            sent.append(r.path("codigo").asText()).append('=').append(r.path("resultado").asText()).append(' ');
        }
        return sent.toString();
    }

    /**
     * Throws AssertionError naming the item when no item of the current test has that name. A
     * renamed item therefore fails here instead of returning null, which would read as an empty
     * value.
     */
    private static String result(String item) {
        for (TesteItem i : UserSession.getTesteHelper().getTeste().testeItems()) {
            if (item.equals(i.getNome())) {
                return i.resultadoTesteItem().getResultado();
            }
        }
        throw new AssertionError(item);
    }
}
