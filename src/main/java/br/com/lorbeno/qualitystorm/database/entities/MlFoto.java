/*
 * Maps an ml_fotos row that records one machine-learning result for a photo: the model that ran,
 * the test item and result option involved, the capture conditions and the user's feedback. Plain
 * getters and setters hold the columns. The relation methods resolve linked records through
 * ORMEntity helpers on every call, with no caching. foto() is the hub: the bitmap, the result test
 * item and its local id are all reached through the Foto found by fotoLocalId, and each returns
 * null when that Foto is missing.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import android.graphics.Bitmap;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

@TableAttribute(name = "ml_fotos")
public class MlFoto extends ORMEntity {

    /**
     * Codes stored in source; new instances default to SOURCE_ANDROID.
     */
    public static final int SOURCE_WEB = 0;

    public static final int SOURCE_ANDROID = 1;

    public static final int SOURCE_IOS = 2;

    /**
     * 100 is the shared unknown value for source, flash status and camera type.
     */
    public static final int SOURCE_UNKNOWN = 100;

    /**
     * Codes stored in feedback; that field has no default and stays null until set.
     */
    public static final int FEEDBACK_APROVAR = 1;

    public static final int FEEDBACK_REJEITAR = -1;

    /**
     * Codes for flashStatus, which starts as FLASH_STATUS_UNKNOWN.
     */
    public static final int FLASH_STATUS_OFF = 0;

    public static final int FLASH_STATUS_ON = 1;

    public static final int FLASH_STATUS_UNKNOWN = 100;

    /**
     * Codes for cameraType, which starts as CAMERA_TYPE_UNKNOWN.
     */
    public static final int CAMERA_TYPE_NATIVE = 0;

    public static final int CAMERA_TYPE_APP = 1;

    public static final int CAMERA_TYPE_UNKNOWN = 100;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "ml_artifact_id", isNullable = true)
    private Integer mlArtifactId;

    /**
     * Server id that itemTeste() resolves; like opcaoResultadoId it may be null.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "item_teste_id", isNullable = true)
    private Integer itemTesteId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "opcao_resultado_id", isNullable = true)
    private Integer opcaoResultadoId;

    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "foto_ft")
    private Long fotoFt;

    /**
     * Local id of the linked Foto; every photo-based method reaches the photo through this value
     * via foto().
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "foto_local_id")
    private Integer fotoLocalId;

    /**
     * Set to System.currentTimeMillis() at construction, so a new record carries its creation time
     * without a setter call.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp", mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "resultado", isNullable = true)
    private String resultado;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "source", isNullable = true)
    private Integer source = SOURCE_ANDROID;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "flash_status", isNullable = true)
    private Integer flashStatus = FLASH_STATUS_UNKNOWN;

    /**
     * resX and resY are nullable and have no default, so they stay null unless set.
     */
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "res_x", isNullable = true)
    private Integer resX;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "res_y", isNullable = true)
    private Integer resY;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "camera_type", isNullable = true)
    private Integer cameraType = CAMERA_TYPE_UNKNOWN;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "model_type", isNullable = true)
    private String modelType;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "model_name", isNullable = true)
    private String modelName;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "model_version", isNullable = true)
    private String modelVersion;

    @TableColumnAttribute(dataType = ORMDataType.TEXT, name = "model_handler", isNullable = true)
    private String modelHandler;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "feedback", isNullable = true)
    private Integer feedback;

    /**
     * None of the accessors below validates its input, so codes outside the constants above are
     * stored as given.
     */
    public Integer getMlArtifactId() {
        return mlArtifactId;
    }

    public void setMlArtifactId(Integer mlArtifactId) {
        this.mlArtifactId = mlArtifactId;
    }

    public Integer getItemTesteId() {
        return itemTesteId;
    }

    public void setItemTesteId(Integer itemTesteId) {
        this.itemTesteId = itemTesteId;
    }

    public Integer getOpcaoResultadoId() {
        return opcaoResultadoId;
    }

    public void setOpcaoResultadoId(Integer opcaoResultadoId) {
        this.opcaoResultadoId = opcaoResultadoId;
    }

    public Long getFotoFt() {
        return fotoFt;
    }

    public void setFotoFt(Long fotoFt) {
        this.fotoFt = fotoFt;
    }
    public Integer getFotoLocalId() {
        return fotoLocalId;
    }

    public void setFotoLocalId(Integer fotoLocalId) {
        this.fotoLocalId = fotoLocalId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public Integer getFlashStatus() {
        return flashStatus;
    }

    public void setFlashStatus(Integer flashStatus) {
        this.flashStatus = flashStatus;
    }

    public Integer getResX() {
        return resX;
    }

    public void setResX(Integer resX) {
        this.resX = resX;
    }

    public Integer getResY() {
        return resY;
    }

    public void setResY(Integer resY) {
        this.resY = resY;
    }

    public Integer getCameraType() {
        return cameraType;
    }

    public void setCameraType(Integer cameraType) {
        this.cameraType = cameraType;
    }

    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public String getModelHandler() {
        return modelHandler;
    }

    public void setModelHandler(String modelHandler) {
        this.modelHandler = modelHandler;
    }

    public Integer getFeedback() {
        return feedback;
    }

    public void setFeedback(Integer feedback) {
        this.feedback = feedback;
    }

    /**
     * Runs a Foto lookup on each call and yields null when no Foto matches fotoLocalId.
     */
    public Integer getResultadoTesteItemLocalId() {
        final Foto foto = foto();
        return foto == null ? null : foto.getResultadoTesteItemLocalId();
    }

    /**
     * Looks up by local id, not server id, and queries afresh on every call. A caller that needs
     * several photo values can call this once and reuse the result.
     */
    public Foto foto() {
        return firstByLocalId(Foto.class, fotoLocalId);
    }

    /**
     * Like the other photo helpers, this repeats the foto() lookup and gives null without a Foto.
     */
    public ResultadoTesteItem getResultadoTesteItem() {
        final Foto foto = foto();
        return foto == null ? null : foto.resultadoTesteItem();
    }

    /**
     * Resolved by server id from itemTesteId on each call; opcaoResultado() follows the same
     * pattern.
     */
    public ItemTeste itemTeste() {
        return firstById(true, ItemTeste.class, itemTesteId);
    }

    public OpcaoResultado opcaoResultado() {
        return firstById(true, OpcaoResultado.class, opcaoResultadoId);
    }

    /**
     * Loads the MlFotoObject rows whose ml_foto_local_id column equals this record's local id.
     */
    public List<MlFotoObject> mlFotoObjects() {
        return joinByValue(false, getLocalId(), MlFotoObject.class, "ml_foto_local_id");
    }

    public long countFotoObjects() {
        // Uses the same filter as mlFotoObjects but counts without loading rows; the id is turned
        // into a string to bind the ? placeholder.
        return count(MlFotoObject.class, "ml_foto_local_id = ?", new String[]{ Integer.toString(getLocalId()) });
    }

    /**
     * Repeats the foto() lookup, then asks that Foto for its bitmap; the result is null when the
     * photo row is missing.
     */
    public Bitmap getBitmap() {
        final Foto foto = foto();
        return foto == null ? null : foto.getBitmap();
    }
}
