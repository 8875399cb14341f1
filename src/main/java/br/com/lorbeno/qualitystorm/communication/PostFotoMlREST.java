/*
 * Sends a photo to an image-solving endpoint and stores the returned result. syncFotoMlCall walks
 * from the photo to its result item, test item and item under test, returning null with a warning
 * when any is missing, then posts the parameters and an image stream. syncFotoMlExecute parses the
 * reply into a new MlFoto. processMlFoto saves that MlFoto and each detected object, and
 * processRti writes the chosen option back to the result item and may feed the returned text to
 * the item's input validator. mFoto carries the photo from the request to the parsing step.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.MlFoto;
import br.com.lorbeno.qualitystorm.database.entities.MlFotoObject;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFotoMlREST {

    /**
     * Set on each syncFotoMlCall and read by syncFotoMlExecute for the timestamp, local id and
     * result item.
     */
    private Foto mFoto;

    public MlFoto syncFotoMlCall(Foto foto) {
        mFoto = foto;
        List<RESTParam> urlParams = new ArrayList<>();
        ResultadoTesteItem resultadoTesteItem = foto.resultadoTesteItem();
        if (resultadoTesteItem == null) {
            QLog.w(PostFotoMlREST.class, "Resultado de Teste Item não encontrado em Foto.");
            return null;
        }
        TesteItem testeItem = resultadoTesteItem.testeItem();
        if (testeItem == null) {
            QLog.w(PostFotoMlREST.class, "Teste Item não encontrado em Foto.");
            return null;
        }
        ItemTeste itemTeste = testeItem.itemTeste();
        if (itemTeste == null) {
            QLog.w(PostFotoMlREST.class, "Item de Teste não encontrado em Foto.");
            return null;
        }
        if (foto.getUserId() != null) {
            // user_id is added only when the photo has a user.
            urlParams.add(new RESTParam("user_id", Integer.toString(foto.getUserId())));
        }
        urlParams.add(new RESTParam("item_teste_id", String.valueOf(itemTeste.getId())));
        urlParams.add(new RESTParam("foto_ft", String.valueOf(foto.getFieldTimestamp())));
        // These five parameters are sent with the fixed values shown, not read from the photo.
        urlParams.add(new RESTParam("source", String.valueOf(1)));
        urlParams.add(new RESTParam("flash_status", String.valueOf(0)));
        urlParams.add(new RESTParam("res_x", String.valueOf(800)));
        urlParams.add(new RESTParam("res_y", String.valueOf(600)));
        urlParams.add(new RESTParam("camera_type", String.valueOf(1)));

        // Only a photo without an id sends its bitmap; a photo that already has an id sends a
        // stream of one zero byte.
        InputStream inputStream = foto.getId() == null ? foto.getBitmapInputStream()
                : new ByteArrayInputStream(new byte[1]);
        // rti_id falls back to 0 when the result item has no id. The path already names solve.json
        // and carries a query, and appendJsonSufixOnUri(false) is set with it.
        String response = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri(String.format("api/ml/v1/solve-image/%s/solve.json?rti_id=%s", itemTeste.getId(),
                        resultadoTesteItem.getId() != null ? resultadoTesteItem.getId() : 0))
                .appendJsonSufixOnUri(false)
                .formParamsBody(urlParams)
                .gzip(false)
                .multipartInputStream(inputStream)
                .ignoreHttpErrorCodes(HttpURLConnection.HTTP_UNAUTHORIZED,
                        HttpURLConnection.HTTP_NOT_FOUND,
                        HttpURLConnection.HTTP_FORBIDDEN,
                        HttpURLConnection.HTTP_CLIENT_TIMEOUT,
                        429,
                        HttpURLConnection.HTTP_INTERNAL_ERROR,
                        HttpURLConnection.HTTP_BAD_GATEWAY)
                .build().readString();
        return response != null ? this.syncFotoMlExecute(response) : null;
    }

    private MlFoto syncFotoMlExecute(String response) {
        JSONParser jsonParser = new JSONParser(response);
        if (jsonParser.hasRemoteError()) {
            // TIP: QUE FAZER EM CASOS DE ERROS? Talvez continuar enviando...
            return null;
        }
        // The photo's timestamp and local id are copied before parsing, so the returned MlFoto is
        // linked to the photo even if parsing fails.
        MlFoto mlFoto = new MlFoto();
        mlFoto.setFotoFt(mFoto.getFieldTimestamp());
        mlFoto.setFotoLocalId(mFoto.getLocalId());
        try {
            JSONObject getResponse = jsonParser.getJSONObject();
            this.processMlFoto(getResponse, mlFoto, mFoto.resultadoTesteItem());
        } catch (Exception ex) {
            // Errors are logged and the MlFoto is still returned, possibly never inserted.
            QLog.e(PostFotoMlREST.class, ex);
        }
        return mlFoto;
    }

    private void processMlFoto(JSONObject getResponse, MlFoto mlFoto, ResultadoTesteItem resultadoTesteItem) throws JSONException {
        // The result may be nested under "ml_foto" or be the top-level object itself.
        JSONObject mlFotoObj = getResponse.has("ml_foto") ? getResponse.getJSONObject("ml_foto") : getResponse;
        // Kept in a local variable because processRti needs it after the objects are stored.
        Integer opcaoResultadoId = mlFotoObj.isNull("opcao_resultado_id") ? null : mlFotoObj.getInt("opcao_resultado_id");
        mlFoto.setMlArtifactId(mlFotoObj.isNull("ml_artifact_id") ? null : (mlFotoObj.getInt("ml_artifact_id")));
        mlFoto.setItemTesteId(mlFotoObj.isNull("item_teste_id") ? null : (mlFotoObj.getInt("item_teste_id")));
        mlFoto.setFieldTimestamp(mlFotoObj.isNull("field_timestamp") ? null : (mlFotoObj.getLong("field_timestamp")));
        mlFoto.setResultado(mlFotoObj.isNull("resultado") ? null : mlFotoObj.getString("resultado"));
        mlFoto.setOpcaoResultadoId(opcaoResultadoId);
        mlFoto.setSource(mlFotoObj.isNull("source") ? null : (mlFotoObj.getInt("source")));
        mlFoto.setFlashStatus(mlFotoObj.isNull("flash_status") ? null : (mlFotoObj.getInt("flash_status")));
        mlFoto.setCameraType(mlFotoObj.isNull("camera_type") ? null : (mlFotoObj.getInt("camera_type")));
        mlFoto.setResX(mlFotoObj.isNull("res_x") ? null : (mlFotoObj.getInt("res_x")));
        mlFoto.setResY(mlFotoObj.isNull("res_y") ? null : (mlFotoObj.getInt("res_y")));
        // ml_artifact is read with getJSONObject, so if it is absent an exception is thrown before
        // anything is inserted.
        JSONObject mlArtifactObj = mlFotoObj.getJSONObject("ml_artifact");
        mlFoto.setModelType(mlArtifactObj.isNull("model_type") ? null : mlArtifactObj.getString("model_type"));
        mlFoto.setModelName(mlArtifactObj.isNull("model_name") ? null : mlArtifactObj.getString("model_name"));
        mlFoto.setModelVersion(mlArtifactObj.isNull("model_version") ? null : mlArtifactObj.getString("model_version"));
        mlFoto.setModelHandler(mlArtifactObj.isNull("model_handler") ? null : mlArtifactObj.getString("model_handler"));
        // Inserted before the loop because each object takes mlFoto.getLocalId() as its parent
        // link.
        mlFoto.insertOnlyData();
        JSONArray mlFotoObjectsList = mlFotoObj.isNull("ml_foto_objects") ? null : (mlFotoObj.getJSONArray("ml_foto_objects"));
        // A null ml_foto_objects leaves the loop with no iterations.
        for (int i = 0; mlFotoObjectsList != null && i < mlFotoObjectsList.length(); i++) {
            JSONObject mlFotoObjectObj = mlFotoObjectsList.getJSONObject(i);
            MlFotoObject mlFotoObject = new MlFotoObject();
            // Coordinates and confidence are read as strings and parsed with Float.parseFloat; a
            // value that does not parse throws, ending the loop and skipping processRti.
            mlFotoObject.setX1(mlFotoObjectObj.isNull("x1") ? null : Float.parseFloat(mlFotoObjectObj.getString("x1")));
            mlFotoObject.setY1(mlFotoObjectObj.isNull("y1") ? null : Float.parseFloat(mlFotoObjectObj.getString("y1")));
            mlFotoObject.setX2(mlFotoObjectObj.isNull("x2") ? null : Float.parseFloat(mlFotoObjectObj.getString("x2")));
            mlFotoObject.setY2(mlFotoObjectObj.isNull("y2") ? null : Float.parseFloat(mlFotoObjectObj.getString("y2")));
            mlFotoObject.setConfidence(mlFotoObjectObj.isNull("confidence") ? null : Float.parseFloat(mlFotoObjectObj.getString("confidence")));
            mlFotoObject.setOpcaoResultadoId(mlFotoObjectObj.isNull("opcao_resultado_id") ? null : (mlFotoObjectObj.getInt("opcao_resultado_id")));
            mlFotoObject.setResultado(mlFotoObjectObj.isNull("resultado") ? null : (mlFotoObjectObj.getString("resultado")));
            mlFotoObject.setMlArtifactId(mlFotoObjectObj.isNull("ml_artifact_id") ? null : (mlFotoObjectObj.getInt("ml_artifact_id")));
            mlFotoObject.setMlFotoId(mlFotoObjectObj.isNull("ml_foto_id") ? null : (mlFotoObjectObj.getInt("ml_foto_id")));
            mlFotoObject.setResultLabel(mlFotoObjectObj.isNull("result_label") ? null : mlFotoObjectObj.getString("result_label"));
            mlFotoObject.setMlFotoLocalId(mlFoto.getLocalId());
            mlFotoObject.insertOnlyData();
        }
        // rti is optional; without it only the option id and status are applied.
        JSONObject rtiObj = getResponse.has("rti") ? getResponse.getJSONObject("rti") : null;
        this.processRti(rtiObj, resultadoTesteItem, opcaoResultadoId);
    }

    /**
     * Stores the option id and its decimal text as the result, e.g. 17 becomes "17". The status is
     * preset only when that option exists locally. The item is saved before the validator runs.
     */
    private void processRti(JSONObject rti, ResultadoTesteItem resultadoTesteItem, Integer opcaoResultadoId) throws JSONException {
        resultadoTesteItem.setOpcaoResultadoId(opcaoResultadoId);
        resultadoTesteItem.setResultado(Integer.toString(opcaoResultadoId));

        OpcaoResultado opcaoResultado = OpcaoResultado.findById(OpcaoResultado.class, opcaoResultadoId);
        if (opcaoResultado != null) {
            resultadoTesteItem.presetStatusByOpcaoResultado(opcaoResultado);
        }

        resultadoTesteItem.updateOnlyData();

        if (rti != null) {
            String resultado = rti.isNull("resultado") ? null : rti.getString("resultado");
            String resultadoExtra = rti.isNull("resultado_extra") ? null : rti.getString("resultado_extra");

            // The validator is called only when the test item, its validator and the rti resultado
            // all exist.
            if ((resultadoTesteItem.testeItem() == null)
                    || (resultadoTesteItem.testeItem().getInputValidator() == null)
                    || (resultado == null)) {
                return;
            }

            resultadoTesteItem.testeItem().getInputValidator().parse(resultado, resultadoExtra, opcaoResultadoId);
        }
    }
}
