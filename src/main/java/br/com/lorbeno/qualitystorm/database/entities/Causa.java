/*
 * Maps a row of the "causas" table to an entity that the multiple-item list view holder can
 * render, and adds static queries over its selecionado and bloqueado flags. Causes form a tree:
 * causa_id holds a parent cause's id, and the icon choice and getChildCount count children by
 * querying rows whose causa_id equals this id. The flag getters read null as false, and
 * clearBySelecionadoOrBloqueado resets the flagged rows one by one, saving each with update().
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntityMultipleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.List;

@TableAttribute(name = "causas")
public class Causa extends ORMEntity implements ORMEntityMultipleViewHolder.ORMEntityViewHolderData {
    /**
     * Values stored in vinculado_linha; the getter and setter both turn null into
     * VINCULADO_LINHA_DESABILITADO.
     */
    public static final int VINCULADO_LINHA_DESABILITADO = 0;
    public static final int VINCULADO_LINHA_HABILITADO = 1;
    /**
     * Parent link: holds the id of another cause, and child counts match this column against
     * getId().
     */
    @TableColumnAttribute(name = "causa_id", dataType = ORMDataType.INTEGER)
    private Integer causaId; // vinculada pai
    @TableColumnAttribute(name = "nome", dataType = ORMDataType.TEXT)
    private String nome;
    @TableColumnAttribute(name = "descricao", dataType = ORMDataType.TEXT)
    private String descricao;
    @TableColumnAttribute(name = "vinculado_linha", dataType = ORMDataType.INTEGER)
    private Integer vinculadoLinha;
    @TableColumnAttribute(name = "sub_order", dataType = ORMDataType.INTEGER)
    private Integer subOrder;
    @TableColumnAttribute(name = "selecionado", dataType = ORMDataType.BOOLEAN)
    private Boolean selecionado;
    @TableColumnAttribute(name = "bloqueado", dataType = ORMDataType.BOOLEAN)
    private Boolean bloqueado;

    public static List<Causa> findBySelecionado() {
        // Rows whose selecionado column matches "1", ordered by nome ascending.
        return findByValue(Causa.class, "1", "selecionado", "nome", "asc");
    }

    public static List<Causa> findByBloqueado() {
        return findByValue(Causa.class, "1", "bloqueado", "nome", "asc");
    }

    /**
     * The bloqueado query runs only after the first loop's updates, so a row that was both
     * selected and blocked is reloaded with selecionado already false, and the second update keeps
     * that value.
     */
    public static void clearBySelecionadoOrBloqueado() {
        List<Causa> selecionados = findBySelecionado();

        for (Causa selecionado : selecionados) {
            selecionado.setSelecionado(false);
            selecionado.update();
        }

        List<Causa> bloqueados = findByBloqueado();

        for (Causa bloqueado : bloqueados) {
            bloqueado.setBloqueado(false);
            bloqueado.update();
        }
    }

    public static long countBySelection() {
        // The flag is matched against the bound string "1" in a raw where clause rather than
        // against true.
        return count(Causa.class, "selecionado = ?", new String[]{"1"});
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

    public Integer getVinculadoLinha() {
        // Callers never get null here; an unset column reads as disabled (0).
        return vinculadoLinha == null ? VINCULADO_LINHA_DESABILITADO : vinculadoLinha;
    }

    public void setVinculadoLinha(Integer vinculadoLinha) {
        if (vinculadoLinha == null) {
            this.vinculadoLinha = VINCULADO_LINHA_DESABILITADO;
        } else {
            this.vinculadoLinha = vinculadoLinha;
        }
    }

    public Integer getCausaId() {
        return causaId;
    }

    public void setCausaId(Integer causaId) {
        this.causaId = causaId;
    }

    public Integer getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(Integer subOrder) {
        this.subOrder = subOrder;
    }

    public Boolean isSelecionado() {
        // An unset column reads as false; isBloqueado does the same.
        return selecionado != null ? selecionado : false;
    }

    public void setSelecionado(Boolean selecionado) {
        this.selecionado = selecionado;
    }

    public Boolean isBloqueado() {
        return bloqueado != null ? bloqueado : false;
    }

    public void setBloqueado(Boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    @Override
    public String getTitle() {
        return getNome() != null ? getNome() : "";
    }

    @Override
    public String getSubtitle() {
        return getDescricao() != null ? getDescricao() : "";
    }

    @Override
    public String getTimestamp() {
        return "";
    }

    @Override
    public Integer getResourceIconRight() {
        // Each call runs a count query; getId() must not be null, so the entity must already have
        // an id.
        long count = count(Causa.class, "causa_id=?", new String[]{getId().toString()});

        // Icon choice: a blocked leaf gets the red warning, any cause with at least one child gets
        // the arrow whether blocked or not, and an unblocked leaf falls through to the black
        // warning.
        if (isBloqueado() && count == 0) {
            return R.drawable.ic_warning_red_24dp;
        }

        if ((isBloqueado() && count > 0) || (count > 0)) {
            return R.drawable.ic_arrow_right_48dp;
        }

        return R.drawable.ic_warning_black_48dp;
    }

    @Override
    public boolean isSelectable() {
        // Blocked causes are shown but cannot be selected.
        return !isBloqueado();
    }

    @Override
    public boolean isChecked() {
        return isSelecionado();
    }

    public long getChildCount() {
        // Same child count as in getResourceIconRight, queried again on every call.
        return count(Causa.class, "causa_id=?", new String[]{getId().toString()});
    }
}
