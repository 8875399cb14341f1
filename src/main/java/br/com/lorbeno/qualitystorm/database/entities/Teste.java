/*
 * Maps one test record to the "testes" table through column annotations on an ORM base class, and
 * gathers its creation paths, lookups of child rows, JSON export and tempo-log and status helpers.
 * Creation runs through create, which rejects duplicates via TesteConstraintsHelper, may check
 * remote sync triggers, then either posts the test remotely via RemoteTesteHelper or builds and
 * inserts it locally in forceCreate. Child rows (tags, items, photos, tempo logs, justifications
 * and others) are linked by teste_local_id, so those lookups key on this record's local id rather
 * than its server id. The status column holds the integer code of the Status enum. toJson bundles
 * the record with its children, including deleted ones, and hasTempoLogPendingToSync and setId
 * keep the sync flag and tempo-log ids in step.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.AppServices;
import br.com.lorbeno.qualitystorm.application.UserSession;
import br.com.lorbeno.qualitystorm.communication.GetAutomacaoREST;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTable;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTableColumn;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.exceptions.RESTOfflineException;
import br.com.lorbeno.qualitystorm.exceptions.RESTTransferException;
import br.com.lorbeno.qualitystorm.exceptions.TesteConstraintsException;
import br.com.lorbeno.qualitystorm.exceptions.TesteCustomNotFoundException;
import br.com.lorbeno.qualitystorm.exceptions.TesteRemoteCreateException;
import br.com.lorbeno.qualitystorm.firebase.FirebaseHelper;
import br.com.lorbeno.qualitystorm.helpers.EmpresaHelper;
import br.com.lorbeno.qualitystorm.helpers.RemoteTesteHelper;
import br.com.lorbeno.qualitystorm.helpers.TempoLogHelper;
import br.com.lorbeno.qualitystorm.helpers.TesteConstraintsHelper;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.utils.DateUtils;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import com.microsoft.identity.common.internal.util.StringUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.NonNull;

import org.json.JSONObject;

/**
 * Marked traceable under the TESTE model, with status and observacao carrying trace field ids; it
 * also feeds list rows through the view-holder interface (getTitle, getSubtitle and the other
 * overrides near the end).
 */
@TraceableTable(models = TracedModel.ModelId.TESTE)
@TableAttribute(name = "testes")
public class Teste extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData {
    // Constraints
    public static final int CONSTRAINT_OK = 0;
    public static final int CONSTRAINT_ALREADY_PENDING = 1;
    /**
     * Code that create puts into TesteConstraintsException, together with the matching local
     * Teste, when a duplicate is found.
     */
    public static final int CONSTRAINT_UNSATISFIED = 2;
    public static final int CONSTRAINT_SCHEDULING_TASK_FAILURE = 10;

    /**
     * Numbers tied to traced columns by TraceableTableColumn: 1 on observacao and 2 on status.
     */
    public static final int TRACE_FIELD_ID_OBSERVACAO = 1;
    public static final int TRACE_FIELD_ID_STATUS = 2;

    // Status
    public enum Status {
        /**
         * Integer codes stored in the status column; getValue gives the code and valueOf(int) maps
         * a code back to a constant.
         */
        STATUS_NAO_SE_APLICA(0),
        STATUS_APROVADO(1),
        STATUS_REPROVADO(2),
        STATUS_APROVADO_RESSALVAS(3),
        STATUS_LIBERADO(4),
        STATUS_NAO_FINALIZADO(5),
        STATUS_PENDENTE(6),
        STATUS_CANCELADO(7);

        private int mValue;

        Status(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Scans every constant and keeps the last one whose code matches, falling back to
         * STATUS_PENDENTE. For example, valueOf(2) gives STATUS_REPROVADO and valueOf(9) gives
         * STATUS_PENDENTE. This overload takes an int, unlike the generated valueOf(String).
         */
        public static Status valueOf(int code) {
            Status status = STATUS_PENDENTE;
            for(Status s : Status.values())
                if (s.getValue() == code)
                    status = s;
            return status;
        }
    }
    
