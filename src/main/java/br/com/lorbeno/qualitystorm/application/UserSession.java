/*
 * Holds the logged-in user's session in static fields: the user, the auth token, the web version,
 * cached allowed lines and the current line. Login updates the local user record, picks the UI
 * language and reports the user to Firebase. The update methods run a blocking REST user fetch
 * when the network service reports a connection. Button permissions come from the user, then the
 * line hierarchy, then the company. signOut clears the whole session, while closeSession drops
 * only the token.
 */
package br.com.lorbeno.qualitystorm.application;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.GetUserREST;
import br.com.lorbeno.qualitystorm.communication.GetVersionREST;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.ADHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.helpers.UserLoginStatusHelper;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public class UserSession {

    /**
     * Static state shared by the whole process until signOut clears it.
     */
    private static User mLoggedUser;
    private static String mCurrentAuthToken;
    private static TesteHelper mTesteHelper;
    private static int mLang;
    /**
     * Starts as an empty Optional. signOut sets it to null, and getWebVersion turns null back into
     * empty.
     */
    private static Optional<GetVersionREST.WebVersion> mWebVersion = Optional.empty();

    /**
     * Filled by buildUserListProcessosAllowed and read by hasPermissionToProcesso.
     */
    private static List<Linha> listProcessosAllowed; //Para não carregar toda vez a lista
    private static Linha currentProcesso; //Para não carregar toda vez o processo

    /**
     * Looks the user up locally by name; if there is no local record, it returns false and leaves
     * the token as it was.
     */
    public static boolean login(String usuario, String senha, String authToken) {
        User user = User.findByUsuario(usuario);
        if (user != null) {
            login(user, senha);
            setAuthToken(authToken);
            return true;
        }
        return false;
    }

    public static void setWebVersion(GetVersionREST.WebVersion webVersion){
        UserSession.mWebVersion = Optional.ofNullable(webVersion);
    }

    public static Optional<GetVersionREST.WebVersion> getWebVersion() {
        if (UserSession.mWebVersion == null){
            UserSession.setWebVersion(null);
        }
        return UserSession.mWebVersion;
    }


    /**
     * Stamps the last login, stores the password, resets failed tries to 0 and persists the
     * record. Language must be chosen before the Firebase calls, which run after it.
     */
    public static void login(User usr, String senha) {
        mLoggedUser = usr;
        mLoggedUser.setLastLogin(DateUtils.nowIsoDateTime());
        mLoggedUser.setPassword(senha);
        mLoggedUser.setPasswordFailedTries(0);
        mLoggedUser.update();

        initLanguage();

        FirebaseHelper.CloudFirestore.pushAppInfo();
        FirebaseHelper.Analytics.setUserId();
        FirebaseHelper.Crashlytics.setUserId();
    }

    /**
     * Unlike login, this does not touch last login, failed tries, language or Firebase.
     */
    public static void updateLoggedUser(User usr, String senha) {
        mLoggedUser = usr;
        mLoggedUser.setPassword(senha);
        mLoggedUser.update();
    }

    public static boolean updateAllUsers(){
        return  updateAllUsers(null);
    }

    /**
     * Runs GetUserREST on the common pool but blocks on get(), so the caller waits for the result.
     * Any failure, inside or outside the task, is logged and returns false, as does having no
     * connection.
     */
    public static boolean updateAllUsers(String usuario){
        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            try {
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        return new GetUserREST(usuario).execute(false, null);
                    } catch (Exception ex) {
                        QLog.e(UserSession.class, ex);
                    }
                    return false;
                }).get();

            } catch (Exception e) {
                QLog.e(UserSession.class, e);
                return false;
            }
        }
        return false;
    }

    /**
     * Same blocking pattern as updateAllUsers, but also passes the logged user's username, or null
     * if nobody is logged in.
     */
    public static boolean updateUser(String usuario) {
        if (AppServices.getInstance().getNetworkService().isAppConnected()) {
            try {
                return CompletableFuture.supplyAsync(() -> {
                    try {
                        User user = getLoggedUser();
                        String loggedUser = user!=null ? user.getUsuario() : null;
                        return new GetUserREST(usuario).execute(false, loggedUser);
                    } catch (Exception ex) {
                        QLog.e(UserSession.class, ex);
                    }
                    return false;
                }).get();

            } catch (Exception e) {
                QLog.e(UserSession.class, e);
                return false;
            }
        }
        return false;
    }

    public static User getLoggedUser() {
        return mLoggedUser;
    }

    /**
     * Clears every session field and cache, including the web version, then signs out of AD.
     */
    public static void signOut() {
        mLoggedUser = null;
        mCurrentAuthToken = null;
        listProcessosAllowed = null; //Para não carregar toda vez a lista
        currentProcesso = null; //Para não carregar toda vez o processo
        mTesteHelper = null;
        mWebVersion = null;
        ADHelper.getInstance().signOut();
    }

    /**
     * Drops only the token and the AD session; the user, the caches and the web version are kept.
     */
    public static void closeSession() {
        mCurrentAuthToken = null;

        ADHelper.getInstance().signOut();
    }

    /**
     * A user object alone is not enough; the user's isValid() must also return true.
     */
    public static boolean hasUserLogged() {
        return mLoggedUser != null && mLoggedUser.isValid();
    }

    /**
     * Both a null token and an empty token count as no token.
     */
    public static boolean hasToken() {
        return !TextUtils.isEmpty(mCurrentAuthToken);
    }

    /**
     * Uses the user's language, falls back to the company's, and treats null or 1 as Portuguese.
     * Any other value becomes English, for example 2 → "en" with mLang 2. mLang stays 0 until a
     * login runs this.
     */
    private static void initLanguage() {
        User user = getLoggedUser();
        if (user != null) {
            Integer lang = user.getLang();
            if (lang == null)
                lang = EmpresaHelper.getLang();

            // 1 = português, 2 = inglês
            if (lang == null || lang == 1) {
                AppBase.getInstance().setLocale("pt");
                mLang = 1;
            } else {
                AppBase.getInstance().setLocale("en");
                mLang = 2;
            }
        }
    }

    public static int getLanguage() {
        return mLang;
    }

    public static int getModoExecucao() {
        User user = UserSession.getLoggedUser();
        return UserLoginStatusHelper.getModoExecucao(user);
    }

    /**
     * Visibility flags for the inspection action buttons; every flag defaults to false.
     */
    public static class UserButtonsPermission {
        public boolean approveButtonVisible;
        public boolean defecteButtonVisible;
        public boolean releaseButtonVisible;
        public boolean pendingButtonVisible;
        public boolean saveButtonVisible;

        /**
         * Mode 1 shows all four action buttons, mode 2 takes each of approve, defect and release
         * from its argument, and mode 3 shows only save. For example, mode 2 with approveVisible
         * false and the other two null gives approve hidden, defect and release shown, pending
         * shown and save hidden. Any other mode leaves everything false.
         */
        public UserButtonsPermission(int value, Boolean approveVisible, Boolean defecteVisible, Boolean releaseVisible) {
            switch (value) {
                case 1:
                    approveButtonVisible = true;
                    defecteButtonVisible = true;
                    releaseButtonVisible = true;
                    pendingButtonVisible = true;
                    saveButtonVisible = false;
                    break;
                case 2:
                    approveButtonVisible = approveVisible != null ? approveVisible : true;
                    defecteButtonVisible = defecteVisible != null ? defecteVisible : true;
                    releaseButtonVisible = releaseVisible != null ? releaseVisible : true;
                    pendingButtonVisible = true;
                    saveButtonVisible = false;
                    break;
                case 3:
                    approveButtonVisible = false;
                    defecteButtonVisible = false;
                    releaseButtonVisible = false;
                    pendingButtonVisible = false;
                    saveButtonVisible = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns null when the line id is not found. The user's setting wins, then the line and its
     * ancestors, then the company; a value of 0 defers to the next level.
     */
    public static UserButtonsPermission getButtonsPermissions(int linhaId) {
        UserButtonsPermission buttonsPermissions = null;
        Linha linhaMaster = Linha.findById(Linha.class, linhaId);
        if (linhaMaster != null) {
            User user = getLoggedUser();

            // 0 = permissão padrão, herdada do nível superior
            if (user != null && user.getPermissaoBotoes() != null && user.getPermissaoBotoes() != 0)
                buttonsPermissions = new UserButtonsPermission(user.getPermissaoBotoes(), user.isPermissaoBotaoAprovarHabilitado(), user.isPermissaoBotaoReprovarHabilitado(), user.isPermissaoBotaoLiberarHabilitado());

            Linha linha = linhaMaster;
            // Walks up the parent chain until a line with a non-zero setting is found. For
            // example, a line with 0 whose parent has 2 builds permissions from the parent's mode
            // 2. If a user permission already exists, the loop only climbs until it ends.
            do {
                if (buttonsPermissions == null && linha.getPermissaoBotoes() != null && linha.getPermissaoBotoes() != 0) {
                    buttonsPermissions = new UserButtonsPermission(linha.getPermissaoBotoes(), linha.isPermissaoBotaoAprovarHabilitado(), linha.isPermissaoBotaoReprovarHabilitado(), linha.isPermissaoBotaoLiberarHabilitado());
                } else {
                    linha = linha.linhaParent();
                }
            } while (linha != null && buttonsPermissions == null);

            // This fallback only checks the company value for null. A company value of 0 therefore
            // yields an object with every flag false.
            if (buttonsPermissions == null && EmpresaHelper.getPermissaoBotoes() != null) {
                buttonsPermissions = new UserButtonsPermission(EmpresaHelper.get().getPermissaoBotoes(), EmpresaHelper.get().isPermissaoBotaoAprovarHabilitado(), EmpresaHelper.get().isPermissaoBotaoReprovarHabilitado(), EmpresaHelper.get().isPermissaoBotaoLiberarHabilitado());
            }
        }
        return buttonsPermissions;
    }

    public static boolean isUserListProcessoRestricted() {
        User user = UserSession.getLoggedUser();
        return (user != null) ? user.isLimiteLinhaHabilitado() : false;
    }

    /**
     * Compares ids as ints. It returns false while the cache is null or empty, so
     * buildUserListProcessosAllowed must run first.
     */
    public static boolean hasPermissionToProcesso(Linha linha) {
        if(listProcessosAllowed != null && !listProcessosAllowed.isEmpty() && linha != null) {
            for (Linha linhaPermitted : UserSession.listProcessosAllowed) {
                if (linhaPermitted.getId().intValue() == linha.getId().intValue())
                    return true;
            }
        }
        return false;
    }

    public static Linha getCurrentProcesso() {
        return currentProcesso;
    }

    public static void setCurrentProcesso(Linha linha) {
        currentProcesso = linha;
    }

    /**
     * Loads the lines only when the cache is null or empty, so a user with no lines triggers a
     * reload on every call.
     */
    public static void buildUserListProcessosAllowed(){
        User loggedUser = getLoggedUser();
        if(loggedUser != null){
            if (listProcessosAllowed == null || listProcessosAllowed.isEmpty()) //Para não carregar toda vez a lista
                UserSession.listProcessosAllowed = loggedUser.linhas(); //Para não carregar toda vez a lista
        }
    }

    public static String getAuthToken() {
        return mCurrentAuthToken;
    }

    public static void setAuthToken(String authToken) {
        mCurrentAuthToken = authToken;
    }

    public static void setTesteHelper(TesteHelper value) {
        mTesteHelper = value;
    }

    public static TesteHelper getTesteHelper() {
        return mTesteHelper;
    }
}
