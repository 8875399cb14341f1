/*
 * Orders TesteItem objects by name with String's case-sensitive lexicographic comparison when both
 * items are present and both names are non-empty.
 */
package br.com.lorbeno.qualitystorm.helpers.utils;

import android.text.TextUtils;

import br.com.lorbeno.qualitystorm.database.entities.TesteItem;

import java.util.Comparator;

public class TesteItemComparatorByNome implements Comparator<TesteItem> {

    @Override
    public int compare(TesteItem testeItem, TesteItem t1) {
        if(testeItem != null && t1 != null) {
            String itemA = testeItem.getNome();
            String itemB = t1.getNome();
            if (!(TextUtils.isEmpty(itemA) || TextUtils.isEmpty(itemB))) {
                return itemA.compareTo(itemB);
            }
        }
        // A null item, or a null or empty name on either side, makes the first argument rank
        // before the second.
        return -1;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
