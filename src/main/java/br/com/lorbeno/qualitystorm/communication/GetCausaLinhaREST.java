/*
 * Synchronizes the links between causes and lines from the get_causas_linhas endpoint into the
 * local CausaLinha table. For a given line, it asks only for records changed since the newest
 * local updated_at, including deleted and trashed ones; without a line, it fetches everything.
 * Each array item is mapped on a ProcessorEngine thread pool into a shared synchronized list. That
 * list is saved in one batch when the combined task result is true, and a full sync then
 * hard-deletes local records whose ids were not received. The engine created in the constructor is
 * shut down once a non-error response has been handled.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.CausaLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.CausaHelper;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;
import br.com.lorbeno.qualitystorm.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetCausaLinhaREST {

    /**
     * Null selects a full sync of all lines; a value limits the request to one line and allows the
     * incremental timestamp.
     */
    private Integer linhaId;
    /**
     * Both lists are filled from several pool threads at once by process, hence the synchronized
     * wrappers.
     */
    private List<CausaLinha> listOfOrmCausaLinha;
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;

    public GetCausaLinhaREST() {
        this(null);
    }

    public GetCausaLinhaREST(Integer linhaId) {
        this.linhaId = linhaId;
        this.listOfOrmCausaLinha = Collections.synchronizedList(new LinkedList<>());
        this.listOfReceivedIds = Collections.synchronizedList(new LinkedList<>());
        // The pool size is half of NUMBER_OF_CORES in integer division, so 8 cores give 4 threads.
        this.processorEngine = ProcessorEngine.newMultiThreadPool(
                ProcessorEngine.NUMBER_OF_CORES / 2,
                10);
    }

    public boolean execute() {
        boolean isDatabaseChanged = ORMHelper.wasDatabaseChanged();

        final List<RESTParam> params = new ArrayList<>();
        if (linhaId != null) {
            params.add(new RESTParam("linha_id", Integer.toString(linhaId)));

            // The newest updated_at stored for this line drives the incremental request; when
            // there is none, the whole line is fetched.
            final String maxUpdatedAt = CausaHelper.getMaxCausaLinhaUpdatedAtByLinha(linhaId);
            if (!TextUtils.isEmpty(maxUpdatedAt)) {
                try {
                    // Sent as epoch milliseconds from getTime; a parse failure is logged and the
                    // request goes out with only linha_id, so the whole line is fetched.
                    final Date date = DateUtils.parseDateFromIsoDateTime(maxUpdatedAt);
                    final Long timestamp = date.getTime();

                    params.add(new RESTParam("timestamp", Long.toString(timestamp)));
                    params.add(new RESTParam("with_deleted", Boolean.toString(true)));
                    params.add(new RESTParam("with_trashed", Boolean.toString(true)));
                } catch (Exception e) {
                    QLog.e(GetCausaLinhaREST.class, e);
                }
            }
        }

        final String response = RESTApi.RESTBuilder
                .newBuilder()
                .uri("get_causas_linhas")
                .formParamsBody(params)
                .build()
                .readString();

        if (response != null) {
            return execute(response, isDatabaseChanged);
        } else {
            return false;
        }

    }

    private boolean execute(String response, final boolean isDatabaseChanged) {
        final JSONParser parser = new JSONParser(response);

        if (parser.hasRemoteError()) {
            return false;
        } else {
            boolean isOk = false;
            try {
                final JSONArray jsonArray = parser.getJSONArray();

                final int jsonArraySize = jsonArray.length();

                if (jsonArraySize == 0) {
                    isOk = true;
                } else {
                    // One task per array item; the index is copied to a final local so the lambda
                    // can capture it.
                    for (int i = 0; i < jsonArraySize; i++) {
                        final int index = i;
                        processorEngine.submit(() -> process(jsonArray.getJSONObject(index), isDatabaseChanged));
                    }

                    // Blocks until the submitted tasks finish; the batch save below runs only when
                    // this combined result is true.
                    final boolean result = processorEngine.waitForBooleanResult();

                    if (result) {
                        ORMManager.getInstance().insertOrUpdateBatch(listOfOrmCausaLinha);
                    }

                    // Runs whether or not the batch was saved, since deletion depends only on the
                    // ids collected in listOfReceivedIds.
                    updateRecords();

                    isOk = result;
                }


            } catch (Exception e) {
                QLog.e(GetCausaLinhaREST.class, e);
            }

            // Shutdown follows both the success and the caught-exception paths once the array has
            // been handled.
            processorEngine.shutdown();

            return isOk;
        }
    }

    /**
     * Runs on a pool thread. It reads one item, reuses the stored CausaLinha with that id or makes
     * a new one, and queues it for the batch. It returns false when a required field such as
     * linha_id or causa_id cannot be read.
     */
    private boolean process(final JSONObject jsonObject, final boolean isDatabaseChanged) {
        try {
            final int id = jsonObject.getInt("id");
            final String createdAt = jsonObject.isNull("created_at") ?
                    null : jsonObject.getString("created_at");
            final String updatedAt = jsonObject.isNull("updated_at") ?
                    null : jsonObject.getString("updated_at");
            final String deletedAt = jsonObject.isNull("deleted_at") ?
                    null : jsonObject.getString("deleted_at");

            CausaLinha causaLinha = ORMEntity.findById(CausaLinha.class, id);

            // The id is recorded before linha_id and causa_id are read, so an item that fails
            // later still keeps its local row from being deleted by updateRecords.
            listOfReceivedIds.add(id);

            if (causaLinha == null) {
                causaLinha = new CausaLinha();
            }

            causaLinha.setId(id);
            causaLinha.setLinhaId(jsonObject.getInt("linha_id"));
            causaLinha.setCausaId(jsonObject.getInt("causa_id"));
            causaLinha.setCreatedAt(createdAt);
            causaLinha.setUpdatedAt(updatedAt);
            causaLinha.setDeletedAt(deletedAt);
            causaLinha.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

            listOfOrmCausaLinha.add(causaLinha);

            return true;
        } catch (Exception e) {
            QLog.e(GetCausaLinhaREST.class, e);
        }

        return false;
    }

    // on a full sync, removes local records that the server no longer returns
    private void updateRecords() {
        if (linhaId == null) {
            for (CausaLinha causaLinha : ORMEntity.list(CausaLinha.class)) {
                // For example, with local ids 1, 2 and 3 and only 1 and 2 received, the record
                // with id 3 is hard-deleted.
                if (!listOfReceivedIds.contains(causaLinha.getId())) {
                    causaLinha.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        }
    }

}
