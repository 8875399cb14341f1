/*
 * Returns true only when both are non-null and hold the same int value.
 */
package br.com.lorbeno.qualitystorm.utils;

public class IntegerUtils {
    public static boolean compare(Integer v1, Integer v2) {
        return (v1 != null && v2 != null && v1.intValue() == v2.intValue());
    }
}
