/*
 * Maps one row of the ml_foto_objects table onto an entity through the column annotations. It
 * stores two coordinate pairs and a confidence as REAL columns, plus a link to a photo record, an
 * optional result option and two free-text result columns. Every column is declared nullable, so
 * each getter can return null and callers must unbox with care. Two helper methods turn the stored
 * keys into related entities through the inherited ORMEntity lookups.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = MlFotoObject.TABLE_NAME)
public class MlFotoObject extends ORMEntity {

    public static final String TABLE_NAME = "ml_foto_objects";

    /**
     * Kept alongside mlFotoLocalId, but mlFoto() resolves the parent only through the local id, so
     * this value plays no part in that lookup.
     */
    @TableColumnAttribute(name = "ml_foto_id",dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer mlFotoId;

    @TableColumnAttribute(name = "ml_foto_local_id",dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer mlFotoLocalId;

    @TableColumnAttribute(name = "ml_artifact_id",dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer mlArtifactId;

    /**
     * x1/y1 and x2/y2 are stored exactly as set; nothing in this class orders the two corners or
     * limits their range.
     */
    @TableColumnAttribute(name = "x1",dataType = ORMDataType.REAL, isNullable = true)
    private Float x1;

    @TableColumnAttribute(name = "y1",dataType = ORMDataType.REAL, isNullable = true)
    private Float y1;

    @TableColumnAttribute(name = "x2",dataType = ORMDataType.REAL, isNullable = true)
    private Float x2;

    @TableColumnAttribute(name = "y2",dataType = ORMDataType.REAL, isNullable = true)
    private Float y2;

    @TableColumnAttribute(name = "confidence",dataType = ORMDataType.REAL, isNullable = true)
    private Float confidence;

    /**
     * opcaoResultadoId is the key that opcaoResultado() resolves, while resultado and resultLabel
     * are separate text columns saved independently of it.
     */
    @TableColumnAttribute(name = "opcao_resultado_id",dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer opcaoResultadoId;

    @TableColumnAttribute(name = "resultado",dataType = ORMDataType.TEXT, isNullable = true)
    private String resultado;

    @TableColumnAttribute(name = "result_label",dataType = ORMDataType.TEXT, isNullable = true)
    private String resultLabel;

    /**
     * Resolves the parent photo from mlFotoLocalId, not mlFotoId, so setting only mlFotoId leaves
     * this lookup without its key.
     */
    public MlFoto mlFoto() { return firstByLocalId(MlFoto.class, mlFotoLocalId); }

    /**
     * Passes true as the first argument to firstById, unlike the two-argument form used in
     * MotivoReprovacaoLinha, with opcaoResultadoId as the key.
     */
    public OpcaoResultado opcaoResultado() { return firstById(true, OpcaoResultado.class, opcaoResultadoId); }

    public Integer getMlFotoId() {
        return mlFotoId;
    }

    public void setMlFotoId(Integer mlFotoId) {
        this.mlFotoId = mlFotoId;
    }

    public Integer getMlFotoLocalId() {
        return mlFotoLocalId;
    }

    public void setMlFotoLocalId(Integer mlFotoLocalId) {
        this.mlFotoLocalId = mlFotoLocalId;
    }

    public Integer getMlArtifactId() {
        return mlArtifactId;
    }

    public void setMlArtifactId(Integer mlArtifactId) {
        this.mlArtifactId = mlArtifactId;
    }

    public Float getX1() {
        return x1;
    }

    public void setX1(Float x1) {
        this.x1 = x1;
    }

    public Float getY1() {
        return y1;
    }

    public void setY1(Float y1) {
        this.y1 = y1;
    }

    public Float getX2() {
        return x2;
    }

    public void setX2(Float x2) {
        this.x2 = x2;
    }

    public Float getY2() {
        return y2;
    }

    public void setY2(Float y2) {
        this.y2 = y2;
    }

    public Float getConfidence() {
        return confidence;
    }

    public void setConfidence(Float confidence) {
        this.confidence = confidence;
    }

    public Integer getOpcaoResultadoId() {
        return opcaoResultadoId;
    }

    public void setOpcaoResultadoId(Integer opcaoResultadoId) {
        this.opcaoResultadoId = opcaoResultadoId;
    }

    public String getResultado() {
        return resultado;
    }

    public void setResultado(String resultado) {
        this.resultado = resultado;
    }

    public String getResultLabel() {
        return resultLabel;
    }

    public void setResultLabel(String resultLabel) {
        this.resultLabel = resultLabel;
    }
}
