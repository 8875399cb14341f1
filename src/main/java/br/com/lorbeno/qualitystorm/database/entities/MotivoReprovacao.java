/*
 * Represents a rejection reason that can point to a parent reason through motivoReprovacaoId,
 * forming a tree that pathToRoot walks upward and that getChildCount and getResourceIconRight
 * probe one level down. Two boolean columns, selecionado and bloqueado, carry list state: the
 * static finders read them, clearBySelecionadoOrBloqueado resets them, and the view-holder methods
 * turn them into checked and selectable flags. Equality and hashing come from the inherited id, so
 * two loaded copies of the same row compare equal.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.R;
import br.com.lorbeno.qualitystorm.adapters.viewholders.ORMEntityMultipleViewHolder;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.LinkedList;
import java.util.List;

@TableAttribute(name = MotivoReprovacao.TABLE_NAME)
public class MotivoReprovacao extends ORMEntity implements ORMEntityMultipleViewHolder.ORMEntityViewHolderData {

    public static final String TABLE_NAME = "motivo_reprovacaos";

    /**
     * Values for vinculadoLinha; getVinculadoLinha reports a null column as 0, the same as
     * VINCULADO_LINHA_DESABILITADO.
     */
    public static final int VINCULADO_LINHA_DESABILITADO = 0;
    public static final int VINCULADO_LINHA_HABILITADO = 1;

    @TableColumnAttribute(name = "motivo_reprovacao_id",dataType = ORMDataType.INTEGER)
    private Integer motivoReprovacaoId;

    @TableColumnAttribute(name = "nome",dataType = ORMDataType.TEXT)
    private String nome;

    @TableColumnAttribute(name = "descricao",dataType = ORMDataType.TEXT)
    private String descricao;

    @TableColumnAttribute(name = "vinculado_linha",dataType = ORMDataType.INTEGER)
    private Integer vinculadoLinha;

    @TableColumnAttribute(name = "sub_order",dataType = ORMDataType.INTEGER)
    private Integer subOrder;

    @TableColumnAttribute(name = "selecionado",dataType = ORMDataType.BOOLEAN)
    private Boolean selecionado;

    @TableColumnAttribute(name = "bloqueado",dataType = ORMDataType.BOOLEAN)
    private Boolean bloqueado;

    /**
     * Booleans are matched against the string "1" here and in countBySelection, so true is
     * compared as a stored 1; the remaining arguments name the nome column and asc.
     */
    public static List<MotivoReprovacao> findBySelecionado() {
        return findByValue(MotivoReprovacao.class, "1", "selecionado", "nome", "asc");
    }

    public static List<MotivoReprovacao> findByBloqueado() {
        return findByValue(MotivoReprovacao.class, "1", "bloqueado", "nome", "asc");
    }

    /**
     * Resets both flags in two passes, updating rows one at a time; a row that is both selected
     * and blocked is loaded again in the second pass, after its selecionado change was written.
     */
    public static void clearBySelecionadoOrBloqueado() {
        List<MotivoReprovacao> items = MotivoReprovacao.findBySelecionado();

        for(MotivoReprovacao item : items){
            item.setSelecionado(false);
            item.update();
        }

        items = MotivoReprovacao.findByBloqueado();

        for(MotivoReprovacao item : items){
            item.setBloqueado(false);
            item.update();
        }
    }

    public static long countBySelection(){
        String[] selections = {"1"};
        return count(MotivoReprovacao.class, "selecionado = ?", selections);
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
        return vinculadoLinha == null ? 0 : vinculadoLinha;
    }

    public void setVinculadoLinha(Integer vinculadoLinha) {
        if(vinculadoLinha == null) {
            this.vinculadoLinha = 0;
        }
        this.vinculadoLinha = vinculadoLinha;
    }

    public Integer getMotivoReprovacaoId() {
        return motivoReprovacaoId;
    }

    public void setMotivoReprovacaoId(Integer motivoReprovacaoId) {
        this.motivoReprovacaoId = motivoReprovacaoId;
    }

    public Integer getSubOrder() {
        return subOrder;
    }

    public void setSubOrder(Integer subOrder) {
        this.subOrder = subOrder;
    }

    public Boolean isSelecionado() {
        return selecionado == null ? false : selecionado;
    }

    public void setSelecionado(Boolean selecionado) {
        this.selecionado = selecionado;
    }

    public Boolean isBloqueado() {
        return (bloqueado != null ? bloqueado.booleanValue() : false);
    }

    public void setBloqueado(Boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    @Override
    public int hashCode() {
        // Uses the inherited id as the hash and falls back to the identity hash for a row without
        // one; equals relies on this, so two instances without an id are equal only if their
        // identity hashes match.
        return getId() != null ? getId() : super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof MotivoReprovacao && this.hashCode() == obj.hashCode());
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
    public Integer getResourceIconRight() {
        // Counts rows whose parent is this row, the same query as getChildCount, and needs a
        // non-null id. Example: blocked with 0 children gives the red warning, 3 children give the
        // arrow whether blocked or not, and unblocked with 0 children gives the black warning.
        long count = MotivoReprovacao.count(MotivoReprovacao.class, "motivo_reprovacao_id=?", new String[]{getId().toString()});

        if(isBloqueado() && count == 0) {
            return R.drawable.ic_warning_red_24dp;
        } else if(isBloqueado() && count > 0) {
            return R.drawable.ic_arrow_right_48dp;
        }

        return count > 0 ? R.drawable.ic_arrow_right_48dp : R.drawable.ic_warning_black_48dp;
    }

    @Override
    public String getTimestamp() {
        return "";
    }

    @Override
    public boolean isSelectable() {
        // Blocked reasons cannot be picked in the list, while isChecked mirrors selecionado.
        return !isBloqueado();
    }

    @Override
    public boolean isChecked() {
        return isSelecionado();
    }

    /**
     * Returns this row first, then its parent, grandparent and so on; for C whose parent is B
     * whose parent A has no parent, the result is [C, B, A].
     */
    public List<MotivoReprovacao> pathToRoot(){
        List<MotivoReprovacao> result = new LinkedList<MotivoReprovacao>();
        MotivoReprovacao item = this;

        result.add(item);

        while (item.getMotivoReprovacaoId() != null) {
            item = MotivoReprovacao.findById(MotivoReprovacao.class, item.getMotivoReprovacaoId());

            if(item != null) {
                result.add(item);
            } else {
                // parent record not found locally: stop at the last known ancestor
                break;
            }
        }

        return result;
    }

    public long getChildCount() {
        // Counts direct children only, not deeper descendants, and calls toString on getId(), so
        // the row must have an id.
        return MotivoReprovacao.count(MotivoReprovacao.class, "motivo_reprovacao_id=?", new String[]{getId().toString()});
    }
}
