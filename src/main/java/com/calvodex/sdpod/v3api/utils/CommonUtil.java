/*
 * Null-safe Boolean test: null and false both give false.
 */
package com.calvodex.sdpod.v3api.utils;

/**
 * Small checks shared by the v3 API.
 */
public class CommonUtil {

    /** Whether the value is non-null and true. */
    public static boolean isValidBoolean(Boolean value) {
        return Boolean.TRUE.equals(value);
    }
}
