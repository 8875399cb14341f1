/*
 * Shows the current test's items grouped by block in an expandable list, and shows whether a
 * Bluetooth gauge is connected. onCreateView takes the TesteHelper from UserSession, builds the
 * groups with getBlocoExpandableList and installs an adapter from getAdapter. That adapter carries
 * a filter, whose publishResults swaps in a new adapter for the filtered groups, and a callback
 * that rebuilds everything through updateAdapterItems. So mAdapter is replaced over the fragment's
 * life, and onStart, onSaveInstanceState and getFilter all need onCreateView to have set it first.
 * Gauge callbacks post their view changes through vwFragment.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.group.BlocoExpandableGroup;
import br.com.lorbeno.qualitystorm.adapters.list.TesteExpandableListAdapter;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.helpers.BlocoHelper;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.LinhaHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.ListUtils;
import br.com.lorbeno.qualitystorm.view.widgets.BottomOffsetDecoration;

import com.lanrelin.sdklib.comms.connections.GaugeConnection;
import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class TesteExpandableListFragment extends Fragment implements OnGroupClickListener {
    /**
     * Overwritten by every newInstance call, so it holds the most recently created fragment.
     */
    private static TesteExpandableListFragment instance;

    public static TesteExpandableListFragment newInstance() {
        instance = new TesteExpandableListFragment();
        return instance;
    }

    public RecyclerView mRecyclerView;
    private LinearLayout mLayoutNotFound;
    private LinearLayoutManager mLayoutManager;
    /**
     * Set through setReadonly before the view is created; onCreateView then ORs in the test's
     * closed state.
     */
    private boolean readonly;
    private TesteExpandableListAdapter mAdapter;
    private TesteHelper mTesteHelper;
    private List<BlocoExpandableGroup> mListBlocos;
    private View vwFragment;
    private LinearLayout llRVToolbar, llDeviceBluetooth;
    private TextView tvDeviceBluetooth;
    private ImageView ivDeviceBluetooth;
    private GaugeHelper mGaugeHelper;

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart runs after onCreateView, so mAdapter is set here. A null index means there is no
        // pending scroll. Clearing it afterwards makes the scroll happen only once.
        Integer lastIndex = mAdapter.getLastIndex();
        if (lastIndex != null) {
            mRecyclerView.smoothScrollToPosition(lastIndex);
            mAdapter.setLastIndex(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vwFragment = inflater.inflate(R.layout.fragment_teste_list, container, false);

        mTesteHelper = UserSession.getTesteHelper();

        RelativeLayout rlRecyclerViewToolbar = vwFragment.findViewById(R.id.rl_recyclerview_toolbar);
        // The block toolbar starts hidden; the expandable button below toggles it between GONE and
        // VISIBLE.
        rlRecyclerViewToolbar.setVisibility(View.GONE);

        Button btExpandable = vwFragment.findViewById(R.id.bt_expandable_toolbar);
        // hasExpandableList reads mTesteHelper, so this must stay after the helper is assigned
        // above.
        btExpandable.setVisibility(hasExpandableList() ? View.VISIBLE : View.GONE);
        btExpandable.setOnClickListener(v -> rlRecyclerViewToolbar.setVisibility(rlRecyclerViewToolbar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));

        Button imAgrupar = vwFragment.findViewById(R.id.im_agrupar);
        imAgrupar.setOnClickListener(v -> {
            if (mAdapter != null) {
                mAdapter.collapseAllGroups();
            }
        });

        Button imExpandir = vwFragment.findViewById(R.id.im_expandir);
        imExpandir.setOnClickListener(v -> {
            if (mAdapter != null) {
                mAdapter.expandAllGroups();
            }
        });

        setHasOptionsMenu(true);
        mLayoutManager = new LinearLayoutManager(getActivity());

        mLayoutNotFound = vwFragment.findViewById(R.id.lyt_notfound);
        mRecyclerView = vwFragment.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);
        if (mRecyclerView.getItemAnimator() != null) {
            // With a zero change duration, rebound items update in place without the change
            // animation.
            mRecyclerView.getItemAnimator().setChangeDuration(0);
        }
        mRecyclerView.setFocusableInTouchMode(true);

        // Espaço extra no fim da lista, abaixo do último item.
        BottomOffsetDecoration bottomOffsetDecoration = new BottomOffsetDecoration((int) 260);
        mRecyclerView.addItemDecoration(bottomOffsetDecoration);
        // Needs mRecyclerView and its layout manager set above. The adapter takes the readonly
        // value as it is at this point. This can only widen the flag: a value set through
        // setReadonly stays true.
        readonly |= mTesteHelper.getTeste().isEncerrado();
        updateAdapterItems();

        // The not-found layout stays visible only when the test has no items.
        if (!UserSession.getTesteHelper().getTeste().testeItems().isEmpty()) {
            mLayoutNotFound.setVisibility(View.GONE);
        }

        // Groups are expanded first. They are collapsed again only when the line does not enable
        // expandable lists and there is more than one block; for example, a single block stays
        // expanded.
        mAdapter.expandAllGroups();
        Teste test = mTesteHelper.getTeste();

        if (!LinhaHelper.isExpandableTestListEnabled(test.linha()) && mListBlocos.size() > 1) {
            mAdapter.collapseAllGroups();
        }

        // GaugeConnection
        llRVToolbar = vwFragment.findViewById(R.id.ll_recyclerview_toolbar);
        llDeviceBluetooth = vwFragment.findViewById(R.id.ll_device_bluetooth);
        tvDeviceBluetooth = vwFragment.findViewById(R.id.tv_device_bluetooth);
        ivDeviceBluetooth = vwFragment.findViewById(R.id.iv_device_bluetooth);
        // GaugeHelper.getInstance may give null, and then no listener is registered. If a gauge is
        // already connected, its name is shown now instead of waiting for a connect callback.
        mGaugeHelper = GaugeHelper.getInstance();
        if (mGaugeHelper != null) {
            mGaugeHelper.addConnectionListener(mConnectionCallback);
            if (mGaugeHelper.isConnected()) {
                showGaugeConnection(mGaugeHelper.getConnectionName());
            }
        }

        return vwFragment;
    }

    /**
     * Rebuilds the groups from the current test and replaces both mListBlocos and the adapter. It
     * is used at creation and as the adapter's refresh callback, so it also drops any active
     * filter.
     */
    private void updateAdapterItems() {
        mListBlocos = getBlocoExpandableList();
        mAdapter = getAdapter(mListBlocos);
        mRecyclerView.setAdapter(mAdapter);
    }

    private TesteExpandableListAdapter getAdapter(List<BlocoExpandableGroup> list) {
        // Each adapter gets the readonly value as it is when the adapter is built. publishResults
        // builds a fresh adapter for the filtered groups, falling back to the full mListBlocos
        // when results are null. Because mAdapter is replaced, a later getFilter call returns the
        // new adapter's filter.
        TesteExpandableListAdapter adapter = new TesteExpandableListAdapter(getActivity(), mTesteHelper, list, this.readonly, new TesteExpandableListAdapter.ExpandableListFilter(mTesteHelper.getTeste()) {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<BlocoExpandableGroup> listSearch = (List<BlocoExpandableGroup>) results.values;
                if (listSearch == null) listSearch = mListBlocos;
                mAdapter = getAdapter(listSearch);
                mRecyclerView.setAdapter(mAdapter);
            }
        }, () -> {
            updateAdapterItems();
        });
        adapter.setOnGroupClickListener(this);
        return adapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Throws if called before onCreateView has set mAdapter.
        mAdapter.onSaveInstanceState(savedInstanceState);
    }

    public String getTitle() {
        return LabelHelper.getLabel(R.string.fragment_testes_title);
    }

    public RecyclerView.Adapter getAdapter() {
        return mAdapter;
    }

    public Filter getFilter() {
        return mAdapter.getFilter();
    }

    public void updateItems() {
        if (mAdapter != null) {
            mAdapter.updateAllItems();
        }
    }

    public void scrollToPosition(int position) {
        mRecyclerView.scrollToPosition(position);
    }

    public void showPendingErrors() {
        if (mAdapter != null) mAdapter.showPendingErrors();
    }

    /**
     * True when the test has at least one block; with 0 blocks the expandable toolbar button is
     * hidden.
     */
    public boolean hasExpandableList() {
        boolean hasExpandableList = false;
        int numBlocos = mTesteHelper.getTeste().blocos().size();
        if (numBlocos > 0) hasExpandableList = true;
        return hasExpandableList;
    }

    private List<BlocoExpandableGroup> getBlocoExpandableList() {
        // The list stays empty when there is no test or it has no items.
        List<BlocoExpandableGroup> list = new LinkedList<>();
        Teste teste = mTesteHelper.getTeste();
        if (teste != null) {
            List<TesteItem> items = teste.testeItemsOrderByBloco();
            if (!ListUtils.isEmpty(items)) {
                list = BlocoHelper.convertToBlocoExpandableGroupList(items);
            }
        }
        // The helper's result is checked here because it replaces the empty list.
        if (list != null) {
            list.sort(new Comparator<BlocoExpandableGroup>() {
                @Override
                public int compare(BlocoExpandableGroup b1, BlocoExpandableGroup b2) {
                    // Any null group, block or name compares as equal to anything. List.sort is
                    // stable, so such groups keep their relative order. Others are ordered by name
                    // with String.compareTo, which is case-sensitive.
                    int comp = 0;
                    if (b1 != null && b2 != null && b1.getTesteBlocos() != null && b2.getTesteBlocos() != null &&
                            b1.getTesteBlocos().getNome() != null && b2.getTesteBlocos().getNome() != null) {
                        comp = b1.getTesteBlocos().getNome().compareTo(b2.getTesteBlocos().getNome());
                    }
                    return comp;
                }
            });
        }

        return list;
    }

    /**
     * Views are checked for null because the callbacks can arrive before onCreateView has looked
     * them up.
     */
    private final GaugeHelper.ConnectionListener mConnectionCallback = new GaugeHelper.ConnectionListener() {
        @Override
        public void onConnectGauge(GaugeConnection connection) {
            if (tvDeviceBluetooth != null && llDeviceBluetooth != null) {
                showGaugeConnection(connection.getDeviceName());
            }
        }

        @Override
        public void onDisconnectGauge(GaugeConnection connection) {
            if (tvDeviceBluetooth != null && llDeviceBluetooth != null) {
                hideGaugeConnection();
            }
        }
    };

    private void showGaugeConnection(final String deviceName) {
        if (vwFragment != null) {
            // Posting through the fragment's view runs the changes on the UI thread, whichever
            // thread the gauge callback comes from.
            vwFragment.post(() -> {
                tvDeviceBluetooth.setText(deviceName);
                tvDeviceBluetooth.setTextColor(Color.parseColor("#000000"));
                llDeviceBluetooth.setVisibility(View.VISIBLE);
                ivDeviceBluetooth.setImageResource(R.drawable.baseline_bluetooth_connected_20);
                llRVToolbar.setBackgroundColor(Color.parseColor("#FBC02D"));
            });
        }
    }

    /**
     * The device row stays visible when disconnected. Only its text, icon and toolbar background
     * are dimmed with translucent colours.
     */
    private void hideGaugeConnection() {
        if (vwFragment != null) {
            vwFragment.post(() -> {
                tvDeviceBluetooth.setTextColor(Color.parseColor("#40000000"));
                ivDeviceBluetooth.setImageResource(R.drawable.baseline_bluetooth_disabled_20);
                Drawable wrappedDrawable = DrawableCompat.wrap(ivDeviceBluetooth.getDrawable());
                // mutate gives this ImageView its own drawable state, so the tint does not spread
                // to other users of the same icon resource.
                Drawable mutableDrawable = wrappedDrawable.mutate();
                DrawableCompat.setTint(mutableDrawable, Color.parseColor("#40000000"));
                llRVToolbar.setBackgroundColor(Color.parseColor("#40FBC02D"));
            });
        }
    }

    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        return false;
    }
}
