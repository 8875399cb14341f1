/*
 * Entity for table qs_logs_fields, with one row per traced field value.
 * TracedModel.tracedModelFields finds these rows by matching their qs_log_local_id to the parent's
 * local id. ORMReflection reads and writes each annotated field through the getter and setter
 * built from the field's name, so renaming a field means renaming its accessors too. Each setter
 * takes the boxed type that getTypes maps its dataType to.
 */
package br.com.lorbeno.qualitystorm.database.entities.base;

@TableAttribute(name = "qs_logs_fields")
public class TracedFieldModel extends ORMEntity {

    /**
     * These are plain int codes; fieldType and event are stored as Integer columns and are not
     * checked against them here.
     */
    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_TEXT = 1;
    public static final int EVENT_CREATE_UPDATE = 0;
    public static final int EVENT_DELETE = 1;

    @TableColumnAttribute(name = "qs_log_local_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer qsLogLocalId;

    /**
     * This is a LONG column, so its getter must return Long to pass the cast in getColumnAsLong.
     */
    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, isNullable = true)
    private Long fieldTimestamp;

    @TableColumnAttribute(name = "campo", dataType = ORMDataType.INTEGER)
    private Integer fieldId;

    @TableColumnAttribute(name = "inteiro", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer intValue;

    @TableColumnAttribute(name = "texto", dataType = ORMDataType.TEXT, isNullable = true)
    private String stringValue;

    @TableColumnAttribute(name = "tipo", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer fieldType;

    @TableColumnAttribute(name = "op", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer event;

    public Integer getFieldId() {
        return fieldId;
    }

    /**
     * The parameter is Integer rather than int because findSetterMethod looks up INTEGER setters
     * with Integer.class.
     */
    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public Integer getIntValue() {
        return intValue;
    }

    public void setIntValue(Integer intValue) {
        this.intValue = intValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    public Integer getFieldType() {
        return fieldType;
    }

    public void setFieldType(Integer fieldType) {
        this.fieldType = fieldType;
    }

    public Integer getEvent() {
        return event;
    }

    public void setEvent(Integer event) {
        this.event = event;
    }

    public Integer getQsLogLocalId() {
        return qsLogLocalId;
    }

    public void setQsLogLocalId(Integer qsLogLocalId) {
        this.qsLogLocalId = qsLogLocalId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }
}
