package br.com.lorbeno.qualitystorm.services.tasks;

import static br.com.lorbeno.qualitystorm.standin.ServerPeek.rows;
import static br.com.lorbeno.qualitystorm.standin.ServerPeek.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.database.entities.Configuracoes;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.ActivityTesteReprovarTest;
import br.com.lorbeno.qualitystorm.view.TesteFlow;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** After a submitted test's upload: ids matched back by field_timestamp, server changes pulled, retention removal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2000dp")
public class TaskPostTesteTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    @Test
    public void uploadedTestTakesTheServerIdsThenItsServerChangesAndIsRemovedAfterRetention() throws Exception {
        StandInServer server = AppHost.startServer();
        ActivityTeste teste = TesteFlow.openTeste("SN-3011", "L2", "Pintura");
        ActivityTesteReprovarTest.fill(teste, 1);
        teste.findViewById(R.id.fb_aprovar).performClick();
        AppHost.waitUntil(teste::isFinishing, 5000);
        // Both the test screen and the individualizer have finished; returnTo destroys them and
        // resumes main, whose sync button the rest of the test uses.
        AppHost.returnTo(TesteFlow.main, teste, TesteFlow.individualizador);
        sync(() -> local().getId() != null && local().resultadoTesteItems(false).stream().allMatch(r -> r.getId() != null));

        // each local result took the id of the server row with its field_timestamp
        Teste local = local();
        assertEquals(rows(server, "testes").get(0).path("id").asInt(), local.getId().intValue());
        List<ResultadoTesteItem> results = local.resultadoTesteItems(false);
        assertEquals(4, results.size());
        for (ResultadoTesteItem r : results) {
            // Each local result is matched to the server row with the same field_timestamp; get()
            // fails the test if none matches.
            ObjectNode remote = rows(server, "resultado_teste_items").stream()
                    .filter(x -> x.path("field_timestamp").asLong() == r.getFieldTimestamp()).findFirst().get();
            assertEquals(remote.path("id").asInt(), r.getId().intValue());
        }

        // changed on the web (with "pull tests from remote" on): the next sync brings the change (get_testes_atualizados)
        AppHost.run(1100); // a later second: the server's updated_at is kept to the second
        update(server, "empresas", 1, "pendentes_remoto", 1);
        // update also moves the row's updated_at to now, which makes the server copy newer than
        // the local one.
        update(server, "testes", local.getId(), "observacao", "revisado na web");
        sync(() -> "revisado na web".equals(local().getObservacao()));

        // finished and synced: kept while newer than the retention days, removed locally once older
        // (pull off again, so no pull of the server's copy renews the local one)
        update(server, "empresas", 1, "pendentes_remoto", 0);
        // The retention setting is stored as a string, here "2" days.
        PreferenceManager.getDefaultSharedPreferences(teste).edit()
                .putString(teste.getString(R.string.settings_databaseretention_days_key), "2").commit();
        // No extra condition: the test was just updated, so it must still be there after this
        // sync.
        sync(() -> true);
        assertEquals(1, Teste.list(Teste.class).size());
        Teste old = local();
        // updated_at is set 3 days back (3 × 24 × 3600 × 1000 = 259,200,000 ms), past the 2-day
        // retention, written in the same second-precision text format.
        old.setUpdatedAt(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(new java.util.Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L)));
        old.updateOnlyData();
        sync(() -> Teste.list(Teste.class).isEmpty());
        assertTrue(Teste.list(Teste.class).isEmpty());
        // The removal is local only; the server still holds its one row.
        assertEquals(1, rows(server, "testes").size());
    }

    /**
     * These tests create a single Teste, so the first row is it; get(0) throws if the list is
     * empty.
     */
    private static Teste local() {
        return Teste.list(Teste.class).get(0);
    }

    /** Presses the main screen's sync and waits for it to end (its time saved) with the condition met. */
    private static void sync(java.util.function.BooleanSupplier done) throws Exception {
        // The last-sync time is taken before pressing, so an earlier sync's time cannot satisfy
        // the wait; the sync service must also have stopped.
        long before = lastSync();
        TesteFlow.main.findViewById(R.id.fb_sync).performClick();
        assertTrue(AppHost.waitUntil(() -> lastSync() > before && done.getAsBoolean()
                && !AppServices.getInstance().getUserDataService().isRunning(), 60000));
    }

    private static long lastSync() {
        // Defaults to 0 when the key has no value yet, so the first finished sync always counts as
        // newer.
        return Configuracoes.findByKey("services.UserDataSyncService.lastSuccessfullSync").getLong(0L);
    }
}
