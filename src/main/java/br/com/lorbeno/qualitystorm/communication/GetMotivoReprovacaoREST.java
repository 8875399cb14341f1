/*
 * Downloads rejection reasons from the get_motivo_reprovacoes endpoint and stores them locally.
 * execute builds the form parameters and fetches the JSON. syncMotivoReprovacaoExecute then hands
 * each array element to a thread pool, where process turns it into a MotivoReprovacao, and saves
 * the collected entities in one batch. The pool tasks add to two shared synchronized lists, one
 * for entities and one for received ids, and the main thread reads them only after waiting for the
 * pool. When no line id was given, updateRecords hard-deletes local rows the server did not
 * return.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.MotivoReprovacaoHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMotivoReprovacaoREST {

    private static final Logger log = LoggerFactory.getLogger(GetMotivoReprovacaoREST.class);

    private List<MotivoReprovacao> listOfOrmMotivoReprovacao;
    /**
     * Holds every id read from the response, including ids of items that failed later.
     * updateRecords checks it to choose which rows to delete.
     */
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;
    /**
     * Optional line filter. Null means an unfiltered request, which is the only case in which
     * updateRecords deletes anything.
     */
    private Integer linhaId;

    public GetMotivoReprovacaoREST(Integer linhaId) {
        this.linhaId = linhaId;
        this.listOfOrmMotivoReprovacao = Collections.synchronizedList(new LinkedList<MotivoReprovacao>());
        this.listOfReceivedIds         = Collections.synchronizedList(new LinkedList<Integer>());
        // The first argument is half the core count by integer division, so 8 cores give 4 and 7
        // cores give 3.
        this.processorEngine           = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    public boolean execute() {
        boolean wasDatabaseChanged = ORMHelper.wasDatabaseChanged();
        List<RESTParam> params = new ArrayList<>();

        if (linhaId != null) {
            params.add(new RESTParam("linha_id", Integer.toString(linhaId)));

            // If a maximum updated_at is stored for this line, it is converted to epoch
            // milliseconds and sent as timestamp, together with with_deleted and with_trashed.
            String maxMrUpdatedAt = MotivoReprovacaoHelper.getMaxMrUpdatedAtByLinha(linhaId);
            if (!TextUtils.isEmpty(maxMrUpdatedAt)) {
                try {
                    Date dt = DateUtils.parseDateFromIsoDateTime(maxMrUpdatedAt);
                    Long timestamp = dt.getTime();

                    params.add(new RESTParam("timestamp", Long.toString(timestamp)));
                    params.add(new RESTParam("with_deleted", Boolean.toString(true)));
                    params.add(new RESTParam("with_trashed", Boolean.toString(true)));
                } catch (Exception e) {
                    QLog.e(GetMotivoReprovacaoREST.class, e);
                }
            }
        }

        String json = RESTApi.RESTBuilder.newBuilder()
            .uri("get_motivo_reprovacoes")
            .formParamsBody(params)
        .build().readString();

        if (json != null) {
            return syncMotivoReprovacaoExecute(json, wasDatabaseChanged);
        }

        return false;
    }

    private boolean syncMotivoReprovacaoExecute(String json, boolean wasDatabaseChanged) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }

        boolean success = false;
        try {
            JSONArray jsonArray = parser.getJSONArray();
            int length = jsonArray.length();
            // An empty array counts as success, with nothing saved and no delete pass. This early
            // return skips the shutdown at the end, so the pool is shut down here.
            if (length == 0) {
                processorEngine.shutdown();
                return true;
            }

            for (int i = 0; i < length; i++) {
                final int _i = i;
                // _i is a final copy of the loop index so the lambda can capture it. The element
                // itself is read inside the task, on a pool thread.
                processorEngine.submit(() -> process(jsonArray.getJSONObject(_i), wasDatabaseChanged));
            }

            // Blocks until the submitted tasks finish. The batch is saved only if this reports
            // true, but updateRecords runs either way.
            success = processorEngine.waitForBooleanResult();

            if (success) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmMotivoReprovacao);
            }

            updateRecords();
        } catch (Exception e) {
            success = false;
            QLog.e(GetMotivoReprovacaoREST.class, e);
        }

        processorEngine.shutdown();

        return success;
    }

    /**
     * Runs on a pool thread. It returns false when a required key such as id, nome, descricao or
     * vinculado_linha is missing or has the wrong type. Every item is queued again, with no check
     * whether the stored row already matches.
     */
    private boolean process(JSONObject item, boolean wasDatabaseChanged) {
        try {
            Integer       id = item.getInt     ("id");
            Boolean createdAtNull = item.isNull("created_at");
            String     createdAt  = createdAtNull ? null : item.getString("created_at");

            Boolean        updatedAtNull = item.isNull("updated_at");
            String         updatedAt     = updatedAtNull ? null : item.getString("updated_at");
            Boolean        deletedAtNull = item.isNull("deleted_at");
            String         deletedAt     = deletedAtNull ? null : item.getString("deleted_at");
            MotivoReprovacao reprovacao  = MotivoReprovacao.findById(MotivoReprovacao.class, id);

            // The id is recorded before the other fields are read, so an item that fails
            // afterwards still counts as received and its local row survives updateRecords.
            listOfReceivedIds.add(id);

            if (reprovacao == null) {
                reprovacao = new MotivoReprovacao();
            }

            reprovacao.setId                   (id);
            reprovacao.setNome                 (item.getString("nome"));
            reprovacao.setDescricao            (item.getString("descricao"));
            reprovacao.setVinculadoLinha       (item.getInt("vinculado_linha"));
            reprovacao.setMotivoReprovacaoId   (!item.isNull("motivo_reprovacao_id")   ? item.getInt("motivo_reprovacao_id")   : null);
            reprovacao.setSubOrder             (!item.isNull("sub_order")              ? item.getInt("sub_order")             : null);
            reprovacao.setCreatedAt            (createdAt);
            reprovacao.setUpdatedAt            (updatedAt);
            reprovacao.setDeletedAt            (deletedAt);
            reprovacao.setDisabledAt           (!item.isNull("disabled_at")            ? item.getString("disabled_at")        : null);

            listOfOrmMotivoReprovacao.add(reprovacao);
        } catch (Exception e) {
            QLog.e(GetMotivoReprovacaoREST.class, e);

            return false;
        }

        return true;
    }

    /**
     * Only an unfiltered request (linhaId null) treats a missing id as grounds for a hard delete.
     * With a line filter, nothing is removed.
     */
    private void updateRecords() {
        if (linhaId == null) {
            List<MotivoReprovacao> motivoReprovacoes = MotivoReprovacao.list(MotivoReprovacao.class);
            for (MotivoReprovacao mr : motivoReprovacoes) {
                if (!listOfReceivedIds.contains(mr.getId())) {
                    mr.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        }
    }

}
