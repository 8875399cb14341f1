/*
 * Each row links one Causa, by causa_id, to a ResultadoTesteItemMotivoReprovacao parent. The link
 * is made by storing the parent's field_timestamp in rtimr_fieldtimestamp. Static finders select
 * links by parent timestamp, optionally narrowed to one cause, and the instance methods resolve
 * the parent row and the Causa.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.List;

import org.json.JSONObject;

@TableAttribute(name = "resultado_teste_items_motivo_reprovacaos_causas")
public class ResultadoTesteItemMotivoReprovacaoCausa extends ORMEntity {

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;
    /**
     * This must equal the parent's field_timestamp. If the parent's value changes, this link is no
     * longer found from the parent.
     */
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "rtimr_fieldtimestamp")
    private Long rtimrFieldTimestamp;
    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "causa_id")
    private Integer causaId;
    @TableColumnAttribute(dataType = ORMDataType.LONG, name = "field_timestamp")
    private Long fieldTimestamp = System.currentTimeMillis();


    public static List<ResultadoTesteItemMotivoReprovacaoCausa> findByRtimr(long rtimrFieldTimestamp) {
        List<ResultadoTesteItemMotivoReprovacaoCausa> list = ResultadoTesteItemMotivoReprovacaoCausa.findByWhereClause(ResultadoTesteItemMotivoReprovacaoCausa.class, "rtimr_fieldtimestamp=?"
                , new String[]{Long.toString(rtimrFieldTimestamp)}, null, null);
        return list;
    }

    /**
     * The method returns the first match, or null when nothing matched. Later duplicates for the
     * same parent and cause are ignored.
     */
    public static ResultadoTesteItemMotivoReprovacaoCausa findByRtimrAndCausaId(long rtimrFieldTimestamp, int causaId) {
        List<ResultadoTesteItemMotivoReprovacaoCausa> list = ResultadoTesteItemMotivoReprovacaoCausa.findByWhereClause(ResultadoTesteItemMotivoReprovacaoCausa.class, "rtimr_fieldtimestamp=? AND causa_id=?"
                , new String[]{Long.toString(rtimrFieldTimestamp), Integer.toString(causaId)}, null, null);
        if (!ListUtils.isEmpty(list)) {
            return list.get(0);
        }
        return null;
    }

    /**
     * The parent is looked up by its field_timestamp, using this link's rtimrFieldTimestamp.
     */
    public ResultadoTesteItemMotivoReprovacao resultadoTesteItemMotivoReprovacao() {
        return ResultadoTesteItemMotivoReprovacao.findByFieldtimestamp(ResultadoTesteItemMotivoReprovacao.class, this.rtimrFieldTimestamp);
    }

    /**
     * The Causa is looked up by its id, using causaId.
     */
    public Causa causa() {
        return Causa.findById(Causa.class, this.causaId);
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Long getRtimrFieldTimestamp() {
        return rtimrFieldTimestamp;
    }

    public void setRtimrFieldTimestamp(Long rtimrFieldTimestamp) {
        this.rtimrFieldTimestamp = rtimrFieldTimestamp;
    }

    public Integer getCausaId() {
        return causaId;
    }

    public void setCausaId(Integer causaId) {
        this.causaId = causaId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }

    @Override
    public JSONObject toJson() {

        // The JSON holds only the base columns; no related rows are added.
        return super.toJson();
    }

}
