/*
 * Pairs each supported language with a fixed Locale and finds a constant by language.
 */
package com.evvario.iam.client.code;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Stream;

public enum GwOidcLocale {

    KO(new Locale("ko", "KR")),
    EN(new Locale("en", "US")),
    JA(new Locale("ja", "JP")),
    ZH(new Locale("zh", "CN")),
    VI(new Locale("vi", "VN")),
    ;

    private final Locale locale;

    GwOidcLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Compares only the language part, ignoring case, so "EN" or "en" returns EN; unknown or null
     * input gives an empty Optional.
     */
    public static Optional<GwOidcLocale> findByLanguage(String language) {
        return Stream.of(values())
                .filter(l -> l.getLocale().getLanguage().equalsIgnoreCase(language))
                .findFirst();
    }

    public Locale getLocale() {
        return locale;
    }
}
