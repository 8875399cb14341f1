/*
 * Fetches Causa records from the "get_causas" endpoint and mirrors them into the local ORM store.
 * execute builds the request, optionally scoped to one linha and to changes newer than the latest
 * stored updated_at. syncCausaExecute then submits one process task per array element to a
 * ProcessorEngine pool, and the tasks fill the shared synchronized lists. The collected entities
 * are batch-saved only when the pool reports success. updateRecords then hard-deletes local rows
 * absent from an unscoped reply.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.Causa;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CausaHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCausaREST {
    /**
     * The id is added before any other field is read, so an element that fails on a later field
     * still counts as received and its row is kept by updateRecords.
     */
    private List<Integer> listOfReceivedIds;
    private List<Causa> listOfOrmCausa;
    private Integer linhaId;
    private ProcessorEngine processorEngine;


    public GetCausaREST(Integer linhaId) {
        this.linhaId = linhaId;
        // Both lists are synchronized because pool threads add to them concurrently.
        listOfOrmCausa = Collections.synchronizedList(new LinkedList<Causa>());
        listOfReceivedIds = Collections.synchronizedList(new LinkedList<Integer>());
        // Pool size is half of ProcessorEngine.NUMBER_OF_CORES.
        processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    public boolean execute() {
        // Captured before the request is sent and handed to every task.
        boolean dbChanged = ORMHelper.wasDatabaseChanged();
        ArrayList<RESTParam> params = new ArrayList<>();
        if (linhaId != null) {
            params.add(new RESTParam("linha_id", Integer.toString(linhaId)));
            // With a linha, the newest stored updated_at becomes a millisecond timestamp filter.
            // Deleted and trashed rows are also requested, so their deleted_at reaches process and
            // is stored.
            String maxUpdatedAt = CausaHelper.getMaxCausaUpdatedAtVinculadoByLinha(linhaId);
            Long lastUpdatedAt = null;
            if (!TextUtils.isEmpty(maxUpdatedAt)) {
                try {
                    lastUpdatedAt = DateUtils.parseDateFromIsoDateTime(maxUpdatedAt).getTime();
                    params.add(new RESTParam("timestamp", Long.toString(lastUpdatedAt)));
                    params.add(new RESTParam("with_deleted", Boolean.toString(true)));
                    params.add(new RESTParam("with_trashed", Boolean.toString(true)));
                } catch (Exception e) {
                    QLog.e(GetCausaREST.class, e);
                }
            }

        }
        RESTApi.RESTBuilder restBuilder = RESTApi.RESTBuilder.newBuilder();
        String response = restBuilder.uri("get_causas").formParamsBody(params).build().readString();
        // A null response means the transfer failed; false is returned without touching the
        // database.
        if (response != null) {
            return syncCausaExecute(response, dbChanged);
        }
        return false;
    }

    private boolean syncCausaExecute(String json, boolean dbChanged) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }
        boolean result = false;

        try {

            JSONArray array = parser.getJSONArray();
            int size = array.length();
            // An empty array counts as success and returns before updateRecords, so an empty
            // unscoped reply deletes nothing.
            if (size == 0) {
                processorEngine.shutdown();
                return true;
            }
            for (int i = 0; i < size; i++) {
                final int finalI = i;
                // Each element is parsed in its own task; finalI is needed because the lambda can
                // only capture effectively final locals.
                processorEngine.submit(() -> {
                    return process(array.getJSONObject(finalI), dbChanged);
                });
            }
            // The tasks' combined boolean decides whether the collected entities are saved.
            result = processorEngine.waitForBooleanResult();
            if (result) {

                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmCausa);
            }
            // Runs whether or not the batch was saved.
            updateRecords();
        } catch (Exception e) {
            QLog.e(GetCausaREST.class, e);
        }
        processorEngine.shutdown();
        return result;
    }

    private boolean process(JSONObject object, boolean dbChanged) {
        try {
            int id = object.getInt("id");
            String created_at = object.isNull("created_at") ? null : object.getString("created_at");
            String updated_at = object.isNull("updated_at") ? null : object.getString("updated_at");
            String deleted_at = object.isNull("deleted_at") ? null : object.getString("deleted_at");
            Causa causa;

            // An existing row is reused, so its local state survives and only the server fields
            // are overwritten.
            causa = Causa.findById(Causa.class, id);
            listOfReceivedIds.add(id);

            if (causa == null) {
                causa = new Causa();
            }
            causa.setId(id);
            // nome, descricao and vinculado_linha are required: if one is missing it throws, and
            // the task returns false after logging.
            causa.setNome(object.getString("nome"));
            causa.setDescricao(object.getString("descricao"));
            causa.setVinculadoLinha(object.getInt("vinculado_linha"));
            causa.setCausaId(object.isNull("causa_id") ? null : object.getInt("causa_id"));
            causa.setSubOrder(object.isNull("sub_order") ? null : object.getInt("sub_order"));
            causa.setCreatedAt(created_at);
            causa.setUpdatedAt(updated_at);
            causa.setDeletedAt(deleted_at);
            causa.setDisabledAt(object.isNull("disabled_at") ? null : object.getString("disabled_at"));

            listOfOrmCausa.add(causa);

            return true;
        } catch (Exception e) {
            QLog.e(GetCausaREST.class, e);
            return false;
        }

    }

    private void updateRecords() {
        // Only an unscoped request returns the full list, so only then can a missing id mean the
        // row is gone on the server.
        if (linhaId == null) {
            for (Causa causa : Causa.list(Causa.class)) {
                if (!listOfReceivedIds.contains(causa.getId())) {
                    causa.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        }
    }
}
