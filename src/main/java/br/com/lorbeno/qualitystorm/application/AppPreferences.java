/*
 * Reads and writes the app's settings in the default SharedPreferences of the AppBase instance,
 * taking every key and default value from string resources. Numeric settings are stored as strings
 * and parsed on read. Several getters recover from a failed parse: they write the resource default
 * back, log through QLog, and call themselves again so the second read returns that default. The
 * port and URL scheme are derived from the SSL flag. Every write goes through the three
 * setPreferenceAs* helpers, which commit synchronously and then pass the key and value to
 * FirebaseHelper.Analytics.setUserProperty.
 */
package br.com.lorbeno.qualitystorm.application;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;

/**
 * Holds only static methods and constants with no cached state, so each call fetches the
 * preferences again and sees the latest committed value.
 */
public class AppPreferences {

    //preferences
    public static final String PREF_USER = "login.user";
    /**
     * setPreferenceAsString compares the key against this one and skips the analytics call only
     * for it; the long and boolean writers have no such check.
     */
    public static final String PREF_PASSWORD = "login.password";
    public static final String PREF_REMEMBER_CHECKED = "login.is_remember_checked";

    /**
     * Values meant for getImageGaleryMode and setImageGaleryMode; the stored setting is a string,
     * and any parseable number is returned as is.
     */
    public static final int IMAGE_GALERY_MODE_TABLE = 0;
    public static final int IMAGE_GALERY_MODE_LINE = 1;

