/*
 * Fetches key/value system settings from get_system_configs. Each item is written straight to the
 * local SystemConfigs table as it is read, instead of being batched. If every item succeeds, local
 * rows whose id is missing from the response are then hard-deleted.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.entities.SystemConfigs;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetSystemConfigsREST {

    public boolean execute(boolean syncOnlyOneItem) {
        String json = RESTApi.RESTBuilder.newBuilder()
            .uri("get_system_configs")
            .ignoreAllHttpErrors(false)
        .build().readString();

        // A null response string makes execute return true. A remote error, by contrast, returns
        // false.
        if (json != null) {
            return syncSystemConfigsExecute(json, syncOnlyOneItem);
        }

        return true;
    }

    private boolean syncSystemConfigsExecute(String json, boolean syncOnlyOneItem) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }

        boolean success = false;
        try {
            JSONArray jsonArray   = parser.getJSONArray();
            int       length      = jsonArray.length();
            // An empty array counts as success. With receivedIds empty, every local row is then
            // hard-deleted.
            success               = length == 0;
            List<Integer>  receivedIds = new LinkedList<>();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject item          = (JSONObject) jsonArray.get(i);
                    int               id            = item.getInt("id");
                    String            createdAt     = item.isNull("created_at")    ? null : item.getString("created_at");
                    String            updatedAt     = item.isNull("updated_at")    ? null : item.getString("updated_at");
                    String            deletedAt     = item.isNull("deleted_at")    ? null : item.getString("deleted_at");

                    SystemConfigs systemConfigs = SystemConfigs.findById(SystemConfigs.class, id);

                    receivedIds.add(id);
                    if (systemConfigs == null) {
                        systemConfigs = new SystemConfigs();
                    } else {
                        // An existing row whose id and timestamps match is skipped, unless
                        // syncOnlyOneItem is true, which forces a rewrite.
                        if (systemConfigs.equals(id, createdAt, updatedAt, deletedAt) && !syncOnlyOneItem) {
                            success = true;
                            continue;
                        }
                    }

                    systemConfigs.setId        (id);
                    systemConfigs.setChave     (item.getString("chave"));
                    systemConfigs.setValor     (item.getString("valor"));

                    systemConfigs.setCreatedAt (createdAt);
                    systemConfigs.setUpdatedAt (updatedAt);
                    systemConfigs.setDeletedAt (deletedAt);
                    systemConfigs.setDisabledAt(item.isNull("disabled_at") ? null : item.getString("disabled_at"));

                    // A null local id selects insertOnlyData; any other value selects
                    // updateOnlyData.
                    if (systemConfigs.getLocalId() == null) {
                        systemConfigs.insertOnlyData();
                    } else {
                        systemConfigs.updateOnlyData();
                    }

                    success = true;
                } catch (Exception e) {
                    // Rows written before the failing item stay written. The loop stops, and
                    // success being false skips the delete pass.
                    success = false;
                    QLog.e(GetSystemConfigsREST.class, e);
                    break;
                }
            }
            // When every item was processed, local rows whose id was not received are hard-deleted.
            List<SystemConfigs> items = SystemConfigs.list(SystemConfigs.class);
            for (SystemConfigs i : items) {
                if (success && !receivedIds.contains(i.getId())) {
                    i.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        } catch (Exception e) {
            success = false;
            QLog.e(GetSystemConfigsREST.class, e);
        }

        return success;
    }

}
