/*
 * Stores one item result of a test as a row of resultado_teste_items. The row holds the chosen
 * option id, the free-text answer, a status code, and links to the test and the test item by both
 * local and server ids. Most type and default-value queries delegate to the linked TesteItem,
 * which is reloaded on each call, so they answer false or null when that item is absent.
 * presetDefaultValueAndStatus resets the row, fills in the item's pre-value or default, derives an
 * option and a status from it, and saves. Rejection reasons and photos are linked through
 * fieldTimestamp rather than the row id, and toJson nests the test item, the reasons and the
 * signature tokens for export.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.content.Context;
import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.application.AppBase;
import br.com.lorbeno.qualitystorm.data.TesteItemInputValidator;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTable;
import br.com.lorbeno.qualitystorm.database.entities.base.TraceableTableColumn;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.exceptions.QLog;
import br.com.lorbeno.qualitystorm.helpers.LabelHelper;
import br.com.lorbeno.qualitystorm.helpers.utils.TokenSignatureData;
import br.com.lorbeno.qualitystorm.utils.JsonUtils;

import java.util.LinkedList;
import java.util.List;

import lombok.NonNull;

import org.json.JSONObject;

/**
 * The fieldId values on opcaoResultadoId, resultado and status match
 * TRACE_FIELD_ID_OPCAO_RESULTADO_ID, TRACE_FIELD_ID_RESULTADO and TRACE_FIELD_ID_STATUS below, so
 * those three columns are the traced ones for the TESTE_ITEM model.
 */
@TableAttribute(name = "resultado_teste_items")
@TraceableTable(models = TracedModel.ModelId.TESTE_ITEM)
public class ResultadoTesteItem extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData {

