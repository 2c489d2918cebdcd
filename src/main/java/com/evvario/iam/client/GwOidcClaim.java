/*
 * Holds the claims of an id token issued through Groupware OIDC as a serializable object that
 * callers read but cannot change through its public methods. Instances are made only inside the
 * package, by calling builder, chaining the setter methods and calling build. The constructor
 * copies the role and scope sets into sets this object owns, and their getters hand out further
 * copies. The expiry checks compare the stored expiry time with the local clock at the moment of
 * each call.
 */
package com.evvario.iam.client;

import com.evvario.iam.client.code.GwOidcAccountType;
import com.evvario.iam.client.code.GwOidcSigninMethod;

import java.io.Serializable;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * <p>
 * Groupware OIDC 을 통하여 발급 받은 id token 에 포함된 클레임
 * </p>
 */
public class GwOidcClaim implements Serializable {
    private static final long serialVersionUID = 325525029858999999L;

    private GwOidcAccountType accountType;
    private String sub;
    private long exp;
    private long iat;
    private String deviceId;
    /**
     * Starts as an empty set so it is never null, even when the builder was given no roles; the
     * scopes set below works the same way.
     */
    private Set<String> roles = new HashSet<>();
    private String iss;
    private Locale locale;
    private String cmpId;
    private Set<String> scopes = new HashSet<>();
    private String empId;
    private String deptId;
    private String name;
    private String email;
    /**
     * Held apart from exp; isExpired and getRemainingTime read only this field and never exp.
     */
    private LocalDateTime expiresAt;
    private String forwardParam;
    private GwOidcSigninMethod signinMethod;
    private String socialLoginId;
    private String empNo;

    GwOidcClaim() {
    }

    /**
     * Plain fields are assigned as given, so any value the builder never set arrives as null, or
     * as 0 for exp and iat.
     */
    GwOidcClaim(Map<String, Object> claim, GwOidcAccountType accountType, String sub, long exp, long iat, String deviceId,
                Set<String> roles, String iss, Locale locale, String cmpId, Set<String> scopes, String empId,
                String deptId, String name, String email, LocalDateTime expiresAt, String forwardParam,
                GwOidcSigninMethod signinMethod, String socialLoginId, String empNo) {
        this.accountType = accountType;
        this.sub = sub;
        this.exp = exp;
        this.iat = iat;
        this.deviceId = deviceId;
        this.iss = iss;
        this.locale = locale;
        this.cmpId = cmpId;
        this.empId = empId;
        this.deptId = deptId;
        this.name = name;
        this.email = email;
        this.expiresAt = expiresAt;
        this.forwardParam = forwardParam;
        this.signinMethod = signinMethod;
        this.socialLoginId = socialLoginId;
        this.empNo = empNo;

        // Adds the elements into this object's own set rather than keeping the caller's set, so
        // later changes to the builder's set do not reach this object; a null argument leaves the
        // set empty.
        if (roles != null) {
            this.roles.addAll(roles);
        }

        if (scopes != null) {
            this.scopes.addAll(scopes);
        }
    }

    /**
     * Starts a builder; each setter returns the same builder so calls can be chained before build.
     */
    static GwOidcClaimBuilder builder(Map<String, Object> claim) {
        return new GwOidcClaimBuilder(claim);
    }

    public GwOidcAccountType getAccountType() {
        return accountType;
    }

    public String getEmpId() {
        return empId;
    }

