/*
 * Join entity for the teste_tags table, linking a Teste and a Tag by their local ids. bindTesteTag
 * checks for an existing row for the pair and inserts only when none is found, so binding the same
 * pair again adds nothing. findTagByTesteLocalId reads the link rows for one teste and resolves
 * each Tag, and deleteByTeste removes all links of a teste. Query values are always passed to the
 * base helpers as strings bound to "?" placeholders.
 */
package br.com.lorbeno.qualitystorm.database.entities;

import br.com.lorbeno.qualitystorm.database.entities.base.ORMDataType;
import br.com.lorbeno.qualitystorm.database.entities.base.ORMEntity;
import br.com.lorbeno.qualitystorm.database.entities.base.TableAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TableColumnAttribute;
import br.com.lorbeno.qualitystorm.database.entities.base.TracedModel;
import br.com.lorbeno.qualitystorm.utils.ListUtils;

import java.util.LinkedList;
import java.util.List;

@TableAttribute(name = "teste_tags")
public class TesteTag extends ORMEntity {

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "teste_local_id")
    private Integer testeLocalId;

    @TableColumnAttribute(dataType = ORMDataType.INTEGER, name = "tag_local_id")
    private Integer tagLocalId;

    /**
     * Convenience form that binds without tracing by passing DONT_TRACE.
     */
    public static void bindTesteTag(Teste teste, Tag tag) {
        bindTesteTag(teste, tag, TracedModel.Trigger.DONT_TRACE);
    }

    public static void bindTesteTag(Teste teste, Tag tag, TracedModel.Trigger trigger) {
        // A null teste or tag makes the call a no-op: nothing is inserted and no error is raised.
        if (teste != null && tag != null) {
            // Duplicate guard, e.g. teste 5 already linked to tag 9 gives a non-empty result and
            // the insert is skipped.
            if (ListUtils.isEmpty(findByTesteLocalIdAndTagLocalId(teste.getLocalId(), tag.getLocalId()))) {
                TesteTag testeTagInDatabase = new TesteTag();
                testeTagInDatabase.setTagLocalId(tag.getLocalId());
                testeTagInDatabase.setTesteLocalId(teste.getLocalId());
                testeTagInDatabase.insert(trigger);
            }
        }
    }

    public static List<Tag> findTagByTesteLocalId(int localId) {
        List<Tag> tags = new LinkedList<>();
        // Matches the teste_local_id column against the id as text, e.g. 42 becomes "42".
        List<TesteTag> testeTagsInDatabase = findByValue(TesteTag.class, Integer.toString(localId), "teste_local_id");
        if (!testeTagsInDatabase.isEmpty()) {
            for (TesteTag testeTagInDatabase : testeTagsInDatabase) {
                // Link rows whose Tag lookup returns null are dropped, so the list can be shorter
                // than the number of links; with no links an empty list is returned, not null.
                Tag tag = findByLocalId(Tag.class, testeTagInDatabase.getTagLocalId());
                if (tag != null) {
                    tags.add(tag);
                }
            }
        }

        return tags;
    }

    private static List<TesteTag> findByTesteLocalIdAndTagLocalId(int testeLocalId, int tagLocalId) {
        // The two ids fill the placeholders in order, teste id then tag id; the last two arguments
        // are passed as null.
        return findByWhereClause(TesteTag.class, "teste_local_id=? AND tag_local_id=?", new String[]{Integer.toString(testeLocalId), Integer.toString(tagLocalId)}, null, null);
    }

    public static boolean deleteByTeste(Teste teste) {
        // Deletes every link row of the teste and returns the base delete result; teste must not
        // be null, as getLocalId is called on it.
        return delete(TesteTag.class, "teste_local_id=?", new String[]{Integer.toString(teste.getLocalId())});
    }

    public Integer getTesteLocalId() {
        return testeLocalId;
    }

    public void setTesteLocalId(Integer testeLocalId) {
        this.testeLocalId = testeLocalId;
    }

    public Integer getTagLocalId() {
        return tagLocalId;
    }

    public void setTagLocalId(Integer tagLocalId) {
        this.tagLocalId = tagLocalId;
    }
}
