/*
 * Reads the server version from "get_version" and checks it against a minimum for fast login. The
 * builder is told to ignore HTTP 404. A non-null response is mapped onto WebVersion through
 * JsonUtils; a parse failure is logged and null is returned.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.HttpURLConnection;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

public class GetVersionREST {

    /**
     * Minimum version, compared component by component from left to right.
     */
    public static int[] MIN_VERSION_FOR_FEATURE_FAST_LOGIN = {1, 9, 3, 50, 251};

    public static GetVersionREST.WebVersion execute() {

        String response = RESTApi.RESTBuilder.newBuilder()
                .ignoreHttpErrorCodes(HttpURLConnection.HTTP_NOT_FOUND)
                .uri("get_version")
                .build().readString();

        if (response != null) {

            try {

                return JsonUtils.readAsObject(response, GetVersionREST.WebVersion.class);

            } catch (Exception ex) {
                QLog.e(GetVersionREST.class, ex);
            }
        }

        return null;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class WebVersion {

        @JsonProperty("version")
        private String version;

        /**
         * Strips "v", splits on dots and returns the first strict difference, so an exact match
         * gives false. Example: "v1.9.4" has 1=1, 9=9 and 3<4, so it returns true. A non-numeric
         * or missing component throws, is logged and skipped, and the loop goes on.
         */
        public boolean supportFastLogin() {

            if (version == null) {
                return false;
            }

            String[] webVersion = version.replace("v", "").split("[.]");

            for (int i = 0; i < MIN_VERSION_FOR_FEATURE_FAST_LOGIN.length; i++) {
                try {

                    Integer iVal = Integer.parseInt(webVersion[i]);

                    if (MIN_VERSION_FOR_FEATURE_FAST_LOGIN[i] < iVal) {
                        return true;
                    }
                    if (MIN_VERSION_FOR_FEATURE_FAST_LOGIN[i] > iVal) {
                        return false;
                    }

                } catch (Exception ex) {
                    QLog.e(GetVersionREST.class, ex);
                }
            }

            return false;
        }

    }
}
