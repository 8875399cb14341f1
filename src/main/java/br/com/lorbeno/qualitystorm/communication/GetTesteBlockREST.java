/*
 * Downloads a batch of tests from a remote REST route and mirrors them into the local ORM
 * database. execute posts the server id and field timestamp of each requested test and passes the
 * JSON reply to sync. For each returned test object, sync first refreshes the production line and
 * its blocks. It then inserts or updates the Teste and, in a fixed order, its product, aggregator,
 * blocks, items with comments and result types, time logs, attachments, results with rejection
 * reasons and causes, tags and photos. Local rows are matched by field timestamp or by server id.
 * Rows inserted during one sync are collected in a shared list, so a failed sync can hard-delete
 * them again.
 */
package br.com.lorbeno.qualitystorm.communication;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.communication.base.JSONParser;
import br.com.lorbeno.qualitystorm.communication.base.RESTApi;
import br.com.lorbeno.qualitystorm.communication.base.RESTParam;
import br.com.lorbeno.qualitystorm.database.entities.Comentario;
import br.com.lorbeno.qualitystorm.database.entities.Foto;
import br.com.lorbeno.qualitystorm.database.entities.FotoImagem;
import br.com.lorbeno.qualitystorm.database.entities.ItemTeste;
import br.com.lorbeno.qualitystorm.database.entities.Linha;
import br.com.lorbeno.qualitystorm.database.entities.MotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.OpcaoResultado;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItem;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacao;
import br.com.lorbeno.qualitystorm.database.entities.ResultadoTesteItemMotivoReprovacaoCausa;
import br.com.lorbeno.qualitystorm.database.entities.Tag;
import br.com.lorbeno.qualitystorm.database.entities.Teste;
import br.com.lorbeno.qualitystorm.database.entities.TesteAnexo;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;
import br.com.lorbeno.qualitystorm.database.entities.TesteTag;
import br.com.lorbeno.qualitystorm.database.entities.TesteTempoLog;
import br.com.lorbeno.qualitystorm.database.entities.TipoResultado;
import br.com.lorbeno.qualitystorm.database.entities.User;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.services.tasks.BatchTaskGetLinhasItemTestes;
import br.com.lorbeno.qualitystorm.utils.FileUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful helper: the create flag and the rollback list are instance fields shared by all the
 * update methods, and each sync call clears and refills that list.
 */
public class GetTesteBlockREST {

    /**
     * Route posted to by execute through RESTApi.
     */
    public static final String ROUTE_POST = "get_testes_by_block";

    /**
     * Set by execute and read by updateTest to decide whether a test with no local match is
     * created. Calling sync directly keeps the last value, which is false on a fresh instance.
     */
    protected boolean mCreateIfNotExists;
    /**
     * Collects entities that were inserted, not merely updated, during the current sync. If sync
     * ends unsuccessfully, it hard-deletes each one.
     */
    private List<ORMEntity> mListCreatedEntities = new LinkedList<>();

    /**
     * Only id and fieldtimestamp of each reference are sent to the server.
     */
    protected List<Teste.TesteReferencia> listTesteReferencia;

    public GetTesteBlockREST(List<Teste.TesteReferencia> listTesteReferencia) {
        this.listTesteReferencia = listTesteReferencia;
    }

    /**
     * Leaves listTesteReferencia null. execute dereferences that list, so an instance built this
     * way can only be driven through sync with an already fetched response.
     */
    public GetTesteBlockREST() {

    }

    /**
     * Stores the create flag, posts the references as form parameters and returns the result of
     * sync. A null response string raises RESTTransferException before any local data is touched.
     */
    public boolean execute(boolean createIfNotExists) throws RESTTransferException {

        mCreateIfNotExists = createIfNotExists;

        List<RESTParam> params = new ArrayList<>();

        JSONArray jsonArrayTestes = new JSONArray();
        if (listTesteReferencia.size() > 0) {
            for (Teste.TesteReferencia testeRef : listTesteReferencia) {
                try {
                    JSONObject item = new JSONObject();
                    // A reference without a server id is sent with only its field_timestamp, so
                    // the server can still match it by timestamp.
                    if (testeRef.id != null) {
                        item.put("id", String.valueOf(testeRef.id));
                    }
                    item.put("field_timestamp", String.valueOf(testeRef.fieldtimestamp));

                    jsonArrayTestes.put(item);
                } catch (Exception e) {
                    QLog.e(GetTesteBlockREST.class, e);
                }
            }
        }

        // When no reference could be serialized, the POST goes out with an empty form body,
        // carrying neither testes nor with_deleted.
        if (jsonArrayTestes.length() > 0) {
            String siArray = jsonArrayTestes.toString();
            params.add(new RESTParam("testes", siArray));
            // with_deleted is only sent together with testes.
            params.add(new RESTParam("with_deleted", "1"));
        }

        // Builds a plain form-encoded POST, with URL encoding and gzip both turned off.
        RESTApi.RESTBuilder restBuilder = RESTApi.RESTBuilder.newBuilder()
                .method(RESTApi.Method.POST)
                .uri(GetTesteBlockREST.ROUTE_POST)
                .encode(false).gzip(false)
                .formParamsBody(params);

        RESTApi.RESTCall restApi = restBuilder.build();
        String jsonResponse = restApi.readString();
        if (jsonResponse == null) {
            throw new RESTTransferException("Failure retrieving remote data");
        }

        return sync(jsonResponse);
    }

