/*
 * Handles a Firebase dynamic link and carries out the action it encodes. onStart or onNewIntent
 * passes the intent to handleDeepLink, which resolves the link's Uri; parseUri copies its query
 * parameters into the member fields, and processAction then dispatches on mAction. The settings
 * action stores a new server URL and resets the app. The login action signs in as the requested
 * user. The test action, after an optional login, opens ActivityIndividualizador read-only for a
 * local Linha. The fields filled by parseUri are read again later, in onActivityResult, after
 * ActivityLogin returns.
 */
package br.com.lorbeno.qualitystorm.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.MessageHelper;
import br.com.lorbeno.qualitystorm.utils.AndroidUtils;

public class ActivityDynamicLink extends AppCompatActivity {
	/**
	 * Query parameter names read by parseUri; values that fail to parse make the whole link
	 * invalid.
	 */
	private static final String PARAM_ACAO = "acao";
	private static final String PARAM_URL = "url";
	private static final String PARAM_USER = "user";
	private static final String PARAM_PASSWORD = "pwd";
	private static final String PARAM_RUN_LOGIN = "login";
	private static final String PARAM_LINHA_ID = "linha_id";
	private static final String PARAM_INDIVIDUALIZADOR = "individualizador";
	private static final String PARAM_AGREGADOR = "agregador";
	private static final String PARAM_AUTO_RUN = "autorun";

	/**
	 * Values of the "acao" parameter, dispatched by processAction; any other number is parsed fine
	 * but does nothing.
	 */
	private static final int ACTION_CHANGE_SETTINGS = 0;
	private static final int ACTION_LOGIN = 1;
	private static final int ACTION_TESTE = 2;

