/*
 * Walks a dynamic list from the main screen's tab. It checks the list pages up to 12 records, a
 * scanned code narrows it to 3, and a long value opens in full in ActivityTexto. It then checks
 * that executing a record opens the identification screen read-only, with product, lot and process
 * passed as extras. rowsAfterLayout forces a layout so that bound rows trigger paging. cutShort
 * finds the value shown truncated.
 */
package br.com.lorbeno.qualitystorm.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.fragments.AcoesFragmentTest;
import br.com.lorbeno.qualitystorm.view.fragments.ListasDinamicasListFragment;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityListaDinamicaSearchTest {
    @After
    public void stopServer() {
        UserSession.signOut();
        AppHost.stopServer();
    }

    /**
     * Lays the list out on a 1080 by 20000 pixel area so every row binds, then returns the
     * adapter's item count. Called repeatedly inside waitUntil, each pass lets the last bound row
     * request the next page.
     */
    private static int rowsAfterLayout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        return list.getAdapter().getItemCount();
    }

    /**
     * Depth-first search for the first TextView whose text ends in three dots. It returns null
     * when none is found.
     */
    private static TextView cutShort(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().endsWith("...")) {
                return (TextView) child;
            }
            // A matching subtree is searched twice, once to test it and once to return the match.
            // A nested match is returned before later siblings are examined.
            if (child instanceof ViewGroup && cutShort((ViewGroup) child) != null) {
                return cutShort((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void recordsArePagedSearchedByScanOpenedWholeAndExecuted() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        ListasDinamicasListFragment lists = AcoesFragmentTest.showTab(main, ListasDinamicasListFragment.class);
        AcoesFragmentTest.tapRow(lists, 0, R.id.ln_layout);
        Activity search = AppHost.next(main, 5000);
        assertEquals(ActivityListaDinamicaSearch.class, search.getClass());
        RecyclerView list = search.findViewById(R.id.recyclerView);
        // the server pages 10 records at a time; the 12 shown took a second page, loaded as the end of the first showed
        AppHost.waitUntil(() -> rowsAfterLayout(list) == 12, 10000);
        assertEquals(12, list.getAdapter().getItemCount());

        // the FAB's input popup: a scanned code becomes the search on the server
        search.findViewById(R.id.fb_tools).performClick();
        AppHost.run(300);
        UserPopupFragment popup = AcoesFragmentTest.fragment(search, UserPopupFragment.class);
        popup.getDialog().findViewById(R.id.popup_bt_qrcode).performClick();
        // The scanned code reaches the search as its query, so the list reloads with the server's
        // matches for it.
        AcoesFragmentTest.scan(search, "Motor");
        AppHost.waitUntil(() -> rowsAfterLayout(list) == 3, 10000);
        assertEquals(3, list.getAdapter().getItemCount());

        // Running the looper, laying out again and running it once more lets the reloaded rows
        // bind, so position 2 has a view holder.
        AppHost.run(200);
        rowsAfterLayout(list);
        AppHost.run(200);
        // a value over 50 characters shows cut short; tapping it opens the whole text
        TextView longValue = cutShort((ViewGroup) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.lnl_rows_layout));
        longValue.performClick();
        Activity texto = AppHost.next(search, 5000);
        assertEquals(ActivityTexto.class, texto.getClass());
        // The extra holds the whole value, not the shortened text shown in the row.
        assertEquals("Motor modelo 12 com carcaça reforçada e eixo longo para uso contínuo", texto.getIntent().getStringExtra(ActivityTexto.EXTRA_TEXT));

        // The first record's execute button opens the identification screen with that record's
        // data.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.bt_executar).performClick();
        Activity indiv = AppHost.next(search, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
        Intent in = indiv.getIntent();
        assertEquals("SN-2004", in.getStringExtra(ActivityIndividualizador.EXTRA_INDIVIDUALIZADOR));
        assertEquals("L01", in.getStringExtra(ActivityIndividualizador.EXTRA_AGREGADOR));
        assertEquals(2, in.getIntExtra(ActivityIndividualizador.EXTRA_PROCESSO_ID, 0));
        // Opened from a record, the identification screen is expected to be read-only.
        assertTrue(in.getBooleanExtra(ActivityIndividualizador.EXTRA_SOMENTE_LEITURA, false));
    }
}
