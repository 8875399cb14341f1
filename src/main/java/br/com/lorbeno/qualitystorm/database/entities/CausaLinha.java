/*
 * Join entity linking a line to a cause through the "causas_linha" table, with lookups that
 * resolve each side by its stored id. The static query turns a list of lines into the root causes
 * linked to any of them.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

@TableAttribute(name = "causas_linha")
public class CausaLinha extends ORMEntity {
    @TableColumnAttribute(name = "linha_id", dataType = ORMDataType.INTEGER)
    private Integer linhaId;
    @TableColumnAttribute(name = "causa_id", dataType = ORMDataType.INTEGER)
    private Integer causaId;

    public static List<Causa> causasRootByProcessoIds(final List<Linha> linhas) {
        StringBuilder linhasIds = new StringBuilder();
        linhas.stream().forEach(l -> {
            linhasIds.append(l.getId()).append(",");
        });

        if (linhasIds.length() > 0) {
            linhasIds.deleteCharAt(linhasIds.length() - 1);
        }

        // Keeps only root causes (no parent causa_id) where neither the link nor the cause is
        // deleted or disabled; without DISTINCT, a cause linked to several of the given lines is
        // returned once per link.
        String sql = "SELECT c.* FROM causas_linha cl, causas c "
                + "WHERE cl.linha_id IN (" + linhasIds + ") "
                + "       AND cl.causa_id = c.id "
                + "       AND cl.deleted_at IS NULL AND cl.disabled_at IS NULL "
                + "       AND c.causa_id IS NULL "
                + "       AND c.deleted_at IS NULL AND c.disabled_at IS NULL ";
        return raw(Causa.class, sql, new String[]{});
    }

    public Causa causa() {
        // Loads the linked cause by causaId on every call; nothing is cached.
        return firstById(Causa.class, causaId);
    }

    public Linha linha() {
        return firstById(Linha.class, linhaId);
    }

    public Integer getLinhaId() {
        return linhaId;
    }

    public void setLinhaId(Integer linhaId) {
        this.linhaId = linhaId;
    }

    public Integer getCausaId() {
        return causaId;
    }

    public void setCausaId(Integer causaId) {
        this.causaId = causaId;
    }
}
