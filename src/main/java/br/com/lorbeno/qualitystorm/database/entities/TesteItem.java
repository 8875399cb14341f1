/*
 * Persistent test item that a user fills in while running a test, stored in the teste_items table
 * and traced for sync through its field timestamp. Most rules are resolved at call time from
 * related rows. The template ItemTeste found by itemTesteId supplies criticality, obligation, lock
 * state, default value and image. tipoResultado() picks the result type either from that ItemTeste
 * or from the item's own tipoResultadoId, and every type check such as isNumber or isDate goes
 * through it. Comment, photo and rejection-reason counts are queried on each call and feed
 * hasOpcaoResultadoItemMissing, while formula helpers and the input validator are built on first
 * request and kept in memory.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.adapters.viewholders.TesteItemViewHolder;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTable;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.FormulaHelper;
import br.com.lorbeno.qualitystorm.helpers.GaugeHelper;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;

/**
 * Model ao qual o usuário irá interagir durante a execução dos testes
 * Os campos são idênticos aos itens possíveis de serem configurados
 * No template de teste.
 *
 * As regras de negócio relacionadas a um item de teste devem
 * refletir as configurações contidas no item a que se refere. Por exemplo:
 *
 *  - A obrigatoriedade de um item deve verificar o item ao qual se refere.
 *
 */
