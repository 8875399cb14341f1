/*
 * Builds and displays the app's dialogs: OK alerts, OK-plus-action alerts, yes/no alerts, list
 * pickers, progress dialogs, credential and password prompts, a free-text prompt and a
 * system-overlay alert. Some factories show the dialog at once and then restyle its buttons
 * through formatDialogDefault, which can only find buttons after show. Others only create and
 * return the dialog, so the caller decides when to show it, for example through showDialog, which
 * skips finishing activities and posts the show to the UI thread. Every factory that takes a
 * Context returns null or does nothing when that Context is null. Results reach the caller through
 * the listener interfaces at the bottom.
 */
package br.com.lorbeno.qualitystorm.helpers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppBase;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.util.List;

public class MessageHelper {


    /**
     * Shows an already-built dialog only while the activity is alive. A null dialog, or an
     * activity that is null or finishing, makes it return without showing, so no window is
     * attached to an activity being torn down. The show call goes through runOnUiThread, so this
     * may be called from a background thread.
     */
    public static void showDialog(final AppCompatActivity act, AlertDialog m_Dialog) {
        //Previnir gazamento das atividades...
        final WeakReference<AppCompatActivity> weakReference = new WeakReference<>(act);

        if (m_Dialog == null) return;

        // Se a atividade retornada estiver fechada, não abre o alerta
        AppCompatActivity activity = weakReference.get();
        boolean isFinishing = (activity == null) || activity.isFinishing();
        if (isFinishing) return;

        activity.runOnUiThread(() -> m_Dialog.show());
    }

    /**
     * Dismisses only when the dialog is non-null, so callers can pass a dialog field that may
     * never have been created.
     */
    public static void dismissDialog(AlertDialog m_Dialog) {
        if (m_Dialog != null)
            m_Dialog.dismiss();
    }

    /**
     * Shows an alert at once with an OK button and a neutral button labelled option_other. Both
     * buttons share one listener, which tells them apart by its which argument (BUTTON_POSITIVE or
     * BUTTON_NEUTRAL).
     */
    public static void okAndActionDialog(final Context ctx, final String title, final String message,
                                         final boolean cancelable, String option_other, DialogInterface.OnClickListener listener) {
        if (ctx == null) return;

        final String option_ok = ctx.getResources().getString(android.R.string.ok);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // --------------------------------------------------------------------------------
        // Verifica se o listener foi passado, se não foi cria um dialog handler vazio para
        // fechar o alerta
        // --------------------------------------------------------------------------------
        listener = listener != null ? listener : (dialog, which) -> {
        };
        alertDialogBuilder.setPositiveButton(option_ok, listener);
        alertDialogBuilder.setNeutralButton(option_other, listener);
        alertDialogBuilder.setCancelable(cancelable);
        // show() builds and displays the dialog; the button views exist only after this call, so
        // formatDialogDefault must come after it.
        AlertDialog dialog = alertDialogBuilder.show();
        formatDialogDefault(dialog);
    }

    /**
     * Shows a single-OK alert at once; cancelable decides whether the back key can close it
     * without pressing OK. A null listener is replaced by an empty one, so OK still just closes
     * the dialog.
     */
    public static void okDialog(final Context ctx, final String title, final String message,
                                final boolean cancelable, DialogInterface.OnClickListener listener) {

        if (ctx == null) return;

        String option_ok = ctx.getResources().getString(android.R.string.ok);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // --------------------------------------------------------------------------------
        // Verifica se o listener foi passado, se não foi cria um dialog handler vazio para
        // fechar o alerta
        // --------------------------------------------------------------------------------
        listener = listener != null ? listener : (dialog, which) -> {
        };
        alertDialogBuilder.setPositiveButton(option_ok, listener);
        alertDialogBuilder.setCancelable(cancelable);
        AlertDialog dialog = alertDialogBuilder.show();
        formatDialogDefault(dialog);
    }

