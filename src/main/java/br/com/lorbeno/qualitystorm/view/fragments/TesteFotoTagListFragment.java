/*
 * Lets the user assign a photo to one of the test's result items, or unassign it. The constructor
 * copies the result list from the TesteHelper and inserts an empty ResultadoTesteItem at index 0.
 * getData filters that list by title and records the size that count reports. A click at position
 * 0 applies the choice to the activity's photo through onClick, then finishes with RESULT_OK.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.view.ActivityTesteFotoTag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class TesteFotoTagListFragment extends SimpleListFragment<ResultadoTesteItem, ORMEntitySingleViewHolder> {

    private List<ResultadoTesteItem> mBrowseTesteItem;
    private int mItemsCounter;

    public TesteFotoTagListFragment() {
        super();
        mBrowseTesteItem = UserSession.getTesteHelper().resultadoTesteItems();
        // The empty entry at index 0 stands for "no item".
        mBrowseTesteItem.add(0, new ResultadoTesteItem());
    }

    @Override
    public Comparator<ResultadoTesteItem> getComparator() {
        // Entries without a testeItem sort first, then entries with empty titles, then the rest by
        // title. The empty entry added in the constructor is one way to have no testeItem.
        return (rti1, rti2) -> {
            if (rti1.testeItem() == null) {
                return -1;
            } else if (rti2.testeItem() == null) {
                return 1;
            } else if (TextUtils.isEmpty(rti1.getTitle())) {
                return -1;
            } else if (TextUtils.isEmpty(rti2.getTitle())) {
                return 1;
            } else {
                return rti1.getTitle().compareTo(rti2.getTitle());
            }
        };
    }

    @Override
    protected List<ResultadoTesteItem> getData(Object input, Object whereAttr) {
        List<ResultadoTesteItem> resultadoTesteItems = new ArrayList<>();
        if (input == null) {
            resultadoTesteItems = mBrowseTesteItem;
        } else {
            for (ResultadoTesteItem rti : mBrowseTesteItem) {
                // Entries with no local id are left out of filtered results. Matching is a
                // case-insensitive substring test, so input "tor" keeps a title "Torque".
                if (rti.getLocalId() != null && rti.getTitle().toLowerCase().contains(input.toString().toLowerCase())) {
                    resultadoTesteItems.add(rti);
                }
            }
        }
        // Recorded so that count matches the list just returned, filtered or not.
        mItemsCounter = resultadoTesteItems.size();
        return resultadoTesteItems;
    }

    @Override
    protected long count() {
        return mItemsCounter;
    }

    @Override
    public Class<ORMEntitySingleViewHolder> getHolderClassModel() {
        return ORMEntitySingleViewHolder.class;
    }

    @Override
    protected void onListItemClick(View view, Object model, int position) {
        ResultadoTesteItem resultadoTesteItem = (ResultadoTesteItem) model;
        if (position == 0) {
            onClick(resultadoTesteItem, ((ActivityTesteFotoTag) this.getActivity()).getFoto());
            this.getActivity().setResult(Activity.RESULT_OK);
            this.getActivity().finish();
        }
    }

    @Override
    public int getLayoutModel() {
        return R.layout.row_listing_multiple;
    }

    @Override
    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_foto_tag_title);
    }

    private void onClick(ResultadoTesteItem resultadoTesteItemNovo, Foto foto) {
        // deleteMotivo is worked out before the photo's link is overwritten, because it compares
        // the old item with the new one.
        boolean deleteMotivo = false;
        if (resultadoTesteItemNovo.getLocalId() != null) {
            // For example, a photo on item A moved to item B deletes the linked rejection reasons,
            // while reassigning it to A keeps them.
            deleteMotivo = foto.resultadoTesteItem() != null && !Objects.equals(foto.resultadoTesteItem().testeItem().getLocalId(), resultadoTesteItemNovo.testeItem().getLocalId());
            foto.setResultadoTesteItemId(resultadoTesteItemNovo.getId());
            foto.setResultadoTesteItemLocalId(resultadoTesteItemNovo.getLocalId());
            foto.setResultadoTesteItemFieldTimestamp(resultadoTesteItemNovo.getFieldTimestamp());
        } else {
            // Unlinking always deletes the rejection reasons tied to the photo.
            deleteMotivo = true;
            foto.setResultadoTesteItemId(null);
            foto.setResultadoTesteItemLocalId(null);
            foto.setResultadoTesteItemFieldTimestamp(null);
        }
        // The photo is flagged for sync and saved as a user-triggered change before any reasons
        // are deleted by its timestamp.
        foto.setSincronizar(true);
        foto.update(TracedModel.Trigger.TRIGGERED_BY_USER);

        if (deleteMotivo) ResultadoTesteItemMotivoReprovacao.deleteFoto(foto.getFieldTimestamp());
    }
}
