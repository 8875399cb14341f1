/*
 * The test changes the supervisors' group to execution mode 1 and logs in as inspetor under the
 * company's mode. It checks the tabs, bottom filters, floating buttons, notification badge and
 * drawer entries. A manual sync then runs while the user's account was changed on the server,
 * which leads back to login. Logging in as supervisor then shows the mode-1 layout. GraphicsMode
 * NATIVE makes drawing, which AppHost.shot and the drawables rely on, run on native graphics.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.view.Menu;

import androidx.viewpager.widget.ViewPager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.components.CountDrawable;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    /** Tabs by execution mode, status filters, drawer, notifications badge, manual sync with the account check on its end. */
    @Test
    public void mainShell() throws Exception {
        StandInServer server = AppHost.startServer();
        ServerPeek.update(server, "grupos", 2, "modo_execucao", 1); // the supervisors' group runs in mode 1
        Activity main = AppHost.login("inspetor", "1234");

        // the company's execution mode 0: actions, tests and agenda (+ dynamic lists)
        TabLayout tabs = main.findViewById(R.id.tabs);
        // At least three tabs, since the dynamic lists tab can add one more.
        assertTrue(tabs.getTabCount() >= 3);
        ViewPager pager = main.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        BottomNavigationView filters = main.findViewById(R.id.bottomnav_view);
        // Index 1 is the tests tab, whose bottom bar holds five status filters.
        pager.setCurrentItem(1);
        AppHost.run(100);
        assertEquals(5, filters.getMenu().size());
        // each floating button (tests tab) shows its own icon colour (no theme tint over it)
        assertNull(((FloatingActionButton) main.findViewById(R.id.fb_search)).getImageTintList());
        assertNull(((FloatingActionButton) main.findViewById(R.id.fb_sync)).getImageTintList());
        AppHost.shot(main, "ActivityMain");
        // The notification item moves the pager to index 2, the agenda, whose bottom bar has four
        // filters.
        shadowOf(main).clickMenuItem(R.id.menuitem_notification);
        AppHost.run(100);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(4, filters.getMenu().size());
        Menu menu = shadowOf(main).getOptionsMenu();
        // The badge is a layer of the menu icon; finding a CountDrawable under the counter id
        // shows the count is drawn there.
        LayerDrawable icon = (LayerDrawable) menu.findItem(R.id.menuitem_notification).getIcon();
        assertTrue(icon.findDrawableByLayerId(R.id.ic_notifications_counter) instanceof CountDrawable);

        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Each getNextStartedActivity call takes the oldest started intent, so the drawer entries
        // are clicked and checked one at a time in this order.
        drawer.getMenu().performIdentifierAction(R.id.menuitem_nav_settings, 0);
        AppHost.run(100);
        assertEquals(ActivitySettings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_about, 0);
        AppHost.run(100);
        assertEquals(ActivityAbout.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.getMenu().performIdentifierAction(R.id.nav_terms_of_use, 0);
        AppHost.run(100);
        Intent terms = shadowOf(main).getNextStartedActivity();
        // The terms entry starts an intent whose data is the terms URL resource, not an activity
        // of the app.
        assertEquals(main.getString(R.string.url_term_of_use), terms.getDataString());

        // manual sync brings the company from the server, then checks the account: blocked there -> back to login
        ServerPeek.update(server, "empresas", 1, "nome_fantasia", "Quality Renomeada");
        // Changing _acc_status on the user row makes the account check at the end of the sync
        // refuse this user.
        ServerPeek.update(server, "users", 1, "_acc_status", 4);
        main.findViewById(R.id.fb_sync).performClick();
        // The dialog expected is the one carrying the blocked-user message.
        AlertDialog blocked = LoginTest.dialog(main.getString(R.string.activity_login_credentials_signin_error_userIsBlocked));
        // The new company name is already stored when the dialog shows, so the company data was
        // synced before the account check.
        assertEquals("Quality Renomeada", EmpresaHelper.get().getNomeFantasia());
        blocked.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity login = AppHost.next(main, 5000);
        assertEquals(ActivityLogin.class, login.getClass());

        // mode 1: no actions tab, the screen opens on the agenda
        main = LoginTest.submit(login, "supervisor", "abcd");
        TabLayout modeOneTabs = main.findViewById(R.id.tabs);
        // The first session's tab count is reused, so mode 1 must show exactly one tab fewer.
        assertEquals(tabs.getTabCount() - 1, modeOneTabs.getTabCount());
        // Without the actions tab the agenda moves to index 1, and the screen opens on it.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
    }
}
