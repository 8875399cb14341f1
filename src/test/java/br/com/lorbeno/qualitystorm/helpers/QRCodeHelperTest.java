/*
 * Checks QRCodeHelper.parse on JSON and plain text. It then signs in as a user limited to one
 * process and makes sure a code naming another linha is refused, both when building the intent
 * directly and when scanned through the actions fragment. A first login as another user comes
 * before that, so the processes are on the device when the restricted user is checked. After each
 * test, the session is signed out and the server stopped.
 */
package br.com.lorbeno.qualitystorm.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Acao;
import br.com.lorbeno.qualitystorm.exceptions.QRUserNotAllowedException;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragment;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class QRCodeHelperTest {
    @After
    public void stopServer() {
        UserSession.signOut();
        AppHost.stopServer();
    }

    @Test
    public void parsesJsonAndPlainFormsAndRefusesAProcessTheUserMayNotUse() throws Exception {
        // The individualizador is trimmed, and a JSON null agregador and an absent linha_id both
        // give null. Only tag objects with a nome count, so the bare string and the empty object
        // are dropped.
        QRCodeHelper.QRCodeResult json = QRCodeHelper.parse("{\"individualizador\":\" SN-9 \",\"agregador\":null,\"tags\":[{\"nome\":\"A\"},\"x\",{}]}");
        assertTrue(json.isWellFormatted);
        assertEquals("SN-9", json.data_individualizador);
        assertNull(json.data_agregador);
        assertNull(json.data_linhaId);
        assertEquals(Arrays.asList("A"), json.data_tags);

        // Text that is not JSON keeps the whole raw string and is marked not well formatted, and
        // so is the empty string.
        QRCodeHelper.QRCodeResult plain = QRCodeHelper.parse("SN-77 L1");
        assertFalse(plain.isWellFormatted);
        assertEquals("SN-77 L1", plain.text);
        assertFalse(QRCodeHelper.parse("").isWellFormatted);

        AppHost.startServer();
        AppHost.login("inspetor", "1234"); // a first user brings every process onto the device
        UserSession.signOut();
        Activity main = AppHost.login("operador", "4321"); // may use Pintura (3) only
        try {
            // Reaching the next line means buildIntent did not refuse, which fails the test.
            QRCodeHelper.parse("{\"linha_id\":1}").buildIntent();
            throw new AssertionError("expected QRUserNotAllowedException");
        } catch (QRUserNotAllowedException expected) {
            // The refusal leaves no current process selected.
            assertNull(UserSession.getCurrentProcesso());
        }
        // The same refusal through the screen: after the scan, an alert dialog must be showing and
        // no new screen may start within a second.
        AcoesFragmentTest.tapRow(AcoesFragmentTest.fragment(main, AcoesFragment.class), Acao.ACAO_LEITURA_CODBARRAS, R.id.ln_layout);
        AcoesFragmentTest.scan(main, "{\"linha_id\":1,\"individualizador\":\"SN-1\"}");
        // Gives the scan's handling time to show its dialog.
        AppHost.run(300);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(AppHost.next(main, 1000));
    }
}
