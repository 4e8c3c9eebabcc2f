/*
 * Builds a random UUID string without its hyphens, giving 32 hex characters.
 */
package com.talderex.douspeex.utils;

import java.util.UUID;

public class GuidUtils {

    /**
     * A fresh, unique file name.
     */
    public static String get() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