    /**
     * Parses the server reply and writes it locally. It returns false at once on a remote error,
     * before the rollback list is cleared. Otherwise success starts as true only for an empty
     * array or one whose first slot is JSON null. Each test then overwrites success with its
     * line-and-blocks fetch result, so the last test processed decides the outcome. An exception
     * in any test sets false and stops the loop. A false result hard-deletes everything recorded
     * as inserted in this call.
     */
    public boolean sync(String s) {

        boolean success = false;

        JSONParser jsonParser = new JSONParser(s);
        if (jsonParser.hasRemoteError()) {
            return false;
        }

        // Cleared here so that rollback only covers rows inserted by this call, not by an earlier
        // one on the same instance.
        mListCreatedEntities.clear();

        try {
            JSONArray jsonArray = jsonParser.getJSONArray();

            if (jsonArray != null) {

                // Worked cases: [] gives true, [null] gives true, and [{...}] gives false until
                // the loop assigns a value. A missing or non-array payload leaves success false.
                success = ((jsonArray.length() == 0) || (jsonArray.isNull(0)));

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {

                        // Entries that are not JSON objects are skipped and do not change success.
                        JSONObject jsonObject = jsonArray.optJSONObject(i);
                        if (jsonObject == null) {
                            continue;
                        }

                        // The user object is required. getJSONObject throws when it is absent,
                        // which fails the whole sync. The parsed user only supplies the name
                        // written into the test.
                        JSONObject jsonUser = jsonObject.getJSONObject("user");
                        User user = parseUser(jsonUser);

                        // Get process with its version; the last teste processed decides the result
                        success = getProcessoAndBlocos(jsonObject.getInt("linha_id"), jsonObject.getInt("versao"));
                        // A test whose line or blocks could not be fetched is skipped entirely. A
                        // later test can still turn success back to true, so only a failure on the
                        // last test triggers rollback.
                        if (!success) {
                            continue;
                        }

                        // Insert/Update Teste
                        Teste teste = updateTest(jsonObject, user);

                        if (teste != null) {

                            // Update Produto
                            if (jsonObject.has("produto") && !jsonObject.isNull("produto")) {
                                JSONObject jsonProduto = jsonObject.getJSONObject("produto");
                                if (jsonProduto != null) {
                                    updateProduto(teste, jsonProduto);
                                }
                            }

                            // Update Agregador
                            if (jsonObject.has("agregador") && !jsonObject.isNull("agregador")) {
                                JSONObject jsonAgregador = jsonObject.getJSONObject("agregador");
                                if (jsonAgregador != null) {
                                    updateAgregador(teste, jsonAgregador);
                                }
                            }

                            // Insert/Update Teste Blocos
                            if (jsonObject.has("teste_blocos_with_trashed")) {
                                JSONArray jsonArrayTestesBloco = jsonObject.getJSONArray("teste_blocos_with_trashed");
                                if (jsonArrayTestesBloco != null) {
                                    updateTesteBlocos(teste, jsonArrayTestesBloco);
                                }
                            }

                            // Insert/Update Itens de Teste
                            JSONArray jsonArrayTestesItens = jsonObject.getJSONArray("teste_items");
                            if (jsonArrayTestesItens != null) {
                                updateTesteItems(teste, jsonArrayTestesItens);
                            }

                            // Insert/Update Itens de Teste with Trashed (Deleted)

                            if (jsonObject.has("teste_items_with_trashed")) {
                                JSONArray jsonArrayTestesItensWithTrashed = jsonObject.getJSONArray("teste_items_with_trashed");
                                if (jsonArrayTestesItensWithTrashed != null) {
                                    updateTesteItems(teste, jsonArrayTestesItensWithTrashed);
                                }
                            }

                            // Insert/Update Testes Tempos Logs
                            if (jsonObject.has("teste_tempo_logs_with_disabled")) {
                                JSONArray jsonArrayTestesTempoLogs = jsonObject.getJSONArray("teste_tempo_logs_with_disabled");
                                if (jsonArrayTestesTempoLogs != null) {
                                    updateTesteTempoLogsWithDisabled(teste, jsonArrayTestesTempoLogs);
                                }
                            }

                            // Insert/Update Anexos de Teste
                            JSONArray jsonArrayAnexos = jsonObject.getJSONArray("teste_anexos");
                            if (jsonArrayAnexos != null) {
                                updateAnexos(teste, jsonArrayAnexos);
                            }

                            // Insert/Update Resultados do Teste
                            JSONArray jsonArrayResultados = jsonObject.getJSONArray("resultado_teste_items");
                            if (jsonArrayResultados != null) {
                                updateResultadoTesteItems(teste, jsonArrayResultados);
                            }

                            // Insert/Update Tags
                            JSONArray jsonArrayTags = jsonObject.getJSONArray("tags");
                            if (jsonArrayTags != null) {
                                updateTags(teste, jsonArrayTags);
                            }

                            // Insert/Update Fotos
                            JSONArray jsonArrayFotos = jsonObject.getJSONArray("fotos");
                            if (jsonArrayFotos != null) {
                                updateFotos(teste, jsonArrayFotos);
                            }

                        }

                    } catch (Exception e) {
                        // Any error while writing a test aborts the rest of the batch. Tests after
                        // this one are not processed, and the rollback below runs.
                        QLog.e(GetTesteBlockREST.class, e);
                        success = false;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Reached when reading the top-level array fails. success is then still false, so the
            // (empty) rollback runs and false is returned.
            QLog.e(GetTesteBlockREST.class, e);
        }

        // Roll back everything created during this sync on failure
        if (!success) {
            // Rollback hard-deletes inserted rows in insertion order. Rows that already existed
            // keep the values written during this sync, and tag links removed by updateTags stay
            // removed.
            for (ORMEntity entity : mListCreatedEntities) {
                entity.delete(ORMEntity.DeleteMode.HARD);
            }
        }

        return success;
    }

    /**
     * Builds a single Linha holding just the id and version, and runs BatchTaskGetLinhasItemTestes
     * on the current thread through call(). The blocks for the same line and version are fetched
     * only when that succeeds. Exceptions propagate to the per-test catch in sync.
     */
    private boolean getProcessoAndBlocos(int linhaId, int versao) throws Exception {

        boolean success = false;

        Linha linha = new Linha();
        linha.setId(linhaId);
        linha.setVersao(versao);
        List<Linha> listLinhas = new LinkedList<>();
        listLinhas.add(linha);

        success = (Boolean) new BatchTaskGetLinhasItemTestes(listLinhas).call();

        if (success) {
            success = new GetBlocosByParamsREST(linhaId, versao).execute();
        }

        return success;
    }

    /**
     * Finds the local test by field timestamp and server id together, and creates one only when
     * mCreateIfNotExists is set. It then copies every scalar field from the JSON, marks the row as
     * block-synced and remotely updated, and stores the user's name. New rows are inserted and
     * recorded for rollback, and existing rows are updated.
     */
    private Teste updateTest(JSONObject jsonObject, User user) throws JSONException {

        Teste teste = null;

        boolean createdLocally = false;

        int serverId = jsonObject.getInt("id");
        // A missing field_timestamp becomes -1 for the lookup, while the stored field at 293
        // becomes null instead.
        long ft = jsonObject.isNull("field_timestamp") ? -1 : (long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

        teste = Teste.findByFieldtimestampAndId(Teste.class, ft, serverId);
        if ((teste == null) && (mCreateIfNotExists)) {
            teste = new Teste();
            createdLocally = true;
        }

        if (teste != null) {

            // The server id is written even on an existing row, so the local copy always carries
            // the server's id.
            teste.setId(jsonObject.getInt("id"));
            teste.setInicio(jsonObject.isNull("inicio") ? null : jsonObject.getString("inicio"));
            teste.setFim(jsonObject.isNull("fim") ? null : jsonObject.getString("fim"));
            // getInt throws when produto_id, user_id or linha_id is missing, which fails the sync.
            // The other fields fall back to null.
            teste.setProdutoId(jsonObject.getInt("produto_id"));

            teste.setUserId(jsonObject.getInt("user_id"));
            teste.setLiberacaoGerenciaId(jsonObject.isNull("liberacao_gerencia_id") ? null : jsonObject.getInt("liberacao_gerencia_id"));
            teste.setMotivoReprovacaoId(jsonObject.isNull("motivo_reprovacao_id") ? null : jsonObject.getInt("motivo_reprovacao_id"));
            teste.setObservacaoReprovacao(jsonObject.isNull("observacao_reprovacao") ? null : jsonObject.getString("observacao_reprovacao"));

            teste.setUpdatedAt(jsonObject.isNull("remote_updated_at") ? null : jsonObject.getString("remote_updated_at"));

            teste.setObservacao(jsonObject.isNull("observacao") ? null : jsonObject.getString("observacao"));

            teste.setLinhaId(jsonObject.getInt("linha_id"));
            teste.setFieldTimestamp(jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp"));
            teste.setVersao(jsonObject.isNull("versao") ? null : jsonObject.getInt("versao"));

            teste.setAtividadeId(jsonObject.isNull("atividade_id") ? null : jsonObject.getInt("atividade_id"));

            teste.setStatus(jsonObject.isNull("status") ? null : jsonObject.getInt("status"));
            teste.setDados(jsonObject.isNull("dados") ? null : jsonObject.getString("dados"));

            teste.setRemoteUpdatedAt(jsonObject.isNull("remote_updated_at") ? null : jsonObject.getString("remote_updated_at"));

            teste.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            // Overwrites the value set from remote_updated_at above. That remote timestamp is kept
            // separately through setRemoteUpdatedAt.
            teste.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
            teste.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));
            teste.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));

            //
            // always updated
            //
            teste.setBlockSynced(true);
            teste.setWebAtualizacaoRemota(true);
            // The name comes from the transient User parsed from the same test object, not from
            // the local user table.
            teste.setWebUsuario(user.getNome());

            // Only a row created in this call is recorded for rollback. An updated row is not.
            if (createdLocally) {
                teste.insertOnlyData();

                mListCreatedEntities.add(teste);

            } else {
                teste.updateOnlyData();
            }
        }

        return teste;
    }

