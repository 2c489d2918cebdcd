/*
 * Holds scope strings and joins them into one space-separated value.
 */
package com.evvario.iam.client.code;

public enum GwOidcScope {
    OPENID("openid"),
    PROFILE("profile"),
    EMAIL("email");

    private String value;

    GwOidcScope(String value) {
        this.value = value;
    }

    public static String join(GwOidcScope... scopes) {
        StringBuilder sb = new StringBuilder();
        for (GwOidcScope scope : scopes) {
            sb.append(scope.getValue()).append(" ");
        }
        // Trim drops the trailing space, so join(OPENID, EMAIL) gives "openid email" and no
        // arguments give an empty string.
        return sb.toString().trim();
    }

    public String getValue() {
        return value;
    }
}
