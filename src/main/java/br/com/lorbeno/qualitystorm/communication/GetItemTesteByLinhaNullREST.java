/*
 * Downloads the ItemTeste rows listed by the get_item_testes_by_linha_null route and stores them
 * locally, parsing the rows in parallel. execute records ORMHelper.wasDatabaseChanged() first and
 * passes it on as forceUpdate, then fetches the list with no form parameters. The sync method
 * submits one process task per array element to a ProcessorEngine pool. Each task builds or
 * refreshes an entity and adds it to the shared synchronized lists. After waitForBooleanResult, a
 * successful run writes listOfOrm in one batch, and except on a remote error the pool is then shut
 * down.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMHelper;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.services.processor.ProcessorEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetItemTesteByLinhaNullREST
{
    /**
     * Filled concurrently by process tasks, which is why it uses a synchronized wrapper. It holds
     * only new or changed rows.
     */
    private List<ItemTeste> listOfOrm;
    /**
     * Every id that process sees, including rows skipped as unchanged.
     */
    private List<Integer> listOfReceivedIds;
    private ProcessorEngine processorEngine;
    public GetItemTesteByLinhaNullREST()
    {
        this.listOfOrm         = Collections.synchronizedList(new LinkedList<ItemTeste>());
        this.listOfReceivedIds = Collections.synchronizedList(new LinkedList<Integer>());
        // The thread count is half of NUMBER_OF_CORES using integer division, so 8 cores gives 4.
        this.processorEngine   = ProcessorEngine.newMultiThreadPool(ProcessorEngine.NUMBER_OF_CORES/2, 10);
    }

    public boolean execute()
    {
        // Read before the request is made. When true, every received row is rewritten even if it
        // matches the stored copy.
        boolean wasDatabaseChanged = ORMHelper.wasDatabaseChanged();
        List<RESTParam> params = new ArrayList<RESTParam>();
        final String responseStr = RESTApi.RESTBuilder.newBuilder()
                .uri("get_item_testes_by_linha_null")
                .formParamsBody(params)
                .build()
                .readString();

        boolean success = false;
        if( responseStr != null )
        {
            success = syncItemTestesByLinhaNullExecute(responseStr, wasDatabaseChanged);
        }
        return success;
    }

    private boolean syncItemTestesByLinhaNullExecute( String jsonData, boolean forceUpdate )
    {
        JSONParser jsonParser = new JSONParser(jsonData);
        if(jsonParser.hasRemoteError())
        {
            return false;
        }

        boolean success = false;
        try
        {
            JSONArray linhaTesteList = jsonParser.getJSONArray();
            int size = linhaTesteList.length();
            // An empty list counts as success with no write. This path returns early, so it shuts
            // the pool down itself.
            if( size == 0 )
            {
                processorEngine.shutdown();
                return true;
            }

            for( int idx = 0; idx < size; idx++ )
            {
                // A copy of the loop index for the lambda. The element itself is fetched inside
                // the task, on a pool thread.
                final int index = idx;
                processorEngine.submit( () -> process(index, linhaTesteList.getJSONObject(index), forceUpdate) );
            }
            // success is whatever waitForBooleanResult derives from the booleans the tasks return.
            // The batch write below depends on it.
            success = processorEngine.waitForBooleanResult();
            if( success )
            {
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            }
        }
        catch (Exception e)
        {
            QLog.e(GetItemTesteByLinhaNullREST.class, e);
            success = false;
        }

        // Reached on success, on failure and after a caught exception.
        processorEngine.shutdown();
        return success;
    }

    /**
     * Runs on a pool thread. It returns true for both stored and skipped rows, and false if any
     * field read throws.
     */
    private boolean process( int idx, JSONObject jsonObject, boolean forceUpdate )
    {
        try
        {
            final int id                    = jsonObject.getInt("id");
            final String createdAt          =   jsonObject.isNull("created_at")     ? null   :       jsonObject.getString("created_at");
            final String updatedAt          =   jsonObject.isNull("updated_at")     ? null   :       jsonObject.getString("updated_at");
            final String deletedAt          =   jsonObject.isNull("deleted_at")     ? null   :       jsonObject.getString("deleted_at");

            ItemTeste itemTeste = ItemTeste.findById(ItemTeste.class, id);
            listOfReceivedIds.add(id);

            if (itemTeste == null)
            {
                itemTeste = new ItemTeste();
            }
            else
            {
                // forceUpdate bypasses the equals shortcut. Without it, a row matching on id and
                // timestamps returns early and is not added to listOfOrm.
                if (!forceUpdate && itemTeste.equals(id, createdAt, updatedAt, deletedAt))
                {
                    return true;
                }
            }

            itemTeste.setId               ( id );
            itemTeste.setNome             ( jsonObject.getString("nome").trim() );
            // This differs from the block sync. Here descricao is required, since a null value
            // makes getString throw, while a null obrigatorio becomes 0.
            itemTeste.setDescricao        ( jsonObject.getString("descricao") );
            itemTeste.setLinhaId          ( jsonObject.isNull("linha_id") ? null : jsonObject.getInt("linha_id")    );
            itemTeste.setTipoResultadoId  ( jsonObject.getInt("tipo_resultado_id") );
            itemTeste.setCreatedAt        ( createdAt              );
            itemTeste.setUpdatedAt        ( updatedAt              );
            itemTeste.setDeletedAt        ( deletedAt              );
            itemTeste.setVersao           ( jsonObject.getInt("versao")          );
            itemTeste.setBlocoId          ( jsonObject.isNull("bloco_id")? null : jsonObject.getInt("bloco_id"));
            itemTeste.setPath(jsonObject.isNull("path")?null:jsonObject.getString("path"));
            itemTeste.setHash(jsonObject.isNull("hash")?null:jsonObject.getString("hash"));
            itemTeste.setDisabledAt       (jsonObject.isNull("disabled_at")?null:jsonObject.getString("disabled_at"));
            itemTeste.setIsValorDefault   (jsonObject.getInt("is_valor_default"));
            if(jsonObject.has("valor_default")) {
                itemTeste.setValorDefault(jsonObject.isNull("valor_default") ? null : jsonObject.getString("valor_default"));
            }
            itemTeste.setCodigo(jsonObject.isNull("codigo")?null:jsonObject.getString("codigo"));
            itemTeste.setFormula          ( jsonObject.isNull("formula") ? null : jsonObject.getString("formula")   );

            itemTeste.setCritico          ( jsonObject.getInt("critico")  );
            // A non-null positive limite_fotos enables the limit: 2 gives true, 0 gives false. A
            // null limite_fotos_min becomes 0.
            itemTeste.setLimiteFotosEnabled(!jsonObject.isNull("limite_fotos") && jsonObject.getInt("limite_fotos") > 0);
            itemTeste.setLimiteFotosMin(jsonObject.isNull("limite_fotos_min") ? 0 : jsonObject.getInt("limite_fotos_min"));
            itemTeste.setBloqueado        ( jsonObject.isNull("bloqueado") ? 0 : jsonObject.getInt("bloqueado") );
            itemTeste.setObrigatorio       ( jsonObject.isNull("obrigatorio") ? 0 : jsonObject.getInt("obrigatorio") );
            itemTeste.setLeituraExterna    ( jsonObject.isNull("leitura_externa") ? 0 : jsonObject.getInt("leitura_externa") );

            listOfOrm.add(itemTeste);
            return true;
        }
        catch (Exception e2)
        {
            QLog.e(GetItemTesteByLinhaNullREST.class, e2);
            return false;
        }
    }
}