    /**
     * Builds a User that is never saved. Every field except disabled_at is read with getString or
     * getInt, which throw when the key is missing, so an incomplete user fails the sync.
     */
    private User parseUser(JSONObject jsonUser) throws JSONException {
        User user = new User();
        user.setId(jsonUser.getInt("id"));
        user.setNome(jsonUser.getString("nome"));
        user.setUsuario(jsonUser.getString("usuario"));
        user.setEmail(jsonUser.getString("email"));
        user.setCreatedAt(jsonUser.getString("created_at"));
        user.setUpdatedAt(jsonUser.getString("updated_at"));
        user.setDeletedAt(jsonUser.getString("deleted_at"));
        user.setLimiteLinha(jsonUser.getInt("limite_linha"));
        user.setDisabledAt(jsonUser.isNull("disabled_at") ? null : jsonUser.getString("disabled_at"));

        return user;
    }

    /**
     * Copies the product's server id into the test and stores the "ri" value as individualizador,
     * then saves the test again.
     */
    private void updateProduto(Teste teste, JSONObject jsonProduto) throws JSONException {

        int serverId = jsonProduto.getInt("id");
        if (!jsonProduto.isNull("field_timestamp")) {
            long ft = (long) JsonUtils.getValue(Long.class, jsonProduto, "field_timestamp");
        }

        teste.setProdutoId(serverId);
        // A JSON null "ri" is stored as an empty string rather than null.
        teste.setIndividualizador(jsonProduto.isNull("ri") ? "" : jsonProduto.getString("ri"));
        teste.updateOnlyData();
    }

    /**
     * Stores the aggregator's name on the test, or null when it is JSON null, and saves the test.
     */
    private void updateAgregador(Teste teste, JSONObject jsonAgregador) throws JSONException {
        teste.setAgregador(jsonAgregador.isNull("nome") ? null : jsonAgregador.getString("nome"));
        teste.updateOnlyData();
    }

