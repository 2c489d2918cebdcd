/*
 * Holds the values of one OIDC token response and answers expiry questions about them. Instances
 * are made through the package-private builder, which passes every field to the protected
 * constructor, and are read only through getters. Both expiry checks read the local clock on each
 * call and compare it with expiresAt. The stored expiresIn value plays no part in those checks.
 */
package com.evvario.iam.client;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;

/**
 * 토큰 클래스.
 * 만료시간 만료 여부 확인, 남은 시간 확인, 토큰 조회 기능 지원
 */
public class GwOidcToken implements Serializable {

    private static final long serialVersionUID = 6617859671705999999L;

    private String accessToken;
    private String tokenType;
    /**
     * Kept as given and never checked against expiresAt, so the two can disagree.
     */
    private int expiresIn;
    private String refreshToken;
    private String scope;
    /**
     * Must be non-null before isExpired or getRemainingTime is called, since both pass it to
     * java.time methods that throw NullPointerException on null.
     */
    private LocalDateTime expiresAt;
    private String idToken;

    /**
     * Leaves every field null or zero, so the expiry methods would fail on such an instance.
     */
    GwOidcToken() {
    }

    protected GwOidcToken(String accessToken, String tokenType, int expiresIn, String refreshToken, String scope, LocalDateTime expiresAt, String idToken) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        this.scope = scope;
        this.expiresAt = expiresAt;
        this.idToken = idToken;
    }

    static GwOidcTokenBuilder builder() {
        return new GwOidcTokenBuilder();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getTokenType() {
        return tokenType;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getScope() {
        return scope;
    }

    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public boolean isExpired() {
        // The comparison is strict, so a token whose expiresAt equals the current instant still
        // counts as not expired. Both times are zone-less local times, so expiresAt must use the
        // same default zone.
        return expiresAt.isBefore(LocalDateTime.now());
    }

    public Duration getRemainingTime() {
        // The result turns negative after expiry; an expiresAt 30 seconds in the past gives
        // PT-30S.
        return Duration.between(LocalDateTime.now(), expiresAt);
    }

    public String getIdToken() {
        return idToken;
    }

    /**
     * Does no validation, so any unset field reaches the token as null, or as 0 for expiresIn.
     */
    static class GwOidcTokenBuilder {
        private String accessToken;
        private String tokenType;
        private int expiresIn;
        private String refreshToken;
        private String scope;
        private String idToken;
        private LocalDateTime expiresAt;

        GwOidcTokenBuilder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        GwOidcTokenBuilder tokenType(String tokenType) {
            this.tokenType = tokenType;
            return this;
        }

        GwOidcTokenBuilder expiresIn(int expiresIn) {
            this.expiresIn = expiresIn;
            return this;
        }

        GwOidcTokenBuilder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        GwOidcTokenBuilder scope(String scope) {
            this.scope = scope;
            return this;
        }

        GwOidcTokenBuilder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        GwOidcTokenBuilder idToken(String idToken) {
            this.idToken = idToken;
            return this;
        }

        public GwOidcToken build() {
            return new GwOidcToken(accessToken, tokenType, expiresIn, refreshToken, scope, expiresAt, idToken);
        }
    }
}
