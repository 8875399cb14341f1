/*
 * Maps a row of the agregador_predefinidos table through the ORMEntity column annotations. Each
 * row holds a required name, an optional description and the id of the Linha it belongs to. linha
 * resolves that id to a Linha through the inherited lookup, and toString shows the name so the
 * object can be listed directly.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "agregador_predefinidos")
public class AgregadorPredefinido extends ORMEntity {

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;

    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT, isNullable = true)
    private String descricao;

    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;

    /**
     * Resolves linhaId with the inherited firstById on every call; the result is not kept in a
     * field.
     */
    public Linha linha() {
        return firstById(true, Linha.class, linhaId);
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    @Override
    public String toString() {
        return getNome();
    }
}