    /**
     * Returns the stored host without a scheme; getHttpProtocol supplies the scheme and
     * getUrlRESTServer appends the port.
     */
    public static String getHost() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_url_key), AppBase.getInstance().getString(R.string.settings_url_default));
    }

    /**
     * Normalises the port against the SSL flag. Stored "80" with SSL on gives 443, stored "443"
     * with SSL off gives 80, and an empty string gives 443 or 80 by the flag. Any other value,
     * such as "8080", is parsed and returned unchanged.
     */
    public static int getPort() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        String portStr = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_port_key), AppBase.getInstance().getString(R.string.settings_port_default));

        // isSSLEnabled reads the preferences again in each branch rather than once, so a
        // concurrent flag change can be seen partway through.
        if (portStr.equals("80") && isSSLEnabled()){
            portStr = "443";
        }else if (portStr.equals("443") && !isSSLEnabled()){
            portStr = "80";
        }else if (portStr.isEmpty()){
            portStr = isSSLEnabled() ? "443" : "80";
        }

        return Integer.parseInt(portStr);
    }

    /**
     * Kept as a string because getPort reads this key with getString.
     */
    public static void setPort(int port) {
        setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_port_key), Integer.toString(port));
    }

    /**
     * Parses the stored timeout. If reading or parsing throws, the catch writes the resource
     * default to the key and recurses, so the next call parses the default just stored.
     */
    public static int getNetworkTimeout() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        Integer result = null;
        try{
            String strValue = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_network_timeout_key), AppBase.getInstance().getString(R.string.settings_network_timeout_default));
            result = Integer.parseInt(strValue);

        }catch (Exception ex) {
            String strValue = AppBase.getInstance().getString(R.string.settings_network_timeout_default);
            setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_network_timeout_key), strValue);
            QLog.e(AppPreferences.class, ex);
            QLog.d(AppPreferences.class, "Restoring default network timeout value=" + strValue);
            return getNetworkTimeout();
        }

        return result;
    }

    /**
     * Stores the number unconverted; getNetworkTimeout parses it back with no unit change.
     */
    public static void setNetworkTimeout(int seconds) {
        setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_network_timeout_key), Integer.toString(seconds));
    }

    /**
     * Uses the same parse, restore-default and recurse steps as getNetworkTimeout, but with the
     * connect-timeout key.
     */
    public static int getConnectTimeout() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        Integer result = null;
        try{
            String strValue = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_connect_timeout_key), AppBase.getInstance().getString(R.string.settings_connect_timeout_default));
            result = Integer.parseInt(strValue);

        }catch (Exception ex) {
            String strValue = AppBase.getInstance().getString(R.string.settings_connect_timeout_default);
            setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_connect_timeout_key), strValue);
            QLog.e(AppPreferences.class, ex);
            QLog.d(AppPreferences.class, "Restoring default connection timeout value=" + strValue);
            return getConnectTimeout();
        }

        return result;
    }

    /**
     * Writes the key that getConnectTimeout reads, stored as a string.
     */
    public static void setConnectionTimeout(int seconds) {
        setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_connect_timeout_key), Integer.toString(seconds));
    }

    /**
     * Reads the key and default named maxitemsontransaction and uses the same recovery as the
     * timeout getters.
     */
    public static int getMaxBlocksForRemoteUpdating() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        Integer result = null;
        try{
            String strValue = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_key), AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_default));
            result = Integer.parseInt(strValue);

        }catch (Exception ex) {
            String strValue = AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_default);
            setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_key), strValue);
            QLog.e(AppPreferences.class, ex);
            QLog.d(AppPreferences.class, "Restoring default max blocks=" + strValue);
            return getMaxBlocksForRemoteUpdating();
        }

        return result;
    }

    /**
     * Same read, restore and recurse sequence as the method above, on the same key, with a
     * different log message.
     */
    public static int getMaxTransactionItemsForRemoteUpdating() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        Integer result = null;
        try{
            String strValue = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_key), AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_default));
            result = Integer.parseInt(strValue);

        }catch (Exception ex) {
            String strValue = AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_default);
            setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_databasestoring_maxitemsontransaction_key), strValue);
            QLog.e(AppPreferences.class, ex);
            QLog.d(AppPreferences.class, "Restoring default max transaction items=" + strValue);
            return getMaxTransactionItemsForRemoteUpdating();
        }

        return result;
    }

    /**
     * Returns a boxed Boolean; the default is the resource string parsed with
     * Boolean.parseBoolean, so anything other than "true" (ignoring case) counts as false.
     */
    public static Boolean isHttpSslAutoEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        boolean defaultValue = Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_protocoldiscover_default));
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_protocoldiscover_key), defaultValue);
    }

    public static void setHttpSslAutoEnabled(boolean enabled) {
        setPreferenceAsBoolean(AppBase.getInstance().getString(R.string.settings_protocoldiscover_key), enabled);
        if (enabled) {
            setSSLEnabled(false);
        }
    }

    /**
     * Joins host and normalised port, for example a stored host with SSL on and port "80" becomes
     * "host:443". The scheme is not included.
     */
    public static String getUrlRESTServer() {
        return getHost() + ":" + getPort();
    }

    /**
     * The flag that getPort and getHttpProtocol both depend on; the default comes from a resource
     * string parsed as a boolean.
     */
    public static boolean isSSLEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_ssl_key), Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_ssl_default)));
    }

    public static void setSSLEnabled(boolean enabled) {
        setPreferenceAsBoolean(AppBase.getInstance().getString(R.string.settings_ssl_key), enabled);
    }

    /**
     * Prefix to put before getUrlRESTServer when building a full address.
     */
    public static String getHttpProtocol() {
        return isSSLEnabled() ? "https://" : "http://";
    }

    public static boolean isDatabaseSyncEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_auto_key), Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_auto_default)));
    }

    public static void setDatabaseSyncEnabled(boolean enabled) {
        setPreferenceAsBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_auto_key), enabled);
    }

    /**
     * The setting is read here only; no setter exists in this class.
     */
    public static boolean isDatabaseSyncRemoteCheckingEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_remotechecking_key), Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_remotechecking_default)));
    }

    public static boolean isSyncDisabledItems() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_deleteditems_key), Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_databasesync_deleteditems_default)));
    }

    /**
     * This getter has no recovery step, so a non-numeric stored string raises
     * NumberFormatException to the caller.
     */
    public static int getDatabaseSyncRetentionsDaysAfterDone() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return Integer.parseInt(sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_databaseretention_days_key), AppBase.getInstance().getString(R.string.settings_databaseretention_days_default)));
    }

    /**
     * The setting is stored in minutes and returned in milliseconds: a stored "15" gives 15 * 60 *
     * 1000 = 900000. A parse failure restores the default and recurses, like the timeout getters.
     */
    public static int getSyncIntervalInMillis() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        Integer result = null;
        try{
            String strValue = sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_databasesync_delay_key), AppBase.getInstance().getString(R.string.settings_databasesync_delay_default));
            result = Integer.parseInt(strValue) * 60 * 1000;

        }catch (Exception ex){
            String strValue = AppBase.getInstance().getString(R.string.settings_databasesync_delay_default);
            setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_databasesync_delay_key), strValue);
            QLog.e(AppPreferences.class, ex);
            QLog.d(AppPreferences.class, "Restoring default sync interval time=" + strValue);
            return getSyncIntervalInMillis();
        }

        return result;
    }

    /**
     * Despite the name, the argument is minutes and is stored unconverted; getSyncIntervalInMillis
     * does the conversion to milliseconds.
     */
    public static void setSyncIntervalInMillis(int timeInMinutes) {
        setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_databasesync_delay_key), Integer.toString(timeInMinutes));
    }

    /**
     * Parsed directly with no fallback, so an unparseable stored value throws to the caller.
     */
    public static int getCameraPictureQuality() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return Integer.parseInt(sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_camera_image_quality_key), AppBase.getInstance().getString(R.string.settings_camera_image_quality_default)));
    }

    /**
     * Boxed result; the default is the parsed resource string.
     */
    public static Boolean isCameraNativeEnabled() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        boolean defaultValue = Boolean.parseBoolean(AppBase.getInstance().getString(R.string.settings_camera_native_default));
        return sharedPreferences.getBoolean(AppBase.getInstance().getString(R.string.settings_camera_native_key), defaultValue);
    }


    /**
     * Returns the stored number for comparison with IMAGE_GALERY_MODE_TABLE or
     * IMAGE_GALERY_MODE_LINE; there is no fallback on a parse failure.
     */
    public static int getImageGaleryMode() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return Integer.parseInt(sharedPreferences.getString(AppBase.getInstance().getString(R.string.settings_camera_galery_mode_key), AppBase.getInstance().getString(R.string.settings_camera_galery_mode_default)));
    }

    /**
     * Stored as a string because getImageGaleryMode reads it with getString.
     */
    public static void setImageGaleryMode(int galeryMode) {
        setPreferenceAsString(AppBase.getInstance().getString(R.string.settings_camera_galery_mode_key), Integer.toString(galeryMode));
    }

    public static String getPreferenceAsString(String key, String default_value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getString(key, default_value);
    }

    /**
     * A missing key gives null from getString and returns default_value. An unparseable string
     * prints the stack trace and also returns default_value, so "abc" gives the default.
     */
    public static Integer getPreferenceAsNumber(String key, Integer default_value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        Integer result = null;
        String strValue = sharedPreferences.getString(key, null);
        if (strValue != null) {
            try {
                result = Integer.parseInt(strValue);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return result != null ? result : default_value;
    }

    /**
     * Returns default_value when the key is absent.
     */
    public static Boolean getPreferenceAsBoolean(String key, Boolean default_value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());
        return sharedPreferences.getBoolean(key, default_value);
    }

    /**
     * commit writes synchronously and its boolean result is ignored. The key and value go to
     * analytics only after the local write, and never for PREF_PASSWORD.
     */
    public static void setPreferenceAsString(String key, String value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.commit();

        if (!PREF_PASSWORD.equals(key)) {
            FirebaseHelper.Analytics.setUserProperty(key, value);
        }
    }

    /**
     * Same commit-then-analytics order as setPreferenceAsString, but with no password exclusion.
     */
    public static void setPreferenceAsLong(String key, long value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.commit();

        FirebaseHelper.Analytics.setUserProperty(key, value);
    }

    /**
     * Used by the SSL, protocol-discovery and sync-flag setters. Each write is also sent to
     * analytics as a user property.
     */
    public static void setPreferenceAsBoolean(String key, Boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppBase.getInstance());

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.commit();

        FirebaseHelper.Analytics.setUserProperty(key, value);
    }
}
