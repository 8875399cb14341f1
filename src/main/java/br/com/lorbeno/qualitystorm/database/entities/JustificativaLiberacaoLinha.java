/*
 * Maps one row of the justificativa_liberacao_linha table, which pairs a Linha with a
 * JustificativaLiberacao by storing both ids as integer columns. The two accessor methods turn
 * those stored ids into entities through the base class lookup.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "justificativa_liberacao_linha")
public class JustificativaLiberacaoLinha extends ORMEntity {

    /**
     * Only the raw foreign key is held here; the related Linha is fetched on each call to linha()
     * and never cached in a field.
     */
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    @TableColumnAttribute(name = "justificativa_liberacao_id", dataType = ORMDataType.INTEGER)
    private Integer justificativaLiberacaoId;

    public Linha linha() {
        // Each call runs a new firstById lookup using the current linhaId, so changing the id
        // through the setter changes what this returns.
        return firstById(Linha.class, linhaId);
    }

    public JustificativaLiberacao justificativaLiberacao() {
        return firstById(JustificativaLiberacao.class, justificativaLiberacaoId);
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getJustificativaLiberacaoId() {
        return justificativaLiberacaoId;
    }

    public void setJustificativaLiberacaoId(Integer justificativaLiberacaoId) {
        this.justificativaLiberacaoId = justificativaLiberacaoId;
    }
}
