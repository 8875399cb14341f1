/*
 * Downloads tags from get_tags and stores them locally, building the entities in parallel.
 * syncTagsExecute submits each array element to the pool. There, process matches it to a local tag
 * by name, queues changed ones in listOfOrmTag and records every id in listOfReceivedIds. After
 * all tasks finish, the list is saved in one batch and unreceived tags are removed. Both lists are
 * synchronized because pool threads add to them concurrently.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTagREST {

    private List<Tag> listOfOrmTag;
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;

    public GetTagREST() {
        this.listOfOrmTag      = Collections.synchronizedList(new LinkedList<Tag>());
        this.listOfReceivedIds = Collections.synchronizedList(new LinkedList<Integer>());
        this.processorEngine   = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    /**
     * The caller supplies wasDatabaseChanged. When it is true, process queues tags even if their
     * timestamps match.
     */
    public boolean execute(boolean wasDatabaseChanged) {
        List<RESTParam> params = new ArrayList<>();

        boolean syncDisabledItems = AppPreferences.isSyncDisabledItems();
        // The preference flag is the only parameter the request can carry.
        if (syncDisabledItems) {
            params.add(new RESTParam("with_disabled" , Boolean.toString(syncDisabledItems)));
        }

        String json = RESTApi.RESTBuilder.newBuilder()
            .uri("get_tags")
            .formParamsBody(params)
        .build().readString();

        if (json != null) {
            return syncTagsExecute(json, wasDatabaseChanged);
        }

        return false;
    }

    private boolean syncTagsExecute(String json, boolean wasDatabaseChanged) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }

        boolean success = false;
        try {
            JSONArray jsonArray   = parser.getJSONArray();
            int       length      = jsonArray.length();
            // An empty array returns true without the delete pass, so local tags are kept. The
            // pool is shut down before this early return.
            if (length == 0) {
                processorEngine.shutdown();
                return true;
            }

            for (int i = 0; i < length; i++) {
                final int _i = i;
                processorEngine.submit(() -> process(_i, jsonArray.getJSONObject(_i), wasDatabaseChanged));
            }

            // Saving and deleting happen only if this reports true. Otherwise local tags are left
            // untouched.
            success = processorEngine.waitForBooleanResult();

            if (success) {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrmTag);

                // Once the batch is saved, local tags whose id was not received are hard-deleted.
                List<Tag> tags = Tag.list(Tag.class);
                for (Tag tag : tags) {
                    if (!listOfReceivedIds.contains(tag.getId())) {
                        tag.delete(ORMEntity.DeleteMode.HARD);
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            QLog.e(GetTagREST.class, e);
        }

        processorEngine.shutdown();

        return success;
    }

    private boolean process(int index, JSONObject item, boolean wasDatabaseChanged) {
        try {
            int               id            = item.getInt("id");
            String            nome          = item.getString("nome");
            String            createdAt     = item.isNull("created_at") ? null : item.getString("created_at");
            String            updatedAt     = item.isNull("updated_at") ? null : item.getString("updated_at");
            String            deletedAt     = item.isNull("deleted_at") ? null : item.getString("deleted_at");
            String            disabledAt    = item.isNull("disabled_at") ? null : item.getString("disabled_at");

            // The id is recorded before the lookup, so a tag skipped as unchanged still survives
            // the delete pass.
            listOfReceivedIds.add(id);

            // The lookup is by nome, not by id. A found tag takes the server id below, and a new
            // tag gets its name set here once.
            Tag tag = Tag.findByNome(nome);

            if (tag == null) {
                tag = new Tag();
                tag.setNome(nome);
            } else {
                // An existing tag whose id and timestamps match is not queued, unless the database
                // was flagged as changed.
                if (tag.equals(id, createdAt, updatedAt, deletedAt) && !wasDatabaseChanged) {
                    return true;
                }
            }

            tag.setId     (item.getInt("id"));
            tag.setCreatedAt(createdAt);
            tag.setUpdatedAt(updatedAt);
            tag.setDeletedAt(deletedAt);
            tag.setDisabledAt(disabledAt);

            listOfOrmTag.add(tag);
        } catch (Exception e) {
            // A missing or mistyped required key, such as id or nome, lands here and makes the
            // task report false.
            QLog.e(GetTagREST.class, e);

            return false;
        }

        return true;
    }

}
