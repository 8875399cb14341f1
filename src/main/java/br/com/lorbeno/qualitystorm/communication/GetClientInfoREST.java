/*
 * Asks the "get_client_info" endpoint for the client's IP address as the server reports it. Every
 * failure path (no response, remote error or unreadable JSON) yields an empty ClientData rather
 * than null.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import org.json.JSONObject;

public class GetClientInfoREST {

    public GetClientInfoREST() {

    }

    public ClientData execute() {
        final String response = RESTApi.RESTBuilder.newBuilder()
                .uri("get_client_info")
                .build()
                .readString();

        if (response != null) {
            return syncClientInfoExecute(response);
        }
        return new ClientData();
    }

    private ClientData syncClientInfoExecute(final String json) {
        ClientData clientData = new ClientData();
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return clientData;
        }
        try {
            JSONObject object = parser.getJSONObject();
            clientData.ipAddress = object.isNull("ip_address") ? null : object.getString("ip_address");
        } catch (Exception e) {
            QLog.e(GetClientInfoREST.class, e);
        }
        return clientData;
    }

    /**
     * ipAddress stays null when the field is absent or null in the reply.
     */
    public static class ClientData {
        public String ipAddress;

        /**
         * Maps a null address to "", so callers always get a non-null string.
         */
        public String getIp() {
            return ipAddress != null ? ipAddress : "";
        }
    }
}
