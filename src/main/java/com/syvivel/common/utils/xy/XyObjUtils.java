/*
 * Gives one emptiness test for any value, so callers need no type-specific checks: text,
 * collections, maps and arrays are judged by their size.
 */
package com.syvivel.common.utils.xy;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象工具
 */
public class XyObjUtils {

    /**
     * 对象是否不为空
     * Null is empty. Text, collections, maps and arrays are also empty when they hold nothing;
     * any other object is not empty.
     */
    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() > 0;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        // Arrays of any element type, primitive ones included, are measured through reflection, so
        // an int[0] is empty too.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) > 0;
        }
        return true;
    }
}
