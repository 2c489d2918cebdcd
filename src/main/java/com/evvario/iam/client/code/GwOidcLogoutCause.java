/*
 * Resolves a logout cause string to a constant that records whether logout is required; unmatched
 * causes are logged and become UNKNOWN.
 */
package com.evvario.iam.client.code;

import java.util.Arrays;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * 로그아웃 원인 코드
 */
public enum GwOidcLogoutCause {

    UNKNOWN(true),
    REQUESTED_LOGOUT(true),
    SESSION_EXPIRED(true),
    DEPARTMENT_CHANGED(false),
    DEPARTMENT_CHANGED_ABOUT_ADMIN(false),
    PROFILE_CHANGED(false), // profile 정보 변경
    PASSWORD_CHANGED(true),
    ACCOUNT_LOCKED(true),
    ACCOUNT_DELETED(true),
    ;

    private static final Logger LOGGER = Logger.getLogger(GwOidcLogoutCause.class.getName());

    /**
     * False only for the department and profile change causes.
     */
    private final boolean requireLogout;

    GwOidcLogoutCause(boolean requireLogout) {
        this.requireLogout = requireLogout;
    }

    /**
     * Exact, case-sensitive name match: "session_expired" or null yields UNKNOWN, which requires
     * logout.
     */
    public static GwOidcLogoutCause findByCause(String cause) {
        final Optional<GwOidcLogoutCause> first = Arrays.stream(values())
                .filter(value -> value.name().equals(cause))
                .findAny();

        if (first.isPresent()) {
            return first.get();
        }

        // The message is built only when WARNING is loggable.
        LOGGER.warning(() -> "로그아웃 사유로 관리되지 않는 값을 받았습니다.: " + cause);

        return UNKNOWN;
    }

    public boolean isRequireLogout() {
        return requireLogout;
    }
}