@TableAttribute(name = "teste_items")
@TraceableTable(models = TracedModel.ModelId.TESTE_ITEM)
public class TesteItem extends ORMEntity implements Parcelable {

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "nome")
    private String nome;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "descricao")
    private String descricao;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "formula")
    private String formula;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "tipo_resultado_id")
    private Integer tipoResultadoId;

    /**
     * Defaults to true, so a new item takes its result type from its ItemTeste unless a setter
     * turns this off; tipoResultado() reads this flag before looking at itemTesteId.
     */
    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, isNullable = true, name = "has_parent")
    private Boolean tipoResultadoFromParent = true;

    /**
     * Remote id of the template ItemTeste, looked up with firstById; when it is null, every
     * ItemTeste-based rule below falls back to its own default.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "item_teste_id")
    private Integer itemTesteId;

    /**
     * Item-level default value; when non-null, even if empty, it takes precedence over the
     * ItemTeste default in hasValorDefault and getValorDefault.
     */
    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "pre_valor")
    private String preValor;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "remote_tag")
    private String remoteTag;

    /**
     * Null means not yet resolved: isBloqueado fills it from the ItemTeste and saves it, and any
     * value above zero means locked.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "bloqueado")
    private Integer bloqueado;

    /**
     * Only the value 1 counts as external reading in isLeituraExterna and
     * canBloquearLeituraExterna.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "leitura_externa")
    private Integer leituraExterna;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "teste_local_id")
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "bloco_id")
    private Integer blocoId;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "codigo")
    private String codigo;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "identificador")
    private String identificador;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, isNullable = true, name = "linha_nome")
    private String linhaNome;

    @TableColumnAttribute(dataType = ORMDataType.BOOLEAN, name = "limite_fotos")
    private Boolean limiteFotosEnabled;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "limite_fotos_min")
    private Integer limiteFotosMin;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "teste_item_index")
    private Integer index;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, isNullable = true, name = "teste_bloco_local_id")
    private Integer testeBlocoLocalId;

    @TableColumnAttribute(dataType = ORMDataType.LONG, isNullable = true, name = "teste_bloco_field_timestamp")
    private Long testeBlocoFieldTimestamp;

    /**
     * Set to the creation time in milliseconds and flagged mustSync; it is also the value reported
     * for tracing by getTracedModelFieldTimestamp.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, mustSync = true, name = "field_timestamp")
    private Long fieldTimestamp = System.currentTimeMillis();

    /**
     * Kept in memory only and created by getInputValidator on first use.
     */
    private volatile TesteItemInputValidator inputValidator; /* não mapeável */

    /**
     * Cached helper list built once by getFormulaHelperList; nothing in this class clears it, so
     * changes to the formula or result type made after it is built do not appear in it.
     */
    private volatile List<FormulaHelper> formulaHelperList; /* não mapeável */

    public Integer getLeituraExterna() {
        return leituraExterna;
    }

    public void setLeituraExterna(Integer leituraExterna) {
        this.leituraExterna = leituraExterna;
    }

    /**
     * Retorna o validador de entrada, criado sob demanda
     *
     * @return
     */
    public TesteItemInputValidator getInputValidator() {
        // Built from the item's state at the time of the first call and reused on every later
        // call.
        if (inputValidator == null) {
            inputValidator = TesteItemInputValidator.create(this);
        }
        return inputValidator;
    }

    /**
     * Fórmulas do próprio item e do tipo de resultado (fórmula ou filtro
     * da lista dinâmica), montadas sob demanda
     */
    public List<FormulaHelper> getFormulaHelperList() {
        // Order matters: the item's own formula is added first and the result type's second, so
        // getInputFormula and getValidationFormula return the item's helper when both match.
        if (formulaHelperList == null) {
            formulaHelperList = new LinkedList<>();
            if (isFormula()) {
                formulaHelperList.add(new FormulaHelper(this));
            }
            TipoResultado tipoResultado = tipoResultado();
            if (tipoResultado != null) {
                // A dynamic-list filter formula counts when its value is above zero, so a result
                // type without its own formula still gets a helper when its list has a filter.
                boolean listaDinamicaHasFilterFormula = tipoResultado.listaDinamicaConfig().getFilterFormula() > 0;
                if (tipoResultado.isFormula() || listaDinamicaHasFilterFormula) {
                    formulaHelperList.add(new FormulaHelper(this, tipoResultado));
                }
            }
        }
        return formulaHelperList;
    }

    public FormulaHelper getInputFormula() {
        // Returns the first helper flagged as input formula, in list order, or null when none
        // qualifies.
        for (FormulaHelper formulaHelper : getFormulaHelperList()) {
            if (formulaHelper.isInputFormula()) {
                return formulaHelper;
            }
        }
        return null;
    }

    public FormulaHelper getValidationFormula() {
        // Same scan as getInputFormula but on the validation flag; null when no helper qualifies.
        for (FormulaHelper formulaHelper : getFormulaHelperList()) {
            if (formulaHelper.isValidationFormula()) {
                return formulaHelper;
            }
        }
        return null;
    }

    public Teste teste() {
        // Looks up the parent Teste by its local id on every call; nothing is cached.
        return firstByLocalId(Teste.class, testeLocalId);
    }

    /**
     * Retorna o item do template de teste a qual essa entidade está
     * relacionada
     *
     * @return {ItemTeste} caso exista
     */
    public ItemTeste itemTeste() {
        // Looked up by remote id; callers in this class treat a null result as a missing template
        // item.
        return firstById(ItemTeste.class, itemTesteId);
    }

    public TesteBlocos testeBloco() {
        return firstByLocalId(TesteBlocos.class, testeBlocoLocalId);
    }

    /**
     * Retorna o resultado de um item especificado para uma configuração de teste
     * Por exemplo: Aprovado, Reprovado, Não se aplica etc...
     *
     * @return {ResultadoTesteItem} caso exista
     */
    public ResultadoTesteItem resultadoTesteItem() {
        // Matches ResultadoTesteItem rows whose teste_item_local_id equals this item's local id,
        // taking the first.
        return firstByValue(true, ResultadoTesteItem.class, getLocalId(), "teste_item_local_id");
    }

    /**
     * O método {@link TesteItem#tipoResultado} retorna o tipo de resultado,
     * vindo do item de teste referenciado ou do próprio tipoResultadoId
     *
     * @return
     */
    public TipoResultado tipoResultado() {
        TipoResultado tipoResultado = null;
        // With the flag true and an ItemTeste id, the parent's type is used, and a missing parent
        // gives null without trying tipoResultadoId. For example, flag true, itemTesteId 5 and
        // tipoResultadoId 9 take ItemTeste 5's type and ignore 9. tipoResultadoId is only looked
        // up when the flag is false or itemTesteId is null.
        if (tipoResultadoFromParent && itemTesteId != null) {
            ItemTeste itemTeste = itemTeste();
            if (itemTeste == null) {
                return null;
            }
            tipoResultado = itemTeste.tipoResultado();
        }
        else if (tipoResultadoId != null) {
            tipoResultado = findById(TipoResultado.class, tipoResultadoId);
        }
        return tipoResultado;
    }

    /**
     * Comentários relacionado a uma entidade de item de teste
     *
     * @return
     */
    public List<Comentario> getComentarios() {
        // Filters on this item's local id and orders by created_at, oldest first.
        return Comentario.findByWhereClause(
                Comentario.class,
                "teste_items_local_id=?",
                new String[]{ Integer.toString(getLocalId()) },
                "created_at",
                "asc"
        );
    }

    /**
     * Comentários relacionado a uma entidade de item de teste
     *
     * @return
     */
    public List<Comentario> getComentarios(boolean includeDeleted) {
        // Same query as the overload above, with includeDeleted forwarded to findByWhereClause.
        return Comentario.findByWhereClause(
                includeDeleted,
                Comentario.class,
                "teste_items_local_id=?",
                new String[]{ Integer.toString(getLocalId()) },
                "created_at",
                "asc"
        );
    }

    public long comentarioCount() {
        // Counts only comments whose deleted_at is null, so soft-deleted comments do not satisfy a
        // required comment count.
        return Comentario.count(
                Comentario.class,
                "teste_items_local_id=? AND deleted_at IS NULL",
                new String[]{ Integer.toString(getLocalId()) }
        );
    }

    public long fotoCount() {
        // Photos belong to the ResultadoTesteItem rather than to the item itself, so an item with
        // no result yet reports zero.
        ResultadoTesteItem resultadoTesteItem = resultadoTesteItem();
        if (resultadoTesteItem != null) {
            return Foto.count(
                    Foto.class,
                    "resultado_teste_item_local_id=? AND deleted_at IS NULL",
                    new String[]{ Integer.toString(resultadoTesteItem.getLocalId()) }
            );
        }
        return 0;
    }

    /**
     * Contagem de fotografias pelas origens informadas; não filtra soft-delete
     *
     * @return
     */
    public long fotoCount(int... sourceVariant) {
        ResultadoTesteItem resultadoTesteItem = resultadoTesteItem();
        // With no sources given, or no result yet, it returns zero without querying.
        if (resultadoTesteItem != null && sourceVariant.length > 0) {
            // Builds the IN list from the integer arguments; for example, sources 0 and 1 give
            // "source IN (0,1)". Unlike fotoCount(), no deleted_at filter is applied.
            String groupedSources = Arrays
                    .stream(sourceVariant)
                    .mapToObj(Integer::toString)
                    .collect(Collectors.joining(","));

            return Foto.count(
                    Foto.class,
                    "resultado_teste_item_local_id=? AND "
                            + "source IN (" + groupedSources + ")",
                    new String[]{ Integer.toString(resultadoTesteItem.getLocalId()) }
            );
        }
        return 0;
    }

    public long motivoReprovacaoCount() {
        ResultadoTesteItem resultadoTesteItem = resultadoTesteItem();
        if (resultadoTesteItem != null) {
            // Rejection reasons are matched by the result's field timestamp rather than its local
            // id, and they are counted by loading the whole list.
            return ResultadoTesteItemMotivoReprovacao
                    .findMrByRtiFieldtimestamp(resultadoTesteItem.getFieldTimestamp())
                    .size();
        }
        return 0;
    }

    public boolean isLeituraExterna() {
        // Null or any value other than 1 gives false.
        return leituraExterna != null && leituraExterna == 1;
    }

    public boolean canBloquearLeituraExterna() {
        // True only when external reading is on, a GaugeHelper instance exists, and that instance
        // reports being disconnected after a first connection; without an instance the item is not
        // blocked.
        if (leituraExterna != null && leituraExterna == 1) {
            GaugeHelper gaugeHelper = GaugeHelper.getInstance();
            if (gaugeHelper != null) {
                QLog.i("logger", "TesteItem.canBloquearLeituraExterna -> " + gaugeHelper.isDisconnectedWithFirstConnection());
                return gaugeHelper.isDisconnectedWithFirstConnection();
            }
        }
        return false;
    }

    /**
     * Seter
     *
     * @param nome
     */
    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNome() {
        // Never returns null: a missing name becomes an empty string, unlike toString, which
        // returns the raw field.
        return (nome == null) ? "" : nome;
    }

    public Integer getItemTesteId() {
        return itemTesteId;
    }

    public void setItemTesteId(Integer itemTesteId) {
        this.itemTesteId = itemTesteId;
    }

    public String getDescricao() {
        return descricao;
    }

    /**
     * Seter
     *
     * @param descricao
     */
    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public boolean isFormula() {
        // TextUtils.isEmpty treats both null and an empty string as having no formula.
        return !TextUtils.isEmpty(formula);
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean hasPreValor() {
        // Only null means no value; an empty string still counts as a pre-value.
        return preValor != null;
    }

    public String getPreValor() {
        return preValor;
    }

    public void setPreValor(String preValor) {
        this.preValor = preValor;
    }

    /**
     * remote_tag
     * @return
     */
    public String getRemoteTag() {
        return this.remoteTag;
    }

    /**
     * Seter
     *
     * @param remoteTag
     */
    public void setRemoteTag(String remoteTag) {
        this.remoteTag = remoteTag;
    }

    /**
     * Seter
     *
     * @param tipoResultadoFromParent
     */
    public void setTipoResultadoFromParent(Boolean tipoResultadoFromParent) {
        this.tipoResultadoFromParent = tipoResultadoFromParent;
    }

    /**
     * Seter
     *
     * @param tipoResultadoFromParent
     */
    public void setTipoResultadoFromParent(String tipoResultadoFromParent) {
        // Parses text flags: "1" or "true" in any letter case gives true, so "TRUE" gives true
        // while "yes" or "0" give false. Null and empty also give false, not the field's initial
        // true.
        if (!TextUtils.isEmpty(tipoResultadoFromParent)) {
            if (tipoResultadoFromParent.equalsIgnoreCase("1")
                    || tipoResultadoFromParent.equalsIgnoreCase("true")) {
                this.tipoResultadoFromParent = true;
            }
            else {
                this.tipoResultadoFromParent = false;
            }
        }
        else {
            this.tipoResultadoFromParent = false;
        }
    }

    /**
     * Retorna a flag para verificar se retorna ou não o a tipo de resultado do
     * item que o referência
     *
     * @return
     */
    public Boolean isTipoResultadoFromParent() {
        return tipoResultadoFromParent;
    }

    public Integer getTipoResultadoId() {
        return tipoResultadoId;
    }

    public void setTipoResultadoId(Integer tipoResultadoId) {
        this.tipoResultadoId = tipoResultadoId;
    }

    public Integer getBloqueado() {
        return bloqueado;
    }

    public void setBloqueado(Integer bloqueado) {
        this.bloqueado = bloqueado;
    }

    public boolean isBloqueado() {
        // Getter with a side effect: when no lock value is stored yet, it copies the ItemTeste
        // value and persists it through updateOnlyData, so later calls skip the lookup. If the
        // ItemTeste is missing, the field stays null and the item is reported as unlocked.
        if (this.bloqueado == null) {
            ItemTeste itemTeste = itemTeste();
            if (itemTeste != null) {
                this.bloqueado = itemTeste.getBloqueado();
                this.updateOnlyData();
            }
        }
        // Positive means locked: 1 gives true, while 0 or null give false.
        return this.bloqueado != null && this.bloqueado > 0;
    }

    /**
     * Getter
     *
     * @return
     */
    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    /**
     * Seter
     *
     * @param createdAt
     */
    public void setFieldTimestamp(Long createdAt) {
        this.fieldTimestamp = createdAt;
    }

    /**
     * Getter
     *
     * @return
     */
    public Integer getBlocoId() {
        return blocoId;
    }

    /**
     * Seter
     *
     * @param blocoId
     */
    public void setBlocoId(Integer blocoId) {
        this.blocoId = blocoId;
    }

    /**
     * Getter
     *
     * @return
     */
    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    /**
     * Seter
     *
     * @param testeLocalId
     */
    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getLinhaNome() {
        return linhaNome;
    }

    /**
     * Seter
     *
     * @param linhaNome
     */
    public void setLinhaNome(String linhaNome) {
        this.linhaNome = linhaNome;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getCodigo() {
        return codigo;
    }

    /**
     * Seter
     *
     * @param codigo
     */
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    /**
     * Getter
     *
     * @return
     */
    public String getIdentificador() {
        return identificador;
    }

    /**
     * Seter
     *
     * @param identificador
     */
    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    /**
     * Getter
     *
     * @return
     */
    public Boolean isLimiteFotosEnabled() {
        // A null flag is read as disabled.
        return (limiteFotosEnabled != null) ? limiteFotosEnabled : false;
    }

    /**
     * Seter
     *
     * @param limiteFotosEnabled
     */
    public void setLimiteFotosEnabled(Boolean limiteFotosEnabled) {
        this.limiteFotosEnabled = limiteFotosEnabled;
    }

    /**
     * Getter
     *
     * @return
     */
    public Integer getLimiteFotosMin() {
        return limiteFotosMin;
    }

    /**
     * Seter
     *
     * @param limiteFotosMin
     */
    public void setLimiteFotosMin(Integer limiteFotosMin) {
        this.limiteFotosMin = limiteFotosMin;
    }

    /**
     * {inheritDoc}
     */
    public String toString() {
        // May return null when no name is set, unlike getNome.
        return nome;
    }

    /**
     * Verifica se um item é crítico conforme o item de teste.
     * Sem item de teste, o item é considerado crítico.
     *
     * @return
     */
    public boolean isCritico() {
        // With no ItemTeste the item defaults to critical.
        ItemTeste itemTeste = itemTeste();

        if (itemTeste == null) {
            return true;
        }

        return itemTeste.isCritico();
    }

    /**
     * Verifica se um item é obrigatório baseado na suas configurações
     *
     * @return
     */
    public boolean isObrigatorio() {
        ItemTeste itemTeste = itemTeste();
        // With no ItemTeste the item defaults to obligatory, matching isCritico.
        if (itemTeste == null) {
            return true;
        }

        return itemTeste.isObrigatorio();
    }

    public boolean isCombobox() {
        // Each type check below resolves tipoResultado() again, which may query the database, and
        // answers false when no type can be resolved.
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isCombobox();
        }
        return false;
    }

    public boolean isSelect() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isSelect();
        }
        return false;
    }

    public boolean isText() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isText();
        }
        return false;
    }

    public boolean isLongText() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isLongText();
        }
        return false;
    }

    public boolean isNumber() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isNumber();
        }
        return false;
    }

    public boolean isDate() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isDate();
        }
        return false;
    }

    public boolean isTime() {
        TipoResultado tipoResultado = tipoResultado();
        if (tipoResultado != null) {
            return tipoResultado.isTime();
        }
        return false;
    }

    /**
     * Getter
     *
     * @return
     */
    public Integer getIndex() {
        return index;
    }

    /**
     * Seter
     *
     * @param index
     */
    public void setIndex(Integer index) {
        this.index = index;
    }

    /**
     * Getter
     *
     * @return
     */
    public Integer getTesteBlocoLocalId() {
        return testeBlocoLocalId;
    }

    /**
     * Seter
     *
     * @param testeBlocoLocalId
     */
    public void setTesteBlocoLocalId(Integer testeBlocoLocalId) {
        this.testeBlocoLocalId = testeBlocoLocalId;
    }

    /**
     * Getter
     *
     * @return
     */
    public Long getTesteBlocoFieldTimestamp() {
        return testeBlocoFieldTimestamp;
    }

    /**
     * Seter
     *
     * @param testeBlocoFieldTimestamp
     */
    public void setTesteBlocoFieldTimestamp(Long testeBlocoFieldTimestamp) {
        this.testeBlocoFieldTimestamp = testeBlocoFieldTimestamp;
    }

    /**
     * Verifica se existe um valor padrão configurado
     *
     * @return
     */
    public Boolean hasValorDefault() {
        // A pre-value on the item counts first; the ItemTeste setting is consulted only without
        // one, and no ItemTeste means no default.
        if (hasPreValor()) {
            return true;
        }
        ItemTeste itemTeste = itemTeste();
        if (itemTeste == null) {
            return false;
        }
        return itemTeste.isValorDefault();
    }

    /**
     * Retorna o valor padrão configurado para aquele item
     *
     * @return
     */
    public String getValorDefault() {
        // Same precedence as hasValorDefault: the item's pre-value, then the ItemTeste default,
        // otherwise null.
        if (preValor != null) {
            return preValor;
        }
        ItemTeste itemTeste = itemTeste();
        if (itemTeste == null) {
            return null;
        }
        return itemTeste.getValorDefault();
    }

    public Bitmap getBitmap(int requiredWidth) {
        // The image comes from the template item, and requiredWidth is passed through unchanged.
        ItemTeste itemTeste = itemTeste();
        if (itemTeste == null) {
            return null;
        }
        return itemTeste.getBitmap(requiredWidth);
    }

    /**
     * Verifica se faltam comentários, fotos, desenhos ou motivos de reprovação
     * exigidos pela opção de resultado escolhida
     */
    public boolean hasOpcaoResultadoItemMissing() {
        ResultadoTesteItem resultadoTesteItem = resultadoTesteItem();
        if (resultadoTesteItem != null) {
            try {
                // A result without a status reports nothing missing.
                if (resultadoTesteItem.getStatus() == null) {
                    return false;
                }
                TipoResultado tipoResultado = tipoResultado();
                // The chosen option is looked up on the resolved result type by the result's
                // option id; any exception in this chain is logged, and the method returns false.
                OpcaoResultado opcaoResultado = tipoResultado.opcaoResultadoById(resultadoTesteItem.getOpcaoResultadoId());
                if (opcaoResultado == null) {
                    return false;
                }
                OpcaoResultado.ItensObrigatorios itensObrigatoriosConfig = opcaoResultado.getItensObrigatoriosConfig();
                if (itensObrigatoriosConfig == null) {
                    return false;
                }
                // Checks run in the order comentario, foto, desenho, motivo and stop at the first
                // shortfall; a null requirement skips its check. For example, requiring 2 comments
                // with 1 present sets the flag to true, and the later checks are skipped.
                boolean opcaoItemMissing = false;
                if (!opcaoItemMissing && itensObrigatoriosConfig.getComentario() != null) {
                    opcaoItemMissing = comentarioCount() < itensObrigatoriosConfig.getComentario();
                }
                if (!opcaoItemMissing && itensObrigatoriosConfig.getFoto() != null) {
                    // Photos are counted over sources 0 and 1 and drawings over source 2, both
                    // through the overload without the soft-delete filter that comentarioCount
                    // applies.
                    opcaoItemMissing = fotoCount(0, 1) < itensObrigatoriosConfig.getFoto();
                }
                if (!opcaoItemMissing && itensObrigatoriosConfig.getDesenho() != null) {
                    opcaoItemMissing = fotoCount(2) < itensObrigatoriosConfig.getDesenho();
                }
                if (!opcaoItemMissing && itensObrigatoriosConfig.getMotivoReprovacao() != null) {
                    opcaoItemMissing = motivoReprovacaoCount() < itensObrigatoriosConfig.getMotivoReprovacao();
                }
                return opcaoItemMissing;
            }
            catch (Exception ex) {
                // The error is logged under the view holder class, and control falls through to
                // return false.
                QLog.e(TesteItemViewHolder.class, ex);
            }
        }
        return false;
    }

    @Override
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId modelId) {
        // Ignores modelId and returns this item's own field timestamp.
        return fieldTimestamp;
    }

    /**
     * Transforma uma entidade em um JSONObject
     * De acordo com os atributos contidos na classe
     *
     * @return
     */
    public JSONObject toJson() {
        // Adds the comments from getComentarios() under the key teste_item_comentarios to the
        // superclass's column-based JSON.
        return JsonUtils.appendList(
                super.toJson(),
                "teste_item_comentarios",
                getComentarios()
        );
    }

    /**
     * {@inheritDoc}
     */
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Only the local id is written, so unsaved field values and the cached helpers do not
        // travel with the parcel.
        dest.writeInt(getLocalId());
    }

    /**
     * {@inheritDoc}
     */
    public static final Parcelable.Creator<TesteItem> CREATOR
            = new Parcelable.Creator<TesteItem>() {
        /**
         * {@inheritDoc}
         */
        public TesteItem createFromParcel(Parcel source) {
            int localId = source.readInt();
            // Reloads the entity by that local id, so the returned object reflects the stored row,
            // not the sender's in-memory copy.
            return findByLocalId(TesteItem.class, localId);
        }

        /**
         * {@inheritDoc}
         */
        public TesteItem[] newArray(int size) {
            return new TesteItem[size];
        }
    };

    @Override
    public int hashCode() {
        // Uses the local id as the hash when one exists, otherwise the superclass hash.
        return (getLocalId() != null) ? getLocalId() : super.hashCode();
    }

    /**
     * @param o the reference object with which to compare.
     * @return
     */
    @Override
    public boolean equals(Object o) {
        // Two items are equal when their hashes match, which for items with a local id means the
        // same local id.
        return o instanceof TesteItem && hashCode() == o.hashCode();
    }

    @Override
    public boolean equals(ORMEntity ormEntity) {
        // Sends ORMEntity comparison through the Object version so both follow one rule.
        return equals((Object) ormEntity);
    }
}
