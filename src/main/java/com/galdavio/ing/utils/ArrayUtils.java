/*
 * Turns a list of integers into their decimal strings in the same order; a null element becomes
 * "null".
 */
package com.galdavio.ing.utils;

import java.util.List;

public class ArrayUtils {

    public static String[] toStringArray(List<Integer> list) {
        String[] array = new String[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.valueOf(list.get(i));
        }
        return array;
    }
}
