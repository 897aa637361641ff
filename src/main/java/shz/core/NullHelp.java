/*
 * Null and emptiness checks that treat null, empty collections and zero-length arrays alike; any
 * other object, including an empty string or an empty map, counts as non-empty.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;

public final class NullHelp {
    /**
     * null、空集合及空数组均视为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null)
            return true;
        if (obj instanceof Collection)
            return ((Collection<?>) obj).isEmpty();
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean nonBlank(String s) {
        // Blank means null or only characters that trim removes.
        return s != null && !s.trim().isEmpty();
    }
}
