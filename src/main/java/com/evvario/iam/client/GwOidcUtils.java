/*
 * Argument checks that throw GwOidcIllegalException with the message "<fieldName> is required.",
 * plus a null-to-empty string helper.
 */
package com.evvario.iam.client;

import com.evvario.iam.client.exception.GwOidcIllegalException;

class GwOidcUtils {

    static void assertNotNull(String fieldName, Object value) {
        if (value == null) {
            throw new GwOidcIllegalException(fieldName + " is required.");
        }
    }

    static void assertNotBlank(String fieldName, String value) {
        // Whitespace-only input such as "  " trims to empty and is rejected like null.
        if (value == null || value.trim().isEmpty()) {
            throw new GwOidcIllegalException(fieldName + " is required.");
        }
    }

    static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
