/*
 * Unpacks the payload of a decoded id token, given as an org.json JSONObject, into fields and
 * keeps a full map of every entry. The constructor does all the reading: single values go through
 * GwOidcJsonUtils, the account type and sign-in method strings go through their enum types' of
 * methods, and the scope and roles arrays are gathered into sets. Its methods expose these values
 * within the package. Unlike GwOidcClaim, it keeps the locale as a raw string and returns its own
 * sets and map, not copies.
 */
package com.evvario.iam.client;

import com.evvario.iam.client.code.GwOidcAccountType;
import com.evvario.iam.client.code.GwOidcSigninMethod;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * Groupware OIDC 을 통하여 발급 받은 id token 에 포함된 클레임
 * </p>
 */
class GwOidcClaimValue {
    /**
     * Holds every payload key, including ones that have no dedicated field here.
     */
    private final Map<String, Object> entry = new HashMap<>();
    private final String aud;
    private final long exp;
    private final long authTime;
    private final long iat;
    private final String iss;
    private final String sid;
    private final String sub;
    private final String name;
    private final String nonce;
    private final String azp;
    private final Set<String> scopes = new HashSet<>();
    private final long nbf;
    private final String amr;
    private final String acr;
    private final String gty;
    private final String deviceId;
    private final GwOidcAccountType accountType;
    private final String email;
    private final String locale;
    private final String cmpId;
    private final String deptId;
    private final String forwardParam;
    private final GwOidcSigninMethod signinMethod;
    private final String socialLoginId;
    private final String empNo;
    private final Set<String> roles = new HashSet<>();

    GwOidcClaimValue(JSONObject payloadJson) {
        // toMap turns nested JSON objects and arrays into plain maps and lists, so entry holds no
        // org.json types.
        this.entry.putAll(payloadJson.toMap());
        this.aud = GwOidcJsonUtils.getString(payloadJson, "aud");
        this.exp = GwOidcJsonUtils.getLong(payloadJson, "exp");
        this.authTime = GwOidcJsonUtils.getLong(payloadJson, "auth_time");
        this.iat = GwOidcJsonUtils.getLong(payloadJson, "iat");
        this.iss = GwOidcJsonUtils.getString(payloadJson, "iss");
        this.sid = GwOidcJsonUtils.getString(payloadJson, "sid");
        this.sub = GwOidcJsonUtils.getString(payloadJson, "sub");
        this.name = GwOidcJsonUtils.getString(payloadJson, "name");
        this.nonce = GwOidcJsonUtils.getString(payloadJson, "nonce");
        this.azp = GwOidcJsonUtils.getString(payloadJson, "azp");
        this.nbf = GwOidcJsonUtils.getLong(payloadJson, "nbf");
        this.amr = GwOidcJsonUtils.getString(payloadJson, "amr");
        this.acr = GwOidcJsonUtils.getString(payloadJson, "acr");
        this.gty = GwOidcJsonUtils.getString(payloadJson, "gty");
        this.deptId = GwOidcJsonUtils.getString(payloadJson, "dept_id");
        this.email = GwOidcJsonUtils.getString(payloadJson, "email");
        this.locale = GwOidcJsonUtils.getString(payloadJson, "locale");
        this.cmpId = GwOidcJsonUtils.getString(payloadJson, "cmp_id");
        this.deviceId = GwOidcJsonUtils.getString(payloadJson, "device_id");
        // The raw account_type string is passed on as read; what of returns for an absent or
        // unknown value depends on GwOidcAccountType.
        this.accountType = GwOidcAccountType.of(GwOidcJsonUtils.getString(payloadJson, "account_type"));
        this.forwardParam = GwOidcJsonUtils.getString(payloadJson, "forward_param");
        this.signinMethod = GwOidcSigninMethod.of(GwOidcJsonUtils.getString(payloadJson, "signin_method"));
        this.socialLoginId = GwOidcJsonUtils.getString(payloadJson, "social_login_id");
        this.empNo = GwOidcJsonUtils.getString(payloadJson, "emp_no");

        // Runs only when the key is present; a scope value that is not a JSON array makes
        // getJSONArray throw JSONException. The values go into a HashSet, so repeated entries
        // collapse into one, for example ["openid","openid"] leaves one element.
        if (payloadJson.has("scope")) {
            var scope = payloadJson.getJSONArray("scope");
            for (int i = 0; i < scope.length(); i++) {
                this.scopes.add(scope.getString(i));
            }
        }

        // Works like the scope block above: roles is read only when present, it must be a JSON
        // array, and repeated names are stored once.
        if (payloadJson.has("roles")) {
            var role = payloadJson.getJSONArray("roles");
            for (int i = 0; i < role.length(); i++) {
                this.roles.add(role.getString(i));
            }
        }
    }


    /**
     * Returns the map itself, so changes a caller makes are seen by later calls.
     */
    Map<String, Object> getEntry() {
        return entry;
    }

    String getAud() {
        return aud;
    }

    long getExp() {
        return exp;
    }

    long getAuthTime() {
        return authTime;
    }

    long getIat() {
        return iat;
    }

    String getIss() {
        return iss;
    }

    String getSid() {
        return sid;
    }

    String getSub() {
        return sub;
    }

    String getName() {
        return name;
    }

    String getNonce() {
        return nonce;
    }

    String getAzp() {
        return azp;
    }

    /**
     * Returns the set itself rather than a copy, so a caller that changes it alters this object;
     * getRoles below does the same.
     */
    Set<String> getScopes() {
        return scopes;
    }

    long getNbf() {
        return nbf;
    }

    String getAmr() {
        return amr;
    }

    String getAcr() {
        return acr;
    }

    String getGty() {
        return gty;
    }

    String getDeviceId() {
        return deviceId;
    }

    String getEmail() {
        return email;
    }

    String getLocale() {
        return locale;
    }

    String getCmpId() {
        return cmpId;
    }

    String getDeptId() {
        return deptId;
    }

    Set<String> getRoles() {
        return roles;
    }

    GwOidcAccountType getAccountType() {
        return accountType;
    }

    public String getForwardParam() {
        return forwardParam;
    }

    public GwOidcSigninMethod getSigninMethod() {
        return signinMethod;
    }

    public String getSocialLoginId() {
        return socialLoginId;
    }

    public String getEmpNo() {
        return empNo;
    }
}