    /**
     * Id of the chosen OpcaoResultado. It is cleared at the start of presetDefaultValueAndStatus
     * and then set by checkOrResultado or the preset helpers when an option matches.
     */
    @TraceableTableColumn(fieldId = 2)
    @TableColumnAttribute(name = "opcao_resultado_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer opcaoResultadoId;

    /**
     * Raw answer text. For combobox and select items it holds an option id as decimal text, which
     * checkOrResultado parses.
     */
    @TraceableTableColumn(fieldId = 3)
    @TableColumnAttribute(name = "resultado", dataType = ORMDataType.TEXT, isNullable = true)
    private String resultado;

    @TableColumnAttribute(name = "codigo", dataType = ORMDataType.TEXT)
    private String codigo;

    /**
     * Holds one of the STATUS_ constants below. A null status counts as untested in
     * isUntestedSelected and as pending in toString.
     */
    @TraceableTableColumn(fieldId = 4)
    @TableColumnAttribute(name = "status", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer status;

    /**
     * Local id of the parent Teste. testeId below is the server-side counterpart and may be null.
     */
    @TableColumnAttribute(name = "teste_local_id", dataType = ORMDataType.INTEGER, isNullable = true, mustSync = true, syncClass = Teste.class)
    private Integer testeLocalId;

    @TableColumnAttribute(name = "teste_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeId;

    /**
     * Non-nullable key that testeItem() uses, so every delegated query depends on it.
     */
    @TableColumnAttribute(name = "teste_item_local_id", dataType = ORMDataType.INTEGER)
    private Integer testeItemLocalId;

    @TableColumnAttribute(name = "teste_item_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeItemId;

    /**
     * Holds JSON object text, which toJson replaces with a parsed object when exporting.
     */
    @TableColumnAttribute(name = "resultado_extra", dataType = ORMDataType.TEXT)
    private String resultadoExtra;

    /**
     * Holds a JSON array of TokenSignatureData, read by assinaturasExtras and rewritten in full by
     * addUserSignature.
     */
    @TableColumnAttribute(name = "assinaturas_extra", dataType = ORMDataType.TEXT)
    private String assinaturasExtra;

    /**
     * Set to the creation time in milliseconds. Children find this row by this value as text, so
     * changing it detaches the existing reasons and photos.
     */
    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    /**
     * Trace field ids. Ids 2 to 4 repeat the fieldId values on the annotated columns.
     */
    public static final int TRACE_FIELD_ID_RESULTADO_TESTE_ITEM_ID = 1;
    public static final int TRACE_FIELD_ID_OPCAO_RESULTADO_ID = 2;
    public static final int TRACE_FIELD_ID_RESULTADO = 3;
    public static final int TRACE_FIELD_ID_STATUS = 4;
    public static final int TRACE_FIELD_ID_MOTIVO_REPROVACAOS = 5;

    public OpcaoResultado opcaoResultado() {
        return firstById(OpcaoResultado.class, this.opcaoResultadoId);
    }

    public TesteItem testeItem() {
        // The item is read from the database on each call; the methods below call this again every
        // time rather than keeping a copy.
        return firstByLocalId(true, TesteItem.class, testeItemLocalId);
    }

    public List<ResultadoTesteItemMotivoReprovacao> resultadoTesteItemMotivoReprovacaos() {
        // Reasons match when resultado_teste_item_fieldtimestamp equals this row's fieldTimestamp
        // as text; for example, 1500L is looked up as "1500". Removed reasons are left out.
        return ResultadoTesteItemMotivoReprovacao.findByValue(
                false,
                ResultadoTesteItemMotivoReprovacao.class,
                Long.toString(fieldTimestamp),
                "resultado_teste_item_fieldtimestamp");
    }

    /**
     * Same lookup with the caller's choice; toJson passes true, so exported reasons include
     * removed ones.
     */
    public List<ResultadoTesteItemMotivoReprovacao> resultadoTesteItemMotivoReprovacaos(boolean includeRemoved) {
        return ResultadoTesteItemMotivoReprovacao.findByValue(
                includeRemoved,
                ResultadoTesteItemMotivoReprovacao.class,
                Long.toString(fieldTimestamp),
                "resultado_teste_item_fieldtimestamp");
    }

    public List<Foto> fotos() {
        // Photos are matched on a column named resultado_teste_item_field_timestamp against the
        // same fieldTimestamp text, with removed photos left out.
        return Foto.findByValue(
                false,
                Foto.class,
                Long.toString(fieldTimestamp),
                "resultado_teste_item_field_timestamp");
    }

    @Override
    public String toString() {
        // Only STATUS_NAO_FINALIZADO, a null status and unknown values give the pending label.
        if (this.status == null) {
            return LabelHelper.getLabel(R.string.resultado_teste_item_pending);
        }

        // Null was handled above, so unboxing status for the comparison cannot fail here.
        if (this.status == STATUS_APROVADO) {
            return LabelHelper.getLabel(R.string.resultado_teste_item_approved);
        }

        if (this.status == STATUS_REPROVADO) {
            return LabelHelper.getLabel(R.string.resultado_teste_item_reproved);
        }

        if (this.status == STATUS_APROVADO_RESSALVAS) {
            return LabelHelper.getLabel(R.string.resultado_teste_item_approved_partially);
        }

        if (this.status == STATUS_NEUTRO) {
            return LabelHelper.getLabel(R.string.resultado_teste_item_unclassified);
        }

        return LabelHelper.getLabel(R.string.resultado_teste_item_pending);
    }

    /**
     * The null check must come first, because == against an int unboxes status and would throw
     * NullPointerException on null.
     */
    public Boolean isAprovado() {
        return this.status != null && this.status == STATUS_APROVADO;
    }

    public Boolean isAprovadoRessalvas() {
        return this.status != null && this.status == STATUS_APROVADO_RESSALVAS;
    }

    public Boolean isReprovado() {
        return this.status != null && this.status == STATUS_REPROVADO;
    }

    public Boolean isNeutro() {
        return this.status != null && this.status == STATUS_NEUTRO;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public Integer getTesteId() {
        return testeId;
    }

    public void setTesteId(Integer testeId) {
        this.testeId = testeId;
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getTesteItemId() {
        return testeItemId;
    }

    public void setTesteItemId(Integer testeItemId) {
        this.testeItemId = testeItemId;
    }

    public Integer getOpcaoResultadoId() {
        return opcaoResultadoId;
    }

    public void setOpcaoResultadoId(Integer opcaoResultadoId) {
        this.opcaoResultadoId = opcaoResultadoId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public Integer getTesteItemLocalId() {
        return testeItemLocalId;
    }

    public void setTesteItemLocalId(Integer testeItemLocalId) {
        this.testeItemLocalId = testeItemLocalId;
    }

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getResultadoExtra() {
        return resultadoExtra;
    }

    public void setResultadoExtra(String resultadoExtra) {
        this.resultadoExtra = resultadoExtra;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public TipoResultado getTipoResultado() {
        // Returns null when no test item is linked, which ends presetDefaultValueAndStatus before
        // its save.
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return null;
        }

        return testeItem.tipoResultado();
    }

    public String getAssinaturasExtra() {
        return assinaturasExtra;
    }

    public void setAssinaturasExtra(String assinaturasExtra) {
        this.assinaturasExtra = assinaturasExtra;
    }

    public boolean hasValorDefault() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.hasValorDefault();
    }

    public String getValorDefault() {
        final TesteItem testeItem = this.testeItem();
        // hasValorDefault loads the test item again, so this method reads it twice; a pre-value is
        // not consulted here.
        if (!this.hasValorDefault() || testeItem == null) {
            return null;
        }

        return testeItem.getValorDefault();
    }

    public boolean isCombobox() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isCombobox();
    }

    public boolean isSelect() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isSelect();
    }

    public boolean isText() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isText();
    }

    public boolean isLongText() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isLongText();
    }

    public boolean isNumber() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isNumber();
    }

    public boolean isDate() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isDate();
    }

