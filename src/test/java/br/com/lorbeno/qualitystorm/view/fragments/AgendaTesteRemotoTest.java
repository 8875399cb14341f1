/*
 * Robolectric test of an atividade whose test another client already created on the server. It
 * first calls the server directly as inspetor, getting a token and then posting
 * criar_teste_by_params. It then signs in as supervisor and checks three things: the agenda lists
 * the atividade in execution, opening it stores the Teste locally, and both
 * ActivityIndividualizador and ActivityTeste open read-only. A screen-size qualifier is set
 * through @Config.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.TesteFlow;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class AgendaTesteRemotoTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** The supervisor's atividade (SN-3020) whose test another user already started: the app downloads that test and shows it read-only. */
    @Test
    public void atividadeWithServerTestDownloadsItAndOpensReadOnly() throws Exception {
        AppHost.startServer();
        // The access_token field of the JSON reply becomes the bearer token for the next call.
        String token = post("oauth/access_token", "application/x-www-form-urlencoded", "username=inspetor&password=1234", null)
                .path("access_token").asText();
        // Creates the test on the server for atividade 3 and user 1. The returned id is kept to
        // look the Teste up locally before and after opening the row.
        int testeId = post("criar_teste_by_params", "application/json",
                "{\"linha\":3,\"ri\":\"SN-3020\",\"agregador\":null,\"atividade_id\":3,\"user_id\":1}", token).path("id").asInt();

        Activity main = AppHost.login("supervisor", "abcd");
        AgendaListFragment agenda = AcoesFragmentTest.showTab(main, AgendaListFragment.class);
        BottomNavigationView nav = main.findViewById(R.id.bottomnav_view);
        // an atividade with a test on the server is in execution
        AppHost.waitUntil(() -> {
            // Reselected on every poll until exactly one row shows, for up to 30 s, because the
            // supervisor's sync must first store the atividade.
            nav.setSelectedItemId(R.id.menuitem_agenda_execucao);
            return AcoesFragmentTest.shown(agenda).size() == 1;
        }, 30000);
        assertEquals("SN-3020", ((Atividade) AcoesFragmentTest.shown(agenda).get(0)).getProduto());
        // Before the tap, no local Teste exists under the server's id. The test is stored only
        // after the row is opened.
        assertEquals(null, Teste.findById(Teste.class, testeId));
        AcoesFragmentTest.tapRow(agenda, 0, R.id.ln_layout);

        // Waits up to 20 s for ActivityIndividualizador, which also covers the time to store the
        // downloaded test.
        ActivityIndividualizador indiv = TesteFlow.next(ActivityIndividualizador.class, main, 20000);
        Teste teste = Teste.findById(Teste.class, testeId);
        assertNotNull(teste);
        // The launch intent carries the stored test's local id, which links the screen to the row
        // created for the server id.
        assertEquals(teste.getLocalId().intValue(), indiv.getIntent().getIntExtra(ActivityIndividualizador.EXTRA_TESTE_LOCAL_ID, -1));
        // The disabled individualizador field marks the read-only state.
        assertFalse(indiv.findViewById(R.id.et_individualizador).isEnabled());
        // btn_visualizar is clicked only once it is shown, up to 10 s after the screen opens.
        AppHost.waitUntil(() -> indiv.findViewById(R.id.btn_visualizar).isShown(), 10000);
        indiv.findViewById(R.id.btn_visualizar).performClick();
        ActivityTeste shown = TesteFlow.next(ActivityTeste.class, indiv, 20000);
        assertTrue(shown.getIntent().getBooleanExtra(ActivityTeste.EXTRA_SOMENTE_LEITURA, false));
        // Half a second of app time lets ActivityTeste lay out its items before the text search.
        AppHost.run(500);
        // the downloaded test's items are shown, without the outcome buttons
        assertNotNull(TesteFlow.find(shown.getWindow().getDecorView(), "Acabamento"));
        assertFalse(shown.findViewById(R.id.fb_aprovar).isShown());
    }

    /** Calls the stand-in server as another client (the web back office) would. */
    private static JsonNode post(String route, String type, String body, String token) throws Exception {
        // Reads the port the app keeps in its default shared preferences under settings_port_key,
        // so direct calls reach the same server the app uses.
        String port = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(RuntimeEnvironment.getApplication().getString(R.string.settings_port_key), null);
        // Every route is addressed as /route.json on 127.0.0.1. setDoOutput makes
        // HttpURLConnection send a body, which turns the request into a POST.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + route + ".json").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // The oauth call passes a null token and so sends no Authorization header.
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // The body is written as UTF-8 and the stream closed before the reply is read.
        // getInputStream throws IOException on an HTTP error status, which fails the test.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new ObjectMapper().readTree(c.getInputStream());
    }
}
