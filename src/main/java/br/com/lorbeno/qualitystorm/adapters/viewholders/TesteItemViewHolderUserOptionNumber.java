/*
 * Binds a test item's numeric result to an EditText, with a button that opens a bottom-sheet popup
 * for voice, QR code or OCR input and, for externally read items, a Bluetooth icon tied to
 * GaugeHelper. On each change, decimalTextWatcher reformats typed text into a fixed-precision
 * number. The test item's input validator checks it on focus loss, on the IME done action and on
 * popup results. Failed input is kept on the validator's input error so updateUI can show it
 * again, while a stored result is formatted back into the field. The watcher and updateUI share
 * currentText, and code-driven writes go through setEditTextSilently so the listeners stay quiet.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Optional;

public class TesteItemViewHolderUserOptionNumber extends TesteItemViewHolderUserOption {

    private static final int TAG_PREVIOUS_INPUT = R.id.TAG_LAST_INPUT;

    public EditText editText;
    public ImageView btnPopup;
    private RelativeLayout rlIcon;
    private ImageView leftIcon;


    /**
     * Views are looked up before initComponents runs, because it attaches listeners to them and
     * reads the test item through the holder given to the superclass.
     */
    public TesteItemViewHolderUserOptionNumber(Fragment fragment, TesteItemViewHolder testeItemViewHolder, View v) {
        super(fragment, testeItemViewHolder, v);
        editText = v.findViewById(R.id.it_number);
        btnPopup = v.findViewById(R.id.it_btpopup);
        leftIcon = v.findViewById(R.id.imageView);
        rlIcon = v.findViewById(R.id.rl_icon);
        initComponents();
    }

    @Override
    protected void setError(Object value) {
        // The raw value and the message are kept on the validator's input error, so updateUI can
        // put the rejected text and its message back when no result is stored.
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setData(value.toString());
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setMessage(getFailureMessage());
        // The view change is posted, so the error icon can appear after this method has returned.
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

    @Override
    public void setReadonly(boolean enabled) {

        // The flag means read-only: true disables both controls and paints a flat grey background,
        // false restores the rounded edit-text drawable.
        getView().post(() -> {
            btnPopup.setEnabled(!enabled);
            editText.setEnabled(!enabled);

            if (enabled)
                editText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
            else
                editText.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_edittext));
        });
    }

    @Override
    public void updateResultLock() {
        // Read-only holders keep the state set by setReadonly and are not unlocked here.
        if (getTesteItemViewHolder().isReadonly())
            return;

        Optional.of(super.getTesteItemViewHolder().getTesteItem()).ifPresent(testeItem -> {
            // Manual entry is allowed only when the item is neither locked nor read from an
            // external device, so an externally read item stays disabled.
            boolean enabled = !testeItem.isBloqueado() && !testeItem.isLeituraExterna();
            getView().post(() -> {
                editText.setEnabled(enabled);
                btnPopup.setEnabled(enabled);

            });
        });
    }

    @Override
    protected void initComponents() {
        // The voice, QR code and OCR callbacks each trim the returned text, ignore it when empty
        // and otherwise hand it to the validator's parse; the field's text is not changed here,
        // and on failure the error data is taken from the field's current contents.
        btnPopup.setOnClickListener(v -> {
            UserPopupFragment bottomSheetFragment = new UserPopupFragment();
            bottomSheetFragment.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onFinishVoice(Object data) {
                    String input = data.toString().trim();
                    if (!input.isEmpty()) {

                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(input)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else
                            clearError();
                    }
                }

                @Override
                public void onFinishQrcodeScan(Object data) {
                    String input = data.toString().trim();
                    if (!input.isEmpty()) {

                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(input)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else
                            clearError();
                    }
                }

                @Override
                public void onFinishOcrScan(Object data, Uri uri) {
                    String input = data.toString().trim();
                    if (!input.isEmpty())
                    {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(input)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else
                            clearError();
                    }

                    // The scanned image is deleted whether or not the text was accepted.
                    if (uri != null)
                        FileUtils.deleteUri(uri);
                }

                @Override
                public void onVisibilityChange(boolean show) {
                    {
                        ((ActivityTeste) getFragment().getActivity()).setFloatingButtonsVisibility(show ? View.GONE : View.VISIBLE);
                    }
                }

                @Override
                public void onFinishGpsLocation(Object position) {

                }
            });
            // The class name serves as the fragment tag.
            bottomSheetFragment.show(getFragment().getActivity().getSupportFragmentManager(), TesteItemViewHolderUserOptionNumber.class.getName());
        });

            // The hint is the zero pattern, for example "0.00" for a precision of 2.
            editText.setHint(getDecimalHint());
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            editText.setOnFocusChangeListener(onFocusChangeListener);
            editText.addTextChangedListener(decimalTextWatcher);
            // Only the done action validates here; returning false lets the keyboard still run its
            // default handling.
            editText.setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                        showToastyParserFailureMessage();
                        setError(editText.getText());
                    } else
                        clearError();
                }
                return false;
            });
            // A long press clears the shown error and resets the validator; returning true
            // consumes the event, so the default long-press handling does not run.
            editText.setOnLongClickListener(v -> {
                clearError();
                getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                return true;
            });
            editText.clearFocus();
            editText.setFocusable(true);

        // The Bluetooth icon is wired only for externally read items, and only when a GaugeHelper
        // instance exists.
        if ((getTesteItemViewHolder().getTesteItem().isLeituraExterna() && GaugeHelper.getInstance() != null)) {

            leftIcon.setImageResource(R.drawable.baseline_bluetooth_24);

            leftIcon.setOnClickListener(v -> {
                // A tap registers this holder with GaugeHelper only while ActivityTeste reports a
                // Bluetooth connection.
                if(ActivityTeste.getInstance().isConnectedBluetooth())
                    GaugeHelper.getInstance().setTesteItemViewHolder(getTesteItemViewHolder());

            });

            // The selection mark is posted, so it runs after the current UI work rather than
            // inside construction.
            getView().post(() -> {
                GaugeHelper.getInstance().markAsTesteItemSelected(getTesteItemViewHolder());
            });
        }

        // Runs last, so the field shows any stored result once every listener is attached.
        updateUI();
    }


    @Override
    public int getInputType() {
        return editText.getInputType();

    }

    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {

            // Only losing focus validates. A lone sign counts as empty: leaving "-" clears the
            // error and resets the validator rather than failing to parse.
            if (!hasFocus) {
                try {
                    String text = editText.getText().toString();

                    if (text.length() > 0 && !text.equals("+") && !text.equals("-")) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(text)) {
                            showToastyParserFailureMessage();
                            setError(editText.getText());
                        } else
                            clearError();
                    } else {
                        clearError();
                        getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                    }

                    // updateUI is posted so the field is rewritten from the stored result after
                    // this callback finishes.
                    getView().post(() -> {
                        updateUI();
                    });
                }catch (Exception e){
                    QLog.e( TesteItemViewHolderUserOptionNumber.class, e);
                }
            }
        }
    };

    /**
     * Last text the code itself wrote into the field; empty means the field is blank, which lets a
     * lone sign start a number.
     */
    private String currentText = "";

    private TextWatcher decimalTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            try {
                // The watcher detaches itself so its own setText calls don't re-enter it; it is
                // added back at the end.
                editText.removeTextChangedListener(this);

                // A first '+' or '-' is kept as typed, and currentText stays empty so the next
                // digit is formatted together with the sign.
                if (currentText.isEmpty() && (s.toString().equals("-") || s.toString().equals("+"))) {
                    editText.setText(s);
                    editText.setSelection(editText.length());
                } else {
                    String decimalPattern = getDecimalPattern();
                    String formatted = decimalPattern;
                    if (!s.toString().equals(currentText)) {
                        // Separators are stripped and the digits read as a count of the last
                        // decimal place. With precision 2, typing 1 gives "1" -> 0.01 -> "0.01";
                        // then 5 gives "0.015" -> "0015" -> 15/100 -> "0.15"; after a sign, "-5"
                        // gives "-0.05".
                        String cleanText = s.toString().replaceAll("[,.]", "");
                        if (!cleanText.isEmpty()) {
                            try {
                                formatted = getDecimalFormatter(decimalPattern).format(Double.parseDouble(cleanText) / getDecimalDivisor());
                            } catch (Exception e) {
                                QLog.e(TesteItemViewHolderUserOptionNumber.class, e);
                                showToastyParserFailureMessage();
                            }
                        }

                        // A zero result empties the field: deleting back from "0.01" gives "0.0"
                        // -> 0 -> "0.00", which equals the pattern. Only a lone typed "0" is kept,
                        // shown as the zero pattern.
                        if (!decimalPattern.equals(formatted) || (decimalPattern.equals(formatted) && s.toString().equals("0"))) {
                            currentText = formatted;
                            editText.setText(formatted);
                            editText.setSelection(editText.length());

                            //start timer to check user input after some delay
                            startCheckingTimer();
                        } else {
                            currentText = "";
                            editText.setText("");
                            editText.setSelection(editText.length());
                        }

                    } else {
                        // Text equal to currentText is the watcher's own echo or an unchanged
                        // value, so it only refreshes the display.
                        updateUI();
                        editText.removeTextChangedListener(this);
                    }
                }
                editText.addTextChangedListener(this);
            }catch (Exception e){
                QLog.e( TesteItemViewHolderUserOptionNumber.class, e);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    @Override
    protected void itemSelected() {

        getView().post(() -> {
            // The connected icon is tinted through a mutated wrapper, so the tint applies to this
            // ImageView's drawable instead of the shared resource.
            leftIcon.setImageResource(R.drawable.baseline_bluetooth_connected_24);
            DrawableCompat.setTint(
                    DrawableCompat.wrap(leftIcon.getDrawable()).mutate(),
                    Color.parseColor("#67B2F0")
            );
            rlIcon.setBackgroundResource(R.drawable.rounded_shadow_inside);
        });
    }

    @Override
    protected void itemUnselected(boolean error) {

        getView().post(() -> {
            leftIcon.setImageResource(R.drawable.baseline_bluetooth_24);
            rlIcon.setBackgroundResource(R.drawable.rounded_edittext);
        });
    }

    @Override
    protected Object getValue() {
        // Returns the text as displayed, for example "0.15", not a parsed number.
        return editText.getText().toString();
    }

    @Override
    public void setValue(Object value) {
        // The argument is only written into the field; updateUI, run right after, rewrites it from
        // the stored result or from the saved input error.
        getView().post(() -> {
            try {
                setEditTextSilently(value != null ? value.toString() : "");
                updateUI();
                showToastyMessage();
            }catch (Exception e){
                QLog.e( TesteItemViewHolderUserOptionDate.class, e);
            }
        });
    }


    /**
     * Both listeners are detached for the write, so setting text neither reformats through the
     * watcher nor triggers focus validation; the cursor then goes to the end.
     */
    private void setEditTextSilently(String value) {
        editText.removeTextChangedListener(decimalTextWatcher);
        editText.setOnFocusChangeListener(null);
        editText.setText(value);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.addTextChangedListener(decimalTextWatcher);
        editText.setSelection(editText.getText().length());
    }

    @Override
    protected void updateUI() {

        // A stored result is parsed and formatted to the item's precision, for example "3.14159"
        // with precision 2 shows "3.14" (DecimalFormat rounds half-even by default). A result that
        // doesn't parse leaves currentText as it was.
        ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();

        if (resultadoTesteItem != null) {

            if (resultadoTesteItem.getResultado() != null) {
                Double value = null;

                try {
                    value = Double.parseDouble(resultadoTesteItem.getResultado());
                } catch (Exception e) {
                    QLog.e( TesteItemViewHolderUserOptionNumber.class, e);
                }

                if (value != null) {
                    String decimalPattern = getDecimalPattern();
                    String formatted = getDecimalFormatter(decimalPattern).format(value);
                    if (value != null) {
                        currentText = formatted;
                        clearError();
                        setEditTextSilently(formatted);
                    }
                }

            } else {
                currentText = "";
                // With no result, a saved input error restores the rejected text and its message,
                // so they survive the view being rebound.
                if (getTesteItemViewHolder().getTesteItem().getInputValidator().hasInputError()) {
                    editText.setError(getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getMessage());
                    currentText = getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().getData().toString();
                }
            }

            // currentText is written in every branch, so the field matches what the watcher will
            // next compare against.
            setEditTextSilently(currentText);
            editText.setTextColor(getColorByResultadoTesteItem());
        }
        super.updateUI();
    }

    @Override
    public int getToastyTextType() {
        return 1;
    }

    private String getDecimalPattern() {
        TipoResultado tipoResultado = getTipoResultado();
        // Builds "0", then a point and one zero per decimal place: precision 3 gives "0.000", and
        // null or 0 gives "0".
        String pattern = "0";
        int numPrecisao = 0;
        if (tipoResultado.getNumPrecisao() != null)
            numPrecisao = tipoResultado.getNumPrecisao();
        if (numPrecisao > 0)
            pattern = pattern + ".";

        for (int i = 0; i < numPrecisao; i++)
            pattern += "0";

        return pattern;
    }

    private String getDecimalHint() {
        return getDecimalPattern();
    }

    private int getDecimalDivisor() {
        Integer numPrecisao = getTipoResultado().getNumPrecisao();
        // Scales the digit count to the precision: 2 gives 100, so 15 becomes 0.15; null gives 1.
        return (int) Math.pow(10, numPrecisao != null ? numPrecisao : 0);
    }

    private DecimalFormat getDecimalFormatter(String pattern) {

        Locale locale = Locale.getDefault();
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(locale);
        // The point is forced as decimal separator in any locale, matching the pattern and
        // Double.parseDouble in updateUI; the pattern has no grouping, so no thousands separator
        // appears.
        decimalFormatSymbols.setDecimalSeparator('.');
        return new DecimalFormat(pattern, decimalFormatSymbols);
    }
}