    public String getDeptId() {
        return deptId;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCmpId() {
        return cmpId;
    }

    public String getSub() {
        return sub;
    }

    /**
     * Returns a new copy on every call, so a caller that adds or removes roles changes only its
     * copy and not this claim.
     */
    public Set<String> getRoles() {
        return new HashSet<>(roles);
    }

    public String getIss() {
        return iss;
    }

    public Set<String> getScopes() {
        return new HashSet<>(scopes);
    }

    public long getExp() {
        return exp;
    }

    public long getIat() {
        return iat;
    }

    public String getEmail() {
        return email;
    }

    /**
     * id token 이 만료되는 시간을 획득한다.
     *
     * @return 만료 시각
     */
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    /**
     * id token 이 만료되었는지 검사한다.
     *
     * @return 만료 되었으면 true, 아니면 false
     */
    public boolean isExpired() {
        // Requires expiresAt to be set, since a null value throws NullPointerException here.
        // Example: expiring at 10:00 and checked at 10:05 gives true; checked at exactly 10:00 it
        // gives false, because isBefore is strict.
        return this.expiresAt.isBefore(LocalDateTime.now());
    }

    /**
     * 현재 시각에서 id token 이 만료되는데 까지 남은 시간을 알려준다.
     *
     * @return 남은 시간
     */
    public Duration getRemainingTime() {
        // The result turns negative once the token has expired. Example: expiring at 10:00 and
        // called at 10:05 gives minus five minutes; called at 09:50 it gives ten minutes.
        return Duration.between(LocalDateTime.now(), this.expiresAt);
    }

    public String getForwardParam() {
        return forwardParam;
    }

    public GwOidcSigninMethod getSigninMethod() {
        return signinMethod;
    }

    public boolean isSocialLogin() {
        // Compares enum identity, so a null sign-in method gives false instead of throwing.
        return signinMethod == GwOidcSigninMethod.SOCIAL;
    }

    public String getSocialLoginId() {
        return socialLoginId;
    }

    public String getEmpNo() {
        return empNo;
    }

    @Override
    public String toString() {
        // Includes only the account type, employee and department ids, sign-in method and social
        // login id; sub, name, email, roles, scopes and the other fields are left out of the text.
        return new StringJoiner(", ")
                .add("accountType=" + accountType)
                .add("empId='" + empId + "'")
                .add("deptId='" + deptId + "'")
                .add("signinMethod='" + signinMethod + "'")
                .add("socialLoginId='" + socialLoginId + "'")
                .toString();
    }

    /**
     * Collects values one at a time and passes them all to the constructor in build; any setter
     * left uncalled leaves its field null, or 0 for the long fields.
     */
    static class GwOidcClaimBuilder {
        private final Map<String, Object> claim;
        private GwOidcAccountType accountType;
        private String sub;
        private long exp;
        private long iat;
        private String deviceId;
        private Set<String> roles;
        private String iss;
        private Locale locale;
        private String cmpId;
        private Set<String> scopes;
        private String empId;
        private String deptId;
        private String name;
        private String email;
        private LocalDateTime expiresAt;
        private String forwardParam;
        private GwOidcSigninMethod signinMethod;
        private String socialLoginId;
        private String empNo;

        GwOidcClaimBuilder(Map<String, Object> claim) {
            this.claim = claim;
        }

        GwOidcClaimBuilder accountType(GwOidcAccountType accountType) {
            this.accountType = accountType;
            return this;
        }


        GwOidcClaimBuilder sub(String sub) {
            this.sub = sub;
            return this;
        }

        GwOidcClaimBuilder exp(long exp) {
            this.exp = exp;
            return this;
        }

        GwOidcClaimBuilder iat(long iat) {
            this.iat = iat;
            return this;
        }

        GwOidcClaimBuilder deviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * Keeps the caller's set as given; the copy is made only when build runs the constructor.
         */
        GwOidcClaimBuilder roles(Set<String> roles) {
            this.roles = roles;
            return this;
        }

        GwOidcClaimBuilder iss(String iss) {
            this.iss = iss;
            return this;
        }

        GwOidcClaimBuilder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        GwOidcClaimBuilder cmpId(String cmpId) {
            this.cmpId = cmpId;
            return this;
        }

        GwOidcClaimBuilder scopes(Set<String> scopes) {
            this.scopes = scopes;
            return this;
        }

        GwOidcClaimBuilder empId(String empId) {
            this.empId = empId;
            return this;
        }

        GwOidcClaimBuilder deptId(String deptId) {
            this.deptId = deptId;
            return this;
        }

        GwOidcClaimBuilder name(String name) {
            this.name = name;
            return this;
        }

        GwOidcClaimBuilder email(String email) {
            this.email = email;
            return this;
        }

        GwOidcClaimBuilder expiresAt(LocalDateTime expiresAt) {
            this.expiresAt = expiresAt;
            return this;
        }

        GwOidcClaimBuilder forwardParam(String forwardParam) {
            this.forwardParam = forwardParam;
            return this;
        }

        GwOidcClaimBuilder signinMethod(GwOidcSigninMethod signinMethod) {
            this.signinMethod = signinMethod;
            return this;
        }

        GwOidcClaimBuilder socialLoginId(String socialLoginId) {
            this.socialLoginId = socialLoginId;
            return this;
        }

        GwOidcClaimBuilder empNo(String empNo) {
            this.empNo = empNo;
            return this;
        }

        /**
         * May be called more than once; each call creates a new claim from the builder's current
         * values, and the sets are copied again each time.
         */
        GwOidcClaim build() {
            return new GwOidcClaim(
                    claim,
                    accountType,
                    sub,
                    exp,
                    iat,
                    deviceId,
                    roles,
                    iss,
                    locale,
                    cmpId,
                    scopes,
                    empId,
                    deptId,
                    name,
                    email,
                    expiresAt,
                    forwardParam,
                    signinMethod,
                    socialLoginId,
                    empNo);
        }
    }
}
