/*
 * Robolectric tests of AgendaListFragment against a local server started through AppHost. After
 * login, a background sync fills the local Atividade table, and the bottom-navigation tabs split
 * those rows into pending and in execution. The first test checks the posted notification, the
 * extras of the read-only ActivityIndividualizador launch, and when periodic runs pick up changes
 * made on the server. The second signs a second user in on the same device and checks that the
 * first user's rows stay stored. stopServer runs after each test and signs out before stopping the
 * server.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Atividade;
import br.com.lorbeno.qualitystorm.database.entities.AtividadeUser;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivitySplash;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AgendaListFragmentTest {
    @After
    public void stopServer() {
        // Clears the static session so the next test in this JVM does not begin with a user signed
        // in.
        UserSession.signOut();
        AppHost.stopServer();
    }

    /**
     * Joins the produto of every shown row with single spaces and trims the result. One pending
     * SN-1001 reads "SN-1001", and an empty list reads as an empty text. Each shown item is cast
     * to Atividade, so a row of another type throws ClassCastException.
     */
    private static String rows(AgendaListFragment agenda) {
        StringBuilder b = new StringBuilder();
        for (Object a : AcoesFragmentTest.shown(agenda)) {
            b.append(((Atividade) a).getProduto()).append(' ');
        }
        return b.toString().trim();
    }

    /** Shows the agenda's pending list until the periodic sync has brought the given rows. */
    private static AgendaListFragment pendentes(Activity main, String expected) throws Exception {
        AgendaListFragment agenda = AcoesFragmentTest.showTab(main, AgendaListFragment.class);
        BottomNavigationView nav = main.findViewById(R.id.bottomnav_view);
        AppHost.waitUntil(() -> {
            // The pending item is reselected on every poll, not once, so a list built before the
            // sync ended can be rebuilt with the stored rows. waitUntil gives up after 30 s, and
            // the assertEquals below then reports the rows actually shown.
            nav.setSelectedItemId(R.id.menuitem_agenda_pendentes);
            return expected.equals(rows(agenda));
        }, 30000);
        assertEquals(expected, rows(agenda));
        return agenda;
    }

    @Test
    public void pulledAtividadesAreFilteredNotifiedAndOpenReadOnly() throws Exception {
        StandInServer server = AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        // PeriodicalDataSyncService pulls the user's atividades; the user's own (SN-1001) only
        AgendaListFragment agenda = pendentes(main, "SN-1001");
        BottomNavigationView nav = main.findViewById(R.id.bottomnav_view);
        nav.setSelectedItemId(R.id.menuitem_agenda_execucao);
        // The execution tab must list no row for this user. Polling for up to 5 s allows for the
        // reload after the tab switch.
        AppHost.waitUntil(() -> rows(agenda).isEmpty(), 5000);
        assertEquals("", rows(agenda));

        // PushDataService posts the day's notification for the open atividade, and no app update one
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits up to 20 s for the first notification, then runs the app 1 s longer so that a
        // second notification would also be posted before exactly one is counted.
        AppHost.waitUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 20000);
        AppHost.run(1000);
        List<Notification> notifications = shadowOf(nm).getAllNotifications();
        assertEquals(1, notifications.size());
        // The notification's PendingIntent targets ActivitySplash and carries atividade id 1. The
        // row-tap extras below show that id 1 is SN-1001.
        Intent push = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(ActivitySplash.class.getName(), push.getComponent().getClassName());
        assertEquals(1, push.getIntExtra(ActivityIndividualizador.EXTRA_ATIVIDADE, 0));

        nav.setSelectedItemId(R.id.menuitem_agenda_pendentes);
        AppHost.waitUntil(() -> "SN-1001".equals(rows(agenda)), 5000);
        // Tapping the row's ln_layout starts the next activity. AppHost.next waits up to 5 s for
        // the activity started from main.
        AcoesFragmentTest.tapRow(agenda, 0, R.id.ln_layout);
        Activity indiv = AppHost.next(main, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        Intent in = indiv.getIntent();
        assertEquals(1, in.getIntExtra(ActivityIndividualizador.EXTRA_ATIVIDADE, 0));
        assertEquals("SN-1001", in.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        assertEquals("LOTE-A", in.getStringExtra(ActivityIndividualizador.EXTRA_AGREGADOR));
        assertEquals(Arrays.asList("Urgente"), in.getSerializableExtra(ActivityIndividualizador.EXTRA_TAGS));
        assertTrue(in.getBooleanExtra(ActivityIndividualizador.EXTRA_SOMENTE_LEITURA, false));

        // the back office hands the user another atividade: the 2-minute runs skip it while a
        // sync-disabled screen (the identification) is on top, and bring it once back on the main screen
        ServerPeek.update(server, "atividade_users", 2, "user_id", 1);
        // On the server only, link row 2 of atividade_users (changed just above) now points at
        // user 1, and atividade 2 gets a new observacao.
        ServerPeek.update(server, "atividades", 2, "observacao", "Reatribuída");
        // Advances the main looper by 2 minutes while ActivityIndividualizador is on top. The
        // assertNull after 2 s more of running shows that this periodic run stored no atividade 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        AppHost.run(2000);
        assertNull(Atividade.findById(Atividade.class, 2));
        // Finishes the identification screen and returns to main, then advances 2 minutes again so
        // the next periodic run fetches atividade 2. waitUntil returns false on timeout, hence the
        // assertTrue around it.
        indiv.finish();
        AppHost.returnTo(main, indiv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertTrue(AppHost.waitUntil(() -> Atividade.findById(Atividade.class, 2) != null, 30000));
    }

    /** Another user signing in on the device: that user's first (full) sync keeps the first user's links and atividades stored. */
    @Test
    public void anotherUsersFullSyncKeepsTheFirstUsersAtividades() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        // The inspetor's sync must have stored link 1 and atividade 1 before logout. Otherwise the
        // closing checks could pass on rows that were never stored.
        assertTrue(AppHost.waitUntil(() -> AtividadeUser.findById(AtividadeUser.class, 1) != null
                && Atividade.findById(Atividade.class, 1) != null, 30000));

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.menuitem_nav_logout, 0);
        // Logout goes through the drawer's menu item. The wait on hasUserLogged ensures the
        // session is cleared before signing in on the screen that follows main.
        AppHost.waitUntil(() -> !UserSession.hasUserLogged(), 5000);
        main = AppHost.signIn(AppHost.next(main, 5000), "operador", "4321");
        // the operador's full sync brings SN-3001 only (the server returns the operador's rows), and
        // ends by posting its notification
        pendentes(main, "SN-3001");
        // The operador's sync counts as finished only once a notification for atividade 2 exists.
        // Checking the inspetor's rows earlier could pass before that sync had touched them.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitUntil(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                shadowOf(n.contentIntent).getSavedIntent().getIntExtra(ActivityIndividualizador.EXTRA_ATIVIDADE, 0) == 2), 20000));

        // the inspetor's link and atividade are still stored for the inspetor's next (offline) sign-in
        assertNotNull("inspetor's atividade_user", AtividadeUser.findById(AtividadeUser.class, 1));
        // Each assertion carries a message naming which of the two rows went missing.
        assertNotNull("inspetor's atividade", Atividade.findById(Atividade.class, 1));
    }
}
