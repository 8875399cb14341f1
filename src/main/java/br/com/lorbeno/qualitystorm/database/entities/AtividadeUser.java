/*
 * Maps a row of the atividade_user table that links a user id to an activity id, and keeps the
 * last notification as text. user and atividade resolve those ids through inherited firstById
 * lookups each time they are called. Atividade.countPendingByUserId walks these rows by user_id to
 * count a user's open activities.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "atividade_user")
public class AtividadeUser extends ORMEntity {

    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;

    @TableColumnAttribute(name = "atividade_id", dataType = ORMDataType.INTEGER)
    private Integer atividadeId;

    @TableColumnAttribute(name = "ultima_notificacao", dataType = ORMDataType.TEXT)
    private String ultimaNotificacao;


    public User user() {
        return firstById(true, User.class, userId);
    }

    /**
     * Returns whatever firstById yields for atividadeId. Atividade.countPendingByUserId checks
     * this result for null, so callers should handle a link whose activity is not found.
     */
    public Atividade atividade() {
        return firstById(true, Atividade.class, atividadeId);
    }

    public Integer getAtividadeId() {
        return atividadeId;
    }

    public void setAtividadeId(Integer atividadeId) {
        this.atividadeId = atividadeId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUltimaNotificacao() {
        return ultimaNotificacao;
    }

    public void setUltimaNotificacao(String ultimaNotificacao) {
        this.ultimaNotificacao = ultimaNotificacao;
    }
}
