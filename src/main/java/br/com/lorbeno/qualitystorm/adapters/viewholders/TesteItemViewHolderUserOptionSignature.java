/*
 * Shows a signature result as a user's name and lets the user pick a signer in a separate screen.
 * The field is display-only: updateUI reads the stored result as a user id, looks up that User and
 * writes its name into the field. Clicking the popup button or the field starts ActivityAssinatura
 * with a prompt mode taken from the TipoResultado. A long click or the clear button resets the
 * input validator and then posts updateUI. showLoginDialog runs an interactive login and, for a
 * valid user, parses that user's id into the validator.
 */
package br.com.lorbeno.qualitystorm.adapters.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.communication.dto.OAuthDataRequest;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LoginHelper;
import br.com.lorbeno.qualitystorm.view.ActivityAssinatura;

import es.dmoral.toasty.Toasty;

import java.io.Serializable;
import java.util.Optional;

public class TesteItemViewHolderUserOptionSignature extends TesteItemViewHolderUserOption {

    public ImageView btnPopup;
    public ImageView btnClear;
    public EditText editText;

    public TesteItemViewHolderUserOptionSignature(Fragment fragment, TesteItemViewHolder testeItemViewHolder, View view) {
        super(fragment, testeItemViewHolder, view);
        btnPopup = (ImageView) view.findViewById(R.id.it_btpopup);
        btnClear = (ImageView) view.findViewById(R.id.it_btclear);
        editText = view.findViewById(R.id.im_text);
        // Nobody types into this field; updateUI writes the signer's name into it.
        editText.setEnabled(false);
        // initComponents runs after the three views are bound because its listeners and its first
        // updateUI use them.
        this.initComponents();
    }

