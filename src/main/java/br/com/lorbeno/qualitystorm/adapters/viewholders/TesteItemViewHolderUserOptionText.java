/*
 * Lets the user enter a free-text result by typing, by popup input (QR code, OCR, voice, GPS) or
 * by reading from a gauge over Bluetooth. Every path parses the value through the test item's
 * input validator. On failure, setError saves the rejected text and message, and on success
 * clearError removes them. updateUI rebuilds the field from the stored result, or from the saved
 * error data when there is no result. Text changes go through setEditTextSilently, which detaches
 * the TextWatcher and focus listener so that only real typing starts the check timer or runs
 * validation on focus loss. The currentText field is shared between these parts and holds the last
 * text seen.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import java.util.Optional;

public class TesteItemViewHolderUserOptionText extends TesteItemViewHolderUserOption {

    /**
     * Holds the last text shown or typed. onTextChanged compares new text against it, so setting
     * the same text again does not start the check timer.
     */
    private String currentText = "";
    public ImageView btnPopup;
    public EditText editText;
    private final ImageView leftIcon;
    private final RelativeLayout rlIcon;

    public TesteItemViewHolderUserOptionText(Fragment fragment, TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        btnPopup = view.findViewById(R.id.it_btpopup);
        editText = view.findViewById(R.id.im_text);
        rlIcon = view.findViewById(R.id.rl_icon);
        leftIcon = view.findViewById(R.id.imageView);
        this.initComponents();
    }

    @Override
    protected void setError(Object value) {

        // The rejected text and message are kept in the validator's input error, so updateUI can
        // put the rejected text back with its error after a refresh.
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setData(value.toString());
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setMessage(getFailureMessage());

        // Posted so the field change runs on the UI thread, since callers may run outside it.
        itemView.post(() -> editText.setError(getFailureMessage()));

    }

    @Override
    protected void clearError() {
        // Clears both the validator's saved error and the error icon on the field.
        getTesteItemViewHolder().getTesteItem().getInputValidator().clearError();
        itemView.post(() -> editText.setError(null));
    }

    @Override
    public void setReadonly(boolean readonly) {
        // Unlike the signature holder, this field accepts typing, so read-only mode disables it
        // together with the popup button.
        this.editText.setEnabled(!readonly);
        this.btnPopup.setEnabled(!readonly);

        if (readonly) {
            editText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
        } else {
            editText.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_edittext));
        }

    }

    @Override
    public void updateResultLock() {
        if (!getTesteItemViewHolder().isReadonly()) {
            Optional.of(super.getTesteItemViewHolder().getTesteItem()).ifPresent(testeItem -> {
                // The field and the popup button are disabled when the item is locked or when
                // isLeituraExterna is true. The flag is computed before posting so the posted
                // action uses a fixed value.
                final boolean disable = testeItem.isBloqueado() || testeItem.isLeituraExterna();
                getView().post(() -> {
                    editText.setEnabled(!disable);
                    btnPopup.setEnabled(!disable);
                });
            });
        }
    }

    @Override
    protected void itemSelected() {
        getView().post(() -> {
            this.leftIcon.setImageResource(R.drawable.baseline_bluetooth_connected_24);
            // mutate gives this icon its own drawable state, so the tint does not spread to other
            // views using the same resource.
            final Drawable wrapDrawable = DrawableCompat.wrap(this.leftIcon.getDrawable()).mutate();
            DrawableCompat.setTint(wrapDrawable, Color.parseColor("#67B2F0"));
            this.rlIcon.setBackgroundResource(R.drawable.rounded_shadow_inside);
        });
    }

    @Override
    protected void itemUnselected(boolean finished) {
        getView().post(() -> {
            // The finished flag is ignored here; deselection always restores the plain Bluetooth
            // icon and background.
            this.leftIcon.setImageResource(R.drawable.baseline_bluetooth_24);
            this.rlIcon.setBackgroundResource(R.drawable.rounded_edittext);
        });
    }

    @Override
    protected void initComponents() {

        btnPopup.setOnClickListener((view) -> {
            // Each click creates a new popup. Its four result callbacks follow the same steps:
            // trim the value, ignore it if empty, parse it, then show the failure or clear the
            // error.
            final UserPopupFragment fragment = new UserPopupFragment();
            fragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onFinishQrcodeScan(Object text) {

                    final String value = text.toString().trim();
                    if (!value.isEmpty()) {
                        boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value);
                        if (!isValid) {

                            showToastyParserFailureMessage();
                            // The error data saved is the field's current text, not the scanned
                            // value that failed to parse.
                            setError(editText.getText());

                        } else {

                            clearError();

                        }
                    }
                }

                @Override
                public void onFinishOcrScan(Object text, Uri uri) {

                    final String value = text.toString().trim();
                    if (!value.isEmpty()) {
                        boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value);
                        if (!isValid) {

                            showToastyParserFailureMessage();
                            setError(editText.getText());

                        } else {
                            clearError();
                        }
                    }

                    // The OCR image behind the uri is deleted even when the recognised text was
                    // empty.
                    if (uri != null) {
                        FileUtils.deleteUri(uri);
                    }

                }

                @Override
                public void onFinishVoice(Object text) {

                    final String value = text.toString().trim();
                    if (!value.isEmpty()) {
                        boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value);
                        if (!isValid) {

                            showToastyParserFailureMessage();
                            setError(editText.getText());

                        } else {

                            clearError();

                        }
                    }
                }

                @Override
                public void onFinishGpsLocation(Object text) {

                    final String value = text.toString().trim();
                    if (!value.isEmpty()) {
                        boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value);
                        if (!isValid) {

                            showToastyParserFailureMessage();
                            setError(editText.getText());

                        } else {

                            clearError();

                        }
                    }

                }

                @Override
                public void onVisibilityChange(boolean visible) {
                    // The activity's floating buttons are hidden while the popup is visible and
                    // shown again when it closes. The cast assumes the host activity is an
                    // ActivityTeste.
                    if ((getFragment()) != null && getFragment().getActivity() != null) {
                        ((ActivityTeste) getFragment().getActivity()).setFloatingButtonsVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                }
            });

            fragment.show(getFragment().getActivity().getSupportFragmentManager(), TesteItemViewHolderUserOptionText.class.getName());

        });

        this.editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        this.editText.clearFocus();
        this.editText.setOnFocusChangeListener(onFocusChangeListener);
        // Only IME_ACTION_DONE triggers parsing. Returning false lets the editor go on with its
        // default handling of the action.
        this.editText.setOnEditorActionListener((v, actionId, keyEvent) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {

                boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue());
                if (!isValid) {

                    showToastyParserFailureMessage();
                    setError(editText.getText());

                } else {

                    clearError();

                }

            }

            return false;

        });
        // textWatcher and onFocusChangeListener are final fields, so setEditTextSilently can
        // remove and re-add the same instances.
        this.editText.addTextChangedListener(textWatcher);
        this.editText.setOnLongClickListener((v) -> {
            // A long press clears the error and resets the validator, and returning true consumes
            // the event.
            this.clearError();
            this.getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            return true;
        });

        TipoResultado tipoResultado = super.getTipoResultado();
        if (tipoResultado != null) {
            Integer maxLength = tipoResultado.getMaxLength();

            // For example, a maxLength of 20 limits input to 20 characters. A null or 0 value
            // installs Integer.MAX_VALUE, which is in effect no limit. setFilters replaces any
            // filters already on the field, and when there is no TipoResultado the field's filters
            // are left unchanged.
            if (maxLength != null && maxLength > 0) {
                this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            } else {
                this.editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
            }
        }

        // Gauge input is wired up only when a GaugeHelper instance exists. Tapping the icon routes
        // readings to this holder only while Bluetooth is connected. The posted call marks this
        // holder as the selected item once the view is ready.
        if (getTesteItemViewHolder().getTesteItem().isLeituraExterna() && GaugeHelper.getInstance() != null) {
            this.leftIcon.setImageResource(R.drawable.baseline_bluetooth_24);
            this.leftIcon.setOnClickListener(view -> {
                if (ActivityTeste.getInstance().isConnectedBluetooth()) {
                    GaugeHelper.getInstance().setTesteItemViewHolder(getTesteItemViewHolder());
                }
            });
            getView().post(() -> GaugeHelper.getInstance().markAsTesteItemSelected(getTesteItemViewHolder()));
        }

        this.updateUI();

    }

    @Override
    public int getInputType() {
        return editText.getInputType();
    }

    @Override
    protected Object getValue() {
        // Returns the live Editable, which parse, the editor action and the focus listener all
        // receive as the typed value.
        return editText.getText();
    }

    @Override
    public void setValue(Object value) {
        // Same flow as the signature holder: the text is posted, then updateUI overwrites it from
        // the stored result or saved error whenever a ResultadoTesteItem exists.
        getView().post(() -> {
            try {
                setEditTextSilently(value != null ? value.toString() : "");
                updateUI();
                showToastyMessage();
            } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOptionDate.class, e);
            }
        });
    }

    private void setEditTextSilently(String value) {
        // Both listeners are removed while the text is set, so programmatic text neither starts
        // the check timer nor runs focus-loss validation. The cursor is then moved to the end of
        // the new text.
        this.editText.removeTextChangedListener(textWatcher);
        this.editText.setOnFocusChangeListener(null);
        this.editText.setText(value);
        this.editText.setOnFocusChangeListener(onFocusChangeListener);
        this.editText.addTextChangedListener(textWatcher);
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void updateUI() {

        final ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();

        if (resultadoTesteItem != null) {

            // A stored result takes priority and clears any error. Without one, a saved validator
            // error restores its message and rejected text; for example, a rejected "abc" stays in
            // the field with its error icon. Otherwise the field is emptied.
            if (resultadoTesteItem.getResultado() != null) {
                currentText = resultadoTesteItem.getResultado();
                clearError();
            } else {
                currentText = "";
                if ((getTesteItemViewHolder().getTesteItem().getInputValidator().hasInputError())) {

                    editText.setError(getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getMessage());
                    currentText = getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getData().toString();
                }
            }

            setEditTextSilently(currentText);
            editText.setTextColor(getColorByResultadoTesteItem());

        }

        // The base refresh runs after the field text and colour are set.
        super.updateUI();

    }

    @Override
    public int getToastyTextType() {
        return Toast.LENGTH_LONG;
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            // The check timer starts only for user typing: the field must have focus, the text
            // must be non-empty, and it must differ from currentText. For example, currentText
            // "12" with typed "123" starts it; text set by setEditTextSilently does not reach
            // here.
            if (editText.hasFocus() && charSequence.length() > 0 && !charSequence.toString().equals(currentText)) {
                startCheckingTimer();
            }

            // Updated on every change, including to empty, so the next comparison uses the newest
            // text.
            currentText = charSequence.toString();
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {

            if (!b) { // LOSE FOCUS

                try {

                    // On focus loss, non-empty text is parsed, while empty text clears the error
                    // and resets the validator. updateUI is then posted so the field shows the
                    // outcome, and any exception is logged instead of escaping the listener.
                    if (editText.getText().length() > 0) {
                        boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue());
                        if (!isValid) {

                            showToastyParserFailureMessage();
                            setError(editText.getText());

                        } else {

                            clearError();

                        }

                    } else {
                        clearError();
                        getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                    }

                    getView().post(() -> updateUI());

                } catch (Exception e) {
                    QLog.e(TesteItemViewHolderUserOptionText.class, e);
                }

            }

        }
    };
}
