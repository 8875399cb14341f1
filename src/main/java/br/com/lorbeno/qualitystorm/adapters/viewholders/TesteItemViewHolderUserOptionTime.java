/*
 * Shows and edits a test item's time result, which is stored on the ResultadoTesteItem as a
 * seconds string. A value can be typed, picked in a 24-hour TimePickerDialog, received from a
 * popup as voice, QR code or OCR text, or measured with a chronometer, and the item's input
 * validator checks it. updateUI then redraws the field from the stored result. Chronometer state
 * is kept as JSON in the result's extra field, so play, pause and reset must save it for
 * presetChronometer to restore it when the holder is built again.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.app.TimePickerDialog;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.exceptions.InvalidRangeValueException;
import br.com.lorbeno.qualitystorm.exceptions.InvalidTimeFormatException;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.view.ActivityTeste;
import br.com.lorbeno.qualitystorm.view.fragments.UserPopupFragment;

import com.fasterxml.jackson.annotation.JsonIgnore;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import lombok.Data;

/**
 * Exibe um campo para digitar uma hora.
 */
public class TesteItemViewHolderUserOptionTime extends TesteItemViewHolderUserOption {

    public EditText editText;
    /**
     * Shared by all instances; formats 24-hour times with seconds, e.g. 14:05 picked in the dialog
     * becomes "14:05:00".
     */
    private static final SimpleDateFormat userTimeFormat = new SimpleDateFormat("HH:mm:ss");
    /**
     * Last time picked or shown; the picker listener and updateUI write it, and updateUI replaces
     * it with a fresh Calendar when the result has no value.
     */
    private Calendar currentTime = Calendar.getInstance();
    public ImageView btnPopup;
    public Chronometer chChronometer;
    public ImageView imgPlay, imgPause, imgReset;

    public ImageView imgIcon;

