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
        UserSession.signOut();
        AppHost.stopServer();
    }

    @Test
    public void predefinedValuesArePagedFromTheServerAndThePickedOneFillsTheField() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        // Montagem - Final takes its individualizador from a dynamic list of predefined values
        Activity indiv = AcoesFragmentTest.pickProcess(main, AcoesFragmentTest.fragment(main, AcoesFragment.class));
        TextView field = indiv.findViewById(R.id.sp_individualizador);
        AppHost.waitUntil(() -> field.hasOnClickListeners(), 20000);
        field.performClick();
        Activity search = AppHost.next(indiv, 5000);
        assertEquals(ActivityIndivPredefSearch.class, search.getClass());

        RecyclerView list = search.findViewById(R.id.recyclerView);
        // 10 values a page: the 11th comes from a second page, loaded as the end of the first shows
        AppHost.waitUntil(() -> {
            if (list.getAdapter() == null) {
                return false;
            }
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            return list.getAdapter().getItemCount() == 11;
        }, 10000);
        assertEquals(11, list.getAdapter().getItemCount());
        AppHost.run(200);
        list.layout(0, 0, 1080, 20000);
        list.findViewHolderForAdapterPosition(10).itemView.findViewById(R.id.ln_layout).performClick();
        shadowOf(indiv).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        AppHost.run(200);
        assertEquals("SN-2011", field.getText().toString());
    }
}