	/**
	 * mAction, mUrl and mLinhaId are only assigned when their parameter is present, so they keep
	 * earlier values; a first link without "acao" runs as ACTION_CHANGE_SETTINGS because the field
	 * starts at 0.
	 */
	private int mAction;
	private String mUrl;
	private String mUser;
	private String mPassword;
	private String mResource;
	private int mLinhaId;
	private String mIndividualizador;
	private String mAgregador;
	private boolean mRunLogin;
	private boolean mAutoRun;
	/**
	 * Set once so onStart handles the launching intent only the first time; returning from
	 * ActivityLogin triggers onStart again and must not reprocess the link.
	 */
	private boolean mDeepLinkHandled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_link_dinamico);
		AndroidUtils.systemBarLolipop(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!mDeepLinkHandled && getIntent() != null) {
			mDeepLinkHandled = true;
			handleDeepLink(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			handleDeepLink(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the ActivityLogin result is handled: success continues with the line lookup, any
		// other result closes this screen.
		if (requestCode == ViewIds.ID_LOGIN) {
			if (resultCode == RESULT_OK) {
				onActivityResultLogin();
			}
			else {
				finish();
			}
		}
	}

	private void handleDeepLink(Intent intent) {
		// The callback receives the resolved link as a Uri; when it is null nothing is shown and
		// the activity stays open.
		FirebaseHelper.DynamicLinks.getDynamicLinkData(this, intent, fbDynamicLinkData -> {
			//seta os campos
			if (fbDynamicLinkData != null) {
				if (parseUri(fbDynamicLinkData)) {
					processAction(mAction);
				}
				else {
					showInvalidUriMessage();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Optional strings default to "" and flags default to false; Boolean.parseBoolean is true only
	 * for "true", ignoring case. A non-numeric "acao" or "linha_id" throws, is logged, and returns
	 * false, which shows the invalid-link dialog.
	 */
	public boolean parseUri(Uri uri) {
		try {
			/**
			 * localiza os parametros e seta os dados
			 */
			String acao = uri.getQueryParameter(PARAM_ACAO);
			if (!TextUtils.isEmpty(acao)) {
				mAction = Integer.parseInt(acao);
			}
			String url = uri.getQueryParameter(PARAM_URL);
			if (!TextUtils.isEmpty(url)) {
				mUrl = url;
			}
			String user = uri.getQueryParameter(PARAM_USER);
			if (!TextUtils.isEmpty(user)) {
				mUser = user;
			}
			else {
				mUser = "";
			}
			String password = uri.getQueryParameter(PARAM_PASSWORD);
			if (!TextUtils.isEmpty(password)) {
				mPassword = password;
			}
			else {
				mPassword = "";
			}
			String runLogin = uri.getQueryParameter(PARAM_RUN_LOGIN);
			if (!TextUtils.isEmpty(runLogin)) {
				mRunLogin = Boolean.parseBoolean(runLogin);
			}
			else {
				mRunLogin = false;
			}

			String linhaId = uri.getQueryParameter(PARAM_LINHA_ID);
			if (!TextUtils.isEmpty(linhaId)) {
				mLinhaId = Integer.parseInt(linhaId);
			}
			String individualizador = uri.getQueryParameter(PARAM_INDIVIDUALIZADOR);
			if (!TextUtils.isEmpty(individualizador)) {
				mIndividualizador = individualizador;
			}
			else {
				mIndividualizador = "";
			}
			String agregador = uri.getQueryParameter(PARAM_AGREGADOR);
			if (!TextUtils.isEmpty(agregador)) {
				mAgregador = agregador;
			}
			else {
				mAgregador = "";
			}
			String autoRun = uri.getQueryParameter(PARAM_AUTO_RUN);
			if (!TextUtils.isEmpty(autoRun)) {
				mAutoRun = Boolean.parseBoolean(autoRun);
			}
			else {
				mAutoRun = false;
			}
			// Settings links may carry any URL; every other action needs "url" to equal the
			// configured host exactly, e.g. a link with no "url" and a null mUrl gives false.
			if (mAction == ACTION_CHANGE_SETTINGS) {
				return true;
			}
			else {
				return isAppDomain();
			}
		}
		catch (Exception e) {
			QLog.e(ActivityDynamicLink.class, e);
			return false;
		}
	}

	/**
	 * se o URL for dominio do app, nao tem porque mudar as configuracoes
	 */
	private boolean isAppDomain() {
		// Plain string equality; when no host is stored the result is false, so any URL counts as
		// a change.
		final String appDomain = AppPreferences.getHost();
		if (!TextUtils.isEmpty(appDomain)) {
			return appDomain.equals(mUrl);
		}
		else {
			return false;
		}
	}

	/**
	 * Valid only when a Linha with mLinhaId exists in the local database.
	 */
	private boolean hasInternalParams() {
		Linha linha = Linha.findById(Linha.class, mLinhaId);
		return linha != null;
	}

	/**
	 * Reached both after a successful login for result and directly when the current user already
	 * matches.
	 */
	private void onActivityResultLogin() {
		//ok, usuario logado. Se parametros ok, entao chamar em caso contrario avisar
		if (hasInternalParams()) {
			callActivityIndividualizador(mLinhaId, mIndividualizador, mAgregador, mAutoRun);
		}
		else {
			showInvalidParamsMessage();
		}
	}

	/**
	 * chama a Activity individualizador em modo somente leitura e encerra esta Activity
	 *
	 * @param produto
	 * @param lote
	 */
	private void callActivityIndividualizador(int linhaId, String produto, String lote, boolean executarEtapa) {
		final Intent intent = new Intent(this, ActivityIndividualizador.class);
		intent.putExtra("individualizador.produto", produto);
		intent.putExtra("individualizador.lote", lote);
		intent.putExtra("individualizador.linhaParent", linhaId);
		intent.putExtra("individualizador.somente_leitura", true);
		intent.putExtra("individualizador.acao.continuar", executarEtapa);
		// finish comes before startActivity so this screen is not left underneath the opened
		// activity.
		runOnUiThread(() -> {
			finish();
			startActivity(intent);
		});
	}

	/**
	 * With forResult the activity stays alive to receive ID_LOGIN in onActivityResult; otherwise
	 * it closes and hands over to the login screen.
	 */
	private void callActivityLogin(String user, String pass, boolean forResult) {
		final Intent intent = new Intent(this, ActivityLogin.class);
		intent.putExtra("login.user", user);
		intent.putExtra("login.password", pass);
		intent.putExtra("login.remote_login", true);
		intent.putExtra("login.goto_next_activity", false);
		runOnUiThread(() -> {
			if (forResult) {
				startActivityForResult(intent, ViewIds.ID_LOGIN);
			}
			else {
				finish();
				startActivity(intent);
			}
		});
	}

	/**
	 * altera a URL nas configuracoes e reinicia a aplicacao, se a nova URL for diferente da URL atual
	 */
	private void runSettingsChanges() {
		// With an empty URL no dialog is shown and the activity stays open.
		if (!TextUtils.isEmpty(mUrl)) {
			if (!isAppDomain()) {
				String message = getString(R.string.activity_dynamiclink_change_settings_message);
				// "Yes" saves the URL under the settings key and then calls startAppFactoryReset;
				// any other button just closes this screen.
				MessageHelper.yesNoDialog(this, null, message, (dialog, which) -> {
					if (which == DialogInterface.BUTTON_POSITIVE) { //yes
						//definir as configuracoes e encerrar app
						AppPreferences.setPreferenceAsString(getString(R.string.settings_url_key), mUrl);
						ActivitySettings.startAppFactoryReset();
					}
					else {
						runOnUiThread(this::finish);
					}
				});
			}
			else { //URL igual a atual, nao fez nada
				runOnUiThread(this::finish);
			}
		}
	}

	private void processAction(int action) {
		// Separate ifs, but the action values are distinct, so at most one branch runs.
		if (action == ACTION_CHANGE_SETTINGS) {
			runSettingsChanges();
		}
		if (action == ACTION_LOGIN) {
			//verifica se o usuario solicitado = usuario informado
			if (UserSession.hasUserLogged() && (!UserSession.hasUserLogged() || (UserSession.getLoggedUser().getUsuario()
																								   .equals(mUser)))) {
				finish();
			}
			else { //usuario deslogar e logar e encerrar a Activity
				// Any other session is signed out first, so ActivityLogin starts from a logged-out
				// state.
				UserSession.signOut();
				callActivityLogin(mUser, mPassword, false);
			}
		}
		if (action == ACTION_TESTE) {
			/**
			 * executa login se nao estiver logado
			 */
			if (mRunLogin) {
				//verifica se o usuario solicitado = usuario informado
				if (UserSession.hasUserLogged() && (!UserSession.hasUserLogged() || (UserSession.getLoggedUser()
																								   .getUsuario()
																								   .equals(mUser)))) {
					onActivityResultLogin();
				}
				else { //usuario deslogar e logar e encerrar a Activity
					UserSession.signOut();
					callActivityLogin(mUser, mPassword, true);
				}
			}
			else {
				// Without "login=true" the current session, or its absence, is used as is.
				onActivityResultLogin();
			}
		}
	}

	/**
	 * Both dialogs close this activity when dismissed with their button.
	 */
	private void showInvalidUriMessage() {
		final String message = getString(R.string.activity_dynamiclink_invalid_appdomain_message);
		MessageHelper.okDialog(this, null, message, false, (dialog, which) -> finish());
	}

	private void showInvalidParamsMessage() {
		final String message = getString(R.string.activity_dynamiclink_invalid_params_message);
		MessageHelper.okDialog(this, null, message, false, (dialog, which) -> finish());

	}

	private void showSettingsApplied() {
		final String message = getString(R.string.activity_dynamiclink_invalid_params_message);
		MessageHelper.okDialog(this, null, message, false, (dialog, which) -> finish());
	}

}
