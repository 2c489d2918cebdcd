/*
 * Resolves an account-type string to a constant by exact name match.
 */
package com.evvario.iam.client.code;

import java.util.stream.Stream;

public enum GwOidcAccountType {

    /**
     * 기관계정
     */
    ORG,

    /**
     * 기타
     */
    ETC;

    public static GwOidcAccountType of(String accountType) {
        // Null, lowercase or unknown values fall back to ETC.
        return Stream.of(values()).filter(v -> v.name().equals(accountType)).findFirst().orElse(ETC);
    }
}
