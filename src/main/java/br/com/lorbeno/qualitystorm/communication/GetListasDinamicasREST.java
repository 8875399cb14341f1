/*
 * Mirrors the dynamic list definitions from the get_listas_dinamicas endpoint into the local
 * ListaDinamica table. execute fetches the array, and sync inserts or updates each list, skipping
 * those whose id and timestamps are unchanged unless forceUpdate is set. sync then removes the
 * local lists the response did not mention. A failed record stops the loop with break, so the
 * deletion pass is skipped, but later steps still run inside the method.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.entities.ListaDinamica;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.net.HttpURLConnection;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetListasDinamicasREST {

    /**
     * 404 is one of the HTTP codes the builder is told to ignore. A null body is reported as
     * success here, not failure.
     */
    public boolean execute(boolean forceUpdate) {
        String content = RESTApi.RESTBuilder.newBuilder()
                .uri("get_listas_dinamicas")
                .ignoreHttpErrorCodes(HttpURLConnection.HTTP_NOT_FOUND)
                .build().readString();
        return (content != null) ? sync(content, forceUpdate) : true;
    }

    private boolean sync(String content, boolean forceUpdate) {
        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError()) return false;

        boolean ret = false;
        try {
            JSONArray jArray = parser.getJSONArray();

            int numberOfRecords = jArray.length();
            // ret starts true only for an empty array. After that, every handled or skipped record
            // sets it to true and a failure sets it to false.
            ret = (numberOfRecords == 0);

            List<Integer> listOfReceivedIds = new LinkedList<>();

            for (int index = 0; index < numberOfRecords; index++) {
                try {
                    JSONObject jObject = (JSONObject) jArray.get(index);

                    int remoteId = jObject.getInt("id");

                    String createdAt = jObject.isNull("created_at") ? null : jObject.getString("created_at");
                    String updatedAt = jObject.isNull("updated_at") ? null : jObject.getString("updated_at");
                    String deletedAt = jObject.isNull("deleted_at") ? null : jObject.getString("deleted_at");
                    String disabledAt = jObject.isNull("disabled_at") ? null : jObject.getString("disabled_at");

                    // The id is added before the lookup and the unchanged check, so skipped lists
                    // are still kept out of the deletion pass.
                    listOfReceivedIds.add(remoteId);

                    ListaDinamica listaDinamica = ListaDinamica.findById(ListaDinamica.class, remoteId);
                    if (listaDinamica == null) {
                        listaDinamica = new ListaDinamica();
                    } else if (listaDinamica.equals(remoteId, createdAt, updatedAt, deletedAt) && !forceUpdate) {
                        ret = true;
                        continue;
                    }

                    listaDinamica.setId(remoteId);
                    listaDinamica.setNome(jObject.getString("nome"));
                    listaDinamica.setDescricao(jObject.isNull("descricao") ? null : jObject.getString("descricao"));
                    listaDinamica.setIndex(jObject.getString("index"));
                    listaDinamica.setFonte(jObject.isNull("fonte") ? null : jObject.getInt("fonte"));
                    // is_execucao is required. Any positive number maps to true, and zero or a
                    // negative number to false. A missing or non-numeric value throws, which ends
                    // the loop.
                    listaDinamica.setExecucao(jObject.getInt("is_execucao") > 0);
                    listaDinamica.setUserId(jObject.isNull("user_id") ? null : jObject.getInt("user_id"));

                    // dados and grupos are stored as their JSON array text. When the key is absent
                    // or null, the setter is skipped, so an existing list keeps its previous
                    // value.
                    if (jObject.has("dados")) {
                        if (!jObject.isNull("dados")) {
                            listaDinamica.setDados(jObject.getJSONArray("dados").toString());
                        }
                    }

                    if (jObject.has("grupos")) {
                        if (!jObject.isNull("grupos")) {
                            listaDinamica.setGrupos(jObject.getJSONArray("grupos").toString());
                        }
                    }

                    listaDinamica.setCreatedAt(createdAt);
                    listaDinamica.setUpdatedAt(updatedAt);
                    listaDinamica.setDeletedAt(deletedAt);
                    listaDinamica.setDisabledAt(disabledAt);

                    // A null local id means the list is new on this device, so it is inserted
                    // instead of updated.
                    if (listaDinamica.getLocalId() == null) {
                        listaDinamica.insertOnlyData();
                    } else {
                        listaDinamica.updateOnlyData();
                    }

                    ret = true;
                } catch (Exception e) {
                    QLog.e(GetLabelsREST.class, e);
                    ret = false;
                    // stop processing on the first failed record
                    break;
                }
            }

            // When every record was handled, local lists whose id was not received are
            // hard-deleted, so an empty array removes every list.
            if (ret) {
                List<ListaDinamica> records = ListaDinamica.list(ListaDinamica.class);
                records.forEach(listaDinamica -> {
                    if (!listOfReceivedIds.contains(listaDinamica.getId())) {
                        listaDinamica.delete(ORMEntity.DeleteMode.HARD);
                    }
                });
            }
        } catch (Exception e) {
            QLog.e(GetListasDinamicasREST.class, e);
            ret = false;
        }
        return ret;
    }

}
