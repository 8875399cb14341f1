/*
 * Provides the date-entry row of a test item: an EditText holding a dd/MM/yyyy date, an icon that
 * opens a DatePickerDialog seeded from currentDate, and a popup button that takes QR code, OCR or
 * voice input. Each input path hands text to the item's input validator through parse. On failure
 * the raw text and message are stored in the validator's input error and shown on the field; on
 * success the error is cleared. updateUI renders the stored result back into the field and keeps
 * currentDate in step with it, while setEditTextSilently lets that code change the text without
 * running validation again.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.app.DatePickerDialog;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.exceptions.InvalidDateFormatException;
import br.com.lorbeno.qualitystorm.exceptions.InvalidDateRangeException;
import br.com.lorbeno.qualitystorm.exceptions.InvalidRangeValueException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Optional;

public class TesteItemViewHolderUserOptionDate extends TesteItemViewHolderUserOption {

    /**
     * Shared by every instance and used both to parse the stored result and to write dates into
     * the field, so a stored value such as 5/3/2024 is shown as 05/03/2024.
     */
    private final static SimpleDateFormat userDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

    public EditText editText;
    public ImageView imgIcon, btnPopup;
    private final static int TAG_PREVIOUS_INPUT = R.id.TAG_LAST_INPUT;
    /**
     * Date the picker dialog opens on. It is set by the picker callback and by updateUI, and reset
     * to now when there is no stored result.
     */
    private Calendar currentDate;

    /**
     * Views are looked up before initComponents because it attaches listeners to them and calls
     * updateUI, which also needs currentDate to be set already.
     */
    public TesteItemViewHolderUserOptionDate(Fragment fragment, @NonNull TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        currentDate = Calendar.getInstance();
        btnPopup = view.findViewById(R.id.it_btpopup);
        editText = view.findViewById(R.id.it_date);
        imgIcon = view.findViewById(R.id.it_img);
        initComponents();
    }

    /**
     * Stores the raw text and the failure message in the validator's input error so updateUI can
     * restore them after the row is redrawn. The visible error is posted to the view queue so it
     * is applied on the UI thread after the current event.
     */
    @Override
    protected void setError(@NonNull Object errorEdit) {
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setData(errorEdit.toString());
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setMessage(getFailureMessage());
        itemView.post(() -> {
            editText.setError(getFailureMessage());
        });
    }

    @Override
    protected void clearError() {
        getTesteItemViewHolder().getTesteItem().getInputValidator().clearError();
        itemView.post(() -> {
            editText.setError(null);
        });
    }

    /**
     * Read-only rows get a flat grey background in place of the rounded edit drawable, and all
     * three controls are toggled together.
     */
    @Override
    public void setReadonly(boolean readonly) {
        imgIcon.setEnabled(!readonly);
        editText.setEnabled(!readonly);
        btnPopup.setEnabled(!readonly);
        if (readonly) {
            editText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
        } else {
            editText.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_edittext));
        }
    }

    @Override
    public void updateResultLock() {
        // A read-only row keeps its controls disabled, so the lock state is not applied to it.
        if (getTesteItemViewHolder().isReadonly()) {
            return;
        }
        Optional.of(super.getTesteItemViewHolder().getTesteItem())
                .ifPresent(testeItem -> {
                    // Only the text field and the popup button follow isBloqueado; the picker icon
                    // keeps the state set by setReadonly.
                    getView().post(() -> {
                        editText.setEnabled(!testeItem.isBloqueado());
                        btnPopup.setEnabled(!testeItem.isBloqueado());
                    });
                });
    }

    @Override
    protected void initComponents() {
        imgIcon.setOnClickListener(v -> {
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so
            // currentDate is passed through unchanged.
            DatePickerDialog picker = new DatePickerDialog(getFragment().getContext(), onDateSetListener, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
            picker.show();
        });
        btnPopup.setOnClickListener(v -> {
            UserPopupFragment userPopupFragment = new UserPopupFragment();
            userPopupFragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onFinishQrcodeScan(Object data) {
                    String value = data.toString().trim();
                    if (!value.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else {
                            clearError();
                        }
                    }
                }

                @Override
                public void onFinishOcrScan(Object data, Uri image) {
                    String value = data.toString().trim();
                    if (!value.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else {
                            clearError();
                        }
                    }

                    // The captured image is only needed for recognition, so its file is deleted
                    // once the text has been read, whether or not parsing succeeded.
                    if (image != null) {
                        FileUtils.deleteUri(image);
                    }
                }

                @Override
                public void onFinishGpsLocation(Object position) {

                }

                @Override
                public void onFinishVoice(Object data) {
                    String value = data.toString().trim();
                    if (!value.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(value)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else {
                            clearError();
                        }
                    }
                }

                // Hides the activity's floating buttons while the popup is shown and restores them
                // when it closes. This requires the hosting activity to be ActivityTeste.
                @Override
                public void onVisibilityChange(boolean visible) {
                    ((ActivityTeste) getFragment().getActivity()).setFloatingButtonsVisibility(
                            visible ? View.GONE : View.VISIBLE);
                }
            });
            userPopupFragment.show(getFragment().getActivity().getSupportFragmentManager(),
                    TesteItemViewHolderUserOptionDate.class.getName());

        });
        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.clearFocus();
        editText.setOnFocusChangeListener(onFocusChangeListener);
        // Validation on the keyboard action runs only for IME_ACTION_DONE. Returning false leaves
        // the action unconsumed, so default handling still runs.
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
        // A long press clears the error and resets the validator, and consumes the event so no
        // other long-click handling follows.
        editText.setOnLongClickListener(v -> {
            clearError();
            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            return true;
        });
        updateUI();
    }

    @Override
    public int getInputType() {
        return editText.getInputType();
    }

    @Override
    protected Object getValue() {
        // Returns the live Editable rather than a String, so later edits to the field show through
        // it.
        return editText.getText();
    }

    /**
     * The work is posted to the view queue so it runs on the UI thread. A null value clears the
     * field, but updateUI then re-renders from the stored result and replaces the text set here
     * whenever a result exists.
     */
    @Override
    public void setValue(Object value) {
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

    /**
     * Both listeners are detached while the text is replaced. Otherwise the watcher could start
     * the checking timer and a focus change could run validation on text the user never typed. The
     * cursor is then moved to the end.
     */
    private void setEditTextSilently(String value) {
        editText.removeTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(null);
        editText.setText(value);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.addTextChangedListener(textWatcher);
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void updateUI() {
        // There are three cases. A stored result that parses is reformatted, becomes currentDate
        // and clears any error. One that fails to parse is replaced in the field by today's date,
        // and the exception is logged. A missing result empties the field, and if the validator
        // holds an error, its message and raw text are restored so the rejected entry stays
        // visible.
        ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();
        if (resultadoTesteItem != null) {
            if (resultadoTesteItem.getResultado() != null) {
                String input = resultadoTesteItem.getResultado();
                try {
                    Date date = userDateFormat.parse(input);
                    setEditTextSilently(userDateFormat.format(date));
                    currentDate.setTime(date);
                    clearError();
                } catch (Exception e) {
                    Date date = new Date();
                    currentDate.setTime(date);
                    setEditTextSilently(userDateFormat.format(date));
                    QLog.e(TesteItemViewHolderUserOptionDate.class, e);
                }
            } else {
                currentDate = Calendar.getInstance();
                setEditTextSilently("");
                if (getTesteItemViewHolder().getTesteItem().getInputValidator().hasInputError()) {
                    editText.setError(getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getMessage());
                    setEditTextSilently(getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getData().toString());
                }
            }
            editText.setTextColor(getColorByResultadoTesteItem());
        }
        super.updateUI();
    }

    @Override
    protected void handleParseException(Exception e) {
        if (e == null) {
            return;
        }
        String errorMessage = "";
        if (e instanceof InvalidDateFormatException) {
            errorMessage = getFragment().getContext().getString(R.string.teste_item_view_holder_user_option_date_invaliddateformat);
        } else if (e instanceof InvalidDateRangeException) {
            errorMessage = getFragment().getContext().getString(R.string.teste_item_view_holder_user_option_date_invaliddaterange);
        } else if (e instanceof NumberFormatException) {
            errorMessage = getFragment().getContext().getString(R.string.teste_item_view_holder_user_option_date_invalidnumberformat);
        } else if (e instanceof InvalidRangeValueException) {
            errorMessage = getFragment().getContext().getString(R.string.teste_item_view_holder_user_option_date_invalidnumberrange);
        }
        QLog.e(TesteItemViewHolderUserOptionDate.class, e);
        String finalErrorMessage = errorMessage;
        getView().post(() -> {
            try {
                Toasty.error(getFragment().getContext(), finalErrorMessage, Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
            }
        });
    }

    @Override
    public int getToastyTextType() {
        return 1;
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only edits made while the field has focus start the checking timer, so text written
            // by code while the field is unfocused does not trigger it.
            if (editText.hasFocus()) {
                String strValue = editText.getText().toString();
                try {
                    startCheckingTimer();
                } catch (Exception e) {
                    QLog.e(TesteItemViewHolderUserOptionDate.class, e);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Typed text is validated when the field loses focus. Non-empty text is parsed with
            // the same error handling as the other paths, and empty text clears the error and
            // resets the validator. In both cases updateUI is posted to redraw from the stored
            // result.
            if (hasFocus == false) {
                try {
                    if (editText.getText().length() > 0) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else {
                            clearError();
                        }
                    } else {
                        clearError();
                        getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                    }
                    getView().post(TesteItemViewHolderUserOptionDate.this::updateUI);
                } catch (Exception e) {
                    QLog.e(TesteItemViewHolderUserOptionDate.class, e);
                }
            }
        }
    };

    /**
     * Focus is requested before setText so the watcher's hasFocus check passes and the checking
     * timer starts for the picked date. The dialog's month is zero-based like Calendar's, so
     * picking 5 March 2024 gives month 2 and the field reads 05/03/2024.
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, month, dayOfMonth) -> {
        currentDate.set(Calendar.YEAR, year);
        currentDate.set(Calendar.MONTH, month);
        currentDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        editText.requestFocus();
        editText.setText(userDateFormat.format(currentDate.getTime()));
    };

}
