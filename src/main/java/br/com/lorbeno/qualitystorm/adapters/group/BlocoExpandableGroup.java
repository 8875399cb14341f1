/*
 * Wraps a TesteBlocos as an expandable group of TesteItem children, titled by the block's name,
 * and defines an ordering between groups. compareTo first puts groups whose TesteBlocos has a
 * Bloco ahead of those without one. It then orders by name and then by block index, with nulls
 * first in both tie-breakers.
 */
package br.com.lorbeno.qualitystorm.adapters.group;

import br.com.lorbeno.qualitystorm.database.entities.Bloco;
import br.com.lorbeno.qualitystorm.database.entities.TesteBlocos;
import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.LinkedList;
import java.util.List;

public class BlocoExpandableGroup extends ExpandableGroup<TesteItem> {

    //region variable declaration
    private TesteBlocos mTesteBloco;
    //endregion


    public BlocoExpandableGroup(TesteBlocos titleBlocos) {
        // Starts with an empty mutable list so items can be added later.
        this(titleBlocos, new LinkedList<>());
    }

    public BlocoExpandableGroup(TesteBlocos titleBlocos, List<TesteItem> items) {
        // The block's name is handed to the library as the group title; getTitle below returns the
        // same name.
        super(titleBlocos.getNome(), items);
        this.mTesteBloco = titleBlocos;
    }

    public TesteBlocos getTesteBlocos(){
        return mTesteBloco;
    }

    @Override
    public List<TesteItem> getItems() {
        return super.getItems();
    }

    @Override
    public String getTitle() {
        if (mTesteBloco.getNome() != null) {
            return mTesteBloco.getNome();
        }
        return null;
    }

    /**
     * Example: both groups have a Bloco and are named "A", with indexes null and 2. The names tie,
     * compareIndexTo returns -1, and the null-index group sorts first. If only this group has a
     * Bloco, the result is -1.
     */
    public int compareTo(BlocoExpandableGroup block) {
        Bloco b1 = mTesteBloco.bloco();
        Bloco b2 = block.getTesteBlocos().bloco();

        if ((b1 == null && b2 == null) || b1 != null && b2 != null) {
            int result = compareNomeTo(block.getTesteBlocos());
            if (result == 0) {
                return compareIndexTo(block.getTesteBlocos());
            } else {
                return result;
            }
        } else {
            if (b1 == null && b2 != null) {
                return 1;
            } else if (b1 != null && b2 == null) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    private int compareIndexTo(TesteBlocos testeBlocos) {
        Integer i1 = mTesteBloco.getBlocoIndex();
        Integer i2 = testeBlocos.getBlocoIndex();

        if (i1 == null && i2 == null) {
            return 0;
        } else if (i1 == null && i2 != null) {
            return -1;
        } else if (i1 != null && i2 == null) {
            return 1;
        } else {
            return i1.compareTo(i2);
        }
    }

    private int compareNomeTo(TesteBlocos testeBlocos) {
        String s1 = mTesteBloco.getNome();
        String s2 = testeBlocos.getNome();

        if (s1 == null && s2 == null) {
            return 0;
        } else if (s1 == null && s2 != null) {
            return -1;
        } else if (s1 != null && s2 == null) {
            return 1;
        } else {
            // Uses String.compareTo, so the name order is case-sensitive.
            return s1.compareTo(s2);
        }
    }
}
