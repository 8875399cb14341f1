/*
 * Pushes session tags to the Clarity SDK: setTags sends the host from AppPreferences and the
 * session and token from FirebaseHelper, guarded by CLARITY_ENABLED. Because that flag is declared
 * false, setTags makes no Clarity calls, and init has an empty body.
 */
package br.com.lorbeno.qualitystorm.helpers;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;

import com.microsoft.clarity.Clarity;

public class ClarityHelper {

    private static final boolean CLARITY_ENABLED = false;

    private static final String CLARITY_ID = "CLARITY_PROJECT_ID";

    public static void init() {
    }

    public static void setTags(){
        if(CLARITY_ENABLED){
            setCustomTags(LoginHelper.getUser());
        }
    }

    private static void setCustomTags(User user) {
        final String baseUrlAndUserId = FirebaseHelper.getBaseUrlAndUserId();
        Clarity.setCustomTag("Host", AppPreferences.getHost());
        Clarity.setCustomTag("Session", baseUrlAndUserId);
        Clarity.setCustomTag("FirebaseToken", FirebaseHelper.getToken());
    }
}
