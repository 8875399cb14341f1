/*
 * Null-tolerant collection helpers. first reuses isEmpty, so it never calls get on a null or empty
 * list.
 */
package br.com.lorbeno.qualitystorm.utils;

import java.util.Collection;
import java.util.List;

public class ListUtils {
    /**
     * True for a null or empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * The first element, or null for a null or empty list.
     */
    public static <T> T first(List<T> list) {
        return isEmpty(list) ? null : list.get(0);
    }
}
