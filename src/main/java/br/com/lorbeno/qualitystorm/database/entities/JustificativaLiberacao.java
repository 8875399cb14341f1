/*
 * Maps a row of "justificativa_liberacaos" to a release justification (name and description) and
 * adapts it for a single-row list view holder. The vinculadoLinha flag says whether the
 * justification is linked to a line. Its accessors turn null into 0, and the static query uses
 * that flag to list the unlinked entries, optionally filtered by name.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntitySingleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@TableAttribute(name = "justificativa_liberacaos")
@Getter
@Setter
public class JustificativaLiberacao extends ORMEntity implements ORMEntitySingleViewHolder.ORMEntityViewHolderData {

    /**
     * Code values for vinculadoLinha; 0 is also the value used when the column is null.
     */
    public static final int VINCULADO_LINHA_DESABILITADO = 0;
    public static final int VINCULADO_LINHA_HABILITADO = 1;

    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;
    @TableColumnAttribute(name = "vinculado_linha", dataType = ORMDataType.INTEGER)
    private Integer vinculadoLinha;

    /**
     * A null column reads as 0, so an unset flag is treated as unlinked.
     */
    public Integer getVinculadoLinha() {
        return vinculadoLinha != null ? vinculadoLinha : 0;
    }

    /**
     * A null argument is stored as 0, so this setter never leaves the field null.
     */
    public void setVinculadoLinha(Integer vinculadoLinha) {
        if (vinculadoLinha == null) {
            this.vinculadoLinha = 0;
        } else {
            this.vinculadoLinha = vinculadoLinha;
        }
    }


    /**
     * The view holder shows the name as the title and the description as the subtitle.
     */
    @Override
    public String getTitle() {
        return nome;
    }

    @Override
    public String getSubtitle() {
        return descricao;
    }

    /**
     * Entries are leaves with no icons and no timestamp, so the view holder gets false, null or ""
     * from these methods.
     */
    @Override
    public Boolean hasChild() {
        return false;
    }

    @Override
    public Integer getResourceIconLeft() {
        return null;
    }

    @Override
    public Integer getResourceIconRight() {
        return null;
    }

    @Override
    public String getTimestamp() {
        return "";
    }

    /**
     * Builds a query for entries with vinculado_linha = 0 and adds a name condition only when
     * filterText is not empty. For example, "a%" gives "vinculado_linha = ? and nome like ?" with
     * args ["0", "a%"]. No wildcards are added here, so the caller supplies any % in filterText;
     * null or "" returns every unlinked entry.
     */
    public static List<JustificativaLiberacao> justificativasLiberacaoDesvinculadas(String filterText) {
        String whereClause = "vinculado_linha = ?";
        String[] whereArgs;

        if (filterText != null && !filterText.isEmpty()) {
            whereArgs = new String[]{String.valueOf(VINCULADO_LINHA_DESABILITADO), filterText};
            whereClause += " and nome like ?";
        } else {
            whereArgs = new String[]{String.valueOf(VINCULADO_LINHA_DESABILITADO)};
        }

        return listByWhereClause(JustificativaLiberacao.class, whereClause, whereArgs, null, null);

    }
}
