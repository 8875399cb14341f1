/*
 * Synchronises MotivoReprovacaoLinha rows from the get_motivo_reprovacao_linhas endpoint. execute
 * builds the request, which can be limited to one linha and to records changed after the newest
 * local updated_at. Each returned record is turned into an entity on a thread pool and collected
 * in shared lists, then all of them are written in one batch. Local rows absent from the response
 * are hard-deleted only after a request without a linha id.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacaoLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.MotivoReprovacaoHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMotivoReprovacaoLinhaREST {

    /**
     * Worker tasks fill both lists concurrently, hence the synchronized wrappers. The lists are
     * never cleared, so they accumulate across calls on the same instance.
     */
    private List<MotivoReprovacaoLinha> listOfOrmMotivoReprovacaoLinha;
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;

    private Integer linhaId;

    public GetMotivoReprovacaoLinhaREST(Integer linhaId) {
        this.linhaId = linhaId;

        listOfOrmMotivoReprovacaoLinha = Collections.synchronizedList(new LinkedList<>());
        listOfReceivedIds = Collections.synchronizedList(new LinkedList<>());
        // The pool size is half of ProcessorEngine.NUMBER_OF_CORES, rounded down by integer
        // division, so 4 gives 2. execute(String, boolean) shuts the pool down on every path after
        // its remote-error check.
        processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    public boolean execute() {
        // Read before the request is sent and passed on to each record task.
        boolean wasDatabaseChanged = ORMHelper.wasDatabaseChanged();

        ArrayList<RESTParam> params = new ArrayList<>();
        if (this.linhaId != null) {
            params.add(new RESTParam("linha_id", Integer.toString(this.linhaId)));

            // When local rows exist for the linha, only changes after the newest stored updated_at
            // are requested, including deleted and trashed ones, with the ISO date sent as epoch
            // milliseconds. If the date cannot be parsed, the error is logged and the request goes
            // out without these three parameters.
            String maxDate = MotivoReprovacaoHelper.getMaxMrLinhaUpdatedAtByLinha(linhaId);
            if (!TextUtils.isEmpty(maxDate)) {
                try {
                    Long timestamp = DateUtils.parseDateFromIsoDateTime(maxDate).getTime();
                    params.add(new RESTParam("timestamp", Long.toString(timestamp)));
                    params.add(new RESTParam("with_deleted", Boolean.toString(true)));
                    params.add(new RESTParam("with_trashed", Boolean.toString(true)));
                } catch (Exception e) {
                    QLog.e(GetMotivoReprovacaoLinhaREST.class, e);
                }
            }
        }

        String content = RESTApi.RESTBuilder.newBuilder()
                .uri("get_motivo_reprovacao_linhas")
                .formParamsBody(params)
                .build().readString();
        return (content != null) ? execute(content, wasDatabaseChanged) : false;
    }

    private boolean execute(String content, boolean wasDatabaseChanged) {
        boolean ret = false;

        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError()) return false;

        try {
            JSONArray jArray = parser.getJSONArray();

            int numberOfRecords = jArray.length();
            // An empty array returns true at once and changes no local data, so nothing is deleted
            // in that case.
            if (numberOfRecords == 0) {
                processorEngine.shutdown();
                return true;
            }

            for (int index = 0; index < numberOfRecords; index++) {
                int indexFinal = index;
                // Each record becomes one task; indexFinal gives the lambda its own copy of the
                // loop index.
                processorEngine.submit(() -> {
                    return process(jArray.getJSONObject(indexFinal), wasDatabaseChanged);
                });
            }

            // The batch write happens only when the pool reports success. updateRecords runs
            // either way, using the ids the tasks recorded.
            boolean result = processorEngine.waitForBooleanResult();
            if (result) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmMotivoReprovacaoLinha);
            }
            updateRecords();
            ret = result;
        } catch (Exception e) {
            QLog.e(GetMotivoReprovacaoLinhaREST.class, e);
        }
        processorEngine.shutdown();
        return ret;
    }

    /**
     * Builds the entity for one record and queues it for the batch write. Every received record is
     * rewritten, with no unchanged check. The id is recorded right after the lookup, so a record
     * that fails on a later field still keeps its local row out of the deletion pass. Any
     * exception is logged and returns false.
     */
    private boolean process(JSONObject jObject, boolean wasDatabaseChanged) {
        try {
            int remoteId = jObject.getInt("id");

            String createdAt = jObject.isNull("created_at") ? null : jObject.getString("created_at");
            String updatedAt = jObject.isNull("updated_at") ? null : jObject.getString("updated_at");
            String deletedAt = jObject.isNull("deleted_at") ? null : jObject.getString("deleted_at");

            MotivoReprovacaoLinha motivoReprovacaoLinha = MotivoReprovacaoLinha.findById(MotivoReprovacaoLinha.class, remoteId);

            listOfReceivedIds.add(remoteId);

            if (motivoReprovacaoLinha == null) {
                motivoReprovacaoLinha = new MotivoReprovacaoLinha();
            }

            motivoReprovacaoLinha.setId(remoteId);
            motivoReprovacaoLinha.setLinhaId(jObject.getInt("linha_id"));
            motivoReprovacaoLinha.setMotivoReprovacaoId(jObject.getInt("motivo_reprovacao_id"));

            motivoReprovacaoLinha.setCreatedAt(createdAt);
            motivoReprovacaoLinha.setUpdatedAt(updatedAt);
            motivoReprovacaoLinha.setDeletedAt(deletedAt);
            motivoReprovacaoLinha.setDisabledAt(jObject.isNull("disabled_at") ? null : jObject.getString("disabled_at"));

            listOfOrmMotivoReprovacaoLinha.add(motivoReprovacaoLinha);
            return true;
        } catch (Exception e) {
            QLog.e(GetMotivoReprovacaoLinhaREST.class, e);
            return false;
        }
    }

    private void updateRecords() {
        // Deletes only after a request without a linha id, which never carries a timestamp, so
        // that response is the complete set. A per-linha or incremental response leaves out rows
        // that still exist remotely.
        if (this.linhaId == null) {
            List<MotivoReprovacaoLinha> records = MotivoReprovacaoLinha.list(MotivoReprovacaoLinha.class);
            for (MotivoReprovacaoLinha motivoReprovacaoLinha : records) {
                if (!listOfReceivedIds.contains(motivoReprovacaoLinha.getId())) {
                    motivoReprovacaoLinha.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        }
    }

}
