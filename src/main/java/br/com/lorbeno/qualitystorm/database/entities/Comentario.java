/*
 * Stores a comment on a test item in the "teste_items_comentarios" table, with the author's name
 * as text and an optional numeric user id. The item is referenced by its local id, so a comment
 * can be tied to a row that only exists on the device. Besides the mapped fields and their
 * accessors it carries a timestamp the mapping marks for sync.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "teste_items_comentarios")
public class Comentario extends ORMEntity {
    @TableColumnAttribute(name = "comentario", dataType = ORMDataType.TEXT)
    private String comentario;
    @TableColumnAttribute(name = "usuario", dataType = ORMDataType.TEXT)
    private String usuario;
    /**
     * Nullable link to the test item's local id, not its server id.
     */
    @TableColumnAttribute(name = "teste_items_local_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer testeItemLocalId;
    /**
     * Nullable, so a comment can exist with only the usuario text as its author.
     */
    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER, isNullable = true)
    private Integer userId;
    /**
     * Set to the construction time in epoch milliseconds unless set otherwise; it is the only
     * column here marked mustSync.
     */
    @TableColumnAttribute(name = "field_timestamp", dataType = ORMDataType.LONG, mustSync = true)
    private Long fieldTimestamp = System.currentTimeMillis();

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public Integer getTesteItemLocalId() {
        return testeItemLocalId;
    }

    public void setTesteItemLocalId(Integer testeItemLocalId) {
        this.testeItemLocalId = testeItemLocalId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Long getFieldTimestamp() {
        return fieldTimestamp;
    }

    public void setFieldTimestamp(Long fieldTimestamp) {
        this.fieldTimestamp = fieldTimestamp;
    }
}
