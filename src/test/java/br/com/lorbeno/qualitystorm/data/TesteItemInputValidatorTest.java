package br.com.lorbeno.qualitystorm.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.TesteFlow;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The validators' limits on the seeded items of a test opened from the app's start (the number's range: ActivityTesteTest). */
@RunWith(RobolectricTestRunner.class)
public class TesteItemInputValidatorTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void dateTimeAndTextRefuseOutOfLimitsAndPickTheirOption() throws Exception {
        AppHost.startServer();
        TesteFlow.openTeste("SN-2001", null, "Montagem", "Montagem - Final");

        TesteItemInputValidator date = validator(5);
        assertFalse(date.parse(""));
        assertFalse(date.parse("10/10/2200"));
        assertEquals("Dentro da validade", option(date, "10/10/2030"));
        assertEquals("Vencido", option(date, "10/10/2023"));

        TesteItemInputValidator time = validator(8);
        assertFalse(time.parse("abc"));
        assertEquals("Tempo adequado", option(time, "60"));
        assertEquals("Tempo excedido", option(time, "61"));

        TesteItemInputValidator longText = validator(6);
        assertFalse(longText.parse(new String(new char[501]).replace('\0', 'x')));
        assertFalse(longText.parse(null));
    }

    private static TesteItemInputValidator validator(int tipo) {
        for (TesteItem item : UserSession.getTesteHelper().getTeste().testeItems()) {
            if (item.tipoResultado().getTipo() == tipo) {
                return item.getInputValidator();
            }
        }
        throw new AssertionError("no item of type " + tipo);
    }

    private static String option(TesteItemInputValidator validator, String value) {
        validator.parse(value);
        OpcaoResultado option = validator.getSelectedOpcaoResultado();
        return option == null ? null : option.getNome();
    }
}