    @Override
    public void setReadonly(boolean readonly) {
        // The field was disabled in the constructor, so read-only mode only needs to switch the
        // buttons and change the field's background.
        this.btnPopup.setEnabled(!readonly);
        this.btnClear.setEnabled(!readonly);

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
                // The enable change is posted to the view's message queue, so it runs on the UI
                // thread after work already queued there.
                getView().post(() -> {
                    // Only a lock on the item disables the popup and clear button here. A readonly
                    // holder is left as setReadonly set it.
                    btnPopup.setEnabled(!testeItem.isBloqueado());
                    btnClear.setEnabled(!testeItem.isBloqueado());
                });
            });
        }
    }

    @Override
    protected void initComponents() {

        // The popup button and the field both open the same signature screen.
        btnPopup.setOnClickListener((view) -> {
            this.callActivityAssinatura();
        });

        editText.setOnClickListener((view) -> {
            this.callActivityAssinatura();
        });

        editText.setOnLongClickListener((view) -> {
            // Resetting the validator drops the chosen signer, and the posted updateUI then
            // redraws the field from the result that is left.
            this.getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            view.post(this::updateUI);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        });

        btnClear.setOnClickListener((view) -> {
            this.getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
            view.post(this::updateUI);
        });

        // First sync of the field with the stored result, done once all listeners are attached.
        this.updateUI();

    }

    @Override
    public int getInputType() {
        return editText.getInputType();
    }

    @Override
    protected Object getValue() {
        // Returns the live Editable, not a String copy.
        return editText.getText();
    }

    @Override
    public void setValue(Object value) {
        // Posted so the work runs on the UI thread, and failures are logged rather than thrown.
        // When a ResultadoTesteItem exists, updateUI replaces the text just set with the signer's
        // name, or with an empty string.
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
        editText.setText(value);
    }

    @Override
    protected void updateUI() {

        final ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();

        if (resultadoTesteItem != null) {

            String value = "";

            if (resultadoTesteItem.getResultado() != null) {
                // The result holds a user id as a decimal string. For example, "42" looks up User
                // 42 and shows its nome. If no user has that id, the field is left empty.
                // Non-numeric text makes parseInt throw NumberFormatException.
                User user = User.findById(User.class, Integer.parseInt(resultadoTesteItem.getResultado()));

                if (user != null) {
                    value = user.getNome();
                }
            }

            setEditTextSilently(value);
            editText.setTextColor(this.getColorByResultadoTesteItem());
        }

        // The base class refresh runs after the field has its text and colour.
        super.updateUI();

    }

    private void callActivityAssinatura() {

        int promptMode = 0; // default ASSINATURA_ALL_USERS

        // The flags are checked in order and the first true one wins. If there is no
        // TipoResultado, or none of the flags is set, the mode stays 0.
        if (this.getTipoResultado() != null) {
            TipoResultado tipoResultado = this.getTipoResultado();
            if (tipoResultado.isConfigSignatureAllUsers()) {
                promptMode = 0;
            } else if (tipoResultado.isConfigSignatureExceptCurrentUser()) {
                promptMode = 1;
            } else if (tipoResultado.isConfigSignatureOnlyCurrentUser()) {
                promptMode = 2;
            }
        }

        final Intent intent = new Intent(getFragment().getActivity(), ActivityAssinatura.class);
        final ResultadoTesteItem resultadoTesteItem = getResultadoTesteItem();
        if (resultadoTesteItem != null) {
            // The test item is sent only when a result already exists.
            intent.putExtra("user_data", (Serializable) resultadoTesteItem.testeItem());
        }
        intent.putExtra("prompt_mode", promptMode);
        // The request is started from the fragment's activity with request code 24. The chosen
        // signer therefore comes back to that activity's onActivityResult, not to this holder.
        getFragment().getActivity().startActivityForResult(intent, 24);

    }

    private void showLoginDialog() {
        LoginHelper.interactiveLogin(super.getView().getContext(), new LoginHelper.LoginAuthenticationListener() {
            @Override
            public void onAuthenticate(boolean hasError, String clientId, String clientSecret, OAuthDataRequest oAuthDataRequest, boolean validUser, String message) {
                // The login callback is posted to the view, so toasts and field errors are handled
                // on the UI thread.
                getView().post(() -> {

                    if (!hasError) { //LOGAR AS CREDENCIAIS COM SUCESSO

                        if (validUser) { //LOGAR O USUARIO POIS AS CRENDENCIAIS ESTAO CORRETAS

                            String successMsg = getView().getContext().getString(R.string.activity_login_signin_error_validUser);
                            Toasty.success(getView().getContext(), successMsg, Toast.LENGTH_LONG).show();

                            // The user is found by the login name (clientId), and the validator
                            // receives that user's numeric id. A rejected id shows a toast and
                            // sets an error icon on the field.
                            User user = User.findByUsuario(clientId);
                            if (user != null) {
                                boolean isValid = getTesteItemViewHolder().getTesteItem().getInputValidator().parse(user.getId());

                                if (!isValid) {
                                    showToastyParserFailureMessage();
                                    editText.setError(getFailureMessage());
                                } else {
                                    editText.setError(null);
                                }

                            } else {
                                String errorMsg = getView().getContext().getString(R.string.activity_login_signin_error_generalError);
                                Toasty.error(getView().getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            }


                        } else {
                            String errorMsg = getView().getContext().getString(R.string.activity_login_signin_error_invalidCredentials);
                            Toasty.error(getView().getContext(), errorMsg, Toast.LENGTH_LONG).show();
                            // Wrong credentials also reset the validator, so a signer chosen
                            // earlier does not stay in place.
                            getTesteItemViewHolder().getTesteItem().getInputValidator().reset();
                        }

                    } else {
                        String errorMsg = getView().getContext().getString(R.string.activity_login_signin_error_generalError);
                        Toasty.error(getView().getContext(), errorMsg, Toast.LENGTH_LONG).show();
                    }

                    // Every branch ends with updateUI, so the field always matches the validator's
                    // final state.
                    updateUI();

                });
            }

            @Override
            public void onDismiss() {

            }
        });
    }


    @Override
    public int getToastyTextType() {
        // Messages from this holder use long toasts.
        return Toast.LENGTH_LONG;
    }
}
