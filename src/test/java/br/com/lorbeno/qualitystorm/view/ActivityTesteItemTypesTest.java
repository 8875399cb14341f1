/*
 * Opens a Montagem - Final test and fills items of several kinds. It signs an item through the
 * sign-in screen, picks a record through a dynamic list's search, enters length-limited text, and
 * chooses an option whose type code is unknown. It then drives approval through its refusals
 * before submitting, and checks what the server holds. Three item rows are edited on the server
 * first so date, time and the ML model stay out of the way. The helpers find an item's row, type
 * and confirm text, pick or select options, press approve expecting a refusal, and read an item's
 * stored value.
 */
package br.com.lorbeno.qualitystorm.view;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;
import static br.com.lorbeno.qualitystorm.standin.ServerPeek.update;
import static br.com.lorbeno.qualitystorm.view.ActivityTesteReprovarTest.back;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RadioGroup;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.TesteExtraInfoFragment;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A Montagem - Final test (it holds Montagem's items too): signature, dynamic list, short text and
 * empty-type items, approval refused for photos then for an option's required items, the observation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h4000dp")
public class ActivityTesteItemTypesTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void itemsOfEachKindAreFilledApprovalChecksRunAndTheTestIsSubmitted() throws Exception {
        StandInServer server = AppHost.startServer();
        TesteFotosTest.installCameraApp(true);
        // date and time are filled in TesteItemInputValidatorTest: optional here; no ML model on Aspecto geral's photo
        update(server, "item_testes", 8, "obrigatorio", 0);
        update(server, "item_testes", 9, "obrigatorio", 0);
        update(server, "item_testes", 1, "ml_modelo_grupo_id", null);
        ActivityTeste teste = TesteFlow.openTeste("SN-2002", null, "Montagem", "Montagem - Final");

        // signature: the item's button opens the signature screen; the supervisor (id 2) signs
        item(teste, "Assinatura do inspetor").findViewById(R.id.it_btpopup).performClick();
        Activity assinatura = AppHost.next(teste, 5000);
        ((EditText) assinatura.findViewById(R.id.et_username)).setText("supervisor");
        ((EditText) assinatura.findViewById(R.id.et_password)).setText("abcd");
        assinatura.findViewById(R.id.btn_autenticar).performClick();
        AppHost.waitUntil(assinatura::isFinishing, 10000);
        back(teste, assinatura);
        // The item stores the signing user's id as text, so "2" identifies the supervisor who
        // signed in.
        assertEquals("2", result("Assinatura do inspetor"));

        // dynamic list: the item's search opens the catalogue; the picked record's descricao is stored
        item(teste, "Produto conferido").findViewById(R.id.it_listaitem_search).performClick();
        Activity search = AppHost.next(teste, 5000);
        // a tap on one of the record's values picks the record
        TesteFlow.click(search, "Tampa modelo 2");
        back(teste, search);
        assertEquals("Tampa modelo 2", result("Produto conferido"));

        // short text (2 to 60 characters): the field takes 60 at most; one character is refused with the limits shown
        EditText text = item(teste, "Descrição de avarias").findViewById(R.id.im_text);
        // Sixty NUL characters replaced by x give a 60-character string; the appended y makes 61,
        // one over the limit.
        String sixty = new String(new char[60]).replace('\0', 'x');
        type(text, sixty + "y");
        // Only the first 60 characters are kept, so the y is cut off.
        assertEquals(sixty, result("Descrição de avarias"));
        type(text, "A");
        // A value that is too short leaves the item empty (null) and puts an error on the field.
        assertNull(result("Descrição de avarias"));
        // The error text must name both bounds; the check only looks for "2" and "60" anywhere in
        // it.
        assertTrue(text.getError().toString().contains("2") && text.getError().toString().contains("60"));
        type(text, "AB-12");
        assertEquals("AB-12", result("Descrição de avarias"));

        // a type code the app does not know (empty type): its option is offered but never stored
        RadioGroup etiqueta = item(teste, "Etiqueta").findViewById(R.id.it_radio_group);
        // As in pick, whose loop starts at 1, index 0 is not taken as an option.
        etiqueta.getChildAt(1).performClick();
        AppHost.run(300);
        assertNull(result("Etiqueta"));

        // Aspecto geral approved, Cor da carcaça reproved (allowed: not critical): Aspecto geral needs a photo
        pick(item(teste, "Aspecto geral").findViewById(R.id.it_radio_group), 1);
        select(teste, "Cor da carcaça", "Vermelho");
        approve(teste, R.string.activity_teste_result_approval_photo_error_message);

        // with the photo taken, the reproved option still lacks its own photo and reason
        item(teste, "Aspecto geral").findViewById(R.id.iv_camera).performClick();
        Activity camera = AppHost.next(teste, 5000);
        // One 40x20 capture is played into the camera opened from the item's camera icon. The test
        // waits for the camera to finish before returning to teste.
        TesteFotosTest.playCamera(camera, 40, 20);
        AppHost.waitUntil(camera::isFinishing, 5000);
        AppHost.returnTo(teste, camera);
        approve(teste, R.string.activity_teste_result_released_mintesteitemvalues_error_message);

        // Azul; the test's observation typed on the extra-info tab; approved
        select(teste, "Cor da carcaça", "Azul");
        TesteExtraInfoFragment extra = TesteFotosTest.fragment(teste, TesteExtraInfoFragment.class);
        TesteFlow.click(teste, extra.getTitle());
        EditText obs = extra.getView().findViewById(R.id.et_observacao);
        obs.requestFocus();
        obs.setText("conferido na doca 3");
        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.waitUntil(teste::isFinishing, 5000);
        assertTrue(teste.isFinishing());

        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        // Waits for the first testes row to exist and be approved (status 1); the empty check
        // keeps get(0) from failing before anything has synced.
        AppHost.waitUntil(() -> !rows(server, "testes").isEmpty() && rows(server, "testes").get(0).path("status").asInt() == 1, 30000);
        ObjectNode saved = rows(server, "testes").get(0);
        assertEquals("conferido na doca 3", saved.path("observacao").asText());
        StringBuilder results = new StringBuilder();
        for (ObjectNode r : rows(server, "resultado_teste_items")) {
            // Only IT-04, IT-05, IT-11 and IT-83 are collected, in the order the server lists its
            // rows.
            if (r.path("codigo").asText().matches("IT-(04|05|11|83)")) {
                results.append(r.path("codigo").asText()).append('=').append(r.path("resultado").asText()).append(' ');
            }
            if ("IT-05".equals(r.path("codigo").asText())) {
                // the signature itself goes with the item's result
                assertTrue(r.path("assinaturas_extra").asText().contains("\"user_id\":2,"));
            }
        }
        // IT-83 holds a JSON null result, which asText renders as "null"; a missing field would
        // render as an empty string instead.
        assertEquals("IT-11=Tampa modelo 2 IT-83=null IT-04=AB-12 IT-05=2 ", results.toString());
    }

    /** The item's row in the test's list. */
    private static View item(ActivityTeste teste, String item) throws Exception {
        return TesteFotosTest.rowOf(teste, item);
    }

    private static void type(EditText field, String text) throws Exception {
        field.setText(text);
        // DONE is sent after setText so the field acts on the entry; the 300 ms run lets the value
        // and any error settle before the caller asserts.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHost.run(300);
    }

    private static void pick(RadioGroup radios, int status) throws Exception {
        // Each child from index 1 carries its OpcaoResultado as tag. Every child whose status
        // equals status is clicked, so two options with one status would both be clicked. If none
        // matches, nothing is clicked and only the 300 ms run happens.
        for (int i = 1; i < radios.getChildCount(); i++) {
            if (((OpcaoResultado) radios.getChildAt(i).getTag()).getStatus() == status) {
                radios.getChildAt(i).performClick();
            }
        }
        AppHost.run(300);
    }

    private static void select(ActivityTeste teste, String item, String option) throws Exception {
        // The spinner button opens a dialog; after 300 ms the latest dialog is taken as the option
        // list and the option is clicked by its text.
        item(teste, item).findViewById(R.id.it_spinner_button).performClick();
        AppHost.run(300);
        TesteFlow.click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
    }

    /** Presses approve; the test stays open with the message shown. */
    private static void approve(ActivityTeste teste, int message) throws Exception {
        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.run(300);
        Dialog d = ShadowDialog.getLatestDialog();
        // The expected text is the resource string passed through LabelHelper.getLabel, and the
        // dialog's view tree must contain it.
        assertNotNull(TesteFlow.find(d.getWindow().getDecorView(), LabelHelper.getLabel(teste.getString(message))));
        // Dismissed so that the next approve or select finds its own dialog as the latest one.
        d.dismiss();
        assertTrue(!teste.isFinishing());
    }

    private static String result(String item) {
        for (TesteItem i : UserSession.getTesteHelper().getTeste().testeItems()) {
            if (item.equals(i.getNome())) {
                return i.resultadoTesteItem().getResultado();
            }
        }
        // An unknown name fails the test instead of yielding null.
        throw new AssertionError(item);
    }
}
