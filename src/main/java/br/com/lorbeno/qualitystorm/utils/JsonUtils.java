/*
 * Converts between app objects and JSON in two ways: ORM entities become org.json objects and
 * arrays built key by key from their content values, and other objects go through one shared
 * Jackson ObjectMapper. The append helpers put a value into an existing JSONObject and return that
 * same object so calls can chain. Write helpers log their errors and give null or partial output,
 * while the Jackson read helpers throw JsonProcessingException to the caller.
 */
package br.com.lorbeno.qualitystorm.utils;

import android.content.ContentValues;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * A single mapper is configured once in the static block and never reconfigured, so every call
     * shares it.
     */
    private static ObjectMapper objectMapper;

    static {
        objectMapper =  new ObjectMapper();
        // Reading is tolerant: unknown JSON fields are skipped, property names match regardless of
        // case, and absent creator parameters do not fail.
        objectMapper
                .configure(DeserializationFeature.FAIL_ON_MISSING_CREATOR_PROPERTIES, false)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
    }

    /**
     * Null values are left out, so the key is absent rather than JSON null. A key whose put throws
     * is logged and skipped while the remaining keys are still written.
     */
    public static JSONObject toJson(ORMEntity object) {
        JSONObject json = new JSONObject();
        ContentValues values = object.getORMContentValues();
        for(String key : values.keySet()) {
            try {
                Object v = values.get(key);
                if(v != null) {
                    if(v instanceof String) {
                        // Every "&" in a string value becomes a space, e.g. "A&B" is written as "A
                        // B".
                        v = ((String)v).replace("&", " ");
                        json.put(key, v.toString());
                    }  else {
                        json.put(key, v);
                    }
                }
            } catch(Exception e) {
                QLog.e(JsonUtils.class, e);
            }
        }
        return json;
    }

    /**
     * Each element contributes whatever its own toJson returns.
     */
    public static <T extends ORMEntity> JSONArray toJsonArray(List<T> collection) {
        JSONArray result = new JSONArray();
        for (T o : collection) {
            result.put(o.toJson());
        }
        return result;
    }

    /**
     * Invalid or null input yields an empty array instead of an exception.
     */
    public static JSONArray toJsonArray(String jsonString) {
        try{
            return new JSONArray(jsonString);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * ORM entities in the list are converted with toJson above, and other elements are stored as
     * given.
     */
    public static <T> JSONObject appendList(JSONObject result, String key, List<T> value) {
        JSONArray values = new JSONArray();
        for(T t : value) {
            if(t instanceof ORMEntity) {
                values.put(JsonUtils.toJson((ORMEntity)t));
            } else {
                values.put(t);
            }
        }
        try{
            result.put(key, values);
        } catch (Exception e){
            QLog.e(JsonUtils.class, e);
        }
        return result;
    }

    public static <T extends ORMEntity> JSONObject appendJSONArray(JSONObject result, String key, JSONArray value) {
        try{
            result.put(key, value);
        } catch (Exception e){
            QLog.e(JsonUtils.class, e);
        }
        return result;
    }

    public static <T extends ORMEntity> JSONObject appendJSONObject(JSONObject result, String key, JSONObject value) {
        try{
            result.put(key, value);
        } catch (Exception e){
            QLog.e(JsonUtils.class, e);
        }
        return result;
    }

    /**
     * Reads the value as a string, then parses it into the requested boxed type; e.g. {"n":42}
     * with Integer.class gives 42. A missing key, an empty string or an unsupported class such as
     * Boolean gives null. A non-numeric string for a numeric class throws NumberFormatException.
     */
    public static Object getValue(Class _class, JSONObject json, String key) throws JSONException {
        if (json.has(key)) {
            Object result = json.getString(key);
            if (!TextUtils.isEmpty(result.toString())) {
                if (_class == Byte.class) {
                    return Byte.parseByte(result.toString());
                } else if(_class == Integer.class) {
                    return Integer.parseInt(result.toString());
                } else if(_class == Short.class) {
                    return Short.parseShort(result.toString());
                } else if(_class == Long.class) {
                    return Long.parseLong(result.toString());
                } else if(_class == String.class) {
                    return result.toString();
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public static String writeAsString(Object object) {
        String json = null;
        try {
            json = objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            QLog.e(JsonUtils.class, e);
        }
        return  json;
    }

    public static <T> List<T> readAsList(String json, Class<T> targetClass) throws JsonProcessingException {
        final TypeFactory typeFactory = objectMapper.getTypeFactory();
        return (List<T>) objectMapper.readValue(json, typeFactory.constructCollectionType(List.class, targetClass));
    }

    public static int[] readAsIntArray(String json) throws JsonProcessingException {
        return objectMapper.readValue(json, int[].class);
    }

    public static <T> T readAsObject(String json, Class<T> targetClass) throws JsonProcessingException {
        return objectMapper.readValue(json, targetClass);
    }

    /**
     * Wraps the object in a one-element list so the output is a JSON array, the shape
     * readSingleObjectAsList expects.
     */
    public static String writeSingleObjectAsList(Object object) {
        List<Object> objects = new LinkedList<>();
        objects.add(object);
        String result = null;
        try {
            result = objectMapper.writeValueAsString(objects);
        } catch (JsonProcessingException e) {
            QLog.e(JsonUtils.class, e);
        }
        return result;
    }

    /**
     * Returns the first element, or null for an empty array, and any later elements are ignored.
     */
    public static <T> T readSingleObjectAsList(String json, Class<T> targetClass) throws JsonProcessingException {
        final List<T> objects = readAsList(json, targetClass);
        if(!objects.isEmpty())
            return objects.get(0);
        else
            return null;
    }
}