    public boolean isTime() {
        final TesteItem testeItem = this.testeItem();
        if (testeItem == null) {
            return false;
        }

        return testeItem.isTime();
    }

    public void setAsUntested() {
        this.status = STATUS_NAO_FINALIZADO;
    }

    public boolean isUntestedSelected() {
        // True for a null status and for STATUS_NAO_FINALIZADO (5), and false for every other
        // value.
        return this.status == null || this.status == STATUS_NAO_FINALIZADO;
    }

    public void presetDefaultValueAndStatus() {
        // Starts from a clean state with status untested and no option, so a previous answer does
        // not carry into the preset.
        this.setAsUntested();
        this.setOpcaoResultadoId(null);

        String valorResultado = null;

        final TesteItem testeItem = this.testeItem();
        if (testeItem != null) {
            // A pre-value takes precedence over the default value; when the item has neither,
            // resultado becomes null.
            if (testeItem.hasPreValor()) {
                valorResultado = testeItem.getPreValor();
            } else if (testeItem.hasValorDefault()) {
                valorResultado = testeItem.getValorDefault();
            }

            this.setResultado((valorResultado != null) ? valorResultado.toString() : null);

            // For combobox and select items this parses resultado as an option id, may set the
            // option and status, and saves data immediately.
            this.checkOrResultado();
        }

        // Without a result type the method returns before update(), so the reset above is saved
        // only if checkOrResultado already saved.
        final TipoResultado tipoResultado = this.getTipoResultado();
        if (tipoResultado == null) {
            return;
        }

        // A null value, or a combobox or select type, keeps whatever checkOrResultado set. Other
        // types take the type's default status, and then a matching option if one is found.
        if (valorResultado == null || tipoResultado == null || tipoResultado.isCombobox() || tipoResultado.isSelect()) {
        } else {
            if (tipoResultado != null) {
                Integer newStatus = tipoResultado.getStatusDefault();

                // The default status of the result type uses its own numbering
                if (newStatus != null) {
                    // The type numbers its defaults differently. For example, statusDefault 2 sets
                    // STATUS_APROVADO_RESSALVAS (3), and 3 sets STATUS_REPROVADO (2). A null
                    // default leaves the status untested, and any other number resets it to
                    // untested.
                    if (newStatus == 1) {
                        this.setStatus(STATUS_APROVADO);
                    } else if (newStatus == 2) {
                        this.setStatus(STATUS_APROVADO_RESSALVAS);
                    } else if (newStatus == 3) {
                        this.setStatus(STATUS_REPROVADO);
                    } else if (newStatus == 4) {
                        this.setStatus(STATUS_NEUTRO);
                    } else {
                        this.setAsUntested();
                    }
                }
            }

            // This runs after the default status, so a matching option's flags override the status
            // chosen just above.
            this.presetOpcaoResultadoByDefaultValue();
        }

        // Persists the reset, the filled-in value and any derived option and status whenever a
        // result type exists.
        this.update(); // save
    }

