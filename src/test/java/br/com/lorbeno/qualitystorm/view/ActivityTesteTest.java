/*
 * Walks ActivityTeste through approving a filled inspection. It checks the title and labels,
 * filters items with the toolbar search, and is refused while required items are empty. It then
 * fills the combo, select and number items, checks the number validator's range edges, and
 * approves. After the screen finishes, it gives two result rows one field_timestamp, both locally
 * and on the StandInServer. Finally it syncs from the main screen and checks the server's test and
 * result rows.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.TesteExpandableListFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityTesteTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void filledTestIsApprovedAndSubmittedWithItsResults() throws Exception {
        StandInServer server = AppHost.startServer();
        ActivityTeste teste = TesteFlow.openTeste("SN-3001", "L9", "Pintura");
        assertNotNull(teste);
        // label codes resolved from the server's labels; each floating button keeps its own icon colour
        assertEquals("Execução de Inspeção", teste.getTitle().toString());
        assertEquals("Lote: L9", ((TextView) teste.findViewById(R.id.tv_individualizador_agr)).getText().toString());
        assertNull(((FloatingActionButton) teste.findViewById(R.id.fb_aprovar)).getImageTintList());
        AppHost.shot(teste, "ActivityTeste");

        // the toolbar's search filters the items by name (the block comes back closed); cleared, all come back
        shadowOf(teste).clickMenuItem(R.id.menuitem_search);
        AppHost.run(300);
        // The search box is the menu item's action view. The items come from the
        // TesteExpandableListFragment's RecyclerView, which TesteFotosTest.fragment locates.
        SearchView search = (SearchView) shadowOf(teste).getOptionsMenu().findItem(R.id.menuitem_search).getActionView();
        RecyclerView items = TesteFotosTest.fragment(teste, TesteExpandableListFragment.class).getView().findViewById(R.id.recyclerView);
        search(search, items, "Espessura");
        assertNotNull(TesteFlow.find(items, "Espessura da camada"));
        assertNull(TesteFlow.find(items, "Cor"));
        search(search, items, "");
        assertNotNull(TesteFlow.find(items, "Cor"));

        // approving with required items empty is refused (outcome 1: pending items)
        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.run(300);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // combo: a blank radio, then one per option (approved first)
        RadioGroup radios = teste.findViewById(R.id.it_radio_group);
        // Child 0 is the blank radio, so child 1 is the first option. Its status must be 1.
        assertEquals(1, ((OpcaoResultado) radios.getChildAt(1).getTag()).getStatus().intValue());
        radios.getChildAt(1).performClick();
        // select: the option list dialog
        teste.findViewById(R.id.it_spinner_button).performClick();
        AppHost.run(300);
        Dialog options = ShadowDialog.getLatestDialog();
        TesteFlow.click(options.getWindow().getDecorView(), "Azul");
        // number: its validator refuses text; its range picks the option (bounds included)
        TesteItemInputValidator validator = UserSession.getTesteHelper().getTeste().testeItems().stream()
                .filter(i -> i.tipoResultado().isNumber()).findFirst().get().getInputValidator();
        assertFalse(validator.parse("dez"));
        // option() parses and then reads the selected option. 9.5 and 10.5 are the bounds and
        // count as inside, while 9.49 and 10.51 fall just below and just above.
        assertEquals("Dentro da tolerância", option(validator, "9.5"));
        assertEquals("Dentro da tolerância", option(validator, "10.5"));
        assertEquals("Abaixo da tolerância", option(validator, "9.49"));
        assertEquals("Acima da tolerância", option(validator, "10.51"));
        // typed digits, then the keyboard's Done
        EditText number = teste.findViewById(R.id.it_number);
        number.setText("1000");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.run(500);
        // After Done the field is rewritten as 10.00, the value the server later holds under
        // option 8.
        assertEquals("10.00", number.getText().toString());

        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());
        // as when two results are created in one millisecond (both sent when the test was created): one field_timestamp
        List<ResultadoTesteItem> created = ResultadoTesteItem.list(ResultadoTesteItem.class);
        created.get(1).setFieldTimestamp(created.get(0).getFieldTimestamp());
        created.get(1).update();
        ServerPeek.update(server, "resultado_teste_items", created.get(1).getId(), "field_timestamp", created.get(0).getFieldTimestamp());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // the server holds it approved (1), with each item's option and value
        AppHost.waitUntil(() -> rows(server, "testes").get(0).get("status").asInt() == 1
                && rows(server, "resultado_teste_items").get(2).get("opcao_resultado_id").asInt() == 8, 30000);
        ObjectNode saved = rows(server, "testes").get(0);
        assertEquals("SN-3001 L9 1", saved.get("individualizador").asText() + " " + saved.get("agregador").asText()
                + " " + saved.get("status").asInt());
        StringBuilder results = new StringBuilder();
        for (ObjectNode r : rows(server, "resultado_teste_items")) {
            // Each result is appended as option=value followed by a space, which is why the
            // expected string ends in one. For the empty gauge item, Jackson's asInt gives 0 for a
            // null option and asText gives "null" for a null value.
            results.append(r.get("opcao_resultado_id").asInt()).append('=').append(r.get("resultado").asText()).append(' ');
        }
        // the optional gauge item (read by a gauge, left empty here) goes without option or value
        assertEquals("1=Conforme 3=Azul 8=10.00 0=null ", results.toString());
    }

    /** Types into the search; the list comes back with its block closed, which is then opened. */
    private static void search(SearchView search, RecyclerView items, String text) throws Exception {
        // The adapter is captured first because filtering installs a new one. The wait polls until
        // the adapter differs and has laid out a child.
        RecyclerView.Adapter<?> before = items.getAdapter();
        search.setQuery(text, false);
        AppHost.waitUntil(() -> items.getAdapter() != before && items.getChildCount() > 0, 5000);
        items.getChildAt(0).performClick();
        AppHost.run(300);
    }

    private static String option(TesteItemInputValidator validator, String value) {
        validator.parse(value);
        // An empty string stands for no selected option after parsing.
        return validator.getSelectedOpcaoResultado() == null ? "" : validator.getSelectedOpcaoResultado().getNome();
    }
}
