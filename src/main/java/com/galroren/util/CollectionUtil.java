package com.galroren.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * Returns a new list with the items of list in reverse order. The given list is not changed.
     */
    public static <T> List<T> reversedList(List<T> list) {
        List<T> reversed = new ArrayList<T>(list);

        Collections.reverse(reversed);

        return reversed;
    }
}
