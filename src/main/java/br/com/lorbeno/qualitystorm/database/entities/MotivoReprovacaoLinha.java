/*
 * Stores links between a Linha record and a MotivoReprovacao record as pairs of ids, with a lookup
 * for each side and a static delete that removes links by both ids.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import lombok.NonNull;

@TableAttribute(name = MotivoReprovacaoLinha.TABLE_NAME)
public class MotivoReprovacaoLinha extends ORMEntity {

    public static final String TABLE_NAME = "motivo_reprovacao_linha";

    @TableColumnAttribute(name = "linha_id",dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    @TableColumnAttribute(name = "motivo_reprovacao_id",dataType = ORMDataType.INTEGER)
    private Integer motivoReprovacaoId;

    public static boolean delete(@NonNull Integer linhaId, @NonNull Integer motivoReprovacaoId){

        return delete(MotivoReprovacaoLinha.class, "linha_id = ? AND motivo_reprovacao_id = ?", new String[]{
                Integer.toString(linhaId),
                Integer.toString(motivoReprovacaoId)
        });
    }

    /**
     * Both lookups use the two-argument firstById with the stored id; the static call through this
     * class reaches the inherited ORMEntity method.
     */
    public Linha linha() {
        return MotivoReprovacaoLinha.firstById(Linha.class, linhaId);
    }

    public MotivoReprovacao motivoReprovacao() {
        return MotivoReprovacaoLinha.firstById(MotivoReprovacao.class, motivoReprovacaoId);
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getMotivoReprovacaoId() {
        return motivoReprovacaoId;
    }

    public void setMotivoReprovacaoId(Integer motivoReprovacaoId) {
        this.motivoReprovacaoId = motivoReprovacaoId;
    }

}
