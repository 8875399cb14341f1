/*
 * Maps a row of the teste_motivo_reprovacaos_causas table to an entity that ties a Teste (by local
 * id) to a causa id and a teste_mr local id, with a LONG field_timestamp column. Each field's
 * TableColumnAttribute gives the ORMEntity base its column name and type, and teste() turns the
 * stored local id back into the Teste row.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "teste_motivo_reprovacaos_causas")
public class TesteMotivoReprovacaoCausa extends ORMEntity {

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "causa_id")
    private Integer causaId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_mr_local_id")
    private Integer testeMrLocalId;

    /**
     * The Java field is spelled fieldtimestamp with a lowercase t while the column is
     * field_timestamp, and the getter and setter follow the field spelling.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp")
    private Long fieldtimestamp;

    /**
     * Resolves testeLocalId through the base helper firstByLocalId on every call, since this
     * entity keeps no reference to the Teste object itself.
     */
    public Teste teste() {
        return firstByLocalId(Teste.class, testeLocalId);
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getCausaId() {
        return causaId;
    }

    public void setCausaId(Integer causaId) {
        this.causaId = causaId;
    }

    public Integer getTesteMrLocalId() {
        return testeMrLocalId;
    }

    public void setTesteMrLocalId(Integer testeMrLocalId) {
        this.testeMrLocalId = testeMrLocalId;
    }

    public Long getFieldtimestamp() {
        return fieldtimestamp;
    }

    public void setFieldtimestamp(Long fieldtimestamp) {
        this.fieldtimestamp = fieldtimestamp;
    }
}
