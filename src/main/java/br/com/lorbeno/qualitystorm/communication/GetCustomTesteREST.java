/*
 * Builds a local Teste from a custom test assembled by the server. execute posts ri, linha_id and
 * the optional lote and atividade_id to "get_custom_teste". syncTesteExecute force-creates the
 * Teste, sets its product, upserts each TesteItem, inserts one unfinished ResultadoTesteItem per
 * item and links items to TesteBlocos. Every newly inserted entity goes into mListCreatedEntities
 * so a failure midway can hard-delete them. A transfer failure throws RESTTransferException, while
 * remote errors and parse failures return null.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.helpers.TesteHelper;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomTesteREST {
    private String mRi;
    private String mAgregador;
    private int mLinhaId;
    private Integer mAtividadeId;
    /**
     * Holds, in creation order, the Teste, the newly inserted TesteItems and the
     * ResultadoTesteItems of the current sync.
     */
    private List<ORMEntity> mListCreatedEntities;

    public GetCustomTesteREST(final String ri, final String agregador, final int linhaId, List<Tag> tagIdList, Integer atividadeId) {
        this.mListCreatedEntities = new LinkedList<>();
        this.mRi = ri;
        this.mLinhaId = linhaId;
        this.mAgregador = agregador;
        this.mAtividadeId = atividadeId;
    }

    public Teste execute() throws RESTTransferException {

        ArrayList<RESTParam> bodyParams = new ArrayList<>();

        bodyParams.add(new RESTParam("ri", mRi));
        bodyParams.add(new RESTParam("linha_id", String.valueOf(mLinhaId)));
        // lote is sent only for a non-empty agregador; null and "" are both omitted.
        if (!TextUtils.isEmpty(mAgregador)) {
            bodyParams.add(new RESTParam("lote", mAgregador));
        }

        if (mAtividadeId != null) {
            bodyParams.add(new RESTParam("atividade_id", String.valueOf(mAtividadeId)));
        }

        RESTApi.RESTBuilder builder = RESTApi.RESTBuilder.newBuilder()
                .uri("get_custom_teste")
                .formParamsBody(bodyParams);

        String response = builder
                .build()
                .readString();

        if (response != null) {
            return syncTesteExecute(response);
        }
        // Unlike a remote error, which yields null, a missing response is reported as an
        // exception.
        throw new RESTTransferException();
    }

    private Teste syncTesteExecute(final String json) {
        JSONParser parser = new JSONParser(json);
        if (parser.hasRemoteError()) {
            return null;
        }
        // Cleared so a reused instance rolls back only the rows of this sync.
        mListCreatedEntities.clear();
        Teste response = null;
        try {
            JSONObject object = parser.getJSONObject();
            // A null object leaves response null with nothing created, so the rollback loop has
            // nothing to delete.
            if (object != null) {
                // Recorded first so the Teste itself is removed if any later step throws.
                response = Teste.forceCreate(mRi, mAgregador, mLinhaId, mAtividadeId, null);
                mListCreatedEntities.add(response);
                createProduto(response, object.getJSONObject("produto"));
                List<TesteItem> listTesteItem = createTesteItems(response, object.getJSONArray("teste_items"));
                // Results are created only for a non-empty item list; createBlocos simply loops
                // zero times on an empty one.
                if (!ListUtils.isEmpty(listTesteItem)) {
                    createResultadoTesteItems(response, listTesteItem);
                }
                createBlocos(response, listTesteItem);
            }
        } catch (Exception e) {
            QLog.e(GetCustomTesteREST.class, e);
            response = null;
        }
        // Rollback runs when no Teste comes out of the sync, including when an exception
        // follows forceCreate, so the rows already written are removed.
        if (response == null) {
            for (ORMEntity entity : mListCreatedEntities) {
                entity.delete(ORMEntity.DeleteMode.HARD);
            }
        }
        return response;
    }

    private void createProduto(final Teste teste, final JSONObject jsonObject) throws JSONException {
        final int id = jsonObject.getInt("id");
        final long fieldTimestamp = jsonObject.isNull("field_timestamp") ? 0 : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");
        teste.setProdutoId(id);
        // A null ri becomes an empty individualizador rather than null.
        teste.setIndividualizador(jsonObject.isNull("ri") ? "" : jsonObject.getString("ri"));
        teste.setAgregador(mAgregador);
        teste.setAtividadeId(mAtividadeId);
        teste.updateOnlyData();
    }

    private List<TesteItem> createTesteItems(final Teste teste, final JSONArray teste_items) throws Exception {
        final List<TesteItem> response = new LinkedList<>();
        for (int i = 0; i < teste_items.length(); i++) {
            final JSONObject object = teste_items.getJSONObject(i);
            // Items are looked up by server id; a found item keeps its local id and takes the
            // update branch below.
            TesteItem testeItem = TesteItem.findById(TesteItem.class, object.getInt("id"));
            if (testeItem == null) {
                testeItem = new TesteItem();
            }
            testeItem.setId(object.getInt("id"));
            // nome, descricao, created_at and updated_at are required: a missing one throws
            // JSONException, which aborts the sync and triggers the rollback.
            testeItem.setNome(object.getString("nome").trim());
            testeItem.setDescricao(object.getString("descricao"));
            testeItem.setIdentificador(object.isNull("identificador") ? null : object.getString("identificador"));
            testeItem.setFormula(object.isNull("formula") ? null : object.getString("formula"));
            testeItem.setTesteLocalId(teste.getLocalId());
            testeItem.setItemTesteId(object.isNull("item_teste_id") ? null : object.getInt("item_teste_id"));
            testeItem.setPreValor(object.isNull("pre_valor") ? null : object.getString("pre_valor"));
            testeItem.setCreatedAt(object.getString("created_at"));
            testeItem.setUpdatedAt(object.getString("updated_at"));
            // The later calls overwrite this one, and the last call wins. For example, has_parent
            // "0" with no tipo_resultado_id ends as the boolean true, because the else branch at
            // 400 runs last.
            testeItem.setTipoResultadoFromParent(object.isNull("has_parent") ? null : object.getString("has_parent"));
            testeItem.setRemoteTag(object.isNull("remote_tag") ? null : object.getString("remote_tag"));
            testeItem.setDisabledAt(object.isNull("disabled_at") ? null : object.getString("disabled_at"));

            if (!object.isNull("has_parent")) {
                testeItem.setTipoResultadoFromParent(object.getString("has_parent"));
            } else {
                testeItem.setTipoResultadoFromParent(true);
            }
            if (!object.isNull("tipo_resultado_id")) {
                testeItem.setTipoResultadoId(object.getInt("tipo_resultado_id"));
            } else {
                testeItem.setTipoResultadoFromParent(true);
            }

            // The stored ItemTeste supplies fallbacks for fields the reply leaves out.
            ItemTeste itemTeste = ItemTeste.findById(ItemTeste.class, testeItem.getItemTesteId());
            // Buscar do item de teste ou do parent
            if (object.has("bloqueado")) {
                testeItem.setBloqueado(object.getInt("bloqueado"));
            } else if (itemTeste != null) {
                testeItem.setBloqueado(itemTeste.getBloqueado());
            } else {
                testeItem.setBloqueado(0);
            }

            if (object.has("codigo")) {
                testeItem.setCodigo(object.getString("codigo"));
            } else if (itemTeste != null) {
                testeItem.setCodigo(itemTeste.getCodigo());
            } else {
                testeItem.setCodigo(null);
            }

            // Any positive limit enables the photo limit. With neither the key nor an ItemTeste,
            // the item keeps whatever value it already had.
            if (object.has("limite_fotos")) {
                testeItem.setLimiteFotosEnabled(object.getInt("limite_fotos") > 0);
            } else if (itemTeste != null) {
                testeItem.setLimiteFotosEnabled(itemTeste.isLimiteFotosEnabled());
            }

            if (object.has("limite_fotos_min")) {
                testeItem.setLimiteFotosMin(object.getInt("limite_fotos_min"));
            } else if (itemTeste != null) {
                testeItem.setLimiteFotosMin(itemTeste.getLimiteFotosMin());
            }

            if (object.has("leitura_externa")) {
                testeItem.setLeituraExterna(object.getInt("leitura_externa"));
            } else if (itemTeste != null) {
                testeItem.setLeituraExterna(itemTeste.getLeituraExterna());
            } else {
                testeItem.setLeituraExterna(0);
            }

            // A null local id marks a new row; only new rows join the rollback list, so updated
            // existing items keep their changes after a failure.
            if (testeItem.getLocalId() == null) {
                testeItem.insert();
                mListCreatedEntities.add(testeItem);
            } else {
                testeItem.update();
            }
            response.add(testeItem);
        }
        return response;
    }

    private void createBlocos(final Teste teste, final List<TesteItem> listOfTesteItens) {
        for (TesteItem testeItem : listOfTesteItens) {
            // Items already tied to a bloco are skipped. When createTesteBloco returns null, the
            // item stays unlinked.
            if (testeItem.getTesteBlocoLocalId() == null) {
                final ItemTeste itemTeste = testeItem.itemTeste();
                if (itemTeste.getBlocoId() != null) {
                    final TesteBlocos testeBlocos = TesteHelper.createTesteBloco(teste, itemTeste.getBlocoId());
                    if (testeBlocos != null) {
                        testeItem.setBlocoId(itemTeste.getBlocoId());
                        testeItem.setTesteBlocoLocalId(testeBlocos.getLocalId());
                        testeItem.setTesteBlocoFieldTimestamp(testeBlocos.getFieldTimestamp());
                        testeItem.updateOnlyData();
                    }
                }
            }
        }
    }

    private void createResultadoTesteItems(final Teste teste, final List<TesteItem> listOfTesteItens) {
        for (TesteItem testeItem : listOfTesteItens) {
            final ResultadoTesteItem resultado = new ResultadoTesteItem();
            resultado.setStatus(ResultadoTesteItem.STATUS_NAO_FINALIZADO);
            // Each result carries both the server id and the local id of its Teste and TesteItem.
            resultado.setTesteId(teste.getId());
            resultado.setTesteLocalId(teste.getLocalId());
            resultado.setTesteItemId(testeItem.getId());
            resultado.setTesteItemLocalId(testeItem.getLocalId());
            resultado.setFieldTimestamp(System.currentTimeMillis());
            resultado.setCodigo(testeItem.getCodigo());
            // Inserted first, then given its preset value and status, which the second write
            // (update) saves.
            resultado.insert();
            resultado.presetDefaultValueAndStatus();
            resultado.update();
            mListCreatedEntities.add(resultado);
        }
    }
}
