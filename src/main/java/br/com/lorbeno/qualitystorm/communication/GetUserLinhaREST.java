/*
 * Downloads every user-line link, writes new or changed links on a worker pool, batch-saves them
 * and hard-deletes local links whose ids were not returned. The boolean passed to execute reaches
 * process and forces matching rows to be rewritten. Workers fill two synchronized lists that
 * syncUserLinhaExecute reads after waiting on the pool.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.UserLinha;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetUserLinhaREST {

    /**
     * Lista de UserLinha retornados do servidor
     */
    private List<UserLinha> listOfOrmUserLinha;
    /**
     * Lista simples contendo somente os Ids das classes retornadas do servidor
     */
    private List<Integer> listOfReceivedIds;

    private ProcessorEngine processorEngine;

    public GetUserLinhaREST() {
        listOfOrmUserLinha = Collections.synchronizedList(new LinkedList<>());
        listOfReceivedIds = Collections.synchronizedList(new LinkedList<>());
        processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    /**
     * user true makes process rewrite rows whose id and timestamps already match.
     */
    public boolean execute(boolean user) {

        // The request carries no parameters, so the full set of links comes back.
        String content = RESTApi.RESTBuilder
                .newBuilder()
                .uri("get_usuario_linhas")
                .build()
                .readString();
        if (content != null) {
            return syncUserLinhaExecute(content, user);
        }
        return false;
    }

    private boolean syncUserLinhaExecute(String content, boolean user) {
        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError()) {
            return false;
        }
        boolean result = false;
        try {
            JSONArray jsonArray = parser.getJSONArray();
            final int length = jsonArray.length();
            // An empty array returns true without the deletion pass, so local links stay.
            if (length == 0) {
                processorEngine.shutdown();
                return true;
            }
            for (int i = 0; i < length; i++) {
                int finalI = i;
                processorEngine.submit(() -> process(finalI, jsonArray.getJSONObject(finalI), user));
            }
            // The boolean outcome gates only the save; the deletion pass still runs when an item
            // failed.
            result = processorEngine.waitForBooleanResult();

            /// Main job
            if (result) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmUserLinha);
            }

            /// Cada UserLinha da base que não está na lista retornada do servidor será excluído
            List<UserLinha> users = UserLinha.list(UserLinha.class);
            // A link is removed when its id was not read from the response; an exception before
            // this loop skips the pass.
            for (UserLinha item : users) {
                if (!listOfReceivedIds.contains(item.getId())) {
                    item.delete(ORMEntity.DeleteMode.HARD);
                }
            }

        } catch (Exception e) {
            QLog.e(GetUserLinhaREST.class, e);
        }
        processorEngine.shutdown();
        return result;
    }

    private boolean process(int index, JSONObject jsonObject, boolean user) {
        try {
            int serverId = jsonObject.getInt("id");
            String createdAt = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
            String updatedAt = jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at");
            String deletedAt = jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at");

            UserLinha syncObject = UserLinha.findById(UserLinha.class, serverId);

            // Recorded before the unchanged check so skipped links are kept; an element whose id
            // cannot be read is never recorded.
            listOfReceivedIds.add(serverId);
            // A new link is created for an unknown id; a matching one returns early unless user is
            // true.
            if (syncObject == null) {
                syncObject = new UserLinha();
            } else if (syncObject.equals(serverId, createdAt, updatedAt, deletedAt) && !user) {
                return true;
            }

            // Re-reads id, the same value as serverId, then linha_id and user_id; a missing key
            // throws and marks this item as failed.
            syncObject.setId(jsonObject.getInt("id"));
            syncObject.setLinhaId(jsonObject.getInt("linha_id"));
            syncObject.setUserId(jsonObject.getInt("user_id"));

            listOfOrmUserLinha.add(syncObject);
        } catch (Exception e) {
            QLog.e(GetUserLinhaREST.class, e);
            return false;
        }
        return true;
    }
}
