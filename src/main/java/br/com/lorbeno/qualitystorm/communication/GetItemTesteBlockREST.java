/*
 * Sends a set of Linha id/versao pairs to the server and mirrors the returned ItemTeste rows into
 * the local database. execute builds a JSON array of {"id","versao"} objects, posts it as the
 * "linhas" form field, and passes any non-null response body to syncItemTestesBlockExecute. That
 * method expects an array of blocks, each itself an array of item objects, and builds or refreshes
 * one ItemTeste per object. New or changed rows are collected in the instance list listOfOrm,
 * which is written with one insertOrUpdateBatch call only when the whole response was read without
 * an exception.
 */
package br.com.lorbeno.qualitystorm.communication;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.ORMManager;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.exceptions.QLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetItemTesteBlockREST
{
    public static final String ROUTE_POST = "get_item_testes_by_linha_block";

    /**
     * Entities gathered by syncItemTestesBlockExecute for this instance. The whole list is handed
     * to insertOrUpdateBatch, and it is not cleared between calls.
     */
    private List<ItemTeste> listOfOrm = Collections.synchronizedList(new LinkedList<ItemTeste>());

    public GetItemTesteBlockREST()
    {
    }

    /**
     * Returns true only when the server answered and syncItemTestesBlockExecute reported success.
     * A null response body gives false without touching the database.
     */
    public boolean execute( List<Linha> linhas )
    {
        final List<RESTParam> params = new ArrayList<RESTParam>();
        final JSONArray ids = new JSONArray();
        boolean success = false;

        for(Linha linha : linhas)
        {
            try
            {
                final JSONObject arg = new JSONObject();
                // Both values are sent as strings. For example, a Linha with id 12 and versao 3
                // becomes {"id":"12","versao":"3"}.
                arg.put("id", Integer.toString(linha.getId()));
                arg.put("versao", Integer.toString(linha.getVersao()));

                ids.put(arg);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // With an empty linhas list, or one where every entry failed, the "linhas" field is left
        // out and the POST goes out with no form parameters.
        if(ids.length() > 0)
        {
            String jsonStr = ids.toString();
            params.add(new RESTParam("linhas", jsonStr));
        }

        String responseStr = RESTApi.RESTBuilder.newBuilder()
               .method(RESTApi.Method.POST)
               .encode(false)
               .gzip(false)
               .uri(ROUTE_POST)
               .formParamsBody(params)
               .build()
               .readString();

        if( responseStr != null )
        {
            success = syncItemTestesBlockExecute(responseStr);
        }
        return success;
    }

    /**
     * Returns true only if at least one item object was read, changed or unchanged, and no block
     * threw. A remote error reported by JSONParser returns false before any parsing.
     */
    public boolean syncItemTestesBlockExecute( String jsonData )
    {
        JSONParser jsonParser = new JSONParser(jsonData);
        if(jsonParser.hasRemoteError())
        {
            return false;
        }

        boolean result = false;
        try
        {
            JSONArray jsonBlock = jsonParser.getJSONArray();
            result = jsonBlock.length() == 0;
            if(jsonBlock == null)
            {
                return result;
            }

            // From here result is false, so an outer array with no item objects, such as [] or
            // [[]], ends false. Each row that is read sets it back to true.
            result = false;
            for(int idxBlock = 0, len = jsonBlock.length(); idxBlock < len; idxBlock++)
            {
                try
                {
                    // A block that is not an array throws ClassCastException, which the catch
                    // below turns into a false result.
                    JSONArray jsonItems = (JSONArray) jsonBlock.get(idxBlock);
                    if(jsonItems == null)
                    {
                        continue;
                    }
                    for (int idx = 0; idx < jsonItems.length(); idx++)
                    {
                        JSONObject jsonObject = (JSONObject) jsonItems.get(idx);

                        final int id                    = jsonObject.getInt("id");
                        final String createdAt          =   jsonObject.isNull("created_at")     ? null   :       jsonObject.getString("created_at");
                        final String updatedAt          =   jsonObject.isNull("updated_at")     ? null   :       jsonObject.getString("updated_at");
                        final String deletedAt          =   jsonObject.isNull("deleted_at")     ? null   :       jsonObject.getString("deleted_at");
                        // Looks the row up by its server id. A missing row gets a new entity, and
                        // an existing one is rewritten in place.
                        ItemTeste itemTeste             = ItemTeste.findById(ItemTeste.class, id);

                        if (itemTeste == null)
                        {
                            itemTeste = new ItemTeste();
                        }
                        else
                        {
                            // A row that equals reports as matching on id and the three timestamps
                            // still counts as success, but it is not added to listOfOrm and so
                            // causes no write.
                            if (itemTeste.equals(id, createdAt, updatedAt, deletedAt))
                            {
                                result = true;
                                continue;
                            }
                        }

                        itemTeste.setId               ( id                   );
                        // Fields read with getInt or getString and no isNull guard are required:
                        // nome, tipo_resultado_id, versao, is_valor_default, critico and
                        // obrigatorio. A missing or null value throws and fails the whole sync.
                        itemTeste.setNome             ( jsonObject.getString("nome").trim()   );
                        // Nullable fields fall back to fixed defaults. descricao becomes an empty
                        // string, bloqueado, leitura_externa and limite_fotos_min become 0, and
                        // the rest become null.
                        itemTeste.setDescricao        ( jsonObject.isNull("descricao") ? "" : jsonObject.getString("descricao"));
                        itemTeste.setLinhaId          ( jsonObject.isNull("linha_id") ? null :jsonObject.getInt("linha_id")    );
                        itemTeste.setBlocoId          ( jsonObject.isNull("bloco_id") ? null :jsonObject.getInt("bloco_id")    );
                        itemTeste.setTipoResultadoId  ( jsonObject.getInt("tipo_resultado_id") );
                        itemTeste.setCreatedAt        ( createdAt            );
                        itemTeste.setUpdatedAt        ( updatedAt            );
                        itemTeste.setDeletedAt        ( deletedAt            );
                        itemTeste.setVersao           ( jsonObject.getInt("versao")          );
                        itemTeste.setPath             ( jsonObject.isNull("path") ? null : jsonObject.getString("path") );
                        itemTeste.setHash             ( jsonObject.isNull("hash") ? null : jsonObject.getString("hash") );
                        itemTeste.setIsValorDefault   ( jsonObject.getInt("is_valor_default"));
                        itemTeste.setDisabledAt       (jsonObject.isNull("disabled_at")?null:jsonObject.getString("disabled_at"));
                        // valor_default is only set when the key is present, so an existing entity
                        // keeps its stored value when the server leaves the key out.
                        if(jsonObject.has("valor_default")) {
                            itemTeste.setValorDefault(jsonObject.isNull("valor_default") ? null : jsonObject.getString("valor_default"));
                        }
                        // The limit is enabled only for a non-null positive value: 3 gives true,
                        // while 0 or null gives false.
                        itemTeste.setLimiteFotosEnabled(!jsonObject.isNull("limite_fotos") && jsonObject.getInt("limite_fotos") > 0);
                        itemTeste.setLimiteFotosMin(jsonObject.isNull("limite_fotos_min") ? 0 : jsonObject.getInt("limite_fotos_min"));
                        itemTeste.setCritico          ( jsonObject.getInt("critico") );
                        itemTeste.setObrigatorio      ( jsonObject.getInt("obrigatorio") );
                        itemTeste.setCodigo           ( jsonObject.isNull("codigo") ? null : jsonObject.getString("codigo") );
                        itemTeste.setFormula          ( jsonObject.isNull("formula") ? null : jsonObject.getString("formula") );
                        itemTeste.setIdentificador    ( jsonObject.isNull("identificador") ? null : jsonObject.getString("identificador") );
                        itemTeste.setBloqueado        ( jsonObject.isNull("bloqueado") ? 0 : jsonObject.getInt("bloqueado") );
                        itemTeste.setMlModeloGrupoId  ( jsonObject.isNull("ml_modelo_grupo_id") ? null : jsonObject.getInt("ml_modelo_grupo_id") );
                        itemTeste.setLeituraExterna   ( jsonObject.isNull("leitura_externa") ? 0 : jsonObject.getInt("leitura_externa") );

                        listOfOrm.add(itemTeste);
                        result = true;
                    }
                }
                catch (Exception e2)
                {
                    QLog.e(GetItemTesteBlockREST.class, e2);
                    result = false;
                    break;
                }
            }
            if(result)
            {
                // One batch write of everything collected. When result is false nothing is
                // written, not even rows built before the failure.
                ORMManager.getInstance().insertOrUpdateBatch(listOfOrm);
            }
        }
        catch (Exception e)
        {
            QLog.e(GetItemTesteBlockREST.class, e);
            result = false;
        }
        return result;
    }
}