    /**
     * Convenience form: the alert is cancelable and has no listener, so OK only closes it.
     */
    public static void okDialog(final Context ctx, final String title, final String message) {
        okDialog(ctx, title, message, true, null);
    }

    /**
     * Shows a yes/no alert at once and returns it so the caller can dismiss it later. Title and
     * message are applied only when non-empty. One listener serves both buttons and must branch on
     * which being BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public static AlertDialog yesNoDialog(final Context ctx, final String title, final String message, DialogInterface.OnClickListener listener) {
        if (ctx == null) return null;

        final String option_yes = ctx.getResources().getString(R.string.dialog_option_yes);
        final String option_no = ctx.getResources().getString(R.string.dialog_option_no);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ctx);
        if (!TextUtils.isEmpty(title)) alertDialogBuilder.setTitle(title);
        if (!TextUtils.isEmpty(message)) alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(option_yes, listener);
        alertDialogBuilder.setNegativeButton(option_no, listener);
        alertDialogBuilder.setCancelable(true);
        AlertDialog dialog = alertDialogBuilder.show();
        formatDialogDefault(dialog);
        return dialog;
    }

    /**
     * Material-styled form of yesNoDialog: title and message are passed through even when empty.
     * formatDialogDefault is not applied, so the buttons keep the Material theme's look.
     */
    public static androidx.appcompat.app.AlertDialog yesNoDialogMaterial(final Context ctx, final String title, final String message, DialogInterface.OnClickListener listener) {
        if (ctx == null) return null;

        final String option_yes = ctx.getResources().getString(R.string.dialog_option_yes);
        final String option_no = ctx.getResources().getString(R.string.dialog_option_no);
        androidx.appcompat.app.AlertDialog mDialog = new MaterialAlertDialogBuilder(ctx)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(option_yes, listener)
                .setNegativeButton(option_no, listener)
                .create();
        mDialog.show();
        return mDialog;
    }

    /**
     * Same as yesNoDialogMaterial but with caller-supplied labels. option_yes maps to
     * BUTTON_POSITIVE and option_no to BUTTON_NEGATIVE in the shared listener.
     */
    public static androidx.appcompat.app.AlertDialog twoButtonsDialogMaterial(final Context ctx, final String title, final String message, String option_yes, String option_no, DialogInterface.OnClickListener listener) {
        if (ctx == null) return null;

        androidx.appcompat.app.AlertDialog mDialog = new MaterialAlertDialogBuilder(ctx)
                .setCancelable(true)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(option_yes, listener)
                .setNegativeButton(option_no, listener)
                .create();
        mDialog.show();
        return mDialog;
    }

    /**
     * Shows a picker with one row per list element, its text taken from ArrayAdapter's default
     * binding (the element's toString()), plus a Cancel button. A tap on a row calls
     * onItemSelected with that element, and Cancel calls cancel. A null listener is allowed; both
     * actions then only close the dialog.
     */
    public static <T> AlertDialog listDialog(final Context ctx, final String title, final List<T> list, final ListDialogListener<T> listener) {
        if (ctx == null) return null;

        final String OPTION_CANCEL = ctx.getResources().getString(R.string.dialog_option_cancel);

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(true);
        builder.setTitle(title);

        final ArrayAdapter<T> arrayAdapter = new ArrayAdapter<T>(ctx, android.R.layout.select_dialog_item) {

            @Override
            public View getView(int position, View convertView,
                                ViewGroup parent) {

                // Lets ArrayAdapter inflate or reuse the row and bind its text, then only shrinks
                // the font to 15 in the default setTextSize unit (scaled pixels).
                View view = super.getView(position, convertView, parent);
                TextView tv = view.findViewById(android.R.id.text1);
                tv.setTextSize(15);
                return view;
            }
        };
        arrayAdapter.addAll(list);

        DialogInterface.OnClickListener cancelButton = (dialog, which) -> {
            if (listener != null) listener.cancel();
        };
        // which is the tapped row's position, so getItem(which) returns the list element at that
        // index; a null element is not passed on.
        DialogInterface.OnClickListener itemAction = (dialog, which) -> {
            T t = arrayAdapter.getItem(which);
            if (t != null && listener != null) listener.onItemSelected(t);
        };
        //
        // Adiciona o botão de cancelar na esquerda
        //
        builder.setNegativeButton(OPTION_CANCEL, cancelButton);
        builder.setAdapter(arrayAdapter, itemAction);
        AlertDialog dialog = builder.show();
        formatDialogDefault(dialog);
        return dialog;
    }

