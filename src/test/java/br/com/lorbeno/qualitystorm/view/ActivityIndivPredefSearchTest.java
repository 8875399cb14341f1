/*
 * Runs the identification screen's two predefined-value pickers end to end under Robolectric. The
 * server is first changed so that linha 2 also takes its agregador from a predefined list. The
 * test then logs in, picks a process and clicks each picker field, which opens its own search
 * activity. pick waits for that search to list the expected number of values, taps one row, and
 * passes the search's result back to the identification screen through receiveResult. The two
 * fields are checked after each pick.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.standin.ServerPeek;
import br.com.lorbeno.qualitystorm.standin.StandInServer;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragment;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityIndivPredefSearchTest {
    @After
    public void stopServer() {
        // UserSession is reached statically, so the session is ended before the server stops; a
        // later test in the same run then does not start already logged in.
        UserSession.signOut();
        AppHost.stopServer();
    }

    @Test
    public void predefinedValuesArePagedFromTheServerAndThePickedOneFillsTheField() throws Exception {
        StandInServer server = AppHost.startServer();
        // Montagem - Final (linha 2) takes its agregador from the server's list too (LOTE-F1, LOTE-F2)
        ServerPeek.update(server, "linhas", 2, "agregador_predefinido", 2);
        Activity main = AppHost.login("inspetor", "1234");
        // ...and its individualizador from a dynamic list of predefined values
        Activity indiv = AcoesFragmentTest.pickProcess(main, AcoesFragmentTest.fragment(main, AcoesFragment.class));
        TextView field = indiv.findViewById(R.id.sp_individualizador);
        // The field gets its click listener only once the screen has finished loading, so a click
        // before that would open no search.
        AppHost.waitUntil(() -> field.hasOnClickListeners(), 20000);
        field.performClick();
        Activity search = AppHost.next(indiv, 5000);
        assertEquals(ActivityIndivPredefSearch.class, search.getClass());

        // 10 values a page: the 11th comes from a second page, loaded as the end of the first shows
        pick(indiv, search, 11, 10);
        // Position 10 is the eleventh value, the first one on the second page, so this text can
        // only appear if paging worked.
        assertEquals("SN-2011", field.getText().toString());

        // the agregador field opens the same kind of search, on get_agregador_predefinido
        TextView agregador = indiv.findViewById(R.id.sp_agregador);
        agregador.performClick();
        Activity agregSearch = AppHost.next(indiv, 5000);
        assertEquals(ActivityAgregPredefSearch.class, agregSearch.getClass());
        // Count 2 and position 1 select the second of the two agregador values the server offers.
        pick(indiv, agregSearch, 2, 1);
        assertEquals("LOTE-F2", agregador.getText().toString());
        // Picking the agregador must leave the individualizador chosen earlier unchanged.
        assertEquals("SN-2011", field.getText().toString());
    }

    /** Waits for the search to list count values, taps the one at position and hands its result back. */
    private static void pick(Activity indiv, Activity search, int count, int position) throws Exception {
        RecyclerView list = search.findViewById(R.id.recyclerView);
        AppHost.waitUntil(() -> {
            if (list.getAdapter() == null) {
                return false;
            }
            // Laying the list out on a 1080 by 20000 pixel area binds every row at once; binding
            // the last row is what asks for the next page. The wait can then end as soon as the
            // adapter count reaches count.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            return list.getAdapter().getItemCount() == count;
        }, 10000);
        assertEquals(count, list.getAdapter().getItemCount());
        // After the list settles it is laid out again so the tapped position has a view holder;
        // findViewHolderForAdapterPosition returns null for a row that has not been laid out.
        AppHost.run(200);
        list.layout(0, 0, 1080, 20000);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ln_layout).performClick();
        // The search's result code and result intent are handed to the identification screen, with
        // the search's own intent as the request. Without this the picked value never reaches the
        // field.
        shadowOf(indiv).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHost.run(200);
    }
}