    private void presetOpcaoResultadoByDefaultValue() {
        // Dispatches on the item's input type. Text, long text, number, date and time all share
        // one lookup, and an item of none of these types gets no option.
        if (this.isCombobox()) {
            this.presetComboboxAndSelectByOpcaoResultado();
        } else if (this.isSelect()) {
            this.presetComboboxAndSelectByOpcaoResultado();
        } else if (this.isText() || this.isLongText()) {
            this.presetTextAndNumberByOpcaoResultado();
        } else if (this.isNumber()) {
            this.presetTextAndNumberByOpcaoResultado();
        } else if (this.isDate()) {
            this.presetTextAndNumberByOpcaoResultado();
        } else if (this.isTime()) {
            this.presetTextAndNumberByOpcaoResultado();
        }
    }

    /**
     * The lookup uses getValorDefault, which returns the pre-value when one is set. Any
     * exception from the validator is logged, and the item is left without an option.
     */
    private void presetTextAndNumberByOpcaoResultado() {
        final TipoResultado tipoResultado = this.getTipoResultado();
        if (tipoResultado == null) {
            return;
        }

        OpcaoResultado opcaoResultado = null;
        try {
            final TesteItemInputValidator validator =
                    TesteItemInputValidator.create(this.testeItem());
            if (validator != null) {
                // A null validator leaves no option, and the status stays as set by the caller.
                opcaoResultado = validator.getOpcaoResultadoByValor(this.getValorDefault());
            }
        } catch (Exception e) {
            QLog.e(ResultadoTesteItem.class, e);
        }
        if (opcaoResultado == null) {
            return;
        }

        this.setOpcaoResultadoId(opcaoResultado.getId());

        this.presetStatusByOpcaoResultado(opcaoResultado);
    }

    private void presetComboboxAndSelectByOpcaoResultado() {
        if (this.getValorDefault() == null) {
            return;
        }

        // The value must be the decimal text of an option id. Other text makes Integer.valueOf
        // throw NumberFormatException, which is not caught here.
        Integer opcaoResultadoId = Integer.valueOf(this.getValorDefault());
        if (opcaoResultadoId == null) {
            return;
        }

        final OpcaoResultado opcaoResultado = OpcaoResultado.findById(OpcaoResultado.class,
                opcaoResultadoId);
        if (opcaoResultado == null) {
            return;
        }

        this.setOpcaoResultadoId(opcaoResultado.getId());

        this.presetStatusByOpcaoResultado(opcaoResultado);
    }

    /**
     * Flags are checked in the order aprova, reprova, aprova com ressalvas, neutra, so the first
     * true flag wins. An option with none of them leaves the status unchanged.
     */
    public void presetStatusByOpcaoResultado(final OpcaoResultado opcaoResultado) {
        if (opcaoResultado == null) {
            return;
        }

        if (opcaoResultado.isAprova()) {
            this.setStatus(STATUS_APROVADO);
        } else if (opcaoResultado.isReprova()) {
            this.setStatus(STATUS_REPROVADO);
        } else if (opcaoResultado.isAprovaRessalvas()) {
            this.setStatus(STATUS_APROVADO_RESSALVAS);
        } else if (opcaoResultado.isNeutra()) {
            this.setStatus(STATUS_NEUTRO);
        }
    }

    private void checkOrResultado() {
        // Only option-based inputs store an option id in resultado.
        if (!this.isCombobox() && !this.isSelect()) {
            return;
        }
        if (this.resultado == null) {
            return;
        }

        // Non-numeric resultado makes parseInt throw NumberFormatException, which reaches the
        // caller of presetDefaultValueAndStatus.
        Integer opcaoResultadoId = Integer.parseInt(this.resultado);
        if (opcaoResultadoId == null) {
            return;
        }

        OpcaoResultado opcaoResultado = OpcaoResultado.findById(OpcaoResultado.class,
                opcaoResultadoId);
        if (opcaoResultado == null) {
            return;
        }

        this.setOpcaoResultadoId(opcaoResultadoId);

        this.presetStatusByOpcaoResultado(opcaoResultado);

        // Saves the data at once, before and separately from the update() at the end of
        // presetDefaultValueAndStatus.
        this.updateOnlyData();
    }

