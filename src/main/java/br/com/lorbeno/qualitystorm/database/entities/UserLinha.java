/*
 * Maps the user_linha pivot table, where each row links one user id to one linha id. linha() and
 * user() load the referenced entity by id through firstById, and User.getAllowedLinhas reads these
 * rows through linha() to build a user's permitted linhas.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

@TableAttribute(name = "user_linha")
public class UserLinha extends ORMEntity {
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;
    @TableColumnAttribute(name = "user_id", dataType = ORMDataType.INTEGER)
    private Integer userId;

    /**
     * User.getAllowedLinhas drops this pivot whenever the lookup here returns null.
     */
    public Linha linha() {
        return firstById(Linha.class, linhaId);
    }

    public User user() {
        return firstById(User.class, userId);
    }

    @Override
    public String toString() {
        return "Pivot de user_id: " + userId + " e linha_id: " + linhaId + ".";
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