    /**
     * Copied from the Linha's version when forceCreate builds the record.
     */
    @TableColumnAttribute(name = "versao", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer versao;

    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer linhaId;

    @TableColumnAttribute(name = "atividade_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer atividadeId;

    @TableColumnAttribute(name = "liberacao_gerencia_id",  dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer liberacaoGerenciaId;

    /**
     * The getter and setter turn an empty string into null, so a test created with an empty
     * agregador matches the "agregador IS NULL" branch of findTesteByParams.
     */
    @TableColumnAttribute(name = "agregador", dataType = ORMDataType.TEXT, isNullable = true)
    private String agregador;

    /**
     * Not nullable; forceCreate fills it with DateUtils.nowIsoDateTime().
     */
    @TableColumnAttribute(name = "inicio",  dataType = ORMDataType.TEXT)
    private String inicio;

    @TableColumnAttribute(name = "fim",  dataType = ORMDataType.TEXT, isNullable = true)
    private String fim;

    @TableColumnAttribute(name = "individualizador",  dataType = ORMDataType.TEXT, isNullable = true)
    private String individualizador;

    /**
     * Holds a Status code, so getEnumStatus, isCancelado and isEncerrado compare against
     * getValue(); new local tests start at STATUS_PENDENTE (6).
     */
    @TableColumnAttribute(name = "status", dataType = ORMDataType.INTEGER, isNullable = true)
    @TraceableTableColumn(fieldId = TRACE_FIELD_ID_STATUS)
    private Integer status;

    @TableColumnAttribute(name = "observacao", dataType = ORMDataType.TEXT, isNullable = true)
    @TraceableTableColumn(fieldId = TRACE_FIELD_ID_OBSERVACAO)
    private String observacao;

    @TableColumnAttribute(name = "motivo_reprovacao_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer motivoReprovacaoId;

    @TableColumnAttribute(name = "observacao_reprovacao", dataType = ORMDataType.TEXT, isNullable = true)
    private String observacaoReprovacao;

    @TableColumnAttribute(name = "produto_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer produtoId;

    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;

    /**
     * countPendingToSync counts rows where this is 0, and hasTempoLogPendingToSync sets it back to
     * false when a tempo log still lacks a server id.
     */
    @TableColumnAttribute(name = "block_synced",  dataType = ORMDataType.BOOLEAN, isNullable = true)
    private Boolean blockSynced;

    /**
     * Set to the creation time in milliseconds and returned for every model id by
     * getTracedModelFieldTimestamp.
     */
    @TableColumnAttribute(name = "field_timestamp",  dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp;

    @TableColumnAttribute(name = "web_usuario",  dataType = ORMDataType.TEXT, isNullable = true)
    private String webUsuario;

    @TableColumnAttribute(name = "web_atualizado",  dataType = ORMDataType.BOOLEAN, isNullable = true)
    private Boolean webAtualizacaoRemota;

    /**
     * JSON array of TokenSignatureData. assinaturasExtras parses it, addUserSignature appends to
     * it, and toJson sends it as authbox_tokens when it is not empty.
     */
    @TableColumnAttribute(name = "assinaturas_extra", dataType = ORMDataType.TEXT)
    private String assinaturasExtra;

    /**
     * JSON written by forceCreate from DadosIndivAgreg; getDadosMap and getDadosVar read it back
     * as maps, and toJson removes it from the exported object.
     */
    @TableColumnAttribute(name = "dados", dataType = ORMDataType.TEXT)
    private String dados;

    /**
     * Nullable in memory, but getRemoteCheck reports null as 0; forceCreate stores 0.
     */
    @TableColumnAttribute(name = "remote_check",  dataType = ORMDataType.INTEGER)
    private Integer remoteCheck;

    @TableColumnAttribute(name = "remote_tag",  dataType = ORMDataType.TEXT, isNullable = true)
    private String remoteTag;

    @TableColumnAttribute(name = "remote_updated_at",  dataType = ORMDataType.TEXT, isNullable = true)
    private String remoteUpdatedAt;

    /**
     * Constructor
     */
    public Teste() {
        // Defaults make a new record count as not yet synced and give it a creation timestamp,
        // both before any setter runs.
        super();
        blockSynced = false;
        fieldTimestamp = System.currentTimeMillis();
        blockSynced = false;
        webAtualizacaoRemota = false;
        fieldTimestamp = System.currentTimeMillis();
    }

    /**
     * Besides storing the id, copies it to every tempo log of this test (including deleted ones,
     * via testeTempoLogs(true)) whose testeId is still null, and saves each one. Tempo logs that
     * already have a testeId keep it.
     */
    @Override
    public void setId(Integer id) {
        super.setId(id);
        testeTempoLogs(true).forEach(tempoLog -> {
            if (tempoLog.getTesteId() == null) {
                tempoLog.setTesteId(id);
                tempoLog.update();
            }
        });
    }

    /**
     * Only CREATE turns on the remote sync-trigger check in create; UPDATE and null skip it.
     */
    public enum ActionType { CREATE, UPDATE }

    /**
     * Create a Teste by Params
     *
     * @param indiv the value of "individualizador"
     * @param agreg the value of "agregador" (can be null)
     * @param linha_id the value of "linha_id"
     * @param atividade_id the value of "atividade_id" (can be null)
     * @param tags the value of "tags"
     * @return the Teste instance
     * @throws TesteConstraintsException when not satisfy constraints
     * @throws RESTOfflineException when offline
     */
    public static Teste create(String indiv, String agreg, int linha_id,
                               Integer atividade_id, List<Tag> tags, ActionType action)
            throws TesteConstraintsException, RESTOfflineException, RESTTransferException, TesteCustomNotFoundException, TesteRemoteCreateException {
        // check local teste constraints
        Teste duplicatedTeste = TesteConstraintsHelper.checkLocalTeste(indiv,
                agreg, linha_id, tags);

        // check for duplications
        if (duplicatedTeste != null) {
            // Any local match for these params aborts creation; the exception carries the matching
            // Teste and CONSTRAINT_UNSATISFIED.
            throw new TesteConstraintsException(duplicatedTeste, CONSTRAINT_UNSATISFIED);
        }

        /*
            Sync conditions (only on CREATE):

            - pull testes from remote with online mode has to be enabled
            - automation has to be enabled
            - a sync trigger for this process is enabled for this linha_id
        */
        boolean synctriggerronline = false;
        // The trigger check needs both the remote-pull/online-mode setting and automation enabled.
        // If they are enabled and the device is offline, RESTOfflineException is thrown before
        // anything is created. If online, synctriggerronline records whether this linha has a
        // CREATE sync trigger.
        if (action == ActionType.CREATE) {
            if (EmpresaHelper.isPullTestesFromRemoteAndOnlineModeEnabled() && SystemConfigs.isAutomationEnabled()) {
                if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                    synctriggerronline = GetAutomacaoREST.hasSyncTriggers(linha_id, GetAutomacaoREST.Action.CREATE);
                } else {
                    throw new RESTOfflineException();
                }
            }
        }

        // find the Linha by id
        Teste teste = null;
        // An unknown linha_id skips both branches below and returns null without an exception.
        Linha linha = Linha.findById(Linha.class, linha_id);

        if (linha != null) {
            // The remote path is chosen by a sync trigger or by a custom-import Linha.
            // Connectivity is checked again here because a custom-import Linha reaches this branch
            // even when the earlier check was skipped. For example, action UPDATE on a
            // custom-import Linha while online posts remotely, while action CREATE with the
            // settings off and a normal Linha falls to forceCreate.
            if (synctriggerronline || linha.isCustomImport()) {
                // create a remote teste with required fields
                if (AppServices.getInstance().getNetworkService().isAppConnected()) {
                    teste = RemoteTesteHelper.postTesteByParams(indiv,
                            agreg, linha_id, tags, atividade_id);

                    // A null reply from the remote post becomes TesteRemoteCreateException, so
                    // this path never returns null for an existing Linha.
                    if (teste == null)
                        throw new TesteRemoteCreateException();

                    // Logged here for the remote path because forceCreate logs its own creations.
                    FirebaseHelper.Analytics.logTesteCreate(teste);
                } else {
                    // handle NO CONNECTION
                    throw new RESTOfflineException();
                }
            } else {
                // create local teste
                teste = forceCreate(indiv, agreg, linha_id, atividade_id, tags);
            }
        }

        return teste;
    }

    /**
     * Simple creation for Teste without constraints
     */
    public static Teste forceCreate(String indiv, String agreg, int linha_id, Integer atividade_id, List<Tag> tags) {
        // Skips every constraint check and remote call, and returns null only when the Linha does
        // not exist. It reads the logged user from UserSession, so a session must be active.
        Teste teste = null;
        Linha linha = Linha.findById(Linha.class, linha_id);
        if (linha != null) {
            teste = new Teste();
            teste.setId(null);
            teste.setProdutoId(null);
            teste.setLinhaId(linha.getId());
            teste.setInicio(DateUtils.nowIsoDateTime());
            teste.setUserId(UserSession.getLoggedUser().getId());
            teste.setIndividualizador(indiv);
            teste.setAgregador(agreg);
            teste.setAtividadeId(atividade_id);
            // Every locally created test starts pending, with remoteCheck 0.
            teste.setStatus(Teste.Status.STATUS_PENDENTE);
            teste.setRemoteCheck(0);

            // set original data
            try {
                // If building or writing the JSON fails, the error is logged and the record is
                // still inserted, without dados.
                DadosIndivAgreg dadosIA = DadosIndivAgreg.of(indiv, agreg);
                teste.setDados( dadosIA.toJson() );
            } catch (Exception e) {
                QLog.e(Teste.class, e);
            }

            if (linha != null) {
                teste.setVersao(linha.getVersao());
            }

            // tags() reads TesteTag rows by this record's local id, so the record is inserted
            // before the tags are bound.
            teste.insert(TracedModel.Trigger.TRIGGERED_BY_USER);

            if (!ListUtils.isEmpty(tags)) {
                for( Tag tag : tags )
                    TesteTag.bindTesteTag(teste, tag);
            }

            FirebaseHelper.Analytics.logTesteCreate(teste);
        }

        return teste;
    }

    /**
     * Create a Teste by Atividade
     */
    public static Teste create(Atividade atividade)
            throws TesteConstraintsException, RESTOfflineException, NullPointerException, RESTTransferException, TesteCustomNotFoundException, TesteRemoteCreateException {
        // The product becomes the individualizador and the atividade id is passed. The action is
        // null, so the sync-trigger check is skipped and the remote path is taken only for a
        // custom-import Linha. updateOnlyData then saves the returned test.
        Teste teste = Teste.create(atividade.getProduto(), atividade.getAgregador(), atividade.getLinhaId(), atividade.getId(), atividade.tags(), null);

        teste.updateOnlyData();
        return teste;
    }

    /**
     * Find a teste reference by params teste
     */
    public static Teste findTesteByParams(String indiv, String agreg, int linha_id, Integer atividade_id, List<Tag> tags) {
        // Matches individualizador and agregador with LIKE using the raw values, so % or _ inside
        // them act as wildcards. An empty agregador requires NULL, and atividade_id is filtered
        // only when given.
        String whereClause;
        List<String> whereArgs = new LinkedList<String>();

        whereArgs.add(indiv);
        whereArgs.add(Integer.toString(linha_id));

        if (!TextUtils.isEmpty(agreg)) {
            whereArgs.add(agreg);
            whereClause = "individualizador like ? AND linha_id=? AND agregador like ?";
        } else {
            whereClause = "individualizador like ? AND linha_id=? AND agregador IS NULL ";
        }

        if (atividade_id != null) {
            int id = atividade_id.intValue();
            whereClause += " AND atividade_id=?";
            whereArgs.add(Integer.toString(id));
        }

        // Sorted by local_id descending, so the newest matching row is checked first and returned
        // when its tags match.
        List<Teste> matchedTestes = findByWhereClause(Teste.class,
                whereClause,
                whereArgs.toArray(new String[]{}),
                "local_id",
                "desc");

        // A row matches when both tag lists are empty, or when the lists have the same size and
        // the count of equal-name pairs (or pairs where both names are empty) equals tags.size().
        // For example, [A,B] against [B,A]: the pairs A-A and B-B give count 2, which equals size
        // 2, so the row matches.
        if (!ListUtils.isEmpty(matchedTestes)) {
            // conditions
            for ( Teste teste : matchedTestes) {
                List<Tag> targetTags = teste.tags();
                if (ListUtils.isEmpty(targetTags) && ListUtils.isEmpty(tags)) {
                    return teste;
                }
                if (tags != null && tags.size() == targetTags.size()) {
                    int count = 0;
                    for (Tag c : tags) {
                        for (Tag b : targetTags) {
                            boolean handled = false;
                            if (!TextUtils.isEmpty(c.getNome()) && !TextUtils.isEmpty(b.getNome())) {
                                if (c.getNome().equals(b.getNome()))
                                    count++;
                                handled = true;
                            }

                            if (!handled && TextUtils.isEmpty(c.getNome()) && TextUtils.isEmpty(b.getNome()))
                                count++;
                        }
                    }

                    if (count == tags.size()) {
                        return teste;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Count testes not yet synced
     */
    public static long countPendingToSync() {
        List<String> whereArgs = new LinkedList<>();
        // Counts non-deleted rows whose block_synced flag is 0.
        return count(Teste.class, "deleted_at IS NULL AND block_synced = 0", new String[0]);
    }

    public Linha linha() {
        // Each relation accessor runs a fresh lookup by the stored foreign id on every call;
        // nothing is cached.
        return firstById(true, Linha.class, linhaId);
    }

    public User user() {
        return firstById(true, User.class, userId);
    }

    public Atividade atividade() {
        return firstById(true, Atividade.class, atividadeId);
    }

    /**
     * Get Tags associated with this teste
     * @return List<Tag>
     */
    public List<Tag> tags() {
        // Tags come through the TesteTag join rows for this local id.
        return TesteTag.findTagByTesteLocalId(getLocalId());
    }

    /**
     * Flatten the names of this teste's tags
     * @return String
     */
    public String flattenTagNames() {
        // Each name is followed by a space, so tags "A" and "B" give "A B ".
        StringBuilder sb = new StringBuilder();
        tags().stream().forEach(tag -> {
            sb.append(tag.getNome()+" ");
        });
        return sb.toString();
    }

    /**
     * Assinaturas Extra
     * @return List<TokenSignatureData>
     */
    public List<TokenSignatureData> assinaturasExtras() {
        // Returns an empty list when the field is blank or cannot be parsed, the parse error being
        // logged. The list is rebuilt from the field on every call, so adding to it changes
        // nothing until it is written back.
        List<TokenSignatureData> assinaturas = new LinkedList<>();

        if (!TextUtils.isEmpty(assinaturasExtra)) {
            try {
                assinaturas = JsonUtils.readAsList(assinaturasExtra, TokenSignatureData.class);
            } catch (Exception e) {
                QLog.e(Teste.class, e);
            }
        }

        return assinaturas;
    }

    /**
     * Read, append, rewrite and save in one step. If the stored JSON fails to parse, the list
     * starts empty and the rewritten field holds only the new signature.
     */
    public void addUserSignature(@NonNull TokenSignatureData s) {
        List<TokenSignatureData> assinaturas = assinaturasExtras();
        assinaturas.add(s);

        assinaturasExtra = JsonUtils.writeAsString(assinaturas);

        update();
    }

    /**
     * Get TesteTag(s)
     */
    public List<TesteTag> testeTags() {
        return joinByValue(getLocalId(), TesteTag.class, "teste_local_id");
    }

    /**
     * Get TesteBloco(s)
     * @return List<TesteBloco>
     */
    public List<TesteBlocos> testeBlocos() {
        // The no-argument form passes false for the deleted flag.
        return testeBlocos(false);
    }

    /**
     * Get TesteBloco(s)
     * @return List<TesteBloco>
     */
    public List<TesteBlocos> testeBlocos(boolean deleted) {
        // Child queries like this one join on teste_local_id, so they follow this record's local
        // id whether or not a server id exists.
        return joinByValue(deleted, getLocalId(), TesteBlocos.class, "teste_local_id");
    }

    /**
     * Get TesteAnexo
     */
    public List<TesteAnexo> anexos() {
        return joinByValue(getLocalId(), TesteAnexo.class, "teste_local_id");
    }

    /**
     * Count Anexos
     */
    public long countAnexos() {
        return count(TesteAnexo.class, "teste_local_id=?", new String[] { Integer.toString(getLocalId()) });
    }

    /**
     * Get ResultTesteItem(s)
     */
    public List<ResultadoTesteItem> resultadoTesteItems(boolean deleted) {
        return joinByValue(deleted, getLocalId(), ResultadoTesteItem.class, "teste_local_id");
    }

    /**
     * Get TesteItem(s)
     */
    public List<TesteItem> testeItems() {
        return joinByValue(getLocalId(), TesteItem.class, "teste_local_id");
    }

    /**
     * Get TesteItem(s)
     */
    public List<TesteItem> testeItems(boolean deleted) {
        return joinByValue((deleted), getLocalId(), TesteItem.class, "teste_local_id");
    }

    /**
     * Get TesteTempoLog(s)
     */
    public List<TesteTempoLog> testeTempoLogs(boolean deleted) {
        return joinByValue(deleted, getLocalId(), TesteTempoLog.class, "teste_local_id");
    }

    /**
     * Retorna uma lista com as definições de "Coletas" (TesteItem)
     * que possuem identificador
     */
    public List<TesteItem> testeItemsArgs() {
        // Only item definitions that have an identificador and are not soft-deleted are listed,
        // with no ordering and no limit.
        String whereClause = "teste_local_id=? AND identificador IS NOT NULL AND deleted_at IS NULL ";
        String[] whereArgs = new String[] {
                getLocalId().toString()
        };
        String orderBy = null;
        Integer limit = null;

        List<TesteItem> results = TesteItem.listByWhereClause(
                TesteItem.class,
                whereClause,
                whereArgs,
                orderBy,
                limit);

        return results;
    }

    /**
     * Count the TesteItem(s) from this teste
     */
    public long testeItemsCount() {
        return count(TesteItem.class, "teste_local_id = ?", new String[] { getLocalId().toString() });
    }

    /**
     * Count the sync fotos from this teste
     */
    public long fotoSyncedCount() {
        // Counts non-deleted photos of this test whose sincronizar flag is 0.
        return count(Foto.class, "teste_local_id = ? AND sincronizar = ? AND deleted_at IS NULL",
                new String[] { getLocalId().toString(), String.valueOf(0) });
    }

    public String getDados() {
        return dados;
    }

    public void setDados(String dados) {
        this.dados = dados;
    }

    public Map getDadosMap() {
        // Returns null both when dados is null and when it is not valid JSON, the second case
        // being logged.
        if (dados == null) {
            return null;
        }
        try {
            return JsonUtils.readAsObject(dados, HashMap.class);
        } catch (Exception e) {
            QLog.e(Teste.class, e);
        }

        return null;
    }

    public void setDadosMap(Map map) {
        // A null map leaves dados unchanged rather than clearing it.
        if (map == null) return;

        dados = JsonUtils.writeAsString(map);
    }

    /**
     * Returns the nested map stored under varName. For example, with dados {"a":{"b":1}},
     * getDadosVar("a") gives a map holding b, while getDadosVar("x") gives null. A value that is
     * not a HashMap fails the cast, which is logged, and null is returned.
     */
    public Map getDadosVar(String varName) {
        final Map params = getDadosMap();
        if (params == null) return null;

        if (!params.containsKey(varName))
            return null;

        HashMap values = null;
        try {
            values = (HashMap) params.get(varName);
        } catch (Exception e) {
            QLog.e(Teste.class, e);
        }
        return values != null ? values : null;
    }

    public List<TesteItem> testeItemsOrderByBloco() {
        String whereClause;
        String[] whereArgs = null;
        List<TesteItem> entities = new LinkedList<>();
        List<String> whereClauseArgs = new LinkedList<>();

        whereClause = "teste_local_id=?";
        whereClauseArgs.add(getLocalId().toString());

        whereArgs = whereClauseArgs.toArray(new String[] {});

        // Ordered by teste_bloco_local_id, then teste_item_index, nome and local_id; " asc"
        // attaches only to the last key, and the others use SQL's default ascending order.
        entities = TesteItem.listByWhereClause(TesteItem.class, whereClause, whereArgs,
                "teste_bloco_local_id" +
                        "," + "teste_item_index" +
                        "," + "nome" +
                        "," + "local_id" +
                        " asc", null);
        return entities;
    }

    public List<TesteItem> testeItemsByNomeLikeOrderByBloco(String nome) {
        String whereClause;
        String[] whereArgs = null;
        List<TesteItem> entities = new LinkedList<>();
        List<String> whereClauseArgs = new LinkedList<>();

        whereClause = "teste_local_id=?";
        whereClauseArgs.add(getLocalId().toString());

        // A null nome returns every item of this test; otherwise nome is wrapped in % so it
        // matches anywhere in the name.
        if (nome != null) {
            whereClauseArgs.add("%" + nome + "%");
            whereClause += " AND " + "nome like ?";
        }

        whereArgs = whereClauseArgs.toArray(new String[] {});

        // This variant orders by bloco_id rather than teste_bloco_local_id.
        entities = TesteItem.listByWhereClause(TesteItem.class, whereClause, whereArgs,
                "bloco_id" +
                        "," + "teste_item_index" +
                        "," + "nome" +
                        "," + "local_id" +
                        " asc", null);
        return entities;
    }

    /**
     * Collects the distinct blocoId values from this test's items, loading each Bloco once. Items
     * without a blocoId and ids with no Bloco row are skipped. The result is sorted by name, and
     * an empty list is returned when nothing is found.
     */
    public List<Bloco> blocos() {
        Map<Integer, Bloco> map = new HashMap<Integer, Bloco>();
        List<TesteItem> testeItems = testeItems();

        if (!ListUtils.isEmpty(testeItems)) {
            // O ID do Bloco está em TesteItem.blocoId
            for( TesteItem testeItem : testeItems ) {
                if (testeItem.getBlocoId() == null) continue;
                int blocoId = testeItem.getBlocoId().intValue();

                if (!map.containsKey(blocoId)) {
                    Bloco bloco = Bloco.findById(Bloco.class, blocoId);
                    if (bloco != null) {
                        // Inclui no mapa
                        map.put(blocoId, bloco);
                    }
                }
            }
        }

        Collection<Bloco> blocos = map.values();
        if (!ListUtils.isEmpty(blocos)) {
            List<Bloco> blocosList = new LinkedList<>();
            blocosList.addAll(blocos);
            // The comparator treats any pair with an empty name as equal, so such Blocos keep
            // whatever order the map values had.
            Collections.sort(blocosList, (o1, o2) -> {
                if (TextUtils.isEmpty(o1.getNome()) || TextUtils.isEmpty(o2.getNome()))
                    return 0;
                return o1.getNome().compareTo(o2.getNome());
            });

            return blocosList;
        }

        return new LinkedList<>();
    }

    /**
     * Get Foto(s)
     */
    public List<Foto> fotos() {
        // Photos are ordered by ordem, then by created_at, both ascending.
        return joinByValueOrderBy(getLocalId(), Foto.class, "teste_local_id", "ordem" + " asc, " + "created_at" + " asc", "");
    }

    /**
     * Get Foto(s)
     */
    public List<Foto> fotos(boolean deleted) {
        return joinByValue((deleted), getLocalId(), Foto.class, "teste_local_id");
    }

    /**
     * Get Liberacao Gerencia(s)
     */
    public List<LiberacaoGerencia> liberacaoGerencia(boolean deleted) {
        return joinByValue(deleted, getLocalId(), LiberacaoGerencia.class, "teste_local_id");
    }

    /**
     * Get Justificativa(s)
     */
    public List<Justificativa> justificativas() {
        return joinByValue(getLocalId(), Justificativa.class, "teste_local_id");
    }

    /**
     * Get Justificativa(s)
     */
    public List<Justificativa> justificativas(boolean deleted) {
        return joinByValue(deleted, getLocalId(), Justificativa.class, "teste_local_id");
    }

    /**
     * Get TesteMotivoReprovacao(s)
     */
    public List<TesteMotivoReprovacao> testeMotivoReprovacaos(boolean deleted) {
        return joinByValue(deleted, getLocalId(), TesteMotivoReprovacao.class, "teste_local_id");
    }

    /**
     * Get TesteMotivoReprovacaoCausa(s)
     */
    public List<TesteMotivoReprovacaoCausa> testeMotivoReprovacaoCausas(boolean deleted) {
        return joinByValue(deleted, getLocalId(), TesteMotivoReprovacaoCausa.class, "teste_local_id");
    }

    /**
     * Get ResultadoTesteItemMotivoReprovacao(s)
     */
    public List<ResultadoTesteItemMotivoReprovacao> rtiMotivoReprovacaos(boolean deleted) {
        return joinByValue(deleted, getLocalId(), ResultadoTesteItemMotivoReprovacao.class, "teste_local_id");
    }

    public String getInicio() {
        return inicio;
    }

    public void setInicio(String inicio) {
        this.inicio = inicio;
    }

    public String getFim() {
        return fim;
    }

    public void setFim(String fim) {
        this.fim = fim;
    }

    public String getIndividualizador() {
        return individualizador;
    }

    public void setIndividualizador(String individualizador) {
        this.individualizador = individualizador;
    }

    public Integer getProdutoId() {
        return produtoId;
    }

    public void setProdutoId(Integer produtoId) {
        this.produtoId = produtoId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getLiberacaoGerenciaId() {
        return liberacaoGerenciaId;
    }

    public void setLiberacaoGerenciaId(Integer liberacaoGerenciaId) {
        this.liberacaoGerenciaId = liberacaoGerenciaId;
    }

    public Integer getRemoteCheck() {
        return (remoteCheck != null ? remoteCheck.intValue() : 0);
    }

    public void setRemoteCheck(Integer remoteCheck) {
        this.remoteCheck = remoteCheck;
    }

    public Integer getMotivoReprovacaoId() {
        return motivoReprovacaoId;
    }

    public void setMotivoReprovacaoId(Integer motivoReprovacaoId) {
        this.motivoReprovacaoId = motivoReprovacaoId;
    }

    public String getAssinaturasExtra() {
        return assinaturasExtra;
    }

    public void setAssinaturasExtra(String assinaturasExtra) {
        this.assinaturasExtra = assinaturasExtra;
    }

    public String getObservacaoReprovacao() {
        return observacaoReprovacao;
    }

    public void setObservacaoReprovacao(String observacaoReprovacao) {
        this.observacaoReprovacao = observacaoReprovacao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getAtividadeId() {
        return atividadeId;
    }

    public void setAtividadeId(Integer atividadeId) {
        this.atividadeId = atividadeId;
    }

    public Boolean isBlockSynced() {
        return blockSynced;
    }

    public void setBlockSynced(Boolean blockSynced) {
        this.blockSynced = blockSynced;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public Integer getVersao() {
        return versao;
    }

    public void setVersao(Integer versao) {
        this.versao = versao;
    }

    public String getRemoteTag() {
        return remoteTag;
    }

    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    public String getRemoteUpdatedAt() {
        return remoteUpdatedAt;
    }

    public void setRemoteUpdatedAt(String remoteUpdatedAt) {
        this.remoteUpdatedAt = remoteUpdatedAt;
    }

    public Integer getStatus() {
        return status;
    }

    public Status getEnumStatus() {
        if (status != null)
              return Status.valueOf(status);
        return null;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatus(Teste.Status status) {
        this.status = status.getValue();
    }

    public boolean isCancelado() {
        if (this.status != null) {
            return this.status == Teste.Status.STATUS_CANCELADO.getValue();
        }
        return false;
    }

    public String getAgregador() {
        if (agregador == null || agregador.isEmpty())
            return null;
        return agregador;
    }

    public void setAgregador(String agregador) {
        if (agregador == null || agregador.isEmpty())
            this.agregador = null;
        else
            this.agregador = agregador;
    }

    /**
     * Find photos without belongs-to Teste
     */
    public boolean hasFotosPendingToSync() {
        boolean pending = false;

        // Checks photos including deleted ones (fotos(true)) and stops at the first one missing
        // either its test's server id or its own id.
        for( Foto foto : fotos(true) ) {
            pending |= foto.getTesteId() == null || foto.getId() == null;

            if (pending)
                break;
        }

        return pending;
    }

    /**
     * Find tempo-logs without "id"
     */
    public boolean hasTempoLogPendingToSync() {
        // Side effect: when any tempo log still lacks a server id, the test is marked not synced
        // and saved through updateOnlyData, so countPendingToSync counts it again.
        List<TesteTempoLog> tempoLogs = testeTempoLogs(true)
                .stream()
                .filter(log -> log.getId() == null)
                .collect(Collectors.toList());

        if (!tempoLogs.isEmpty()) {
            blockSynced = false;
            updateOnlyData();
        }

        return !tempoLogs.isEmpty();
    }

    /**
     * Whether the teste is finished (closed status) or deleted
     */
    public boolean isEncerrado() {
        // Closed statuses are 1, 2, 3, 4 and 7; codes 0, 5 and 6, and a null status, count as open
        // unless the record is deleted.
        return (this.status != null && (
                this.status == Teste.Status.STATUS_APROVADO.getValue() ||
                        this.status == Teste.Status.STATUS_APROVADO_RESSALVAS.getValue() ||
                        this.status == Teste.Status.STATUS_LIBERADO.getValue() ||
                        this.status == Teste.Status.STATUS_REPROVADO.getValue() ||
                        this.status == Teste.Status.STATUS_CANCELADO.getValue())
        ) || isDeleted();
    }

    @Override
    public JSONObject toJson() {
        // Drops web-only and dados keys from the base JSON, then attaches child collections
        // fetched with deleted=true. Tags have no such flag. Signatures are added as
        // authbox_tokens only when present.
        JSONObject json = super.toJson();

        json.remove("web_atualizado");
        json.remove("web_usuario");
        json.remove("remote_updated_at");
        json.remove("dados");

        // Get associations
        json = JsonUtils.appendList(json, "justificativas", justificativas(true));
        json = JsonUtils.appendList(json, "liberacao_gerencias", liberacaoGerencia(true));
        json = JsonUtils.appendJSONArray(json, "motivo_reprovacaos", JsonUtils.toJsonArray(testeMotivoReprovacaos(true)));
        json = JsonUtils.appendList(json, "tags", tags());
        json = JsonUtils.appendJSONArray(json, "fotos", JsonUtils.toJsonArray(fotos(true)));
        json = JsonUtils.appendJSONArray(json, "teste_blocos", JsonUtils.toJsonArray(testeBlocos(true)));
        json = JsonUtils.appendJSONArray(json, "teste_items", JsonUtils.toJsonArray(testeItems(true)));
        json = JsonUtils.appendJSONArray(json, "resultado_teste_items", JsonUtils.toJsonArray(resultadoTesteItems(true)));
        json = JsonUtils.appendJSONArray(json, "tempo_log", JsonUtils.toJsonArray(testeTempoLogs(true)));

        if (!TextUtils.isEmpty(assinaturasExtra)) {
            json = JsonUtils.appendJSONArray(json, "authbox_tokens", JsonUtils.toJsonArray(assinaturasExtra));
        }

        return json;
    }

    public Boolean isWebAtualizacaoRemota() {
        return webAtualizacaoRemota;
    }

    public void setWebAtualizacaoRemota(Boolean webAtualizacaoRemota) {
        this.webAtualizacaoRemota = webAtualizacaoRemota;
    }

    public String getWebUsuario() {
        return webUsuario;
    }

    public void setWebUsuario(String webUsuario) {
        this.webUsuario = webUsuario;
    }

    @Override
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId modelId) {
        // The same field timestamp is returned whatever model id is asked for.
        return getFieldTimestamp();
    }

    /**
     * Check if this Teste has any Tempo Log stored
     * @return boolean
     */
    public boolean hasTempoLog() {
        // Counts every tempo-log row linked by local id, with no deleted_at filter.
        long count = TesteTempoLog.count(TesteTempoLog.class, "teste_local_id"+"=?", new String[] { Integer.toString(getLocalId()) });
        return count > 0;
    }

    /**
     * Last tempo log that is not a pause
     */
    public TesteTempoLog getTempoLogLastStart() {
        // Picks the newest non-pause log by inicio across all users of this test.
        int localId = getLocalId();
        int userId = UserSession.getLoggedUser().getId();
        return TesteTempoLog.firstByWhereClause(false, TesteTempoLog.class,
                "teste_local_id=? AND is_pause=0",
                new String[] { Integer.toString(localId) },
                "inicio",
                "desc");
    }

    /**
     * Last tempo log of this teste
     */
    public TesteTempoLog getTempoLogLast() {
        int localId = getLocalId();
        int userId = UserSession.getLoggedUser().getId();
        // Same query as getTempoLogLastStart but includes pauses, so the newest log of any kind
        // wins.
        return TesteTempoLog.firstByWhereClause(false, TesteTempoLog.class,
                "teste_local_id=?",
                new String[] { Integer.toString(localId) },
                "inicio",
                "desc");
    }

    /**
     * Return the user that was last edited TempoLog
     * from this Teste
     */
    public String getTempoLogLastUserEditor() {
        return TempoLogHelper.getLastUserEditor(this);
    }

    /**
     * Return planned time to execute this task
     */
    public int getTempoLogPlanned() {
        // Returns 0 when there is no Atividade or it has no planned time.
        Atividade atividadeRef = atividade();
        if (atividadeRef != null && atividadeRef.getTempoPlanejado() != null) {
            return atividadeRef.getTempoPlanejado();
        }
        return 0;
    }

    /**
     * State of the last tempo log, or NOT_STARTED when there is none
     */
    public TesteTempoLog.TempoLogState lastTempoLogState() {
        TesteTempoLog last = getTempoLogLast();
        // A test with no tempo logs reports NOT_STARTED.
        return (last != null ? last.getState() : TesteTempoLog.TempoLogState.NOT_STARTED);
    }

    /**
     * Get the elapsed seconds of the tempo logs
     */
    public long getTempoLogElapsedSeconds() {
        return TempoLogHelper.getElapsedSeconds(this);
    }

    @Override
    public String getTitle() {
        // The list row shows the individualizador as its title and the Linha name, looked up on
        // each call, as its subtitle, with no timestamp, icons or children.
        return individualizador;
    }

    @Override
    public String getSubtitle() {
        Linha linha = Linha.findById(Linha.class, linhaId);
        return linha.getNome();
    }

    @Override
    public String getTimestamp() {
        return "";
    }

    @Override
    public Integer getResourceIconLeft() {
        return null;
    }

    @Override
    public Integer getResourceIconRight() {
        return null;
    }

    @Override
    public Boolean hasChild() {
        return false;
    }

    @Override
    public String toString() {
        // Example: individualizador P1, agregador L2, linhaId 5 and tags A, B give "[P1, L2, 5,
        // (A,B)]". Each name is written with a trailing comma, and deleteCharAt drops the last one
        // before ")".
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (!TextUtils.isEmpty(individualizador))
            sb.append(individualizador);
        if (!TextUtils.isEmpty(agregador))
            sb.append(", "+ agregador);
        if (linhaId != null)
            sb.append(", "+ linhaId);

        List<Tag> tags = tags();
        if (!ListUtils.isEmpty(tags)) {
            sb.append(", (");
            for( Tag tag : tags ) {
                if (!TextUtils.isEmpty(tag.getNome()))
                    sb.append(tag.getNome()+",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append(")");
        }

        sb.append(']');

        return sb.toString();
    }

    // Data Models
    @Data
    public static class DadosIndivAgreg {
        @Data
        public static class IndivAgregText {
            private String text;

            public IndivAgregText(String text) {
                this.text = text;
            }
        }

        private IndivAgregText indiv;
        private IndivAgregText agreg;

        /**
         * indiv is always wrapped, even when its text is null; agreg is set only when non-empty
         * and otherwise stays null.
         */
        public static DadosIndivAgreg of(String indiv, String agreg) {
            DadosIndivAgreg d = new DadosIndivAgreg();
            d.indiv = new IndivAgregText(indiv);
            if (!StringUtil.isEmpty(agreg)) {
                d.agreg = new IndivAgregText(agreg);
            }
            return d;
        }

        public String toJson() {
            return JsonUtils.writeAsString(this);
        }
    }

    /**
     * Holder whose public fields pair a server id with a field timestamp, matching Teste's id and
     * fieldTimestamp.
     */
    public static class TesteReferencia {
        public Integer id;
        public Long fieldtimestamp;
    }
}