    /**
     * Each block is matched by field timestamp. A block with no match is inserted holding only its
     * timestamp and recorded for rollback. New and existing blocks then get the remaining fields
     * and are saved through one update path, linked to the test by the test's local id.
     */
    private void updateTesteBlocos(Teste teste, JSONArray jsonArrayTestesBlocos) throws Exception {

        for (int i = 0; i < jsonArrayTestesBlocos.length(); i++) {
            JSONObject jsonObject = jsonArrayTestesBlocos.getJSONObject(i);

            Long ft = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            TesteBlocos testeBlocos = TesteBlocos.findByFieldtimestamp(TesteBlocos.class, (long) ft);
            if (testeBlocos == null) {
                testeBlocos = new TesteBlocos();
                testeBlocos.setFieldTimestamp(jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp"));
                testeBlocos.insertOnlyData();

                mListCreatedEntities.add(testeBlocos);
            }

            testeBlocos.setId(jsonObject.isNull("id") ? null : jsonObject.getInt("id"));
            testeBlocos.setNome(jsonObject.isNull("nome") ? null : jsonObject.getString("nome"));
            testeBlocos.setBlocoId(jsonObject.isNull("bloco_id") ? null : jsonObject.getInt("bloco_id"));
            testeBlocos.setBlocoIndex(jsonObject.isNull("bloco_index") ? null : jsonObject.getInt("bloco_index"));
            testeBlocos.setDescricao(jsonObject.isNull("descricao") ? null : jsonObject.getString("descricao"));
            // is_replicavel is numeric on the wire. Any value above 0 means true, for example 2
            // gives true and 0 gives false.
            testeBlocos.setReplicavel(jsonObject.isNull("is_replicavel") ? null : (jsonObject.getInt("is_replicavel") > 0));

            // Links to the test's local id, which exists because updateTest has already inserted
            // or updated the test.
            testeBlocos.setTesteLocalId(teste.getLocalId());

            testeBlocos.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            testeBlocos.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
            testeBlocos.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));

            testeBlocos.updateOnlyData();
        }

    }

    /**
     * Matches items by field timestamp. Only a newly created item receives its definition fields,
     * such as name, formula, type and index. Its defaults come from the catalogue ItemTeste when
     * the JSON omits them. Existing items only get their server id and the four date fields
     * refreshed. Both cases then sync the nested result type and comments.
     */
    private void updateTesteItems(Teste teste, JSONArray jsonArrayTestesItens) throws Exception {

        for (int i = 0; i < jsonArrayTestesItens.length(); i++) {
            JSONObject jsonObject = jsonArrayTestesItens.getJSONObject(i);
            int serverId = jsonObject.getInt("id");

            Long ft = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            // original item, used for defaults of the new teste item
            ItemTeste initItem = ItemTeste.findById(ItemTeste.class, jsonObject.getInt("item_teste_id"));

            TesteItem testeItem = TesteItem.findByFieldtimestamp(TesteItem.class, ft);
            if (testeItem == null) {
                testeItem = new TesteItem();

                testeItem.setId(serverId);
                testeItem.setFieldTimestamp(ft);

                testeItem.setTesteLocalId(teste.getLocalId());

                testeItem.setNome(jsonObject.getString("nome"));
                testeItem.setCodigo(jsonObject.isNull("codigo") ? null : jsonObject.getString("codigo"));
                testeItem.setIdentificador(jsonObject.isNull("identificador") ? null : jsonObject.getString("identificador"));
                testeItem.setFormula(jsonObject.isNull("formula") ? null : jsonObject.getString("formula"));

                testeItem.setDescricao(jsonObject.isNull("descricao") ? null : jsonObject.getString("descricao"));
                testeItem.setItemTesteId(jsonObject.isNull("item_teste_id") ? null : jsonObject.getInt("item_teste_id"));
                // The result type comes from this item's own tipo_resultado_id, not from the
                // parent catalogue item.
                testeItem.setTipoResultadoFromParent(false);
                testeItem.setTipoResultadoId(jsonObject.isNull("tipo_resultado_id") ? null : jsonObject.getInt("tipo_resultado_id"));

                testeItem.setPreValor(jsonObject.isNull("pre_valor") ? null : jsonObject.getString("pre_valor"));

                testeItem.setRemoteTag(jsonObject.isNull("remote_tag") ? null : jsonObject.getString("remote_tag"));

                testeItem.setBlocoId(jsonObject.isNull("bloco_id") ? null : jsonObject.getInt("bloco_id"));
                testeItem.setIndex(jsonObject.isNull("teste_item_index") ? null : jsonObject.getInt("teste_item_index"));

                // Example: when bloqueado is present its value is used. When it is absent and the
                // catalogue item has bloqueado 1, the result is 1. With no catalogue item the
                // result is 0. leitura_externa follows the same rule.
                if (jsonObject.has("bloqueado")) {
                    testeItem.setBloqueado(jsonObject.getInt("bloqueado"));
                } else {
                    testeItem.setBloqueado((initItem != null) ? initItem.getBloqueado() : 0);
                }

                if (jsonObject.has("leitura_externa")) {
                    testeItem.setLeituraExterna(jsonObject.getInt("leitura_externa"));
                } else {
                    testeItem.setLeituraExterna((initItem != null) ? initItem.getLeituraExterna() : 0);
                }

                // Update Teste Bloco (Local)
                Integer teste_bloco_id = jsonObject.isNull("teste_bloco_id") ? null : jsonObject.getInt("teste_bloco_id");
                if (teste_bloco_id != null) {
                    TesteBlocos testeBlocos = TesteBlocos.findById(TesteBlocos.class, teste_bloco_id);
                    if (testeBlocos != null) {
                        testeItem.setTesteBlocoLocalId(testeBlocos.getLocalId());
                        testeItem.setTesteBlocoFieldTimestamp(testeBlocos.getFieldTimestamp());
                    }
                }

                if (initItem != null) {
                    // add other data from original item
                    testeItem.setLimiteFotosEnabled(initItem.isLimiteFotosEnabled());
                    testeItem.setLimiteFotosMin(initItem.getLimiteFotosMin());
                }

                // The item is inserted first so it has a local id. Comments below bind to that
                // local id.
                testeItem.insertOnlyData();

                mListCreatedEntities.add(testeItem);
            }

            // From here on the code applies to both new and existing items.
            testeItem.setId(serverId);

            testeItem.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            testeItem.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
            testeItem.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
            testeItem.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

            testeItem.updateOnlyData();

            //
            // first- update tipo_resultado
            //
            if (jsonObject.has("tipo_resultado")) {
                JSONObject jsonTipoResultado = jsonObject.getJSONObject("tipo_resultado");
                if (jsonTipoResultado != null) {
                    updateTipoResultado(teste, jsonTipoResultado);
                }
            }

            //
            // then- update comments
            //
            // teste_item_with_trashed_comentarios[]
            if (jsonObject.has("teste_item_with_trashed_comentarios")) {
                JSONArray jsonArrayComentarios = jsonObject.getJSONArray("teste_item_with_trashed_comentarios");

                for (int k = 0; k < jsonArrayComentarios.length(); k++) {
                    JSONObject jsonObjectComentario = jsonArrayComentarios.getJSONObject(k);
                    int serverIdComentario = jsonObjectComentario.getInt("id");

                    long ftComentario = jsonObjectComentario.isNull("field_timestamp") ? -1 : (long) JsonUtils.getValue(Long.class,
                            jsonObjectComentario, "field_timestamp");

                    Comentario comentario;

                    List<Comentario> listComentarios = Comentario.findByValue(Comentario.class, ftComentario, "field_timestamp");
                    if (listComentarios.isEmpty()) {
                        comentario = new Comentario();

                        comentario.setTesteItemLocalId(testeItem.getLocalId());

                        comentario.setFieldTimestamp(jsonObjectComentario.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObjectComentario, "field_timestamp"));
                        comentario.insertOnlyData();

                        mListCreatedEntities.add(comentario);
                    } else {
                        comentario = listComentarios.get(0);
                    }

                    comentario.setId(serverIdComentario);

                    comentario.setUserId(jsonObjectComentario.isNull("user_id") ? null : jsonObjectComentario.getInt("user_id"));
                    comentario.setComentario(jsonObjectComentario.isNull("comentario") ? null : jsonObjectComentario.getString("comentario"));

                    comentario.setCreatedAt(jsonObjectComentario.isNull("created_at") ? null : jsonObjectComentario.getString("created_at"));
                    comentario.setUpdatedAt(jsonObjectComentario.isNull("updated_at") ? null : jsonObjectComentario.getString("updated_at"));
                    comentario.setDeletedAt(jsonObjectComentario.isNull("deleted_at") ? null : jsonObjectComentario.getString("deleted_at"));
                    comentario.setDisabledAt(jsonObjectComentario.isNull("disabled_at") ? null : jsonObjectComentario.getString("disabled_at"));

                    // The author name is read from the local user table. "-" is stored when
                    // user_id is null or unknown locally.
                    User user = jsonObjectComentario.isNull("user_id") ? null : User.findById(User.class, jsonObjectComentario.getInt("user_id"));
                    if (user != null) {
                        comentario.setUsuario(user.getNome());
                    } else {
                        comentario.setUsuario("-");
                    }

                    comentario.updateOnlyData();
                }
            }

        }
    }

    /**
     * Matches time logs by field timestamp. Every field is written on both new and existing rows.
     * The log is linked to the test by both server id and local id, then inserted and recorded for
     * rollback, or updated. user_id and uid are required.
     */
    private void updateTesteTempoLogsWithDisabled(Teste teste, JSONArray jsonArrayTestesTempoLogs) throws JSONException {

        for (int i = 0; i < jsonArrayTestesTempoLogs.length(); i++) {
            JSONObject jsonObject = jsonArrayTestesTempoLogs.getJSONObject(i);

            int serverId = jsonObject.getInt("id");
            boolean insert = false;

            Long ft = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            TesteTempoLog teste_tempo_log = TesteTempoLog.findByFieldtimestamp(TesteTempoLog.class, ft);
            if (teste_tempo_log == null) {
                teste_tempo_log = new TesteTempoLog();
                teste_tempo_log.setId(serverId); // declare immediatelly on creation!
                teste_tempo_log.setFieldTimestamp(ft); // declare immediatelly on creation!
                insert = true;
            }

            if (teste_tempo_log != null) {

                teste_tempo_log.setId(serverId);
                teste_tempo_log.setTesteId(teste.getId());

                teste_tempo_log.setFieldTimestamp(ft);

                teste_tempo_log.setTesteLocalId(teste.getLocalId());

                teste_tempo_log.setTimestamp(jsonObject.isNull("timestamp") ? null : jsonObject.getString("timestamp"));
                // org.json getBoolean accepts JSON booleans and the strings "true" and "false".
                // Other values throw and fail the sync.
                teste_tempo_log.setPause(jsonObject.isNull("is_pause") ? null : jsonObject.getBoolean("is_pause"));
                teste_tempo_log.setAutomatic(jsonObject.isNull("is_automatic") ? null : jsonObject.getBoolean("is_automatic"));
                teste_tempo_log.setObservacao(jsonObject.isNull("observacao") ? null : jsonObject.getString("observacao"));
                teste_tempo_log.setUserId(jsonObject.getInt("user_id"));
                teste_tempo_log.setUid(jsonObject.getString("uid"));
                teste_tempo_log.setInicio(jsonObject.isNull("inicio") ? null : jsonObject.getString("inicio"));

                teste_tempo_log.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
                teste_tempo_log.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
                teste_tempo_log.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
                teste_tempo_log.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

                if (insert) {
                    teste_tempo_log.insertOnlyData();

                    mListCreatedEntities.add(teste_tempo_log);
                } else {
                    teste_tempo_log.updateOnlyData();
                }
            }
        }
    }

    /**
     * Looks the type up by server id and writes only when it is missing locally. An existing type,
     * including its option list, is left exactly as stored. A new type is inserted with just its
     * id and recorded, then filled in and updated, and finally its options are synced.
     */
    private void updateTipoResultado(Teste teste, JSONObject jsonTipoResultado) throws JSONException {
        int typeId = jsonTipoResultado.getInt("id");

        String created_at = jsonTipoResultado.isNull("created_at") ? null : jsonTipoResultado.getString("created_at");
        String updated_at = jsonTipoResultado.isNull("updated_at") ? null : jsonTipoResultado.getString("updated_at");
        String deleted_at = jsonTipoResultado.isNull("deleted_at") ? null : jsonTipoResultado.getString("deleted_at");
        String disabled_at = jsonTipoResultado.isNull("disabled_at") ? null : jsonTipoResultado.getString("disabled_at");

        TipoResultado tipoResultado = TipoResultado.findById(TipoResultado.class, typeId);
        if (tipoResultado == null) {
            tipoResultado = new TipoResultado();
            tipoResultado.setId(typeId);

            tipoResultado.setFormula(false);

            // Inserted before the fields are filled, so the row exists before updateOnlyData at
            // 653 writes the full data.
            tipoResultado.insertOnlyData();
            mListCreatedEntities.add(tipoResultado);

            tipoResultado.setNome(jsonTipoResultado.getString("nome"));
            tipoResultado.setDescricao(jsonTipoResultado.isNull("descricao") ? null : jsonTipoResultado.getString("descricao"));
            tipoResultado.setTipo(jsonTipoResultado.getInt("tipo"));
            tipoResultado.setNumPrecisao(jsonTipoResultado.isNull("num_precisao") ? null : jsonTipoResultado.getInt("num_precisao"));

            tipoResultado.setStatusDefault(jsonTipoResultado.isNull("status_default") ? null : jsonTipoResultado.getInt("status_default"));

            tipoResultado.setFormula(false);
            // Handles both encodings of is_formula. A JSON boolean true makes optBoolean non-null,
            // so getBoolean gives true. A number such as 1 forces booleanValue to null, and optInt
            // gives 1, which is above 0, so the result is true. A number 0 gives false.
            if (!jsonTipoResultado.isNull("is_formula")) {
                Object rawValue = jsonTipoResultado.get("is_formula");
                Boolean booleanValue = (rawValue instanceof Number) ? null : jsonTipoResultado.optBoolean("is_formula");
                Integer intValue = jsonTipoResultado.optInt("is_formula");
                if (booleanValue != null) {
                    tipoResultado.setFormula(jsonTipoResultado.getBoolean("is_formula"));
                } else if (intValue != null) {
                    tipoResultado.setFormula((intValue > 0));
                }
            }

            tipoResultado.setIdentificador(jsonTipoResultado.isNull("identificador") ? null : jsonTipoResultado.getString("identificador"));

            // First stores the value as text. The block at 634 replaces it when lista_dinamica
            // holds an object, or an array whose first element is an object.
            tipoResultado.setListaDinamicaConfig(jsonTipoResultado.isNull("lista_dinamica") ? null : jsonTipoResultado.getString("lista_dinamica"));

            tipoResultado.setMinLength(jsonTipoResultado.isNull("min_length") ? null : jsonTipoResultado.getInt("min_length"));
            tipoResultado.setMaxLength(jsonTipoResultado.isNull("max_length") ? null : jsonTipoResultado.getInt("max_length"));

            tipoResultado.setConfig(jsonTipoResultado.isNull("config") ? null : jsonTipoResultado.getInt("config"));

            // Example: for {"k":1} the object's serialization is stored. For [{"k":1}] the first
            // element is stored. For an empty array, the value from 627 stays.
            if (jsonTipoResultado.has("lista_dinamica") && !jsonTipoResultado.isNull("lista_dinamica")) {
                JSONObject jsonObject = jsonTipoResultado.optJSONObject("lista_dinamica");
                if (jsonObject == null) {
                    // lista_dinamica may also come as an array; use its first object
                    JSONArray jsonArray = jsonTipoResultado.optJSONArray("lista_dinamica");
                    if ((jsonArray != null) && (jsonArray.length() > 0)) {
                        jsonObject = jsonArray.getJSONObject(0);
                    }
                }
                if (jsonObject != null) {
                    tipoResultado.setListaDinamicaConfig(jsonObject.toString());
                }
            }

            tipoResultado.setCreatedAt(created_at);
            tipoResultado.setUpdatedAt(updated_at);
            tipoResultado.setDeletedAt(deleted_at);
            tipoResultado.setDisabledAt(disabled_at);

            tipoResultado.updateOnlyData();

            //
            // then update opcao resultados (only for a new tipo resultado)
            //
            if (jsonTipoResultado.has("opcao_resultados")) {
                JSONArray jsonArrayOpcoesResultados = jsonTipoResultado.getJSONArray("opcao_resultados");
                if (jsonArrayOpcoesResultados != null) {
                    updateOpcoesResultados(teste, jsonArrayOpcoesResultados);
                }
            }
        }
    }

    /**
     * Matches options by server id, and inserts an unknown option with only its id, recording it
     * for rollback. nome, status and tipo_resultado_id are required. The optional fields are
     * written only when non-null, so a JSON null keeps the previously stored local value.
     */
    private void updateOpcoesResultados(Teste teste, JSONArray jsonArrayOpcoesResultados) throws JSONException {

        for (int i = 0; i < jsonArrayOpcoesResultados.length(); i++) {
            JSONObject jsonObject = jsonArrayOpcoesResultados.getJSONObject(i);
            int serverId = jsonObject.getInt("id");

            String created_at = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
            String updated_at = jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at");
            String deleted_at = jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at");
            String disabled_at = jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at");

            OpcaoResultado opcaoResultado = OpcaoResultado.findById(OpcaoResultado.class, serverId);
            if (opcaoResultado == null) {
                opcaoResultado = new OpcaoResultado();
                opcaoResultado.setId(serverId);

                opcaoResultado.insertOnlyData();

                mListCreatedEntities.add(opcaoResultado);
            }

            opcaoResultado.setNome(jsonObject.getString("nome"));

            opcaoResultado.setStatus(jsonObject.getInt("status"));

            //
            // optional fields
            //
            if (!jsonObject.isNull("condicao")) {
                opcaoResultado.setCondicao(jsonObject.getInt("condicao"));
            }

            if (!jsonObject.isNull("str_valor")) {
                opcaoResultado.setStrValor(jsonObject.getString("str_valor"));
            }

            if (!jsonObject.isNull("str_valor_min")) {
                opcaoResultado.setStrValorMin(jsonObject.getString("str_valor_min"));
            }

            if (!jsonObject.isNull("num_valor")) {
                // The double from JSON is narrowed to float. Example: 0.1 is stored as the nearest
                // float value.
                opcaoResultado.setNumValor((float) jsonObject.getDouble("num_valor"));
            }

            if (!jsonObject.isNull("num_valor_min")) {
                opcaoResultado.setNumValorMin((float) jsonObject.getDouble("num_valor_min"));
            }

            if (!jsonObject.isNull("itens_obrigatorio")) {
                opcaoResultado.setItensObrigatorios(jsonObject.getString("itens_obrigatorio"));
            }

            // Options link to their type by server id, as given on each option row.
            opcaoResultado.setTipoResultadoId(jsonObject.getInt("tipo_resultado_id"));

            //
            // update remote date only
            //
            opcaoResultado.setCreatedAt(created_at);
            opcaoResultado.setUpdatedAt(updated_at);
            opcaoResultado.setDeletedAt(deleted_at);
            opcaoResultado.setDisabledAt(disabled_at);

            opcaoResultado.updateOnlyData();
        }

    }

    /**
     * Matches attachments by server id, unlike most other records. Field timestamp and id are set
     * only when the attachment is created. Every other field is rewritten on each sync, and the
     * row is linked to the test by both server and local id.
     */
    private void updateAnexos(Teste teste, JSONArray jsonArrayAnexos) throws JSONException {

        for (int i = 0; i < jsonArrayAnexos.length(); i++) {
            JSONObject jsonObject = jsonArrayAnexos.getJSONObject(i);
            int serverId = jsonObject.getInt("id");

            // the field timestamp of an attachment comes with a three character prefix
            String strFT = jsonObject.getString("field_timestamp");
            // Example: a value "abc1500" keeps "1500" after the first three characters are
            // dropped, and 743 then parses it as 1500.
            strFT = strFT.substring(3, strFT.length());
            // A remainder that is not a valid long throws NumberFormatException. That fails the
            // sync through the catch in sync.
            long ft = (jsonObject.isNull("field_timestamp") ? -1 : Long.parseLong(strFT));

            boolean insert = false;

            TesteAnexo teste_anexo = TesteAnexo.findById(TesteAnexo.class, serverId);
            if (teste_anexo == null) {
                teste_anexo = new TesteAnexo();
                teste_anexo.setId(serverId); // declare immediatelly on creation!
                teste_anexo.setFieldTimestamp(ft); // declare immediatelly on creation!
                insert = true;
            }

            if (teste_anexo != null) {

                // nome_original, arquivo, link_s3 and tipo_record are required here.
                teste_anexo.setNomeOriginal(jsonObject.getString("nome_original"));
                teste_anexo.setArquivo(jsonObject.getString("arquivo"));
                teste_anexo.setLinkS3(jsonObject.getString("link_s3"));

                teste_anexo.setTesteId(teste.getId());
                teste_anexo.setTesteLocalId(teste.getLocalId());

                teste_anexo.setResultadoTesteItemdId(jsonObject.isNull("resultado_teste_item_id") ? null : jsonObject.getInt("resultado_teste_item_id"));

                teste_anexo.setTipoRecord(jsonObject.getInt("tipo_record"));

                teste_anexo.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
                teste_anexo.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
                teste_anexo.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
                teste_anexo.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

                if (insert) {
                    teste_anexo.insertOnlyData();

                    mListCreatedEntities.add(teste_anexo);
                } else {
                    teste_anexo.updateOnlyData();
                }
            }
        }
    }

    /**
     * Matches results by field timestamp, with -1 when it is missing. Each result links to the
     * test and to its TesteItem, which is found by server id and must have been written by
     * updateTesteItems earlier in the sync. The result is saved before its rejection reasons,
     * which copy its field timestamp.
     */
    private void updateResultadoTesteItems(Teste teste, JSONArray jsonArrayResultadoTesteItem) throws JSONException {

        for (int i = 0; i < jsonArrayResultadoTesteItem.length(); i++) {
            JSONObject jsonObject = jsonArrayResultadoTesteItem.getJSONObject(i);

            int serverId = jsonObject.getInt("id");
            long ft = jsonObject.isNull("field_timestamp") ? -1 : (long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            boolean insert = false;

            ResultadoTesteItem resultado = ResultadoTesteItem.findByFieldtimestamp(ResultadoTesteItem.class, ft);
            if (resultado == null) {
                resultado = new ResultadoTesteItem();
                resultado.setFieldTimestamp(ft); // declare immediatelly on creation!
                resultado.setId(serverId);
                insert = true;
            }

            if (resultado != null) {
                int teste_item_id = jsonObject.getInt("teste_item_id");
                TesteItem testeItem = TesteItem.findById(TesteItem.class, teste_item_id);

                resultado.setId(serverId);
                resultado.setTesteId(jsonObject.getInt("teste_id"));
                resultado.setTesteLocalId(teste.getLocalId());
                resultado.setTesteItemId(teste_item_id);
                // Takes the local id of the item found by server id.
                resultado.setTesteItemLocalId(testeItem.getLocalId());

                resultado.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
                resultado.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
                resultado.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
                resultado.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

                resultado.setResultado(jsonObject.isNull("resultado") ? null : jsonObject.getString("resultado"));
                resultado.setOpcaoResultadoId(jsonObject.isNull("opcao_resultado_id") ? null : jsonObject.getInt("opcao_resultado_id"));
                resultado.setFieldTimestamp(jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp"));

                resultado.setStatus(jsonObject.isNull("status") ? null : jsonObject.getInt("status"));

                resultado.setResultadoExtra(jsonObject.isNull("resultado_extra") ? null : jsonObject.getString("resultado_extra"));
                resultado.setCodigo(jsonObject.isNull("codigo") ? null : jsonObject.getString("codigo"));

                // Saving first matters: the reasons below take resultado.getFieldTimestamp() as
                // their link to this result.
                if (insert) {
                    resultado.insertOnlyData();

                    mListCreatedEntities.add(resultado);
                } else {
                    resultado.updateOnlyData();
                }

                // Update motivos reprovacoes
                if (!jsonObject.isNull("resultado_teste_item_motivo_reprovacaos_with_trashed")) {
                    JSONArray jsonArrayResultadoTesteItemMotivoReprovacao = jsonObject.getJSONArray("resultado_teste_item_motivo_reprovacaos_with_trashed");
                    if (jsonArrayResultadoTesteItemMotivoReprovacao != null) {
                        updateResultadoTesteItemMotivoReprovacao(teste, resultado, jsonArrayResultadoTesteItemMotivoReprovacao);
                    }
                }

            }
        }
    }

    /**
     * Replaces the test's tag set with the server's. All existing links for the test are deleted
     * first, then each non-empty name is bound again. A tag with an unknown name is created and
     * recorded for rollback. An empty array leaves the test with no tags.
     */
    private void updateTags(Teste teste, JSONArray jsonArrayTags) throws JSONException {

        TesteTag.deleteByTeste(teste);

        for (int i = 0; i < jsonArrayTags.length(); i++) {
            JSONObject jsonObject = jsonArrayTags.getJSONObject(i);

            if (jsonObject.has("nome")) {
                String nome = jsonObject.getString("nome");
                // Entries without a nome key, or with an empty name, are skipped.
                if (!TextUtils.isEmpty(nome)) {

                    Tag tag = Tag.findByNome(nome);
                    if (tag == null) {
                        tag = new Tag();
                        tag.setNome(nome);
                        tag.insertOnlyData();

                        mListCreatedEntities.add(tag);
                    }

                    TesteTag.bindTesteTag(teste, tag);
                }
            }
        }
    }

    /**
     * Matches rejection reasons by field timestamp, which may be null. Insert versus update is
     * decided by whether the entity has a local id, and existing rows are saved with update()
     * rather than updateOnlyData. Each reason links to its result through the result's field
     * timestamp, and its causes are synced after it is saved.
     */
    private void updateResultadoTesteItemMotivoReprovacao(
            Teste teste, ResultadoTesteItem resultado, JSONArray jsonArrayResultadoTesteItemMotivoReprovacao) throws JSONException {

        for (int i = 0; i < jsonArrayResultadoTesteItemMotivoReprovacao.length(); i++) {
            JSONObject jsonObject = jsonArrayResultadoTesteItemMotivoReprovacao.getJSONObject(i);

            Integer serverId = jsonObject.isNull("id") ? null : jsonObject.getInt("id");
            Long ftRelation = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            ResultadoTesteItemMotivoReprovacao resultado_teste_item_motivo_reprovacaos =
                    ResultadoTesteItemMotivoReprovacao.findByFieldtimestamp(ResultadoTesteItemMotivoReprovacao.class, ftRelation);
            if (resultado_teste_item_motivo_reprovacaos == null) {
                resultado_teste_item_motivo_reprovacaos = new ResultadoTesteItemMotivoReprovacao();
                resultado_teste_item_motivo_reprovacaos.setId(serverId);
                resultado_teste_item_motivo_reprovacaos.setFieldTimestamp(ftRelation); // declare immediatelly on creation!
            }

            resultado_teste_item_motivo_reprovacaos.setId(serverId);
            resultado_teste_item_motivo_reprovacaos.setTesteLocalId(teste.getLocalId());
            // Links by field timestamp rather than by id, so the result must already hold its
            // timestamp. updateResultadoTesteItems sets it before calling this method.
            resultado_teste_item_motivo_reprovacaos.setResultadoTesteItemFieldtimestamp(resultado.getFieldTimestamp());

            resultado_teste_item_motivo_reprovacaos.setUserId(jsonObject.isNull("user_id") ? null : jsonObject.getInt("user_id"));
            resultado_teste_item_motivo_reprovacaos.setFotoFieldtimestamp(jsonObject.isNull("foto_ft") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject,
                    "foto_ft"));

            resultado_teste_item_motivo_reprovacaos.setMotivoReprovacaoId(jsonObject.isNull("motivo_reprovacao_id") ? null : jsonObject.getInt("motivo_reprovacao_id"));
            resultado_teste_item_motivo_reprovacaos.setObservacao(jsonObject.isNull("observacao") ? null : jsonObject.getString("observacao"));

            resultado_teste_item_motivo_reprovacaos.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            resultado_teste_item_motivo_reprovacaos.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
            resultado_teste_item_motivo_reprovacaos.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
            resultado_teste_item_motivo_reprovacaos.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

            // A reason still without a local id is new, so it is inserted and recorded for
            // rollback.
            if (resultado_teste_item_motivo_reprovacaos.getLocalId() == null) {
                resultado_teste_item_motivo_reprovacaos.insertOnlyData();

                mListCreatedEntities.add(resultado_teste_item_motivo_reprovacaos);
            } else {
                resultado_teste_item_motivo_reprovacaos.update();
            }

            // Update motivos reprovacoes causas
            if (jsonObject.has("resultado_teste_item_motivo_reprovacao_causas_with_trashed")) {
                JSONArray jsonArrayResultadoTesteItemMotivoReprovacaoCausa = jsonObject.getJSONArray("resultado_teste_item_motivo_reprovacao_causas_with_trashed");
                if (jsonArrayResultadoTesteItemMotivoReprovacaoCausa != null) {
                    updateResultadoTesteItemMotivoReprovacaoCausa(teste, resultado_teste_item_motivo_reprovacaos, jsonArrayResultadoTesteItemMotivoReprovacaoCausa);
                }
            }
        }
    }

    /**
     * Matches causes by field timestamp. Each cause gets its server id, test local id, parent
     * reason's field timestamp and cause id. A cause without a local id is inserted and recorded;
     * otherwise it is saved with update().
     */
    private void updateResultadoTesteItemMotivoReprovacaoCausa(Teste teste, ResultadoTesteItemMotivoReprovacao rtimr, JSONArray jsonArrayResultadoTesteItemMotivoReprovacaoCausa) throws JSONException {
        for (int i = 0; i < jsonArrayResultadoTesteItemMotivoReprovacaoCausa.length(); i++) {
            JSONObject jsonObject = jsonArrayResultadoTesteItemMotivoReprovacaoCausa.getJSONObject(i);

            Long ftRelation = jsonObject.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            ResultadoTesteItemMotivoReprovacaoCausa resultado_teste_item_motivo_reprovacao_causas =
                    ResultadoTesteItemMotivoReprovacaoCausa.findByFieldtimestamp(ResultadoTesteItemMotivoReprovacaoCausa.class, ftRelation);
            if (resultado_teste_item_motivo_reprovacao_causas == null) {
                resultado_teste_item_motivo_reprovacao_causas = new ResultadoTesteItemMotivoReprovacaoCausa();
                resultado_teste_item_motivo_reprovacao_causas.setFieldTimestamp(ftRelation); // declare immediatelly on creation!
            }

            resultado_teste_item_motivo_reprovacao_causas.setId(jsonObject.getInt("id"));
            resultado_teste_item_motivo_reprovacao_causas.setTesteLocalId(teste.getLocalId());
            resultado_teste_item_motivo_reprovacao_causas.setRtimrFieldTimestamp(rtimr.getFieldTimestamp());

            resultado_teste_item_motivo_reprovacao_causas.setCausaId(jsonObject.isNull("causa_id") ? null : jsonObject.getInt("causa_id"));

            resultado_teste_item_motivo_reprovacao_causas.setCreatedAt(jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at"));
            resultado_teste_item_motivo_reprovacao_causas.setUpdatedAt(jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at"));
            resultado_teste_item_motivo_reprovacao_causas.setDeletedAt(jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at"));
            resultado_teste_item_motivo_reprovacao_causas.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

            if (resultado_teste_item_motivo_reprovacao_causas.getLocalId() == null) {
                resultado_teste_item_motivo_reprovacao_causas.insertOnlyData();

                mListCreatedEntities.add(resultado_teste_item_motivo_reprovacao_causas);
            } else {
                resultado_teste_item_motivo_reprovacao_causas.update();
            }
        }
    }

    /**
     * Reads the test's local photos before the loop. Each server photo is matched by field
     * timestamp. A photo with the same id and the same three dates is only noted as seen.
     * Otherwise its fields are rewritten, the image is downloaded by field timestamp, and the row
     * is saved before its rejection reasons are synced. Afterwards, local photos that have a
     * server id the reply did not contain are hard-deleted together with their image.
     */
    private void updateFotos(Teste teste, JSONArray jsonArrayFotos) throws Exception {

        List<Foto> fotos = teste.fotos();
        // Holds the server ids seen in this reply. The deletion pass keeps only the photos listed
        // here.
        List<Integer> listAlreadySyncedIds = new LinkedList<Integer>();

        for (int i = 0; i < jsonArrayFotos.length(); i++) {

            JSONObject jsonObject = jsonArrayFotos.getJSONObject(i);

            int serverId = jsonObject.getInt("id");
            String created_at = jsonObject.isNull("created_at") ? null : jsonObject.getString("created_at");
            String updated_at = jsonObject.isNull("updated_at") ? null : jsonObject.getString("updated_at");
            String deleted_at = jsonObject.isNull("deleted_at") ? null : jsonObject.getString("deleted_at");
            // -1 stands for a missing field timestamp and is also the key used for the lookup and
            // for the image download.
            long ft = jsonObject.isNull("field_timestamp") ? -1 : (long) JsonUtils.getValue(Long.class, jsonObject, "field_timestamp");

            Foto foto = Foto.findByFieldtimestamp(Foto.class, ft);

            if (foto == null) {
                foto = new Foto();
                foto.setFieldTimestamp(ft); // declare immediatelly on creation!
            } else if (foto.equals(serverId, created_at, updated_at, deleted_at)) {
                // unchanged foto, nothing to update
                listAlreadySyncedIds.add(foto.getId());
                // Skipping here also skips the image download and the reason sync for this photo.
                // Its id is still listed, so the deletion pass keeps it.
                continue;
            }

            foto.setId(serverId);

            foto.setPath(jsonObject.isNull("path") ? null : jsonObject.getString("path"));

            foto.setTesteId(jsonObject.isNull("teste_id") ? null : jsonObject.getInt("teste_id"));

            foto.setObservacao(jsonObject.isNull("observacao") ? null : jsonObject.getString("observacao"));

            foto.setFieldTimestampOrigem(jsonObject.isNull("foto_ft") ? null : (Long) JsonUtils.getValue(Long.class, jsonObject,
                    "foto_ft"));

            // A missing ordem becomes 0, not null.
            foto.setOrdem(jsonObject.isNull("ordem") ? 0 : jsonObject.getInt("ordem"));
            foto.setResultadoTesteItemId(jsonObject.isNull("resultado_teste_item_id") ? null : jsonObject.getInt("resultado_teste_item_id"));

            // Resolves the result by server id to store its local id and field timestamp. This
            // relies on updateResultadoTesteItems having run earlier in the same sync. When the
            // result is not found, those links stay as they were.
            if (foto.getResultadoTesteItemId() != null) {
                ResultadoTesteItem resultado = ResultadoTesteItem.findById(ResultadoTesteItem.class, foto.getResultadoTesteItemId());
                if (resultado != null) {
                    foto.setResultadoTesteItemLocalId(resultado.getLocalId());
                    foto.setResultadoTesteItemFieldTimestamp(resultado.getFieldTimestamp());
                }
            }

            foto.setCreatedAt(created_at);
            foto.setUpdatedAt(updated_at);
            foto.setDeletedAt(deleted_at);
            foto.setDisabledAt(jsonObject.isNull("disabled_at") ? null : jsonObject.getString("disabled_at"));

            foto.setTakenAt(jsonObject.isNull("taken_at") ? null : jsonObject.getString("taken_at"));
            foto.setUserId(jsonObject.isNull("user_id") ? null : jsonObject.getInt("user_id"));
            foto.setSource(jsonObject.isNull("source") ? null : jsonObject.getInt("source"));
            foto.setDevice(jsonObject.isNull("device") ? null : jsonObject.getInt("device"));
            foto.setPosLat(jsonObject.isNull("pos_lat") ? null : jsonObject.getString("pos_lat"));
            foto.setPosLong(jsonObject.isNull("pos_long") ? null : jsonObject.getString("pos_long"));

            foto.setTesteLocalId(teste.getLocalId());

            foto.setSincronizar(false);

            // A null stream leaves the photo's image untouched, and the photo row is still saved
            // below.
            InputStream inputStream = new GetFotoImagemREST().execute(ft);

            if (inputStream != null) {

                // Checked before setImageFile, so a FotoImagem is recorded for rollback only when
                // this call creates it.
                boolean insertFotoImagem = foto.isFotoImagemEmpty();

                // copy data from http stream to temp file

                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
                    File file = FileUtils.createTempFile();
                    FileUtils.write(file, bufferedInputStream);
                    foto.setImageFile(file);
                    FileUtils.forceDelete(file);
                    if (insertFotoImagem) {
                        mListCreatedEntities.add(foto.fotoImagem());
                    }
                } catch (IOException e) {
                    QLog.e(GetTesteBlockREST.class, e);
                }

            }

            // A photo without a local id is new, so it is inserted and recorded for rollback.
            // Otherwise it is updated.
            if (foto.getLocalId() == null) {
                foto.insertOnlyData();

                mListCreatedEntities.add(foto);
            } else {
                foto.updateOnlyData();
            }

            // Update motivos reprovacao
            if (!jsonObject.isNull("motivo_reprovacaos_with_trashed")) {
                JSONArray jsonArrayMotivoReprovacao = jsonObject.getJSONArray("motivo_reprovacaos_with_trashed");
                if (jsonArrayMotivoReprovacao != null) {
                    updateFotosMotivoReprovacaos(teste, foto, jsonArrayMotivoReprovacao);
                }
            }

            listAlreadySyncedIds.add(foto.getId());
        }

        // Delete local fotos of this teste that were not returned by the server
        for (Foto foto : fotos) {
            if ((foto.getId() != null) && (!listAlreadySyncedIds.contains(foto.getId()))) {
                FotoImagem fotoImagem = FotoImagem.findByLocalId(FotoImagem.class, foto.getFotoImagemLocalId());
                if (fotoImagem != null) {
                    fotoImagem.delete(ORMEntity.DeleteMode.HARD);
                }
                foto.delete(ORMEntity.DeleteMode.HARD);
            }
        }

    }

    /**
     * Writes the photo's rejection reasons as ResultadoTesteItemMotivoReprovacao rows, built from
     * each entry's pivot. It does nothing when the photo has no linked result. Entries whose
     * reason is not in the local catalogue, or whose pivot lacks a field timestamp, are skipped.
     * The rest are matched by field timestamp, linked to both the result's and the photo's field
     * timestamps, then inserted and recorded, or updated.
     */
    private void updateFotosMotivoReprovacaos(Teste teste, Foto foto, JSONArray jsonArrayMotivoReprovacao) throws Exception {
        ResultadoTesteItem resultado = foto.resultadoTesteItem();
        if (resultado == null) {
            return;
        }

        for (int i = 0; i < jsonArrayMotivoReprovacao.length(); i++) {
            JSONObject jsonObject = jsonArrayMotivoReprovacao.getJSONObject(i);

            int motivo_reprovacao_id = jsonObject.getInt("id");
            MotivoReprovacao motivoReprovacao = MotivoReprovacao.findById(MotivoReprovacao.class, motivo_reprovacao_id);
            if (motivoReprovacao == null) {
                continue;
            }

            // The pivot object is required. getJSONObject throws when it is absent, which fails
            // the sync.
            JSONObject jsonObjectPivot = jsonObject.getJSONObject("pivot");

            Long ft = jsonObjectPivot.isNull("field_timestamp") ? null : (Long) JsonUtils.getValue(Long.class, jsonObjectPivot, "field_timestamp");
            if (ft == null) {
                continue;
            }

            ResultadoTesteItemMotivoReprovacao rtimr = ResultadoTesteItemMotivoReprovacao.findByFieldtimestamp(ResultadoTesteItemMotivoReprovacao.class, ft);
            if (rtimr == null) {
                rtimr = new ResultadoTesteItemMotivoReprovacao();
                rtimr.setFieldTimestamp(ft);
            }

            rtimr.setId(jsonObjectPivot.getInt("id"));
            rtimr.setTesteLocalId(teste.getLocalId());
            rtimr.setMotivoReprovacaoId(motivo_reprovacao_id);
            rtimr.setResultadoTesteItemFieldtimestamp(resultado.getFieldTimestamp());
            rtimr.setFotoFieldtimestamp(foto.getFieldTimestamp());

            rtimr.setObservacao(jsonObjectPivot.isNull("observacao") ? null : jsonObjectPivot.getString("observacao"));

            rtimr.setCreatedAt(jsonObjectPivot.isNull("created_at") ? null : jsonObjectPivot.getString("created_at"));
            rtimr.setUpdatedAt(jsonObjectPivot.isNull("updated_at") ? null : jsonObjectPivot.getString("updated_at"));
            rtimr.setDeletedAt(jsonObjectPivot.isNull("deleted_at") ? null : jsonObjectPivot.getString("deleted_at"));
            rtimr.setDisabledAt(jsonObjectPivot.isNull("disabled_at") ? null : jsonObjectPivot.getString("disabled_at"));

            // The insert-or-update choice depends on the local id, so a row found by field
            // timestamp is updated even when it was created through
            // updateResultadoTesteItemMotivoReprovacao.
            if (rtimr.getLocalId() == null) {
                rtimr.insertOnlyData();

                mListCreatedEntities.add(rtimr);
            } else {
                rtimr.update();
            }
        }

    }

}
