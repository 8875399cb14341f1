/*
 * Maps a row of "individualizador_predefinidos" to a predefined identifier text (ri) with an
 * optional description, tied to one Linha through linhaId.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import lombok.Getter;
import lombok.Setter;

@TableAttribute(name = "individualizador_predefinidos")
@Getter
@Setter
public class IndividualizadorPredefinido extends ORMEntity {

    @TableColumnAttribute(name = "ri", dataType = ORMDataType.TEXT)
    private String ri;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT, isNullable = true)
    private String descricao;
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    /**
     * Looks up the owning Linha by linhaId each time it is called, through the base entity's
     * firstById.
     */
    public Linha linha() {
        return firstById(Linha.class, linhaId);
    }

    /**
     * Shows the ri value, so lists and pickers display the identifier text itself.
     */
    @Override
    public String toString() {
        return getRi();
    }

}
