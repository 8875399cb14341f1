/*
 * Downloads result options from get_opcao_resultados and mirrors them in the local OpcaoResultado
 * table. execute assembles optional filters from the disabled-items preference and the
 * line/version pair. syncOpcaoResultadosExecute then reads the array item by item on the calling
 * thread, skips rows whose id and timestamps already match, and collects the rest in listOfOrm.
 * That list is saved in one batch only if every item was read, and only then are local rows
 * missing from the response hard-deleted.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.application.AppPreferences;
import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetOpcaoResultadoREST {

    private List<OpcaoResultado> listOfOrm;
    private Integer linhaId;
    private Integer versao;

    /**
     * With no line and no version, the request carries neither linha_id nor versao.
     */
    public GetOpcaoResultadoREST() {
        this(null, null);
    }

    public GetOpcaoResultadoREST(Integer linhaId, Integer versao) {
        this.linhaId = linhaId;
        this.versao  = versao;

        listOfOrm = Collections.synchronizedList(new LinkedList<OpcaoResultado>());
    }

    public boolean execute() {
        boolean wasDatabaseChanged = ORMHelper.wasDatabaseChanged();
        List<RESTParam> params = new ArrayList<>();
        boolean syncDisabledItems = AppPreferences.isSyncDisabledItems();

        if (syncDisabledItems) {
            params.add(new RESTParam("with_disabled", Boolean.toString(syncDisabledItems)));
            params.add(new RESTParam("with_trashed" , Boolean.toString(syncDisabledItems)));
        }

        // Both values must be set for either to be sent. A line without a version gives a request
        // with neither filter.
        if (linhaId != null && versao != null) {
            params.add(new RESTParam("linha_id", Integer.toString(linhaId)));
            params.add(new RESTParam("versao"  , Integer.toString(versao)));
        }

        String json = RESTApi.RESTBuilder.newBuilder()
            .uri("get_opcao_resultados")
            .formParamsBody(params)
        .build().readString();

        if (json != null) {
            return syncOpcaoResultadosExecute(json, wasDatabaseChanged);
        }

        return false;
    }

    private boolean syncOpcaoResultadosExecute(String json, boolean wasDatabaseChanged) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return false;
        }

        boolean success = false;
        try {
            JSONArray      jsonArray   = parser.getJSONArray();
            int            length      = jsonArray.length();
            // An empty array starts as success. It saves nothing, and because receivedIds stays
            // empty, the delete pass below then hard-deletes every local row.
            success                    = length == 0;
            List<Integer>  receivedIds = new LinkedList<Integer>();

            for (int i = 0; i < length; i++) {
                try {
                    JSONObject        item          = (JSONObject) jsonArray.get(i);
                    int               id            = item.getInt("id");
                    Boolean           createdAtNull = item.isNull("created_at");
                    String            createdAt     = createdAtNull ? null : item.getString("created_at");
                    Boolean           updatedAtNull = item.isNull("updated_at");
                    String            updatedAt     = updatedAtNull ? null : item.getString("updated_at");
                    Boolean           deletedAtNull = item.isNull("deleted_at");
                    String            deletedAt     = deletedAtNull ? null : item.getString("deleted_at");
                    OpcaoResultado    opcao         = OpcaoResultado.findById(OpcaoResultado.class, id);

                    // The id is added before the skip check, so a row skipped as unchanged is
                    // still kept by the delete pass.
                    receivedIds.add(id);

                    if (opcao == null) {
                        opcao     = new OpcaoResultado();
                    } else {
                        // An existing row whose id and three timestamps match is skipped unless
                        // the database was flagged as changed.
                        if (opcao.equals(id, createdAt, updatedAt, deletedAt) && !wasDatabaseChanged) {
                            success = true;
                            continue;
                        }
                    }

                    opcao.setId               (id);
                    opcao.setNome             (item.getString("nome"));
                    opcao.setStatus           (item.getInt("status"));

                    // These optional fields are set only when the key is present and not null. An
                    // existing row therefore keeps its old value when the server sends null.
                    if (!item.isNull("condicao"             )) opcao.setCondicao            (item.getInt("condicao")   );
                    if (!item.isNull("str_valor"            )) opcao.setStrValor            (item.getString("str_valor")   );
                    if (!item.isNull("str_valor_min"        )) opcao.setStrValorMin         (item.getString("str_valor_min")   );
                    // Numbers are read as double and narrowed to float.
                    if (!item.isNull("num_valor"            )) opcao.setNumValor            ((float) item.getDouble("num_valor")    );
                    if (!item.isNull("num_valor_min"        )) opcao.setNumValorMin         ((float) item.getDouble("num_valor_min")    );
                    if (!item.isNull("itens_obrigatorio"    )) opcao.setItensObrigatorios   (item.getString("itens_obrigatorio")   );

                    opcao.setTipoResultadoId (item.getInt("tipo_resultado_id"));
                    opcao.setCreatedAt       (createdAt);
                    opcao.setUpdatedAt       (updatedAt);
                    opcao.setDeletedAt       (deletedAt);
                    opcao.setDisabledAt      (!item.isNull("disabled_at") ? item.getString("disabled_at") : null);

                    listOfOrm.add(opcao);

                    success = true;
                } catch (Exception e) {
                    // One bad item stops the loop. Later items are not read, nothing is saved and
                    // no rows are deleted.
                    success = false;
                    QLog.e(GetOpcaoResultadoREST.class, e);
                    break;
                }
            }
            // success is true here only if the loop ran to the end without a break, because every
            // completed iteration sets it to true.
            if (success) ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            // When every item was read, any local row whose id is missing from receivedIds is hard-deleted.
            List<OpcaoResultado> opcoes        = OpcaoResultado.list(OpcaoResultado.class);
            for (OpcaoResultado opcao : opcoes) {
                if (success && !receivedIds.contains(opcao.getId())) {
                    opcao.delete(ORMEntity.DeleteMode.HARD);
                }
            }
        } catch (Exception e) {
            success = false;
            QLog.e(GetOpcaoResultadoREST.class, e);
        }

        return success;
    }

}