    /**
     * Exibe um AlertDialog do sistema sem precisar de uma instancia do Context.
     */
    public static void systemDialog(final String title, final String message) {
        // Posted to the main looper because dialogs must be created and shown on the UI thread, so
        // callers may invoke this from any thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            // Uses the application context, so the window has no activity token and must be typed
            // as an overlay for the window manager to accept it.
            AlertDialog dialog = new AlertDialog.Builder(AppBase.getInstance().getApplicationContext())
                    .setTitle(title)
                    .setMessage(message)
                    .create();
            // API 26 (O) and later use TYPE_APPLICATION_OVERLAY; older releases get
            // TYPE_SYSTEM_ALERT. The dialog has no buttons.
            dialog.getWindow().setType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        });
    }

    /**
     * Indeterminate spinner with no title. It is returned unshown, so the caller must show it and
     * later dismiss it.
     */
    public static ProgressDialog progressDialog(final Context ctx, final String message) {
        return progressDialog(ctx, null, message, true);
    }

    /**
     * Builds, but does not show, a non-cancelable progress dialog styled with
     * customAlertDialogStyle. The back key cannot close it, so only a dismiss call removes it.
     * With isIndeterminate false it switches to a horizontal bar that displays the progress values
     * set on the dialog.
     */
    public static ProgressDialog progressDialog(final Context ctx, final String title, final String message, final boolean isIndeterminate) {
        if (ctx == null) return null;
        //
        // --------------------------------------------------------------------------------------
        // Configura o alert
        // --------------------------------------------------------------------------------------
        ProgressDialog pd = new ProgressDialog(ctx, R.style.customAlertDialogStyle);
        if (!TextUtils.isEmpty(title))
            pd.setTitle(title);
        if (!TextUtils.isEmpty(message))
            pd.setMessage(message);
        pd.setCancelable(false);
        pd.setIndeterminate(isIndeterminate);
        if (!isIndeterminate) pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return pd;
    }

    /**
     * Creates, without showing, a Material dialog over dialog_input_credentials with user and
     * password fields; the password-confirmation field is hidden. OK passes both texts to onSubmit
     * and Cancel calls onCancel. No validation is done here.
     */
    public static androidx.appcompat.app.AlertDialog loginDialog(final Context ctx, final LoginDialogCallback callback) {
        if (ctx == null) return null;

        String title = ctx.getString(R.string.activity_login_title);
        String option_ok = ctx.getString(R.string.dialog_option_ok);
        String option_cancel = ctx.getString(R.string.dialog_option_cancel);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_input_credentials, null);

        TextInputEditText etUser = view.findViewById(R.id.et_user);
        TextInputEditText etPassword = view.findViewById(R.id.et_password);
        TextInputLayout etlCheck = view.findViewById(R.id.etl_password_check);
        etlCheck.setVisibility(View.GONE);
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (callback != null)
                        callback.onSubmit(etUser.getText().toString(), etPassword.getText().toString());
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    if (callback != null) callback.onCancel();
                    break;
                }
            }
        };
        return new MaterialAlertDialogBuilder(ctx)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(option_ok, onClick)
                .setNegativeButton(option_cancel, onClick)
                .create();
    }

    /**
     * Like loginDialog, but the confirmation field stays visible and a message is added. OK first
     * compares the two password texts; if they differ, onFailure(FAILURE_PASSWORD_DOESNT_MATCH) is
     * called instead of onSubmit. Standard AlertDialog buttons close the dialog after the click,
     * so a retry needs the dialog shown again.
     */
    public static androidx.appcompat.app.AlertDialog createUserLoginDialog(final Context ctx, String title, String message, final LoginDialogCallback callback) {
        if (ctx == null) return null;

        String option_ok = ctx.getString(R.string.dialog_option_ok);
        String option_cancel = ctx.getString(R.string.dialog_option_cancel);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_input_credentials, null);

        TextInputEditText etUser = view.findViewById(R.id.et_user);
        TextInputEditText etPassword = view.findViewById(R.id.et_password);
        TextInputEditText etPasswordCheck = view.findViewById(R.id.et_password_check);
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    // With no callback there is nothing to report to, so the click only closes the
                    // dialog.
                    if (callback == null) return;

                    String user = etUser.getText().toString();
                    String password1 = etPassword.getText().toString();
                    String password2 = etPasswordCheck.getText().toString();
                    // Example: 'abc' and 'abd' fail with FAILURE_PASSWORD_DOESNT_MATCH. Two empty
                    // fields are equal, so they reach onSubmit with an empty password.
                    if ((password1 == null) || (password2 == null) || (!password1.equals(password2))) {
                        callback.onFailure(LoginDialogCallback.FAILURE_PASSWORD_DOESNT_MATCH);
                        return;
                    }
                    callback.onSubmit(user, password1);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    if (callback != null) callback.onCancel();
                    break;
                }
            }
        };
        return new MaterialAlertDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(option_ok, onClick)
                .setNegativeButton(option_cancel, onClick)
                .create();
    }

    /**
     * Password-only form: the user field is hidden and onSubmit receives null as the user. OK
     * checks equality first, then length, so a mismatch is reported before a too-short password.
     */
    public static androidx.appcompat.app.AlertDialog passwordCheckDialog(final Context ctx, int passwordMinLength, String title, String message, final LoginDialogCallback callback) {
        if (ctx == null) return null;

        String option_ok = ctx.getString(R.string.dialog_option_ok);
        String option_cancel = ctx.getString(R.string.dialog_option_cancel);
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.dialog_input_credentials, null);
        view.findViewById(R.id.etl_user).setVisibility(View.GONE);
        TextInputEditText etPassword = view.findViewById(R.id.et_password);
        TextInputEditText etPasswordCheck = view.findViewById(R.id.et_password_check);
        DialogInterface.OnClickListener onClick = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    if (callback == null) return;

                    String password1 = etPassword.getText().toString();
                    String password2 = etPasswordCheck.getText().toString();

                    if ((password1 == null) || (password2 == null) || (!password1.equals(password2))) {
                        callback.onFailure(LoginDialogCallback.FAILURE_PASSWORD_DOESNT_MATCH);
                        return;
                    }

                    // Example with passwordMinLength 6: 'abc12' (5 chars) gives
                    // FAILURE_PASSWORD_MIN_LENGTH and 'abc123' is submitted. A minimum of 0 or
                    // less never fails here.
                    if (password1.length() < passwordMinLength) {
                        callback.onFailure(LoginDialogCallback.FAILURE_PASSWORD_MIN_LENGTH);
                        return;
                    }
                    callback.onSubmit(null, password1);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    if (callback != null) callback.onCancel();
                    break;
                }
            }
        };
        return new MaterialAlertDialogBuilder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setView(view)
                .setPositiveButton(option_ok, onClick)
                .setNegativeButton(option_cancel, onClick)
                .create();
    }

    /**
     * Creates, without showing, a one-line text prompt. A non-empty initialText is pre-filled and
     * fully selected, so typing replaces it. OK passes the current text to submit and Cancel calls
     * cancel.
     */
    public static AlertDialog inputTextDialog(final Context ctx, String initialText, final InputTextDialogListener listener) {
        if (ctx == null) return null;
        //
        // --------------------------------------------------------------------------------------
        // Configura um editText
        // --------------------------------------------------------------------------------------
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels (50 px left, top and right), not dp, so the inset varies with
        // screen density.
        lp.setMargins(50, 50, 50, 0);
        String hint = ctx.getString(R.string.dialog_text_hint);
        final EditText etText = new EditText(ctx);
        etText.setHint(hint);
        etText.setFocusable(true);
        etText.setSelectAllOnFocus(true);
        etText.setSingleLine(true);
        etText.setHintTextColor(ctx.getResources().getColor(R.color.qs_grey_hard));
        // The keyboard shows a Send action. The editor listener below returns false, which leaves
        // that action to the default handling instead of submitting the dialog.
        etText.setImeOptions(EditorInfo.IME_ACTION_SEND);
        etText.setLayoutParams(lp);
        etText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return false;
            }
        });
        etText.requestFocus();
        if (!TextUtils.isEmpty(initialText)) {
            etText.setText(initialText);
            etText.selectAll();
        }
        // The EditText sits inside a LinearLayout so that its LinearLayout.LayoutParams margins
        // are honoured within the dialog's custom view.
        LinearLayout lay = new LinearLayout(ctx);
        lay.setOrientation(LinearLayout.VERTICAL);
        lay.addView(etText);
        //
        // --------------------------------------------------------------------------------------
        // Callback para tratar as ações do usuário
        // --------------------------------------------------------------------------------------
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        if (listener != null) listener.submit(etText.getText().toString());
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        if (listener != null) listener.cancel();
                        break;
                    }
                }
            }
        };
        //
        // --------------------------------------------------------------------------------------
        // Configura o AlertDialog
        // --------------------------------------------------------------------------------------
        String title = ctx.getString(R.string.dialog_text_title);
        String option_ok = ctx.getString(R.string.dialog_option_ok);
        String option_cancel = ctx.getString(R.string.dialog_option_cancel);
        AlertDialog ma = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(lay)
                .setPositiveButton(option_ok, onClick)
                .setNegativeButton(option_cancel, onClick)
                .create();
        return ma;
    }

    /**
     * Restyles whichever standard buttons exist: button1 is positive, button2 negative and button3
     * neutral. Each gets 15dp text in colorPrimary from the application resources. A missing
     * button is skipped; an OK-only alert, for example, has no button2. This works only after the
     * dialog is shown, when the button views exist.
     */
    private static void formatDialogDefault(AlertDialog dialog) {
        //
        // Reformata o dialog
        //
        Button b1 = (Button) dialog.findViewById(android.R.id.button1);
        if (b1 != null) {
            b1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            b1.setTextColor(AppBase.getInstance().getResources().getColor(R.color.colorPrimary));
        }

        Button b2 = (Button) dialog.findViewById(android.R.id.button2);
        if (b2 != null) {
            b2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            b2.setTextColor(AppBase.getInstance().getResources().getColor(R.color.colorPrimary));
        }

        Button b3 = (Button) dialog.findViewById(android.R.id.button3);
        if (b3 != null) {
            b3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            b3.setTextColor(AppBase.getInstance().getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Receives the element chosen in listDialog, or cancel when its Cancel button is pressed.
     * Closing the dialog with the back key calls neither.
     */
    public interface ListDialogListener<T> {
        public void onItemSelected(T data);

        public void cancel();
    }

    /**
     * Reports the outcome of the credential dialogs. onFailure receives one of the FAILURE_
     * constants below, and onSubmit gets a null user from passwordCheckDialog.
     */
    public interface LoginDialogCallback {
        public static final int FAILURE_PASSWORD_DOESNT_MATCH = 1;
        public static final int FAILURE_PASSWORD_MIN_LENGTH = 2;

        public void onSubmit(String user, String password);

        public void onCancel();

        public void onFailure(int error);
    }

    /**
     * Receives the result of inputTextDialog: submit gets the field text, which may be empty, and
     * cancel is called for the Cancel button.
     */
    public interface InputTextDialogListener {
        public void submit(String text);

        public void cancel();
    }
}
