package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.TesteCausaListFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class ActivityTesteReprovarTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void reprovedTestReachesServerWithReasonsCausesAndComments() throws Exception {
        StandInServer server = AppHost.startServer();
        // the seed's reproved option asks for a photo; this test takes none
        row(server, "opcao_resultados", 2).put("itens_obrigatorio", "{\"motivo_reprovacao\":1}");
        // the company lets only leaf reasons and causes be picked
        row(server, "empresas", 1).put("selecionar_motivo_reprovacao_pai", 0).put("selecionar_causa_pai", 0);
        ActivityTeste teste = TesteFlow.openTeste("SN-3002", "L1", "Pintura");
        fill(teste, 3);

        // reproving is refused while the reproved item has no reason
        teste.findViewById(R.id.fb_reprovar).performClick();
        AppHost.run(300);
        assertShown(teste, R.string.activity_teste_result_reproval_missingremarks_error_title);

        View item = itemRow(teste);
        // the item's details
        item.findViewById(R.id.iv_legenda).performClick();
        Activity detalhes = AppHost.next(teste, 5000);
        assertEquals("Acabamento", ((TextView) detalhes.findViewById(R.id.tv_item_detalhes_nome)).getText().toString());
        detalhes.finish();
        AppHost.returnTo(teste, detalhes);
        // item reason with a cause and a remark
        item.findViewById(R.id.iv_motivo_reprovacao).performClick();
        Activity motivos = AppHost.next(teste, 5000);
        assertFalse(rowCheck(motivos.getWindow().getDecorView(), "Dimensional").isShown());
        assertTrue(rowCheck(motivos.getWindow().getDecorView(), "Falha de pintura").isShown());
        check(motivos, "Acabamento irregular");
        Dialog causas = ShadowDialog.getLatestDialog();
        check(causas.getWindow().getDecorView(), "Operação");
        causas.findViewById(R.id.bt_informa_causas).performClick();
        AppHost.run(300);
        // an item's reason is refused without its remark
        motivos.findViewById(R.id.fb_reprovar).performClick();
        assertEquals(motivos.getString(R.string.fragment_motivo_reprovacao_remarks_required_text), ShadowToast.getTextOfLatestToast());
        assertFalse(motivos.isFinishing());
        ((EditText) motivos.findViewById(R.id.ti_remarks)).setText("riscos na borda");
        motivos.findViewById(R.id.fb_reprovar).performClick();
        AppHost.run(300);
        back(teste, motivos);

        // a comment on the item
        item = itemRow(teste);
        item.findViewById(R.id.iv_comments).performClick();
        Activity comentarios = AppHost.next(teste, 5000);
        ((EditText) comentarios.findViewById(R.id.et_comentario_novo)).setText("verificar lote");
        comentarios.findViewById(R.id.bt_comentario_enviar).performClick();
        AppHost.run(300);
        comentarios.finish();
        back(teste, comentarios);

        // the test's reasons, their causes and the observation
        teste.findViewById(R.id.fb_reprovar).performClick();
        Activity testeMotivos = AppHost.next(teste, 5000);
        TesteFlow.click(testeMotivos, "Dimensional");
        check(testeMotivos, "Fora de tolerância");
        causas = ShadowDialog.getLatestDialog();
        assertFalse(rowCheck(causas.getWindow().getDecorView(), "Matéria-prima").isShown());
        TesteFlow.click(causas.getWindow().getDecorView(), "Matéria-prima");
        check(causas.getWindow().getDecorView(), "Fornecedor");
        causas.findViewById(R.id.bt_informa_causas).performClick();
        AppHost.run(300);
        testeMotivos.findViewById(R.id.fb_informa_motivo).performClick();
        Activity obs = AppHost.next(testeMotivos, 5000);
        ((EditText) obs.findViewById(R.id.et_observacao_texto)).setText("peça refugada");
        obs.findViewById(R.id.bt_observacao_salvar).performClick();
        back(testeMotivos, obs);
        testeMotivos.findViewById(R.id.fb_reprovar).performClick();
        AppHost.run(300);
        back(teste, testeMotivos);
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // the test may reach the server more than once as it is saved; wait for the post with its reasons
        AppHost.waitUntil(() -> !rows(server, "testes").isEmpty() && rows(server, "testes").get(0).path("_motivo_reprovacaos").size() > 0, 30000);
        ObjectNode t = rows(server, "testes").get(0);
        assertEquals(2, t.path("status").asInt());
        assertEquals("peça refugada", t.path("observacao_reprovacao").asText());
        // the test's reasons: the one picked here (cause Fornecedor under Matéria-prima) and the item's
        assertEquals("[{2=[2]}, {3=[4]}]", reasons(t.path("_motivo_reprovacaos")));
        ObjectNode motivo = rows(server, "rti_motivos").get(0);
        assertEquals("3 riscos na borda", motivo.path("motivo_reprovacao_id").asInt() + " " + motivo.path("observacao").asText());
        assertEquals(4, rows(server, "rti_causas").get(0).path("causa_id").asInt());
        assertEquals("verificar lote", rows(server, "teste_item_comentarios").get(0).path("comentario").asText());
    }

    @Test
    // ActivityTeste's clock is Robolectric's, which stands still until the looper runs: the two
    // reasons are saved within one millisecond, as on a fast device
    @Config(instrumentedPackages = "br.com.lorbeno.qualitystorm.view.ActivityTeste")
    public void twoItemReasonsPickedTogetherKeepTheirOwnCauses() throws Exception {
        StandInServer server = AppHost.startServer();
        // the company asks for no remark on an item's reasons
        row(server, "system_configs", 7).put("valor", "0");
        ActivityTeste teste = TesteFlow.openTeste("SN-3002", "L1", "Pintura");
        fill(teste, 3);

        // two reasons for the item, each with a cause of its own, saved in one go
        itemRow(teste).findViewById(R.id.iv_motivo_reprovacao).performClick();
        Activity motivos = AppHost.next(teste, 5000);
        check(motivos, "Acabamento irregular");
        Dialog causas = ShadowDialog.getLatestDialog();
        // a rotation while the causes are open rebuilds their list as Android restores fragments
        assertNotNull(((FragmentActivity) motivos).getSupportFragmentManager().getFragmentFactory()
                .instantiate(motivos.getClassLoader(), TesteCausaListFragment.class.getName()));
        check(causas.getWindow().getDecorView(), "Operação");
        causas.findViewById(R.id.bt_informa_causas).performClick();
        AppHost.run(300);
        check(motivos, "Falha de pintura");
        causas = ShadowDialog.getLatestDialog();
        check(causas.getWindow().getDecorView(), "Matéria-prima");
        causas.findViewById(R.id.bt_informa_causas).performClick();
        AppHost.run(300);
        motivos.findViewById(R.id.fb_reprovar).performClick();
        AppHost.run(300);
        back(teste, motivos);

        TesteFlow.leavePaused(teste);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        AppHost.waitUntil(() -> rows(server, "rti_motivos").size() == 2 && rows(server, "rti_causas").size() >= 2, 30000);
        // each cause under its own reason (reason id=cause id), none of them deleted
        TreeSet<String> posted = new TreeSet<>();
        for (ObjectNode c : rows(server, "rti_causas")) {
            posted.add(row(server, "rti_motivos", c.path("rti_motivo_id").asInt()).path("motivo_reprovacao_id").asInt()
                    + "=" + c.path("causa_id").asInt() + (c.path("deleted_at").isNull() ? "" : " deleted"));
        }
        assertEquals("[3=4, 4=1]", posted.toString());
    }

    /** Sets the combo to the option of the given status, the select to Azul, the number inside the range. */
    public static void fill(ActivityTeste teste, int comboStatus) throws Exception {
        RadioGroup radios = teste.findViewById(R.id.it_radio_group);
        for (int i = 0; i < radios.getChildCount(); i++) {
            OpcaoResultado opcao = (OpcaoResultado) radios.getChildAt(i).getTag();
            if (opcao != null && opcao.getStatus() == comboStatus) {
                radios.getChildAt(i).performClick();
            }
        }
        teste.findViewById(R.id.it_spinner_button).performClick();
        AppHost.run(300);
        TesteFlow.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Azul");
        EditText number = teste.findViewById(R.id.it_number);
        number.setText("1000");
        number.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.run(300);
    }

    /** The list row of the combo item. */
    static View itemRow(ActivityTeste teste) {
        View v = teste.findViewById(R.id.it_radio_group);
        while (v.findViewById(R.id.iv_motivo_reprovacao) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** Ticks the checkbox of the row titled text. */
    static void check(Activity a, String text) throws Exception {
        check(a.getWindow().getDecorView(), text);
    }

    static void check(View root, String text) throws Exception {
        rowCheck(root, text).performClick();
        AppHost.run(300);
    }

    /** The checkbox of the list row titled text. */
    static View rowCheck(View root, String text) throws Exception {
        TextView[] found = new TextView[1];
        AppHost.waitUntil(() -> (found[0] = TesteFlow.find(root, text)) != null, 5000);
        View v = found[0];
        while (v.findViewById(R.id.check) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(R.id.check);
    }

    /** Asserts the latest dialog shows the title, then closes it. */
    static void assertShown(Activity a, int title) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertTrue(TesteFlow.find(d.getWindow().getDecorView(), a.getString(title)) != null);
        d.dismiss();
    }

    /** The reasons with their causes' ids, sorted, as [{reason=[causes]}, ...]. */
    static String reasons(com.fasterxml.jackson.databind.JsonNode list) {
        java.util.TreeMap<Integer, List<Integer>> m = new java.util.TreeMap<>();
        for (com.fasterxml.jackson.databind.JsonNode r : list) {
            List<Integer> c = new java.util.ArrayList<>();
            r.path("causas").forEach(x -> c.add(x.path("causa_id").asInt()));
            m.put(r.path("motivo_reprovacao_id").asInt(), c);
        }
        List<String> out = new java.util.ArrayList<>();
        m.forEach((k, v) -> out.add("{" + k + "=" + v + "}"));
        return out.toString();
    }

    /** Hands the finished screen's result to the screen that started it, which Android then resumes. */
    static void back(Activity from, Activity started) throws Exception {
        ShadowActivity.IntentForResult r;
        do {
            r = shadowOf(from).getNextStartedActivityForResult();
        } while (!r.intent.getComponent().getClassName().equals(started.getClass().getName()));
        shadowOf(from).receiveResult(r.intent,
                shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        AppHost.returnTo(from, started);
        AppHost.run(200);
    }

    static ObjectNode row(StandInServer server, String table, int id) {
        for (ObjectNode r : rows(server, table)) {
            if (r.path("id").asInt() == id) {
                return r;
            }
        }
        throw new AssertionError(table + " " + id);
    }
}
