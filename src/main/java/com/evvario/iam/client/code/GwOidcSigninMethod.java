/*
 * Resolves a sign-in method string to a constant by exact name match.
 */
package com.evvario.iam.client.code;

import java.util.stream.Stream;

public enum GwOidcSigninMethod {
    /**
     * IAM 인증
     */
    NAON_IAM,

    SOCIAL;

    public static GwOidcSigninMethod of(String signinMethod) {
        // Null or unmatched input defaults to NAON_IAM.
        return Stream.of(values()).filter(v -> v.name().equals(signinMethod)).findFirst().orElse(NAON_IAM);
    }
}
