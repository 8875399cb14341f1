package br.com.lorbeno.qualitystorm.view.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.host.AppHost;
import br.com.lorbeno.qualitystorm.view.ActivityIndividualizador;
import br.com.lorbeno.qualitystorm.view.ActivityProcessos;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AcoesFragmentTest {
    @After
    public void stopServer() {
        AppHost.stopServer();
    }

    static <F extends Fragment> F fragment(Activity activity, Class<F> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Taps the row at the given position of the fragment's list, as a user would. */
    static void tapRow(Fragment fragment, int position, int clickableId) throws Exception {
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        AppHost.waitUntil(() -> list.getAdapter().getItemCount() > position, 10000);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        View target = clickableId == 0 ? holder.itemView : holder.itemView.findViewById(clickableId);
        target.performClick();
        AppHost.run(100);
    }

    @Test
    public void processPickerDrillsDownAndOpensIndividualizador() throws Exception {
        AppHost.startServer();
        Activity main = AppHost.login("inspetor", "1234");
        AcoesFragment acoes = fragment(main, AcoesFragment.class);
        tapRow(acoes, 0, R.id.ln_layout);
        Activity picker = AppHost.next(main, 5000);
        assertEquals(ActivityProcessos.class, picker.getClass());
        ProcessosListFragment list = fragment(picker, ProcessosListFragment.class);
        tapRow(list, 0, R.id.ln_layout); // Montagem has a child: drill down
        AppHost.run(300);
        tapRow(list, 0, R.id.ln_layout); // Montagem - Final
        Intent result = shadowOf(picker).getResultIntent();
        assertNotNull(result);
        shadowOf(main).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), result);
        Activity indiv = AppHost.next(main, 5000);
        assertEquals(ActivityIndividualizador.class, indiv.getClass());
    }
}
