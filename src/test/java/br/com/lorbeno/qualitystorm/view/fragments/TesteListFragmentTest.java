/*
 * Robolectric test of TesteListFragment's status filters and row actions. openTestsTab signs in,
 * turns automatic sync off, stores three local Teste rows with different statuses and opens the
 * tab. filter then picks a bottom-navigation status and waits until the common ForkJoinPool is
 * quiet and the row text built by rows matches. The single test first checks that a delete is
 * refused with a toast while the user data sync runs. It then walks the cancelled, pending and
 * finished filters to open a test and clone one. Last, it deletes a pending test, then deletes it
 * again from the deleted list.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TesteListFragmentTest {
    /**
     * Set by openTestsTab and read by filter and rows, so every test must call openTestsTab first.
     */
    private Activity main;
    private TesteListFragment list;

    @After
    public void stopServer() {
        UserSession.signOut();
        AppHost.stopServer();
    }

    /** Signs in, stores local tests (pending SN-P, approved SN-F, cancelled SN-C) and opens the tests tab. */
    private void openTestsTab() throws Exception {
        AppHost.startServer();
        main = AppHost.login("inspetor", "1234");
        // automatic sync off (the user's setting): a timed sync posting the soft-deleted test would purge it between steps
        AppPreferences.setDatabaseSyncEnabled(false);
        // SN-P is left as created. status() moves the other two to approved and cancelled and
        // saves each with update().
        Teste.forceCreate("SN-P", "L1", 1, null, Collections.emptyList());
        status(Teste.forceCreate("SN-F", "L1", 1, null, Collections.emptyList()), Teste.Status.STATUS_APROVADO);
        status(Teste.forceCreate("SN-C", "L1", 1, null, Collections.emptyList()), Teste.Status.STATUS_CANCELADO);
        list = AcoesFragmentTest.showTab(main, TesteListFragment.class);
        // The pending filter must show only SN-P, which confirms the other two rows were saved
        // with their new status.
        filter(R.id.menuitem_indv_pendentes, "[SN-P]");
    }

    private static void status(Teste teste, Teste.Status status) {
        teste.setStatus(status);
        teste.update();
    }

    /**
     * Picks a status filter in the bottom navigation once the list's loads have ended (two loads
     * in flight show whichever ends last), and waits for the rows it should show.
     */
    private void filter(int menuItem, String rows) throws Exception {
        // Waits for the common pool to go idle before selecting, then polls for idleness and the
        // expected text together, up to 15 s each time. On timeout, assertEquals reports the rows
        // actually shown.
        AppHost.waitUntil(ForkJoinPool.commonPool()::isQuiescent, 15000);
        ((BottomNavigationView) main.findViewById(R.id.bottomnav_view)).setSelectedItemId(menuItem);
        AppHost.waitUntil(() -> ForkJoinPool.commonPool().isQuiescent() && rows.equals(rows()), 15000);
        assertEquals(rows, rows());
    }

    private String rows() {
        List<String> names = new LinkedList<>();
        for (Object t : AcoesFragmentTest.shown(list)) {
            // The list is formatted by List.toString: one row gives "[SN-P]", none gives "[]".
            names.add(t == null ? null : ((Teste) t).getIndividualizador()); // null: a row not bound yet
        }
        return names.toString();
    }

    private static void answerYes() throws Exception {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 200 ms of app time lets the confirmed action run before the caller's next step.
        AppHost.run(200);
    }

    @Test
    public void statusFiltersOpenCloneAndDeleteNotDuringSync() throws Exception {
        openTestsTab();
        // The trash view is looked up before the sync starts, so the click below hits the row as
        // it is built now.
        View trash = AcoesFragmentTest.rowView(list, 0).findViewById(R.id.rp_imgtrash);
        main.findViewById(R.id.fb_sync).performClick();
        // Steps the main looper in 5 ms slices until the user data service reports running, for at
        // most 10 s. If it never starts, the loop just ends and the toast assertion fails.
        long end = System.currentTimeMillis() + 10000;
        while (!AppServices.getInstance().getUserDataService().isRunning() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // the sync starts 100 ms after the tap
        }
        trash.performClick(); // while the sync runs
        // A refused delete shows the sync-running toast, and no dialog with the delete title
        // appears.
        assertEquals(main.getString(R.string.fragment_individualizador_syncrunning_message), ShadowToast.getTextOfLatestToast());
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog(); // no delete question
        assertTrue(last == null || !main.getString(R.string.fragment_individualizador_deletedialog_title).equals(shadowOf(last).getTitle().toString()));
        // Allows up to 60 s for this sync to end before filtering again.
        AppHost.waitUntil(() -> !AppServices.getInstance().getUserDataService().isRunning(), 60000);

        filter(R.id.menuitem_indv_cancelados, "[SN-C]");
        filter(R.id.menuitem_indv_pendentes, "[SN-P]");
        assertEquals(View.GONE, AcoesFragmentTest.rowView(list, 0).findViewById(R.id.iv_copy).getVisibility()); // only a closed test is copied
        AcoesFragmentTest.tapRow(list, 0, R.id.ln_layout);
        Activity indiv = AppHost.next(main, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        Intent open = indiv.getIntent();
        assertEquals("SN-P", open.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        assertEquals("L1", open.getStringExtra(ActivityIndividualizador.EXTRA_AGREGADOR));
        assertEquals(1, open.getIntExtra(ActivityIndividualizador.EXTRA_PROCESSO_ID, 0));
        // The expected local id is that of the first SN-P row, ordered by local_id ascending.
        assertEquals(Teste.findByWhereClause(Teste.class, "individualizador = ?", new String[]{"SN-P"}, "local_id", "asc").get(0).getLocalId().intValue(),
                open.getIntExtra(ActivityIndividualizador.EXTRA_TESTE_LOCAL_ID, -1));

        filter(R.id.menuitem_indv_finalizados, "[SN-F]");
        // Copying a finished test asks for confirmation. Answering yes starts
        // ActivityIndividualizador with the clone extra and the source individualizador.
        AcoesFragmentTest.tapRow(list, 0, R.id.iv_copy);
        answerYes();
        Intent clone = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityIndividualizador.class.getName(), clone.getComponent().getClassName());
        assertTrue(clone.hasExtra(ActivityIndividualizador.EXTRA_CLONE_RTI_TESTE_LOCAL_ID));
        assertEquals("SN-F", clone.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));

        filter(R.id.menuitem_indv_pendentes, "[SN-P]");
        // no sync in flight: one that read the test before the delete would save it back over the delete
        AppHost.waitUntil(() -> !AppServices.getInstance().getUserDataService().isRunning(), 30000);
        // The first delete takes SN-P out of pending and into the deleted filter. Deleting it
        // there as well leaves that filter empty.
        AcoesFragmentTest.tapRow(list, 0, R.id.rp_imgtrash);
        answerYes();
        filter(R.id.menuitem_indv_pendentes, "[]");
        filter(R.id.menuitem_indv_deletados, "[SN-P]");
        AcoesFragmentTest.tapRow(list, 0, R.id.rp_imgtrash);
        answerYes();
        filter(R.id.menuitem_indv_deletados, "[]");
    }
}
