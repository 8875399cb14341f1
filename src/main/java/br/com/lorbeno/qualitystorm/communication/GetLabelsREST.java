/*
 * Downloads the label catalogue from the get_labels endpoint and mirrors it into the local Label
 * and LabelTexto tables. execute sends the request, and syncLabelsExecute walks the returned
 * array. It inserts or updates each label and hands the label's nested texts to updateLabelTexto.
 * It then hard-deletes every local label whose id was not in the response. A stored label is
 * rewritten only when its id or timestamps differ from the response, or when forceUpdate is set.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Label;
import br.com.lorbeno.qualitystorm.database.entities.LabelTexto;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetLabelsREST {

    /**
     * Returns false when the request yields no body, otherwise the result of the sync.
     * with_disabled is sent only when the preference is on; when it is off the parameter is left
     * out rather than sent as false.
     */
    public boolean execute(boolean forceUpdate) {
        ArrayList<RESTParam> params = new ArrayList<>();

        boolean withDisabled = AppPreferences.isSyncDisabledItems();
        if (withDisabled) {
            params.add(new RESTParam("with_disabled", Boolean.toString(withDisabled)));
        }

        String content = RESTApi.RESTBuilder.newBuilder()
                .uri("get_labels")
                .formParamsBody(params)
                .build().readString();
        return (content != null) ? syncLabelsExecute(content, forceUpdate) : false;
    }

    private boolean syncLabelsExecute(String content, boolean forceUpdate) {
        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError()) return false;

        // Each record overwrites ret, so the final value reflects the last record handled. An
        // empty array starts it at true, so a response with no labels still counts as success.
        boolean ret = false;
        List<Integer> listOfReceivedIds = null;
        try {
            JSONArray jArray = parser.getJSONArray();

            int numberOfRecords = jArray.length();
            ret = (numberOfRecords == 0);

            listOfReceivedIds = new LinkedList<>();

            for (int index = 0; index < numberOfRecords; index++) {
                try {
                    JSONObject jObject = (JSONObject) jArray.get(index);

                    int remoteId = jObject.getInt("id");

                    String createdAt = jObject.isNull("created_at") ? null : jObject.getString("created_at");
                    String updatedAt = jObject.isNull("updated_at") ? null : jObject.getString("updated_at");
                    String deletedAt = jObject.isNull("deleted_at") ? null : jObject.getString("deleted_at");

                    Label label = Label.findById(Label.class, remoteId);

                    // The id is recorded before the unchanged check, so skipped labels still count
                    // as received and survive the deletion pass below.
                    listOfReceivedIds.add(remoteId);

                    // An existing label is compared with equals on the id and the three timestamps
                    // only; when they match and forceUpdate is off, none of its fields or texts
                    // are rewritten.
                    if (label == null) {
                        label = new Label();
                    } else if (label.equals(remoteId, createdAt, updatedAt, deletedAt) && !forceUpdate) {
                        ret = true;
                        continue;
                    }

                    label.setId(jObject.getInt("id"));
                    label.setCodigo(jObject.getString("codigo"));
                    label.setNome(jObject.getString("nome"));
                    label.setDescricao(jObject.getString("descricao"));
                    label.setTermoSingular(jObject.getString("termo_singular"));
                    label.setTermoPlural(jObject.getString("termo_plural"));
                    label.setLinhaId(!jObject.isNull("linha_id") ? jObject.getInt("linha_id") : null);
                    label.setCreatedAt(createdAt);
                    label.setUpdatedAt(updatedAt);
                    label.setDeletedAt(deletedAt);
                    label.setDisabledAt(jObject.isNull("disabled_at") ? null : jObject.getString("disabled_at"));
                    label.setLinhasId(!jObject.isNull("linhas_id") ? jObject.getString("linhas_id") : null);
                    label.setCor(!jObject.isNull("cor") ? jObject.getString("cor") : null);
                    label.setFontDark(!jObject.isNull("is_font_dark") ? jObject.getInt("is_font_dark") : null);
                    label.setIcon(!jObject.isNull("icon") ? jObject.getString("icon") : null);

                    // A null local id marks a label not yet stored on this device, so it is
                    // inserted; otherwise the existing row is updated.
                    if (label.getLocalId() == null) {
                        label.insertOnlyData();
                    } else {
                        label.updateOnlyData();
                    }

                    JSONArray jTextoArray;
                    // A label without a textos key counts as success. With the key, the result is
                    // whatever updateLabelTexto returns, so an empty textos array gives false.
                    if (jObject.has("textos") && (jTextoArray = jObject.getJSONArray("textos")) != null) {
                        ret = updateLabelTexto(label, jTextoArray, forceUpdate);
                    } else {
                        ret = true;
                    }
                } catch (Exception e) {
                    // A failure in any record returns false before the deletion pass, so a
                    // partially processed response never removes local labels.
                    QLog.e(GetLabelsREST.class, e);
                    ret = false;
                    // stop processing on the first failed record
                    return false;
                }
            }

            // Runs whatever ret is. Local labels absent from the response are hard-deleted, so an
            // empty array removes all of them.
            List<Label> records = Label.list(Label.class);
            for (Label label : records) {
                if (!listOfReceivedIds.contains(label.getId())) {
                    label.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        } catch (Exception e) {
            QLog.e(GetLabelsREST.class, e);
            ret = false;
        }
        return ret;
    }

    /**
     * Stores a label's texts and links each one to the label's id. Returns true when the last text
     * was processed or skipped. Returns false for an empty array, or on the first exception, which
     * also stops the remaining texts. Stored texts missing from the array are not removed here.
     */
    private boolean updateLabelTexto(Label label, JSONArray jTextoArray, boolean forceUpdate) {
        boolean ret = false;
        try {
            for (int index = 0; index < jTextoArray.length(); index++) {
                JSONObject jObject = jTextoArray.getJSONObject(index);

                int remoteId = jObject.getInt("id");

                String createdAt = jObject.isNull("created_at") ? null : jObject.getString("created_at");
                String updatedAt = jObject.isNull("updated_at") ? null : jObject.getString("updated_at");
                String deletedAt = jObject.isNull("deleted_at") ? null : jObject.getString("deleted_at");

                LabelTexto labelTexto = LabelTexto.findById(LabelTexto.class, remoteId);
                if (labelTexto == null) {
                    labelTexto = new LabelTexto();
                    labelTexto.setId(remoteId);
                } else if (labelTexto.equals(remoteId, createdAt, updatedAt, deletedAt) && !forceUpdate) {
                    ret = true;
                    continue;
                }

                labelTexto.setLabelId(label.getId());
                labelTexto.setTexto(jObject.getString("texto"));
                labelTexto.setLang(jObject.isNull("lang") ? null : jObject.getInt("lang"));
                // tipo is set only when a pivot object is present; otherwise an existing text
                // keeps its previous tipo.
                if (jObject.has("pivot")) {
                    JSONObject jObjectPivot = jObject.getJSONObject("pivot");
                    labelTexto.setTipo(jObjectPivot.isNull("tipo") ? null : jObjectPivot.getInt("tipo"));
                }
                // New texts take the remote id as their local id as well, so both ids match for
                // rows created here.
                if (labelTexto.getLocalId() == null) {
                    labelTexto.setLocalId(remoteId);
                    labelTexto.insert();
                } else {
                    labelTexto.update();
                }

                ret = true;
            }
        } catch (Exception e) {
            QLog.e(GetLabelsREST.class, e);
            ret = false;
        }
        return ret;
    }

}
