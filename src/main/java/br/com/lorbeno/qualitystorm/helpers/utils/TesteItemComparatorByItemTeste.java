/*
 * Orders TesteItem objects by their integer item-test id, ascending, using Integer's natural order
 * when both items and both ids are present.
 */
package br.com.lorbeno.qualitystorm.helpers.utils;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import java.util.Comparator;

public class TesteItemComparatorByItemTeste implements Comparator<TesteItem> {

    @Override
    public int compare(TesteItem testeItem, TesteItem t1) {
        if(testeItem != null && t1 != null) {
            Integer itemA = testeItem.getItemTesteId();
            Integer itemB = t1.getItemTesteId();
            if (!(itemA == null || itemB == null)) {
                return itemA.compareTo(itemB);
            }
        }
        // If either item or either id is null, the first argument is reported as the smaller one.
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
