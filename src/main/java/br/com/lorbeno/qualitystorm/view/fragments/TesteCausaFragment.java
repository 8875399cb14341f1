/*
 * Shows a non-cancelable bottom sheet where the user picks one or more causes from a navigable
 * tree and returns the choice through TesteCausaFragmentOnResultListener. Selection state lives in
 * the Causa table rather than in memory: the `selecionado` and `bloqueado` flags are cleared when
 * the view is built, set from the arguments, toggled by the embedded TesteCausaListFragment, and
 * read back when confirming. The child list calls updateSelectedCausa on every change to refresh
 * the summary text. Back key presses first pop the child list's drill-down level and only close
 * the sheet at the root.
 */
package br.com.lorbeno.qualitystorm.view.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.view.fragments.listeners.OnBackPressedFragmentListener;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.List;

public class TesteCausaFragment extends BottomSheetDialogFragment implements OnBackPressedFragmentListener {

    public static final String EXTRA_CAUSA_LIST = "causa.lista";
    /**
     * Resolves to "causa.lista.blocked"; when true in the arguments, the preselected causes are
     * also marked blocked.
     */
    public static final String EXTRA_CAUSA_LIST_LOCKED = EXTRA_CAUSA_LIST + ".blocked";
    public static final String EXTRA_CAUSA_TOPLEVELSELECTION_ENABLED = EXTRA_CAUSA_LIST + ".selecaopai";

    private Button mBtCancel;
    private Button mBtInformaCausa;
    private TextView tvDescricao;
    private TesteCausaListFragment fListCausa;
    /**
     * Receives RESULT_OK with the selected causes on confirm, or RESULT_CANCELED with null data
     * from onDetach.
     */
    private TesteCausaFragmentOnResultListener mListener;
    private boolean mIsUserListBlocked = false;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Returning true for every key event keeps the dialog's default back handling from closing
        // the sheet; the ACTION_DOWN half is swallowed so onBackPressed runs once per press, on
        // key up.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
            }

            return true;
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(
                R.layout.fragment_teste_causa,
                container, false);

        // Wipes leftover selected and blocked flags in storage so each opening starts from an
        // empty selection before the arguments are applied.
        Causa.clearBySelecionadoOrBloqueado();

        setCancelable(false);

        mBtInformaCausa = v.findViewById(R.id.bt_informa_causas);
        mBtInformaCausa.setOnClickListener(view -> informaCausas());

        mBtCancel = v.findViewById(R.id.bt_cancel);
        mBtCancel.setOnClickListener(view -> {
            // onDetach is called by hand so the listener gets RESULT_CANCELED before the sheet is
            // dismissed.
            onDetach();
            dismiss();
        });

        tvDescricao = v.findViewById(R.id.tv_descricao);

        // commit() schedules the child transaction instead of running it at once, so the
        // preselection written by parseArguments is already stored when the list first loads.
        initFragment();
        Bundle bundle = getArguments();
        if (bundle != null) {
            parseArguments(bundle);
        }
        return v;
    }

    public interface TesteCausaFragmentOnResultListener {
        void onClose(int result, Intent data);
    }

    private void initFragment() {
        fListCausa = new TesteCausaListFragment(this);
        fListCausa.setOnUpdateListener(() -> updateSelectedCausa());

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_content_causes, fListCausa)
                .commit();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onClose(Activity.RESULT_CANCELED, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public void setOnResultListener(TesteCausaFragmentOnResultListener listener) {
        mListener = listener;
    }

    private void parseArguments(Bundle bundle) {
        List<Causa> causas = null;
        // A missing key leaves the list unlocked.
        mIsUserListBlocked = (bundle.get(EXTRA_CAUSA_LIST_LOCKED) != null) ? bundle.getBoolean(EXTRA_CAUSA_LIST_LOCKED, false) : false;

        if (bundle.get(EXTRA_CAUSA_LIST) != null) {
            causas = (List<Causa>) bundle.getSerializable(EXTRA_CAUSA_LIST);
        }

        if (causas != null) {
            for (Causa causa : causas) {
                causa.setSelecionado(true);
                if (mIsUserListBlocked) {
                    causa.setBloqueado(true);
                }
                // Writes the flags to storage so the child list and hasCausasSelected see the
                // preselection.
                causa.updateOnlyData();
            }
        }
    }

    private void informaCausas() {
        if (hasCausasSelected()) {
            // The result is read from storage, so it includes both preselected causes and those
            // picked in the list.
            List<Causa> causas = Causa.findBySelecionado();

            Intent data = new Intent();

            if (causas != null) {
                data.putExtra(EXTRA_CAUSA_LIST, (Serializable) causas);
            }

            // Flags are cleared after the list is packed into the Intent, so the next opening
            // starts empty.
            Causa.clearBySelecionadoOrBloqueado();
            if (mListener != null) {
                mListener.onClose(Activity.RESULT_OK, data);
            }

            dismiss();
        } else {
            Toasty.error(
                    getActivity(),
                    getString(R.string.activity_informa_causa_selection_message),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    public void updateSelectedCausa() {
        // Always posts to the UI thread, so it can be called from the list's data loading and
        // click handlers alike.
        getActivity().runOnUiThread(() -> {
            String text = getCausaAsText();

            if (!text.isEmpty()) {
                tvDescricao.setText(text);
                tvDescricao.setVisibility(View.VISIBLE);
            } else {
                tvDescricao.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Joins the names of selected causes with ", " and drops the trailing separator, so names A
     * and B give "A, B, " and then "A, B"; with no selection the result is empty and the caller
     * hides the text view.
     */
    private String getCausaAsText() {
        StringBuilder builder = new StringBuilder();
        List<Causa> causas = Causa.findBySelecionado();

        for (Causa causa : causas) {
            builder.append(causa.getNome()).append(", ");
        }

        String text = builder.toString();
        if (text.endsWith(", ")) {
            text = text.substring(0, builder.length() - 2);
        }

        if (builder.length() > 160) {
            builder.append("...");
        }

        return text;
    }

    @Override
    public boolean onBackPressed() {
        // Only acts when the child list is already at its root level; otherwise the child has just
        // gone up one level and false is returned.
        if (fListCausa.onBackPressed()) {
            if (hasCausasSelected()) {
                dismiss();
                return true;
            } else {
                Toasty.error(getActivity(), getString(R.string.activity_informa_causa_selection_message), Toast.LENGTH_SHORT).show();
            }
        }
        return false;
    }

    private boolean hasCausasSelected() {
        // Counts in storage, so it reflects selections persisted by either this class or the child
        // list.
        return Causa.countBySelection() > 0;
    }
}
