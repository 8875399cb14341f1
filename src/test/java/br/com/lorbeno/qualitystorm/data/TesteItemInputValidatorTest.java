/*
 * Opens a test through TesteFlow on a freshly started server whose result options were edited
 * first, so the opened test carries those edits. It then takes, for each result type of interest,
 * the input validator of the first item of that type and checks which values parse refuses and
 * which option it selects. The helpers read the session's current test, so they work only after
 * openTeste. option depends on parse leaving its pick readable through getSelectedOpcaoResultado.
 */
package br.com.lorbeno.qualitystorm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.TesteFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The validators' limits on the seeded items of a test opened from the app's start (the number's range: ActivityTesteTest). */
@RunWith(RobolectricTestRunner.class)
public class TesteItemInputValidatorTest {
    /**
     * Runs after each test, even a failing one, so the server started inside the test does not
     * outlive it.
     */
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void dateTimeAndTextRefuseOutOfLimitsAndPickTheirOption() throws Exception {
        StandInServer server = AppHost.startServer();
        // the back office makes the first date option "equals today + 0 days" and adds the validity option after it
        ServerPeek.update(server, "opcao_resultados", 11, "nome", "Vence hoje");
        ServerPeek.update(server, "opcao_resultados", 11, "condicao", 8);
        ServerPeek.update(server, "opcao_resultados", 11, "str_valor", "0");
        ServerPeek.insert(server, "opcao_resultados", "nome", "Dentro da validade", "status", 1, "tipo_resultado_id", 5, "condicao", 4, "str_valor", "2024-01-01");
        TesteFlow.openTeste("SN-2001", null, "Montagem", "Montagem - Final");

        TesteItemInputValidator date = validator(5);
        // The current day, in the same pattern the date field is typed in, must select the edited
        // first option.
        assertEquals("Vence hoje", option(date, new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        // Empty input and a date far ahead are both refused by parse itself, before any option is
        // chosen.
        assertFalse(date.parse(""));
        assertFalse(date.parse("10/10/2200"));
        // A future date within range picks the inserted option, and a past one picks the seeded
        // option named Vencido.
        assertEquals("Dentro da validade", option(date, "10/10/2030"));
        assertEquals("Vencido", option(date, "10/10/2023"));

        TesteItemInputValidator time = validator(8);
        assertFalse(time.parse("abc"));
        // The boundary for this item sits between 60 and 61: 60 still selects Tempo adequado and
        // one more selects Tempo excedido.
        assertEquals("Tempo adequado", option(time, "60"));
        assertEquals("Tempo excedido", option(time, "61"));

        TesteItemInputValidator longText = validator(6);
        // Replacing the NUL chars of a fresh 501-char array gives 501 x's, which is over the
        // long-text limit. Null is refused with false rather than an exception.
        assertFalse(longText.parse(new String(new char[501]).replace('\0', 'x')));
        assertFalse(longText.parse(null));
    }

    /**
     * Returns the validator of the first item in the current test whose result type has this tipo.
     * Later items of the same type are never reached, and if no item matches, the test fails.
     */
    private static TesteItemInputValidator validator(int tipo) {
        for (TesteItem item : UserSession.getTesteHelper().getTeste().testeItems()) {
            if (item.tipoResultado().getTipo() == tipo) {
                return item.getInputValidator();
            }
        }
        throw new AssertionError("no item of type " + tipo);
    }

    /**
     * Ignores whether parse accepted the value and returns the name of the option the validator
     * then holds, or null when none is selected.
     */
    private static String option(TesteItemInputValidator validator, String value) {
        validator.parse(value);
        OpcaoResultado option = validator.getSelectedOpcaoResultado();
        return option == null ? null : option.getNome();
    }
}
