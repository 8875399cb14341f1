/*
 * Entity for table qs_logs, holding the annotated columns below and owning child TracedFieldModel
 * rows that point back through their qs_log_local_id column. The static helpers find rows by
 * model_field_timestamp and hard-delete them together with their children. toJson nests the
 * children under qs_log_fields.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

import br.com.lorbeno.qualitystorm.utils.JsonUtils;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.List;

import org.json.JSONObject;

@TableAttribute(name = "qs_logs")
public class TracedModel extends ORMEntity {

    public static final int SOURCE_MOBILE = 1;

    @TableColumnAttribute(name = "origem", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer origem;

    @TableColumnAttribute(name = "model", dataType = ORMDataType.INTEGER)
    private Integer model;

    @TableColumnAttribute(name = "tipo", dataType = ORMDataType.INTEGER)
    private Integer tipo;

    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer userId;

    @TableColumnAttribute(name = "datetime", dataType = ORMDataType.TEXT, isNullable = true)
    private String datetime;

    /**
     * The Java field trigger maps to column fonte; ORMReflection builds the accessor names from
     * the field name, not the column name.
     */
    @TableColumnAttribute(name = "fonte", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer trigger;

    @TableColumnAttribute(name = "model_field_timestamp", dataType = ORMDataType.LONG, isNullable = true)
    private Long modelFieldTimestamp;

    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, isNullable = true)
    private Long fieldTimestamp;

    /**
     * Numeric codes are not contiguous (5 to 18 are unassigned), and getModelId returns the code,
     * not the ordinal.
     */
    public enum ModelId {
        UNKNOW(-1),
        TESTE(0),
        FOTO(1),
        ANEXO(2),
        TESTE_ITEM(3),
        ATIVIDADE(4),
        TESTE_BLOCO(19),
        AUTHBOX_TOKEN(20);

        int mModelId;

        ModelId(int modelId){
            this.mModelId = modelId;
        }

        public int getModelId() {
            return mModelId;
        }
    }

    /**
     * Codes skip 1, so from EVENT_DELETE on the ordinal and getEvent differ; for example,
     * EVENT_DELETE has ordinal 1 but code 2.
     */
    public enum Event {
        EVENT_CREATE_UPDATE(0),
        EVENT_DELETE(2),
        EVENT_UNDELETE(3),
        EVENT_DISABLE(4),
        EVENT_ENABLE(5);

        int mEvent;
        Event(int event) {
            this.mEvent = event;
        }

        public int getEvent() {
            return mEvent;
        }
    }

    /**
     * DONT_TRACE uses -1 and the codes skip 1, so store getTrigger rather than the ordinal.
     */
    public enum Trigger {
        DONT_TRACE(-1),
        TRIGGERED_BY_USER(0),
        TRIGGERED_BY_SYSTEM(2);

        int mTrigger;
        Trigger(int trigger) {
            this.mTrigger = trigger;
        }

        public int getTrigger() {
            return mTrigger;
        }
    }

    /**
     * Binds the timestamp as a query parameter; a null argument throws NullPointerException when
     * it is unboxed for Long.toString.
     */
    public static List<TracedModel> findByModelFieldTimestamp(Long modelFieldTimestamp) {
        return findByWhereClause(TracedModel.class, "model_field_timestamp=?", new String[] { Long.toString(modelFieldTimestamp) }, null, null);
    }

    public static void deleteByModelFieldTimestamp(Long modelFieldTimestamp) {
        // Children are hard-deleted before their parent, so no field row is left pointing at a
        // removed qs_logs row. An empty result does nothing.
        List<TracedModel> tracedModels = TracedModel.findByModelFieldTimestamp(modelFieldTimestamp);
        if (ListUtils.isEmpty(tracedModels) == false) {
            for (TracedModel tracedModel : tracedModels) {
                List<TracedFieldModel> tracedFieldModels = tracedModel.tracedModelFields();
                for (TracedFieldModel tracedFieldModel : tracedFieldModels) {
                    tracedFieldModel.delete(DeleteMode.HARD);
                }
                tracedModel.delete(DeleteMode.HARD);
            }
        }
    }

    /**
     * Fetches the children whose qs_log_local_id column equals this row's getLocalId().
     */
    public List<TracedFieldModel> tracedModelFields() {
        return joinByValue(getLocalId(), TracedFieldModel.class, "qs_log_local_id");
    }

    public Integer getModel() {
        return model;
    }

    public void setModel(Integer model) {
        this.model = model;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public Integer getOrigem() {
        return origem;
    }

    public void setOrigem(Integer origem) {
        this.origem = origem;
    }

    public Integer getTrigger() {
        return trigger;
    }

    public void setTrigger(Integer trigger) {
        this.trigger = trigger;
    }

    public Long getModelFieldTimestamp() {
        return modelFieldTimestamp;
    }

    public void setModelFieldTimestamp(Long modelFieldTimestamp) {
        this.modelFieldTimestamp = modelFieldTimestamp;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    @Override
    public JSONObject toJson() {
        // Starts from the base JSON. qs_log_fields is added only when children exist, so readers
        // must treat that key as optional.
        JSONObject json = super.toJson();
        List<TracedFieldModel> fieldModels = tracedModelFields();
        if (ListUtils.isEmpty(fieldModels) == false) {
            json = JsonUtils.appendJSONArray(json, "qs_log_fields", JsonUtils.toJsonArray(fieldModels));
        }
        return json;
    }

}
