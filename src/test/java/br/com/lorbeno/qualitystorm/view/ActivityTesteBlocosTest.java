/*
 * Opens a test from the agenda's only pending atividade after setting its planned time to 4
 * seconds. It checks the lot label and that the elapsed timer turns red once past the plan. The
 * replicable Medições block is then copied twice and one copy removed, with the local item
 * identifiers checked after each step. The test is left paused and synced, and the server's block
 * and item rows are checked. blocoButton, duplicate and identificadores work on the open screen
 * and local data; copy and itemsOf read the server's tables.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;
import br.com.lorbeno.qualitystorm.view.fragments.AgendaListFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityTesteBlocosTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void timerTurnsRedPastThePlannedTimeAndAReplicatedBlockIsStoredAndSubmitted() throws Exception {
        StandInServer server = AppHost.startServer();
        // Four seconds keeps the wait for the red timer short; the planned time shown is 00:00:04.
        ServerPeek.update(server, "atividades", 1, "tempo_planejado", 4);
        TesteFlow.main = AppHost.login("inspetor", "1234");
        // the agenda's atividade (Montagem, SN-1001, planned 4 s) opens the identification screen
        AgendaListFragment agenda = AcoesFragmentTest.showTab(TesteFlow.main, AgendaListFragment.class);
        // The pending filter is selected again on every poll so the agenda list refreshes until
        // its one atividade is shown.
        AppHost.waitUntil(() -> {
            ((BottomNavigationView) TesteFlow.main.findViewById(R.id.bottomnav_view)).setSelectedItemId(R.id.menuitem_agenda_pendentes);
            return AcoesFragmentTest.shown(agenda).size() == 1;
        }, 30000);
        AcoesFragmentTest.tapRow(agenda, 0, R.id.ln_layout);
        ActivityTeste teste = TesteFlow.submit(TesteFlow.next(ActivityIndividualizador.class, TesteFlow.main, 5000), "SN-1001", "LOTE-A");
        assertNotNull(teste);
        // Montagem has its own #agr label (linhas_id [1])
        assertEquals("Ordem de montagem: LOTE-A", ((TextView) teste.findViewById(R.id.tv_individualizador_agr)).getText().toString());

        // the time-control counter runs against the atividade's planned time and turns red once past it
        TextView elapsed = teste.findViewById(R.id.tv_tempo_emprogresso);
        assertEquals(View.VISIBLE, teste.findViewById(R.id.rl_tempo_emprogresso).getVisibility());
        assertEquals("00:00:04", ((TextView) teste.findViewById(R.id.tv_tempo_planejado)).getText().toString());
        int red = teste.getResources().getColor(R.color.qs_light_red);
        // The colour is checked before the plan runs out, so the later red proves a change and not
        // the starting colour.
        assertNotEquals(red, elapsed.getCurrentTextColor());
        // The wait allows eight seconds, twice the planned time, for the colour to change.
        AppHost.waitUntil(() -> elapsed.getCurrentTextColor() == red, 8000);
        assertEquals(red, elapsed.getCurrentTextColor());

        // the replicable block (Medições) is copied under a new name with its items; a copy is removed
        assertEquals(View.GONE, blocoButton(teste, "Inspeção visual", R.id.bt_duplicate).getVisibility()); // not replicable
        duplicate(teste, "Medições B");
        // Copied items get the original identifier with a suffix: I3 and I4 gain I3_1 and I4_1;
        // the next copy adds I3_2 and I4_2.
        assertEquals("[I3, I3_1, I4, I4_1]", identificadores());
        assertEquals(View.GONE, blocoButton(teste, "Medições B", R.id.bt_duplicate).getVisibility()); // a copy is not copied
        duplicate(teste, "Medições C");
        assertEquals("[I3, I3_1, I3_2, I4, I4_1, I4_2]", identificadores());
        assertEquals(View.GONE, blocoButton(teste, "Medições", R.id.bt_remove).getVisibility()); // the original stays
        blocoButton(teste, "Medições C", R.id.bt_remove).performClick();
        // Removal completes asynchronously, so the test waits until the copy's title is gone from
        // the window.
        AppHost.waitUntil(() -> TesteFlow.find(teste.getWindow().getDecorView(), "Medições C") == null, 5000);
        // Removing the second copy drops I3_2 and I4_2 and leaves the first copy's items.
        assertEquals("[I3, I3_1, I4, I4_1]", identificadores());

        // saved as pending (pause) and sent: the server holds the copy (index 1) with its own items
        TesteFlow.leavePaused(teste);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // copy is called anew on each poll because rows re-reads the table; both items of the copy
        // must have arrived.
        AppHost.waitUntil(() -> copy(server) != null && itemsOf(server, copy(server)).size() == 2, 30000);
        ObjectNode copy = copy(server);
        assertEquals("Medições B", copy.get("nome").asText());
        assertEquals("[IT-03, IT-04]", itemsOf(server, copy).toString());
        for (ObjectNode b : rows(server, "teste_blocos")) {
            // Any row with bloco_index 2 must carry a deleted_at that is not JSON null. Rows
            // without an index read as 0 and pass.
            assertTrue(b.path("bloco_index").asInt(0) != 2 || !b.path("deleted_at").isNull()); // the removed copy
        }
    }

    /** A button (duplicate or remove) of the block header with the given title. */
    private static View blocoButton(ActivityTeste teste, String title, int button) {
        // Climbs from the title's view through its parents until one contains the button id. The
        // first such ancestor is the block's own header, so a button of another block is not
        // reached first.
        View v = TesteFlow.find(teste.getWindow().getDecorView(), title);
        while (v.findViewById(button) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(button);
    }

    /** Taps Medições' duplicate button and names the copy in the dialog it shows. */
    private static void duplicate(ActivityTeste teste, String newName) throws Exception {
        blocoButton(teste, "Medições", R.id.bt_duplicate).performClick();
        AppHost.run(300);
        android.app.AlertDialog name = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The name dialog's custom view holds the EditText as its first child, prefilled with the
        // source block's name.
        EditText field = (EditText) ((android.view.ViewGroup) org.robolectric.Shadows.shadowOf(name).getView()).getChildAt(0);
        assertEquals("Medições", field.getText().toString());
        field.setText(newName);
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The copy's title appearing on screen marks the copy as done before the caller goes on.
        AppHost.waitUntil(() -> TesteFlow.find(teste.getWindow().getDecorView(), newName) != null, 5000);
    }

    /** The identifiers of the open test's items of block Medições (the original and the copy). */
    private static String identificadores() {
        // Both the original and its copies start with Medições, so all their identifiers are
        // collected; the TreeSet keeps the text in a fixed sorted order.
        TreeSet<String> ids = new TreeSet<>();
        for (TesteItem item : UserSession.getTesteHelper().getTeste().testeItems()) {
            if (item.testeBloco() != null && item.testeBloco().getNome().startsWith("Medições")) {
                ids.add(item.getIdentificador());
            }
        }
        return ids.toString();
    }

    /**
     * Returns the first server block whose bloco_index is 1, the first copy. A missing index reads
     * as 0, and the method returns null while no such row exists.
     */
    private static ObjectNode copy(StandInServer server) {
        for (ObjectNode b : rows(server, "teste_blocos")) {
            if (b.path("bloco_index").asInt(0) == 1) {
                return b;
            }
        }
        return null;
    }

    /**
     * Collects the codigo of every server item that belongs to bloco. The default of -1 keeps
     * items without a teste_bloco_id from matching.
     */
    private static TreeSet<String> itemsOf(StandInServer server, ObjectNode bloco) {
        TreeSet<String> codigos = new TreeSet<>();
        for (ObjectNode item : rows(server, "teste_items")) {
            if (item.path("teste_bloco_id").asInt(-1) == bloco.get("id").asInt()) {
                codigos.add(item.get("codigo").asText());
            }
        }
        return codigos;
    }
}