    @Override
    protected void handleParseException(Exception ex) {

        // A null exception means nothing failed, so there is no log and no toast.
        if (ex == null)
            return;

        final String text;
        if (ex instanceof InvalidTimeFormatException)
            text = getFragment()
                    .getContext()
                    .getString(R.string.teste_item_view_holder_user_option_time_invalidtimeformat);
        else if (ex instanceof NumberFormatException)
            text = getFragment()
                    .getContext()
                    .getString(R.string.teste_item_view_holder_user_option_date_invalidnumberformat);
        else if (ex instanceof InvalidRangeValueException)
            text = getFragment()
                    .getContext()
                    .getString(R.string.teste_item_view_holder_user_option_date_invalidnumberrange);
        else
            text = "";

        QLog.e(TesteItemViewHolderUserOptionTime.class, ex);
        getView().post(() -> {
            try {
                Toasty.error(getFragment().getContext(), text, Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        });
    }

    public TesteItemViewHolderUserOptionTime(Fragment fragment, TesteItemViewHolder testeItemViewHolder, View itemView) {
        super(fragment, testeItemViewHolder, itemView);

        btnPopup = (ImageView) itemView.findViewById(R.id.it_btpopup);
        editText = (EditText) itemView.findViewById(R.id.it_time);
        imgIcon = (ImageView) itemView.findViewById(R.id.it_img);
        imgPlay = (ImageView) itemView.findViewById(R.id.im_play);
        imgPause = (ImageView) itemView.findViewById(R.id.im_pause);
        imgReset = (ImageView) itemView.findViewById(R.id.im_reset);
        chChronometer = (Chronometer) itemView.findViewById(R.id.ch_cronometro);

        initComponents();
    }

    @Override
    public void updateResultLock() {
        if (!getTesteItemViewHolder().isReadonly())
            Optional.of(super.getTesteItemViewHolder().getTesteItem()).ifPresent(testeItem -> getView().post(() -> {
                editText.setEnabled(!testeItem.isBloqueado());
                btnPopup.setEnabled(!testeItem.isBloqueado());
                imgReset.setEnabled(!testeItem.isBloqueado());
            }));
    }

    @Override
    public void setReadonly(boolean readonly) {

        imgIcon.setEnabled(!readonly);
        editText.setEnabled(!readonly);
        btnPopup.setEnabled(!readonly);
        imgPlay.setEnabled(!readonly);
        imgPause.setEnabled(!readonly);
        imgReset.setEnabled(!readonly);


        if (readonly) {
            editText.setBackgroundColor(itemView.getResources().getColor(R.color.grey_200));
        } else {
            editText.setBackground(ContextCompat.getDrawable(itemView.getContext(), R.drawable.rounded_edittext));
        }
    }

    @Override
    protected void setError(Object lastValidData) {
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setData(lastValidData.toString());
        getTesteItemViewHolder().getTesteItem().getInputValidator().getInputError().setMessage(getFailureMessage());
        this.itemView.post(() -> editText.setError(getFailureMessage()));
    }

    @Override
    protected void clearError() {
        getTesteItemViewHolder().getTesteItem().getInputValidator().clearError();
        this.itemView.post(() -> editText.setError(null));
    }

    /**
     * Sets hour and minute with seconds zeroed. Focus is requested before setText because the text
     * watcher only reacts while the field has focus.
     */
    private TimePickerDialog.OnTimeSetListener onTimeSetListener = (view, hourOfDay, minute) -> {

        currentTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
        currentTime.set(Calendar.MINUTE, minute);
        currentTime.set(Calendar.SECOND, 0);
        editText.requestFocus();
        editText.setText(userTimeFormat.format(currentTime.getTime()));

    };

    @Override
    protected void initComponents() {

        imgIcon.setOnClickListener(v -> new TimePickerDialog(getFragment().getContext(),
                onTimeSetListener, 0, 0, true).show());

        imgPlay.setOnClickListener(v -> chronometerPlay());
        imgPause.setOnClickListener(v -> chronometerPause());
        imgReset.setOnClickListener(v -> chronometerReset());

        presetChronometer();

        // Each tick rewrites the label from the seconds since the base, e.g. a base 65 000 ms ago
        // passes 65.0 to isoTimeFromSeconds.
        chChronometer.setOnChronometerTickListener(c ->
                c.setText(
                        DateUtils.isoTimeFromSeconds(
                                (SystemClock.elapsedRealtime() - c.getBase()) / 1000f))
        );

        // Each popup source (voice, QR code, OCR) gives text that is trimmed; empty text is
        // ignored. A failed parse shows a toast and marks the error, and a successful one clears
        // it.
        btnPopup.setOnClickListener(v1 -> {

            UserPopupFragment userInputPopup = new UserPopupFragment();
            userInputPopup.setUserInputPopupListener(new UserPopupFragment.UserInputPopupListener() {
                @Override
                public void onVisibilityChange(boolean isVisible) {
                    // Hides the host activity's floating buttons while the popup is visible; the
                    // cast requires the fragment's activity to be an ActivityTeste.
                    ActivityTeste activityTeste = ((ActivityTeste) getFragment().getActivity());
                    activityTeste.setFloatingButtonsVisibility(isVisible ? View.GONE : View.VISIBLE);
                }

                @Override
                public void onFinishVoice(@NonNull Object data) {
                    String text = data.toString().trim();

                    if (!text.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(text)) {
                            showToastyParserFailureMessage();
                            setError(text);
                        } else {
                            clearError();
                        }
                    }
                }

                @Override
                public void onFinishQrcodeScan(@NonNull Object data) {
                    String text = data.toString().trim();

                    if (!text.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(text)) {
                            showToastyParserFailureMessage();
                            setError(text);
                        } else {
                            clearError();
                        }
                    }
                }

                @Override
                public void onFinishOcrScan(@NonNull Object data, @Nullable Uri uri) {
                    String text = data.toString().trim();

                    if (!text.isEmpty()) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(text)) {
                            showToastyParserFailureMessage();
                            setError(text);
                        } else {
                            clearError();
                        }
                    }

                    // The OCR image is deleted after its text is handled, whether or not parsing
                    // succeeded.
                    if (uri != null) {
                        FileUtils.deleteUri(uri);
                    }
                }

                @Override
                public void onFinishGpsLocation(@NonNull Object data) {

                }
            });
            userInputPopup.show(getFragment().getActivity().getSupportFragmentManager(), TesteItemViewHolderUserOptionTime.class.getName());

        });

        editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.clearFocus();
        editText.setOnFocusChangeListener(onFocusChangeListener);
        // On the Done action the current text is parsed; returning false leaves the default editor
        // handling in place.
        editText.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                    showToastyParserFailureMessage();
                    setError(getValue());
                } else {
                    clearError();
                }
            }
            return false;
        });
        editText.addTextChangedListener(textWatcher);

        // A long press resets the validator and returns true to consume the event, so the default
        // long-press handling does not run.
        editText.setOnLongClickListener(v -> {
            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            return true;
        });

        updateUI();
    }

    /**
     * With no saved data the chronometer is stopped at zero. Otherwise its base is rebuilt from
     * the saved state, and it runs only if it was counting when saved.
     */
    private void presetChronometer() {
        ChronometerData chronometerData = loadChronometerData();
        if (chronometerData == null) {
            chChronometer.stop();
            chChronometer.setBase(SystemClock.elapsedRealtime());
        } else {
            chChronometer.setBase(chronometerData.getBaseTime());

            if (chronometerData.isCounting()) {
                chChronometer.start();
            } else {
                chChronometer.stop();
            }
        }
    }

    /**
     * Typing is disabled while counting. A paused state gets its timestamp recomputed from its
     * stored seconds so counting resumes from that value, e.g. 90 stored seconds give a timestamp
     * 90 000 ms before now. The counting flag is saved before start.
     */
    private void chronometerPlay() {
        editText.setEnabled(false);
        ChronometerData chronometerData = loadChronometerData();
        if (chronometerData == null) {
            chronometerData = new ChronometerData();
            chronometerData.setElapsedTime(0);
        }
        chChronometer.setBase(chronometerData.getBaseTime());
        if (!chronometerData.isCounting()) {
            chronometerData.setElapsedTime(chronometerData.getElapsedSeconds());
        }
        chronometerData.setCounting(true);
        saveChronometerData(chronometerData);

        chChronometer.start();
    }

    /**
     * Stops the clock, then on the view's queue parses the displayed time together with the saved
     * extra and redraws. The saved seconds come from the stored result after parsing, not from the
     * chronometer. With no result value the saved state is cleared, so the next play starts from
     * zero.
     */
    private void chronometerPause() {
        editText.setEnabled(true);
        chChronometer.stop();
        getView().post(() -> {
            String extra = getResultadoTesteItem().getResultadoExtra();
            if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(chChronometer.getText(), extra)) {
                showToastyParserFailureMessage();
                setError(chChronometer.getText());
            } else {
                clearError();
            }
            updateUI();
            ChronometerData chronometerData = loadChronometerData();
            if (chronometerData == null) {
                chronometerData = new ChronometerData();
                chronometerData.setElapsedTime(0);
            }
            chronometerData.setCounting(false);
            String seconds = getResultadoTesteItem().getResultado();

            if (!TextUtils.isEmpty(seconds)) {
                // The result may hold fractional seconds; the cast drops the fraction, e.g. "90.5"
                // saves 90.
                chronometerData.setElapsedTime((int) Float.parseFloat(seconds));
                chronometerData.setCounting(false);

                saveChronometerData(chronometerData);
            } else {
                saveChronometerData(null);
            }
        });
    }

    /**
     * Saved state is cleared at once, while the validator reset and redraw run later on the view's
     * queue. The label is forced to 00:00:00 because a stopped chronometer does not tick.
     */
    private void chronometerReset() {
        editText.setEnabled(true);
        chChronometer.stop();
        getView().post(() -> {
            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            updateUI();
        });
        saveChronometerData(null);
        chChronometer.setBase(SystemClock.elapsedRealtime());
        chChronometer.setText("00:00:00");
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Only edits made while the field is focused start the check timer. Programmatic
            // updates go through setEditTextSilently, which detaches this watcher.
            if (editText.hasFocus()) {
                final String value = editText.getText().toString();
                try {
                    startCheckingTimer();
                } catch (Exception ex) {
                    QLog.e(TesteItemViewHolderUserOptionTime.class, ex);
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
            // When focus is lost, non-empty text is parsed and only the field's error icon is
            // updated, not the validator's input error. Empty text resets the validator. The
            // redraw is posted afterwards in both cases.
            if (!hasFocus) {
                try {
                    if (editText.getText().length() > 0) {
                        if (!getTesteItemViewHolder().getTesteItem().getInputValidator().parse(getValue())) {
                            showToastyParserFailureMessage();
                            editText.setError(getFailureMessage());
                        } else {
                            editText.setError(null);
                        }
                    } else {
                        getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                    }
                    getView().post(() -> updateUI());
                } catch (Exception e) {
                    QLog.e(TesteItemViewHolderUserOptionTime.class, e);
                }
            }
        }
    };

    @Override
    public int getInputType() {
        return editText.getInputType();
    }

    @Override
    protected Object getValue() {
        return editText.getText();
    }

    @Override
    public int getToastyTextType() {
        return 1;
    }

    @Override
    public void setValue(Object data) {

        getView().post(() -> {
            try {

                final String text = data != null ? data.toString() : "";
                setEditTextSilently(text);
                updateUI();
                showToastyMessage();
            } catch (Exception e) {
                QLog.e(TesteItemViewHolderUserOptionTime.class, e);
            }
        });
    }

    /**
     * Detaches the text watcher and focus listener around setText so programmatic updates trigger
     * no validation, then reattaches both. The chronometer label gets the same text.
     */
    private void setEditTextSilently(String value) {
        editText.removeTextChangedListener(textWatcher);
        editText.setOnFocusChangeListener(null);
        editText.setText(value);
        editText.setOnFocusChangeListener(onFocusChangeListener);
        editText.addTextChangedListener(textWatcher);
        chChronometer.setText(value);
    }

    @Override
    protected void updateUI() {
        ResultadoTesteItem result = getResultadoTesteItem();
        if (result != null) {

            if (result.getResultado() != null) {
                final String value = result.getResultado();
                try {
                    String time = DateUtils.isoTimeFromSeconds(value);
                    Date date = userTimeFormat.parse(time);
                    setEditTextSilently(userTimeFormat.format(date));
                    currentTime.setTime(date);
                } catch (Exception ex) {
                    Date date = new Date();
                    currentTime.setTime(date);
                    setEditTextSilently(userTimeFormat.format(date));
                    QLog.e(TesteItemViewHolderUserOptionTime.class, ex);
                }
            } else {
                currentTime = Calendar.getInstance();
                setEditTextSilently("");
            }

            editText.setTextColor(getColorByResultadoTesteItem());
        }
        super.updateUI();
    }

    /**
     * Serialized to JSON in the result's extra field. While counting, timestamp is the wall-clock
     * moment counting effectively began; while paused, elapsedSeconds holds the count. The
     * JsonIgnore accessors keep derived values out of the JSON.
     */
    @Data
    private static class ChronometerData {

        private Long timestamp;
        private Integer elapsedSeconds;
        private boolean isCounting = false;

        // Base do cronômetro na escala de SystemClock.elapsedRealtime()
        @JsonIgnore
        public Long getBaseTime() {
            if (timestamp == null) {
                return SystemClock.elapsedRealtime();
            }
            // Converts wall-clock state to the elapsedRealtime scale on every call, so saved state
            // survives view recreation. For example, paused at 90 seconds gives a base 90 000 ms
            // before now, and the chronometer reads 90 seconds.
            return SystemClock.elapsedRealtime() - (isCounting ? System.currentTimeMillis() - timestamp : elapsedSeconds * 1000L);
        }

        @JsonIgnore
        public void setElapsedTime(Integer elapsedSeconds) {
            // Backdates the timestamp by the given seconds so a later counting base continues from
            // them.
            this.timestamp = System.currentTimeMillis() - (elapsedSeconds * 1000);
            this.elapsedSeconds = elapsedSeconds;
        }
    }

    /**
     * Null clears the extra field; either way the result is then stored through updateOnlyData.
     * Without a result nothing is saved.
     */
    private void saveChronometerData(ChronometerData chronometerData) {
        ResultadoTesteItem result = getResultadoTesteItem();
        if (result != null) {
            result.setResultadoExtra(chronometerData != null ? JsonUtils.writeAsString(chronometerData) : null);
            result.updateOnlyData();
        }
    }

    /**
     * Returns null when there is no result, no extra text, or JSON that fails to parse; parse
     * failures are logged.
     */
    private ChronometerData loadChronometerData() {
        ResultadoTesteItem result = getResultadoTesteItem();
        if (result != null) {
            String extra = result.getResultadoExtra();
            if (!TextUtils.isEmpty(extra)) {
                try {
                    return JsonUtils.readAsObject(extra, ChronometerData.class);
                } catch (Exception e) {
                    QLog.e(TesteItemViewHolderUserOptionTime.class, e);
                }
            }
        }
        return null;
    }
}
