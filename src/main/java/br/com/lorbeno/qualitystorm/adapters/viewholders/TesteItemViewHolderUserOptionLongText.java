/*
 * A list row for a long free-text answer, made of an EditText and a button that opens a popup for
 * QR code, OCR, voice or GPS input. Each popup callback, the keyboard's done action and loss of
 * focus pass the text to the test item's input validator. When parse fails, the rejected text and
 * message are kept on the validator's input error and shown on the field; when it succeeds, the
 * error is cleared. updateUI rebuilds the field from the stored result or from the pending error
 * data, writing through setEditTextSilently so the watcher and focus listener do not react to
 * their own update.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import java.util.Optional;

public class TesteItemViewHolderUserOptionLongText extends TesteItemViewHolderUserOption {
    public ImageView btnPopup;
    public EditText editText;

    /**
     * The views must be looked up before initComponents, because it attaches listeners to both of
     * them.
     */
    public TesteItemViewHolderUserOptionLongText(Fragment fragment, TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        btnPopup = view.findViewById(R.id.it_btpopup);
        editText = view.findViewById(R.id.im_text);
        initComponents();
    }

    @Override
    protected void setError(Object value) {
        // The rejected text and message are stored on the validator's error so that updateUI can
        // put them back into the field when the row has no stored result. The EditText error
        // itself is posted to the view's message queue.
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setData(value.toString());
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setMessage(getFailureMessage());
        itemView.post(() -> editText.setError(getFailureMessage()));
    }

    @Override
    protected void clearError() {
        // The validator error is cleared at once, while the field's error icon is removed later
        // through a posted runnable.
        getTesteItemViewHolder().getTesteItem().getInputValidator().clearError();
        itemView.post(() -> editText.setError(null));
    }

    @Override
    public void setReadonly(boolean isReadonly) {
        // Read-only rows get a flat grey background, and editable rows get the rounded drawable
        // back.
        editText.setEnabled(!isReadonly);
        btnPopup.setEnabled(!isReadonly);
        if(isReadonly) {
            editText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
        } else {
            editText.setBackground(ContextCompat.getDrawable(this.itemView.getContext(), R.drawable.rounded_edittext));
        }
    }

    @Override
    public void updateResultLock() {
        // The lock is applied only to editable rows, so a read-only row stays disabled whatever
        // isBloqueado says. The posted runnable enables both controls only while the item is not
        // locked.
        if (!getTesteItemViewHolder().isReadonly()) {
            Optional.of(super.getTesteItemViewHolder().getTesteItem()).ifPresent(x -> getView().post(() -> {
                    editText.setEnabled(!x.isBloqueado());
                    btnPopup.setEnabled(!x.isBloqueado());
            }));
        }
    }

    @Override
    protected void initComponents() {
        // Each click creates a new popup fragment with its own listener.
        btnPopup.setOnClickListener(v -> {
            UserPopupFragment userPopupFragment = new UserPopupFragment();
            userPopupFragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onFinishQrcodeScan(Object value) {
                    // A blank or whitespace-only scan does nothing, so the field and any existing
                    // error stay as they were. On failure, setError receives the EditText's
                    // current text, not the scanned value.
                    String ean = value.toString().trim();
                    if (!ean.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(ean)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        }else{
                            clearError();
                        }
                    }
                }

                @Override
                public void onFinishOcrScan(Object value, Uri imageUri) {
                    String desc = value.toString().trim();
                    if (!desc.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(desc)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        }else{
                            clearError();
                        }
                    }
                    // The OCR image is deleted after parsing, whether or not the parse succeeded.
                    if(imageUri!=null) {
                        FileUtils.deleteUri(imageUri);
                    }
                }

                @Override
                public void onFinishVoice(Object value) {
                    String desc = value.toString().trim();
                    if (!desc.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(desc)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        }else{
                            clearError();
                        }
                    }
                }

                @Override
                public void onFinishGpsLocation(Object value) {
                    String lat = value.toString().trim();
                    if (!lat.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(lat)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        }else{
                            clearError();
                        }
                    }
                }

                @Override
                public void onVisibilityChange(boolean visible) {
                    // The activity's floating buttons are hidden while the popup is visible and
                    // shown again when it closes. The cast requires the host activity to be an
                    // ActivityTeste.
                    if (getFragment() != null && getFragment().getActivity() != null) {
                        ((ActivityTeste) getFragment().getActivity()).setFloatingButtonsVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                }
            });
            userPopupFragment.show(getFragment().getActivity().getSupportFragmentManager(), TesteItemViewHolderUserOptionLongText.class.getName());
        });

        // Clearing focus after the focus listener is attached would trigger validation, so it is
        // done first.
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.clearFocus();
        editText.setOnFocusChangeListener(onFocusChangeListener);

        // Only IME_ACTION_DONE validates. Returning false lets the default editor action run as
        // well.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                    showToastyParserFailureMessage();
                    setError(editText.getText());
                } else {
                    clearError();
                }
            }
            return false;
        });

        editText.addTextChangedListener(textWatcher);

        // A long press discards the error and resets the validator. Returning true consumes the
        // event, so the default long-press handling does not run.
        editText.setOnLongClickListener(v -> {
            clearError();
            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            return true;
        });


        // A positive maxLength caps typed and pasted text; for example, with 50 a pasted
        // 60-character string keeps its first 50 characters. A null or non-positive value sets an
        // effectively unlimited filter, and a null TipoResultado leaves the filters unchanged.
        TipoResultado tipoResultado = super.getTipoResultado();
        if (tipoResultado != null) {
            Integer maxLength = tipoResultado.getMaxLength();
            if (maxLength != null && maxLength > 0) {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            } else {
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.MAX_VALUE)});
            }
        }

        updateUI();
    }

    @Override
    public int getToastyTextType() {
        return 1;
    }

    @Override
    public int getInputType() {
        return editText.getInputType();
    }

    @Override
    protected Object getValue() {
        // The value is the live Editable rather than a String copy, so it reflects later edits.
        return editText.getText();
    }

    @Override
    public void setValue(Object value) {
        // The write is posted to the view's message queue. A null value becomes empty text, and
        // any exception is logged rather than thrown.
        itemView.post(() -> {
            try {
                setEditTextSilently(value != null ? value.toString() : "");
                updateUI();
                showToastyMessage();
            } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOptionDate.class, e);
            }
        });
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
            // The checking timer starts only for focused, non-empty text that differs from the
            // last seen text. For example, if currentText is "abc" and the user types "d", "abcd"
            // starts the timer, while a programmatic write does not because the watcher is
            // detached. currentText is updated on every change, including empty text.
            if (editText.hasFocus() && text.length() > 0 && !text.toString().equals(currentText)) {
                    startCheckingTimer();
            }
            currentText = text.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };

    private final View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // When focus is lost, non-empty text is validated. Empty text clears the error and
            // resets the validator, so an emptied field is not left flagged. updateUI is posted
            // afterwards so the field is redrawn from the stored result.
            if (!hasFocus) {
                try {
                    if (editText.getText().length() > 0) {
                        if (getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                            clearError();
                        } else {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        }
                    }else{
                        clearError();
                        getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                    }
                    getView().post(TesteItemViewHolderUserOptionLongText.this::updateUI);
                }catch (Exception e){
                    QLog.e(TesteItemViewHolderUserOptionLongText.class,e);
                }
            }
        }
    };

    /**
     * Last text seen by the watcher or written by updateUI; it is used to ignore changes that do
     * not alter the content.
     */
    private String currentText = "";

    // Sets the text without triggering the text watcher or the focus listener.
    private void setEditTextSilently(String text) {
        // Both listeners are detached before setText and reattached after it. Without this, the
        // write would start the checking timer or run focus validation. The cursor is then placed
        // at the end of the new text.
        editText.removeTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(null);
        editText.setText(text);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.addTextChangedListener(textWatcher);
        editText.setSelection(editText.getText().length());
    }


    @Override
    protected void updateUI() {
        // A stored result takes priority and clears any error. Without one, pending error data is
        // restored along with its message, and otherwise the field is emptied. Nothing changes
        // when there is no ResultadoTesteItem, but super.updateUI always runs last.
        ResultadoTesteItem resultado = getResultadoTesteItem();
        if (resultado != null) {
            if (resultado.getResultado() != null) {
                currentText = resultado.getResultado();
                clearError();
            } else {
                currentText = "";
                if (getTesteItemViewHolder().getTesteItem().getInputValidator().hasInputError()) {
                    editText.setError(getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getMessage());
                    currentText = getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getData().toString();
                }
            }
            setEditTextSilently(currentText);
            editText.setTextColor(getColorByResultadoTesteItem());
        }
        super.updateUI();
    }
}
