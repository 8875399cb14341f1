/*
 * Classifies a raw server response by its first character and parses it once, in the constructor,
 * into a JSONObject, a JSONArray, a generic not-found object for HTML, or the plain string.
 * Parsing sets hasRemoteError, isWellFormatted, the error code and the description, which the
 * getters only read afterwards. Callers check the flags and isJSONObject or isJSONArray first,
 * since the typed getters return null on a type mismatch.
 */
package br.com.lorbeno.qualitystorm.communication.base;

import br.com.lorbeno.qualitystorm.exceptions.QLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONParser {

    public static final int E_OBJECT_NOT_FOUND = -1;

    public static final int E_REQUEST_MISSING = -2;

    public static final int E_CREATING = -3;

    public static final int E_SERVICE_NOT_FOUND = -404;

    public static final int E_VERSAO_IS_NULL = -100;

    public static final int E_FOTO_1_BYTE = -101;

    public static final int E_FOTO_FILE_ERROR = -102;

    public static final int E_CANT_CHANGE_STATUS = -103;

    public static final int E_UNKNOWN_ERROR = -1000;

    private Object mData;
    private String mMessage;
    private boolean hasRemoteError;
    private boolean isWellFormatted;
    private String mErrorDescription;
    private int mErrorCode;

    /**
     * Parsed in place of an HTML reply, so getJSONObject still yields an object carrying error
     * -404.
     */
    private final static String GENERIC_JSON_ERROR = "{\"error\"=-404, \"descricao\"=\"Service not found\"}";

    public JSONParser(String response)
    {
        this.mMessage = response;


        // A null response throws on startsWith inside parseJson and lands in its catch, leaving
        // both flags reporting failure and the data null.
        parseJson();
    }

    private void parseJson()
    {
        // Starting pessimistic means an exception before a branch finishes reports an error; each
        // branch then sets hasRemoteError explicitly.
        hasRemoteError = true;
        isWellFormatted = true;

        try {
           if (mMessage.startsWith("{"))
           {
               JSONObject json = new JSONObject(mMessage);

               mData = json;

               // Any of three cases marks an error: a non-null error field, any exception key, or
               // httpErrorCode 401. For example, {"httpErrorCode":401} gives code -1 and an empty
               // description.
               hasRemoteError = json.isNull("error") == false || json.has("exception") || (json.has("httpErrorCode") && json.getInt("httpErrorCode") == 401);

               if (hasRemoteError)
               {
                   mErrorCode = json.isNull("error") ? -1 : json.getInt("error");
                   mErrorDescription = json.isNull("descricao") ? "" : json.getString("descricao");

                   QLog.d(JSONParser.class, "Remote Error=" + toString());
               }
           }
           else if (mMessage.startsWith("["))
           {
               // Rewriting [null] to [] yields an empty array, and toString then returns the
               // rewritten text.
               if (mMessage.equals("[null]")) {
                   mMessage = "[]";
               }

               mData = new JSONArray(mMessage);

               hasRemoteError = false;
           }
           else if (mMessage.startsWith("<"))
           {
               /*
                * Respostas HTML (ex.: pagina de erro do servidor) sao tratadas
                * como servico nao encontrado.
                */

               mData = new JSONObject(GENERIC_JSON_ERROR);

               mErrorCode = E_SERVICE_NOT_FOUND;
               mErrorDescription = "Service not found";

               hasRemoteError = true;
               isWellFormatted = false;
           }
           else
           {
               // Text that is neither JSON nor HTML is kept as a String and not counted as an
               // error, so both typed getters return null.
               mData = mMessage;

               isWellFormatted = false;
               hasRemoteError = false;
           }
        }
        catch (Exception e) {
            // If getInt or getString fails after mData was assigned, the object stays available
            // even though the flags report failure.
            isWellFormatted = false;
            hasRemoteError = true;

            QLog.e(JSONParser.class, e);
        }
    }

    public boolean isWellFormatted()
    {
        return isWellFormatted;
    }

    public boolean hasRemoteError()
    {
        return hasRemoteError;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public boolean isJSONArray()
    {
        return (mData instanceof JSONArray);
    }

    public boolean isJSONObject()
    {
        return (mData instanceof JSONObject);
    }

    public JSONObject getJSONObject()
    {
        if (isJSONObject()) {
            return ((JSONObject)mData);
        }
        else {
            return null;
        }
    }

    public JSONArray getJSONArray()
    {
        if (isJSONArray()) {
            return ((JSONArray)mData);
        }
        else {
            return null;
        }
    }

    public Object getData()
    {
        return mData;
    }

    @Override public String toString() {
        return mMessage;
    }
}
