/*
 * Downloads result types, applies each JSON element to its local row on a worker pool, batch-saves
 * the changed rows, then hard-deletes every local result type whose id was not received. execute
 * reads ORMHelper.wasDatabaseChanged before the request, and that flag makes process rewrite rows
 * even when their id and timestamps already match. Workers share listOfOrm and listOfReceivedIds
 * through synchronized lists, and sync reads both only after waiting on the pool.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetTipoResultadoREST {

    private Integer linhaId;
    private Integer versao;
    private List<TipoResultado> listOfOrm;
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;

    public GetTipoResultadoREST() {
        this(null, null);
    }

    public GetTipoResultadoREST(Integer linhaId, Integer versao) {
        this.linhaId = linhaId;
        this.versao = versao;
        // listOfOrm holds rows to save; listOfReceivedIds holds every id read from the response
        // and drives the deletion pass.
        listOfOrm = Collections.synchronizedList(new LinkedList<>());
        listOfReceivedIds = Collections.synchronizedList(new LinkedList<>());
        processorEngine = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES / 2, 10);
    }

    public boolean execute() {
        // When true, process rewrites rows that would otherwise be skipped as unchanged.
        boolean hasDatabaseChanged = ORMHelper.wasDatabaseChanged();
        ArrayList<RESTParam> params = new ArrayList<>();
        boolean showNotAdmin = AppPreferences.isSyncDisabledItems();
        // The two flags are sent only when the preference is on; when it is off neither parameter
        // appears.
        if (showNotAdmin) {
            params.add(new RESTParam("with_disabled", Boolean.toString(showNotAdmin)));
            params.add(new RESTParam("with_trashed", Boolean.toString(showNotAdmin)));
        }
        // Both values are needed for the filter; the deletion pass in sync still scans all local
        // types, so with a filter any local type not returned is removed.
        if (linhaId != null && versao != null) {
            params.add(new RESTParam("linha_id", Integer.toString(this.linhaId)));
            params.add(new RESTParam("versao", Integer.toString(this.versao)));
        }
        String content = RESTApi.RESTBuilder
                .newBuilder()
                .uri("get_tipo_resultados")
                .formParamsBody(params)
                .build()
                .readString();
        if (content != null) {
            return sync(content, hasDatabaseChanged);
        }
        return false;
    }

    private boolean sync(String content, boolean hasDatabaseChanged) {
        JSONParser parser = new JSONParser(content);
        if (parser.hasRemoteError()) {
            return false;
        }
        boolean result = false;
        try {
            JSONArray jsonArray = parser.getJSONArray();
            final int length = jsonArray.length();
            // An empty array returns true at once and skips the deletion pass, so local types are
            // kept.
            if (length == 0) {
                processorEngine.shutdown();
                return true;
            }

            for (int i = 0; i < length; i++) {
                int finalI = i;
                // finalI gives the lambda an effectively final copy of the index; getJSONObject
                // then runs on the worker thread.
                processorEngine.submit(() -> process(jsonArray.getJSONObject(finalI), hasDatabaseChanged));
            }
            result = processorEngine.waitForBooleanResult();

            /// Main job
            if (result) {
                // Rows are saved only when every task succeeded, but the deletion pass below still
                // runs.
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            }

            /// Cada TipoResultado da base que não está na lista retornada do servidor será excluído
            List<TipoResultado> objectSyncs = TipoResultado.list(TipoResultado.class);
            // contains scans a linked list, so cost grows with local rows times received ids; an
            // exception before this loop skips it entirely.
            for (TipoResultado item : objectSyncs) {
                if (!listOfReceivedIds.contains(item.getId())) {
                    item.delete(ORMEntity.DeleteMode.HARD);
                }
            }

        } catch (Exception e) {
            QLog.e(GetTipoResultadoREST.class, e);
        }
        processorEngine.shutdown();
        return result;
    }

    /**
     * Returns true when the element is skipped as unchanged or queued for saving, and false on any
     * exception, which makes the pool result false.
     */
    private boolean process(JSONObject jsonObject, boolean hasDatabaseChanged) {
        try {
            int serverId = jsonObject.getInt("id");
            String createdAt = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
            String updatedAt = jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at");
            String deletedAt = jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at");
            String disabledAt = null;

            // The id is recorded right after the lookup, before the unchanged check, so skipped
            // rows survive the deletion pass; an element whose id cannot be read is never
            // recorded.
            TipoResultado objSync = TipoResultado.findById(TipoResultado.class, serverId);

            /// Lista com todas as retornadas do servidor!
            listOfReceivedIds.add(serverId);
            // Unknown ids get a new row; a known row whose id and timestamps match returns early
            // unless the database-changed flag is set.
            if (objSync == null) {
                objSync = new TipoResultado();
            } else if (objSync.equals(serverId, createdAt, updatedAt, deletedAt) && !hasDatabaseChanged) {
                return true;
            }

            objSync.setId(serverId);
            objSync.setNome(jsonObject.getString("nome"));
            objSync.setDescricao(!jsonObject.isNull("descricao") ? jsonObject.getString("descricao") : null);
            objSync.setTipo(jsonObject.getInt("tipo"));
            objSync.setNumPrecisao(!jsonObject.isNull("num_precisao") ? jsonObject.getInt("num_precisao") : null);
            objSync.setStatusDefault(!jsonObject.isNull("status_default") ? jsonObject.getInt("status_default") : null);

            /// Quando o campo é nulo, fica false
            /// O campo pode vir como true / false ou como 0 / 1
            objSync.setFormula(false);
            if (!jsonObject.isNull("is_formula")) {
                if (jsonObject.optBoolean("is_formula")) {
                    objSync.setFormula(jsonObject.getBoolean("is_formula"));
                } else if (jsonObject.optInt("is_formula") > 0) {
                    objSync.setFormula(jsonObject.getInt("is_formula") > 0);
                }
            }
            objSync.setIdentificador(!jsonObject.isNull("identificador") ? jsonObject.getString("identificador") : null);
            // Stores the raw text first; the block below replaces it when the field holds an
            // object or a non-empty array.
            objSync.setListaDinamicaConfig(!jsonObject.isNull("lista_dinamica") ? jsonObject.getString("lista_dinamica") : null);
            objSync.setMinLength(!jsonObject.isNull("min_length") ? jsonObject.getInt("min_length") : null);
            objSync.setMaxLength(!jsonObject.isNull("max_length") ? jsonObject.getInt("max_length") : null);
            objSync.setConfig(!jsonObject.isNull("config") ? jsonObject.getInt("config") : null);
            // Only the first array element is kept, e.g. [{"a":1},{"b":2}] stores {"a":1}; an
            // empty array leaves the value set above.
            if (jsonObject.has("lista_dinamica") && !jsonObject.isNull("lista_dinamica")) {
                JSONObject listaDinamicaObject = jsonObject.optJSONObject("lista_dinamica");
                if (listaDinamicaObject == null) {
                    JSONArray listaDinamicaArray = jsonObject.optJSONArray("lista_dinamica");
                    if ((listaDinamicaArray != null) && (listaDinamicaArray.length() > 0)) {
                        //// NOTA: Um item por enquanto!
                        listaDinamicaObject = listaDinamicaArray.getJSONObject(0);
                    }
                }
                if (listaDinamicaObject != null) {
                    objSync.setListaDinamicaConfig(listaDinamicaObject.toString());
                }
            }

            objSync.setUpdatedAt(updatedAt);
            objSync.setDeletedAt(deletedAt);
            // disabledAt is never assigned, so a null disabled_at clears the field.
            objSync.setDisabledAt(!jsonObject.isNull("disabled_at") ? jsonObject.getString("disabled_at") : disabledAt);

            // Every row that reaches this line is queued, whether new or changed.
            listOfOrm.add(objSync);

        } catch (Exception e) {
            QLog.e(GetTipoResultadoREST.class, e);
            return false;
        }
        return true;
    }
}
