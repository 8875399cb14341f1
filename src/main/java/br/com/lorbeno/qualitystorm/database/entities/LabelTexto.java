/*
 * Maps a row of labels_texto: one text string tied to a Label through label_id and keyed by a
 * language number and a tipo number. Label.labelTextos queries this table by all three columns, so
 * each combination of label, language and tipo selects the matching texts.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "labels_texto")
public class LabelTexto extends ORMEntity {

    @TableColumnAttribute(name = "label_id", dataType = ORMDataType.INTEGER)
    private Integer labelId;

    @TableColumnAttribute(name = "texto", dataType = ORMDataType.TEXT)
    private String texto;

    @TableColumnAttribute(name = "lang", dataType = ORMDataType.INTEGER)
    private Integer lang;

    /**
     * Holds one of the Label.TIPO_ values, 0 for singular and 1 for plural, because that is what
     * Label.labelTextos filters on.
     */
    @TableColumnAttribute(name = "tipo", dataType = ORMDataType.INTEGER)
    private Integer tipo;

    public Integer getLabelId() {
        return labelId;
    }

    public void setLabelId(Integer labelId) {
        this.labelId = labelId;
    }

    public String getTexto() {
        return texto;
    }

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public Integer getLang() {
        return lang;
    }

    public void setLang(Integer lang) {
        this.lang = lang;
    }

    public Integer getTipo() {
        return tipo;
    }

    public void setTipo(Integer tipo) {
        this.tipo = tipo;
    }
}