    @Override
    public JSONObject toJson() {
        final JSONObject jsonObject = super.toJson();

        // The value is replaced only when the base JSON has the key. If parsing fails, the error
        // is logged and the original string stays.
        if (jsonObject.has("resultado_extra")) {
            try {
                jsonObject.put("resultado_extra", new JSONObject(this.resultadoExtra));
            } catch (Exception e) {
                QLog.e(ResultadoTesteItem.class, e);
            }
        }

        // Needs a linked test item, because toJson is called on the result of testeItem()
        // directly.
        JSONObject jsonObjectResult = JsonUtils.appendJSONObject(jsonObject, "teste_item", this.testeItem().toJson());

        jsonObjectResult = JsonUtils.appendJSONArray(jsonObjectResult, "motivo_reprovacaos", JsonUtils.toJsonArray(this.resultadoTesteItemMotivoReprovacaos(true)));

        // The authbox_tokens array is added only when signature text is stored.
        if (!TextUtils.isEmpty(this.assinaturasExtra)) {
            jsonObjectResult = JsonUtils.appendJSONArray(jsonObjectResult, "authbox_tokens", JsonUtils.toJsonArray(this.assinaturasExtra));
        }

        return jsonObjectResult;
    }

    public List<TokenSignatureData> assinaturasExtras() {
        // Starts with an empty mutable list, so callers can add to it when nothing is stored or
        // when parsing fails; a parse failure is only logged.
        List<TokenSignatureData> data = new LinkedList<>();

        if (!TextUtils.isEmpty(this.assinaturasExtra)) {
            try {
                data = JsonUtils.readAsList(this.assinaturasExtra, TokenSignatureData.class);
            } catch (Exception e) {
                QLog.e(Teste.class, e);
            }
        }

        return data;
    }

    public void addUserSignature(@NonNull final TokenSignatureData s) {
        final List<TokenSignatureData> signatures = this.assinaturasExtras();
        signatures.add(s);

        // Rewrites the whole array and then saves the row. Each call appends one entry with no
        // duplicate check.
        this.assinaturasExtra = JsonUtils.writeAsString(signatures);

        this.update();
    }

    @Override
    public String getTitle() {
        final Context context = AppBase.getInstance();

        // Falls back to the unclassified label when no test item is linked.
        String value = context.getString(R.string.resultado_teste_item_unclassified);

        final TesteItem testeItem = this.testeItem();
        if (testeItem != null) {
            value = testeItem.getNome();

            final TesteBlocos testeBloco = testeItem.testeBloco();
            if (testeBloco != null) {
                String blocoNome = testeBloco.getNome();

                if (!TextUtils.isEmpty(blocoNome)) {
                    // For example, block "Motor" and item "Oil" give "Motor - Oil". An empty block
                    // name leaves the item name alone.
                    value = blocoNome + " - " + value;
                }
            }
        }

        return value;
    }

    @Override
    public String getSubtitle() {
        String value = null;

        final TesteItem testeItem = this.testeItem();
        if (testeItem != null) {
            value = testeItem.getDescricao();
        } else {
            Context context = AppBase.getInstance();
            // Used only when no test item is linked; otherwise the item's description is returned
            // even if it is null.
            value = context.getString(R.string.resultado_teste_item_nodescription);
        }

        return value;
    }

    @Override
    public String getTimestamp() {
        // List rows built from this entity show no timestamp, no icons and no children.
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
    public Long getTracedModelFieldTimestamp(TracedModel.ModelId modelId) {
        Long fieldTimestamp = null;

        if (this.testeItem() != null) {
            fieldTimestamp = this.testeItem().getFieldTimestamp();
        }

        return fieldTimestamp;
    }

    /**
     * Item status codes. Their order differs from the numbering of OpcaoResultado and of the
     * result type's default status.
     */
    public static final int STATUS_APROVADO = 1;
    public static final int STATUS_REPROVADO = 2;
    public static final int STATUS_APROVADO_RESSALVAS = 3;
    public static final int STATUS_NEUTRO = 4;
    public static final int STATUS_NAO_FINALIZADO = 5;

    // Maps an item status to the numbering used by OpcaoResultado
    public static int convertToOpcaoResultadoStatus(int testeItemResultadoStatus) {
        // Examples: STATUS_REPROVADO (2) gives 3, and STATUS_APROVADO_RESSALVAS (3) gives 2.
        // STATUS_NEUTRO, STATUS_NAO_FINALIZADO and any unknown value all give 4. For 1 to 4 this
        // is the inverse of the mapping in presetDefaultValueAndStatus.
        if (testeItemResultadoStatus == STATUS_APROVADO) {
            return 1;
        }

        if (testeItemResultadoStatus == STATUS_APROVADO_RESSALVAS) {
            return 2;
        }

        if (testeItemResultadoStatus == STATUS_REPROVADO) {
            return 3;
        }

        return 4;
    }
}
