package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;

import java.util.LinkedList;
import java.util.List;

/**
 * Links activities and tags by their local ids, not their server ids.
 */
@TableAttribute(name = "atividade_tags")
public class AtividadeTag extends ORMEntity {

    @TableColumnAttribute(name = "atividade_local_id", dataType = ORMDataType.INTEGER)
    private Integer atividadeLocalId;

    @TableColumnAttribute(name = "tag_local_id", dataType = ORMDataType.INTEGER)
    private Integer tagLocalId;

    /**
     * Cria um relacionamento entre uma atividade e uma tag
     *
     * @param atividade atividade
     * @param tag       tag
     */
    public static void createAtividadeTag(Atividade atividade, Tag tag) {
        // Null arguments are ignored. An existing pair is not inserted again, so each activity and
        // tag pair appears at most once.
        if (atividade == null || tag == null) return;

        if (!AtividadeTag.findByAtividadeLocalIdAndTagLocalId(atividade.getLocalId(), tag.getLocalId()).isEmpty())
            return;

        AtividadeTag newAtividadeTag = new AtividadeTag();
        newAtividadeTag.setTagLocalId(tag.getLocalId());
        newAtividadeTag.setAtividadeLocalId(atividade.getLocalId());
        newAtividadeTag.insert();
    }

    /**
     * Encontra as tags de uma atividade
     *
     * @param atividadeId localId da atividade
     * @return lista de tags
     */
    public static List<Tag> findTagByAtividadeLocalId(int atividadeId) {

        // Returns an empty list when the activity has no links. Links whose tag no longer exists
        // are skipped.
        List<Tag> result = new LinkedList<>();

        List<AtividadeTag> atividadeTags = AtividadeTag.findByValue(AtividadeTag.class, Integer.toString(atividadeId), "atividade_local_id");
        if (atividadeTags.isEmpty()) return result;

        for (AtividadeTag at : atividadeTags) {

            Tag tag = Tag.findByLocalId(Tag.class, at.getTagLocalId());
            if (tag != null)
                result.add(tag);

        }

        return result;
    }

    private static List<AtividadeTag> findByAtividadeLocalIdAndTagLocalId(int atividadeId, int tagId) {
        return AtividadeTag.findByWhereClause(AtividadeTag.class, "atividade_local_id=? AND tag_local_id=?", new String[]{Integer.toString(atividadeId), Integer.toString(tagId)}, null, null);
    }

    /**
     * atividade must not be null. Every link for its local id is removed.
     */
    public static boolean deleteByAtividade(Atividade atividade) {
        return delete(AtividadeTag.class, "atividade_local_id=?", new String[]{Integer.toString(atividade.getLocalId())});
    }

    /**
     * Id local da atividade
     *
     * @return id local da atividade
     */
    public Integer getAtividadeLocalId() {
        return atividadeLocalId;
    }

    /**
     * Id local da atividade
     *
     * @param atividadeId id local da atividade
     */
    public void setAtividadeLocalId(Integer atividadeId) {
        this.atividadeLocalId = atividadeId;
    }

    /**
     * Id local da tag
     *
     * @return id local da tag
     */
    public Integer getTagLocalId() {
        return tagLocalId;
    }

    /**
     * Id local da tag
     *
     * @param tagId id local da tag
     */
    public void setTagLocalId(Integer tagId) {
        this.tagLocalId = tagId;
    }
}
