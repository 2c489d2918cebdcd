package com.evvario.iam.client;

import com.evvario.iam.client.code.GwOidcLocale;
import com.evvario.iam.client.code.GwOidcScope;
import com.evvario.iam.client.exception.GwOidcException;
import com.evvario.iam.client.exception.GwOidcIllegalException;
import com.evvario.iam.client.exception.GwOidcTokenExpiredException;
import com.evvario.iam.client.exception.GwOidcTokenValidationException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * GW OIDC 클라이언트.
 */
public class GwOidcClient {

    /**
     * Shared by every GwOidcClient instance, not per client.
     */
    private static final Object LOCK_OBJECT = new Object();

    private static final Logger LOGGER = Logger.getLogger(GwOidcClient.class.getName());

    /**
     * The sign-in and change-user pages share this path. Only the change_user=true parameter added
     * by ChangeUserUriBuilder tells them apart.
     */
    private static final String URL_SIGN_IN_PAGE = "/oauth2/authorize";
    private static final String URL_CHANGE_USER = "/oauth2/authorize";
    private static final String URL_TOKEN = "/oauth2/token";
    private static final String URL_JWKS = "/oauth2/jwks";
    private static final String URL_LOGOUT = "/oauth2/logout";
    /**
     * A different endpoint from URL_LOGOUT. The logoutForApi variants call it directly, while
     * logout goes through the OIDC logout URI.
     */
    private static final String URL_LOGOUT_API = "/api/oauth2/sso/logout";

    private final String iamUrl;
    private final String clientId;
    private final String clientSecret;
    /**
     * Used for both token expiresAt and claim expiresAt, so both are wall-clock times in this
     * zone.
     */
    private ZoneId oidcServerZoneId = ZoneId.of("Asia/Seoul");
    private PublicKey publicKeyCache;

    /**
     * 생성자.
     * 
     * @param iamUrl IAM URL
     * @param clientId 클라이언트 ID
     * @param clientSecret 클라이언트 Secret
     */
    public GwOidcClient(String iamUrl, String clientId, String clientSecret) {
        GwOidcUtils.assertNotBlank("iamUrl", iamUrl);
        this.iamUrl = iamUrl;
        this.clientId = GwOidcUtils.nullToEmpty(clientId);
        this.clientSecret = GwOidcUtils.nullToEmpty(clientSecret);
    }

    /**
     * Map 형식의 Query 를 '&amp;' 로 연결한 문자열을 반환한다.
     * 
     * @param queryMap query
     * @return 쿼리 string
     */
    private static String joinQuery(Map<String, String> queryMap) {
        // Blank or null keys are dropped. Keys are appended as-is, and only values are
        // URL-encoded, with null becoming empty. {"scope":"openid gwAuth"} yields
        // scope=openid+gwAuth, because URLEncoder writes a space as '+'. Order follows HashMap
        // iteration, not insertion.
        List<String> queryStrs = queryMap.entrySet().stream()
                .filter(e -> (e.getKey() != null && !e.getKey().trim().isEmpty()))
                .map(e -> e.getKey() + '=' + encodeUrl(GwOidcUtils.nullToEmpty(e.getValue())))
                .collect(Collectors.toList());
        return String.join("&", queryStrs);
    }

    /**
     * URL-encoded.
     * 
     * @param text 문자열
     * @return URL-encoded 된 문자열
     */
    private static String encodeUrl(String text) {
        try {
            // UTF-8 is a charset every Java runtime must provide, so the catch below is not
            // reached in practice.
            return URLEncoder.encode(text, StandardCharsets.UTF_8.name());

        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("LOGIC_ERROR", e);
        }
    }

    /**
     * parse 로케일.
     *
     * @param languageTag 언어 태그
     * @return 로캘
     */
    private static Locale parseLocale(String languageTag) {
        if (languageTag == null) {
            return Locale.getDefault();
        }

        // 기본적으로는 language tag 의 구분자는 '-'이지만
        // GW 에서는 '_'을 사용하고 있어 수기로 파싱한다.
        String[] parts = languageTag.split("_");
        String language = parts[0];
        String country = parts.length > 1 ? parts[1] : "";

        Locale l = new Locale(language, country);
        if (l.getLanguage() != null && !l.getLanguage().trim().isEmpty()) {
            return l;
        }

        return Locale.getDefault();
    }

    /**
     * 토큰 검증.
     *
     * @param token     JWT
     * @param publicKey 공개 키
     * @return JWT Payload JSON String
     * @throws InvalidKeyException       유효하지 않는 키 사용하는 경우
     * @throws GwOidcTokenValidationException token is invalid
     */
    private static String verifyToken(String token, PublicKey publicKey) throws InvalidKeyException {

        // JWT 를 분할
        String[] tokenParts = token.split("\\.");
        // A compact JWS has header, payload and signature separated by '.'. Fewer than three parts
        // cannot be verified.
        if (tokenParts.length < 3) {
            throw new GwOidcTokenValidationException("Invalid ID token format");
        }

        String payload;
        byte[] signature;
        Signature verifier;

        try {
            // JWT 의 헤더는 사용하지 않음
            @SuppressWarnings("unused")
            String header = new String(Base64.getUrlDecoder().decode(tokenParts[0]), StandardCharsets.UTF_8);
            payload = new String(Base64.getUrlDecoder().decode(tokenParts[1]), StandardCharsets.UTF_8);
            signature = Base64.getUrlDecoder().decode(tokenParts[2]);

        } catch (RuntimeException e) {
            throw new GwOidcTokenValidationException("Invalid ID token format", e);
        }

        try {
            verifier = Signature.getInstance("SHA256withRSA");

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("LOGIC_ERROR", e);
        }

        // InvalidKeyException is left to the caller, so parseToken can retry with a newly fetched
        // key.
        verifier.initVerify(publicKey);

        try {
            // The signed input is the raw text of the first two segments joined by '.', not the
            // decoded values re-encoded. Re-encoding could change the bytes and fail every
            // signature.
            verifier.update((tokenParts[0] + "." + tokenParts[1]).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signature)) {
                throw new GwOidcTokenValidationException("Token is invalid.");
            }

            return payload;

        } catch (SignatureException e) {
            throw new GwOidcTokenValidationException("Token is invalid.", e);
        }
    }

    /**
     * OIDC 서버의 zoneId 를 설정한다.
     *
     * <p>기본값은 'Asia/Seoul'이다.</p>
     *
     * @param zoneId zoneId
     */
    public void setOidcServerZoneId(ZoneId zoneId) {
        GwOidcUtils.assertNotNull("iamZoneId", zoneId);
        this.oidcServerZoneId = zoneId;
    }

    /**
     * Token 요청.
     * 
     * @param authCode 인증 코드
     * @param redirectUri 리다이렉트 URI
     * @return GW OIDC Token
     * @exception GwOidcException 인증에 실패한 경우
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * app.get('/callback', async (req, res) => {
     *   // Callback URL에 전달되는 가장 중요한 Parameter. 일회성의 토큰.
     *   const authCode = req.query['code'];
     *   const token = await client.getToken(
     *     authCode,
     *     // Callback URL 과 동일해야 함.
     *     'http://localhost:3000/callback',
     *   );
     * });
     * </pre>
     */
    public GwOidcToken getToken(String authCode, String redirectUri) {
        GwOidcUtils.assertNotBlank("authCode", authCode);
        GwOidcUtils.assertNotBlank("redirectUri", redirectUri);

        Map<String, String> formData = new HashMap<>();
        formData.put("client_id", this.clientId);
        formData.put("client_secret", this.clientSecret);
        formData.put("grant_type", "authorization_code");
        formData.put("code", authCode);
        formData.put("scope", "openid");
        formData.put("redirect_uri", redirectUri);

        return requestToken(formData);
    }

    /**
     * 토큰 변경.
     * 
     * @param refreshToken 리프레쉬 토큰
     * @param redirectUri 리다이렉트 URI
     * @return GW OIDC Token
     * @exception GwOidcException 인증에 실패한 경우
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * const token = await client.changeToken(
     *   'refresh token',
     *   // Callback URL 과 동일해야 함.
     *   'http://localhost:3000/callback',
     * );
     * </pre>
     */
    public GwOidcToken changeToken(String refreshToken, String redirectUri) {
        GwOidcUtils.assertNotBlank("refreshToken", refreshToken);
        GwOidcUtils.assertNotBlank("redirectUri", redirectUri);

        Map<String, String> formData = new HashMap<>();
        formData.put("client_id", this.clientId);
        formData.put("client_secret", this.clientSecret);
        formData.put("grant_type", "refresh_token");
        formData.put("refresh_token", refreshToken);
        formData.put("scope", "openid");
        formData.put("redirect_uri", redirectUri);

        return requestToken(formData);
    }

    /**
     * Token을 요청하고 GwOidcToken 객체를 반환하는 내부 메서드
     * @param formData Map 형식으로 변환된 Form Data
     * @return GwOidcToken 객체
     */
    private GwOidcToken requestToken(Map<String, String> formData) {

        // The client secret goes in the form body, so it never appears in a URL.
        String requestBody = joinQuery(formData);
        String responseBody = GwOidcHttp.postForm(this.iamUrl.concat(URL_TOKEN), requestBody);


        JSONObject response = new JSONObject(responseBody);
        int expiresIn = GwOidcJsonUtils.getInt(response, "expires_in");
        // Expiry is counted from when the response is handled, in the server zone. expires_in 3600
        // received at 10:00 gives 11:00. Network delay is not subtracted.
        LocalDateTime expiresAt = LocalDateTime.now(this.oidcServerZoneId).plusSeconds(expiresIn);


        return GwOidcToken.builder()
                .expiresAt(expiresAt)
                .accessToken(GwOidcJsonUtils.getString(response, "access_token"))
                .refreshToken(GwOidcJsonUtils.getString(response, "refresh_token"))
                .expiresIn(expiresIn)
                .tokenType(GwOidcJsonUtils.getString(response, "token_type"))
                .idToken(GwOidcJsonUtils.getString(response, "id_token"))
                .scope(GwOidcJsonUtils.getString(response, "scope"))
                .build();
    }

    /**
     * ID 토큰 파싱.
     * 
     * @param token JWT
     * @return GW OIDC Claim
     * @exception GwOidcTokenExpiredException 토큰이 만료된 경우
     * @exception GwOidcTokenValidationException 토큰 검증에 실패한 경우
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * // Pseudo code
     * let claim = null;
     * try {
     *   // id_token 값 전달
     *   claim = await client.parseToken(token);
     * } catch (e) {
     *   if (e instanceof GwOidcTokenExpiredException) {
     *     console.log('토큰이 만료되었습니다. 새로고침이 필요합니다.');
     *   } else {
     *     // 토크이 유효하지 않는 경우
     *   }
     *   return;
     * }
     * 
     * // '사번', '이름', '이메일' 등과 같은 사용자 정보를 담고 있음.
     * console.dir(claim);
     * </pre>
     */
    public GwOidcClaim parseToken(String token) throws GwOidcTokenExpiredException {
        GwOidcUtils.assertNotBlank("token", token);


        String parsedToken = null;

        // A failure with the cached key is retried once with a freshly fetched key, so a rotated
        // server key is picked up without restarting. A second failure propagates. Only validation
        // and key errors trigger the retry.
        try {
            PublicKey publicKey = getPublicKey();
            parsedToken = verifyToken(token, publicKey);

        } catch (GwOidcTokenValidationException | InvalidKeyException e) {
            // 캐시된 공개키로 검증할 수 없으면 공개키를 새로 조회해서 다시 검증한다.
            try {
                parsedToken = verifyToken(token, getPublicKeyNoneCache());

            } catch (GwOidcException ex) {
                throw ex;

            } catch (InvalidKeyException ex) {
                throw new GwOidcIllegalException("An error occurred while parsing the ID token.", ex);
            }

        } catch (GwOidcException e) {
            throw e;
        }

        JSONObject payloadJson = new JSONObject(parsedToken);

        GwOidcClaimValue claimValue = new GwOidcClaimValue(payloadJson);
        // exp is epoch seconds, shown as wall-clock time in the server zone. For example, exp 0
        // becomes 1970-01-01T09:00 in Asia/Seoul (UTC+9). The check below uses the same zone, so
        // the comparison is consistent.
        LocalDateTime expiresAt = LocalDateTime.ofInstant(Instant.ofEpochSecond(claimValue.getExp()), this.oidcServerZoneId);

        // empId is filled from sub, the same value as the sub field.
        GwOidcClaim claim = GwOidcClaim.builder(claimValue.getEntry())
                .accountType(claimValue.getAccountType())
                .sub(claimValue.getSub())
                .roles(claimValue.getRoles())
                .iss(claimValue.getIss())
                .scopes(claimValue.getScopes())
                .exp(claimValue.getExp())
                .iat(claimValue.getIat())
                .email(claimValue.getEmail())
                .name(claimValue.getName())
                .empId(claimValue.getSub())
                .cmpId(claimValue.getCmpId())
                .deptId(claimValue.getDeptId())
                .deviceId(claimValue.getDeviceId())
                .locale(parseLocale(claimValue.getLocale()))
                .expiresAt(expiresAt)
                .forwardParam(claimValue.getForwardParam())
                .signinMethod(claimValue.getSigninMethod())
                .socialLoginId(claimValue.getSocialLoginId())
                .empNo(claimValue.getEmpNo()).build();


        // aud and iss are checked before expiry. A GwOidcTokenExpiredException therefore always
        // carries a claim whose audience and issuer already matched, so callers can still read the
        // user info.
        if (!this.clientId.equals(claimValue.getAud())) {
            throw new GwOidcTokenValidationException("The aud claim of the ID token does not match the client ID. \r\n"
                    + "expected: " + this.clientId + ", actual: " + claimValue.getAud());
        }

        // https 와 http 의 차이는 무시하고 Issuer 를 비교한다.
        String iamUri = iamUrl.replaceFirst("https://", "http://");
        String issuerUri = claimValue.getIss().replaceFirst("https://", "http://");

        if (!iamUri.equals(issuerUri)) {
            throw new GwOidcTokenValidationException("The iss claim of the ID token does not match the issuer. \r\n"
                    + "expected: " + this.iamUrl + ", actual: " + claimValue.getIss());
        }


        // isAfter is strict, so a token whose expiry equals now still passes.
        LocalDateTime now = LocalDateTime.now(this.oidcServerZoneId);
        if (now.isAfter(expiresAt)) {
            throw new GwOidcTokenExpiredException("The ID token has expired. Expire Time : " + expiresAt, claim);
        }

        return claim;
    }

    /**
     * [API 전용] 로그아웃. 
     * '디바이스 ID'를 사용하여 로그아웃한다.
     *
     * @param deviceId   디바이스 ID
     * @param redirectUri 리다이렉트 URI
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * client.logoutForApi('deviceId', 'http://localhost:3000/afterlogout');
     * </pre>
     */
    public void logoutForApi(String deviceId, String redirectUri) {
        GwOidcUtils.assertNotBlank("deviceId", deviceId);
        GwOidcUtils.assertNotBlank("redirectUri", redirectUri);


        Map<String, String> params = new HashMap<>();
        params.put("client_id", this.clientId);
        params.put("device_id", deviceId);
        params.put("redirect_uri", redirectUri);

        String query = joinQuery(params);
        String url = this.iamUrl + URL_LOGOUT_API + '?' + query;
        // The response body is not used. Only errors raised by GwOidcHttp surface to the caller.
        GwOidcHttp.get(url);
    }

    /**
     * [API 전용] 로그아웃. 
     * '전달된 토큰'을 사용하여 로그아웃한다.
     * 
     * @param idToken ID 토큰
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * client.logoutForApi(idToken);
     * </pre>
     */
    public void logoutForApi(String idToken) {
        GwOidcUtils.assertNotBlank("idToken", idToken);


        Map<String, String> params = new HashMap<>();
        params.put("id_token_hint", idToken);

        String query = joinQuery(params);
        String url = this.iamUrl + URL_LOGOUT_API + '?' + query;

        GwOidcHttp.get(url);
    }

    /**
     * 로그아웃. OIDC 서버의 로그아웃 URI 를 호출한다.
     * 
     * @param idToken ID 토큰
     * @param logoutUri 로그아웃 시 리다이렉트 URI
     * 
     * <pre>
     * // Pseudo code
     * client.logout('idToken', 'http://localhost:3000/afterlogout');
     * </pre>
     */
    public void logout(String idToken, String logoutUri) {
        // The logout request is made from this process, not by redirecting the user's browser.
        String url = getOidcLogoutUri(idToken, logoutUri);

        GwOidcHttp.get(url);
    }
    
    /**
     * OIDC 서버 로그아웃 URI 조회.
     *
     * @param idToken               id 토큰
     * @param postLogoutRedirectUri 로그아웃 이후 리다이렉트 URI
     * @return 로그아웃 URI
     */
    public String getOidcLogoutUri(String idToken, String postLogoutRedirectUri) {
        GwOidcUtils.assertNotBlank("idToken", idToken);
        GwOidcUtils.assertNotBlank("postLogoutRedirectUri", postLogoutRedirectUri);

        Map<String, String> params = new HashMap<>();
        params.put("id_token_hint", idToken);
        params.put("post_logout_redirect_uri", postLogoutRedirectUri);

        String query = joinQuery(params);
        return iamUrl + URL_LOGOUT + '?' + query;
    }

    /**
     * 공개키 반환.
     * 
     * @return 공개키
     */
    private PublicKey getPublicKey() {
        // The key set is fetched on first use and reused afterwards. LOCK_OBJECT is static, so
        // fetches from all client instances serialize on it.
        if (this.publicKeyCache == null) {
            synchronized (LOCK_OBJECT) {
                this.publicKeyCache = getPublicKeyNoneCache();
            }
        }

        return this.publicKeyCache;
    }

    /**
     * 공개키 반환. 캐시 사용하지 않음.
     *
     * @return 공개키
     */
    private PublicKey getPublicKeyNoneCache() {
        String jwksJson = GwOidcHttp.get(this.iamUrl + URL_JWKS);
        JSONObject jwksObject = new JSONObject(jwksJson);
        if (!jwksObject.has("keys")) {
            throw new GwOidcIllegalException("No keys found in the JWKS endpoint: " + this.iamUrl + URL_JWKS);
        }

        JSONArray keys = jwksObject.getJSONArray("keys");
        if (keys.isEmpty()) {
            throw new GwOidcIllegalException("No keys found in the JWKS endpoint: " + this.iamUrl + URL_JWKS);
        }

        // Only the first entry of the key set is used to build the verifying key.
        JSONObject keyObject = keys.getJSONObject(0);
        if (!keyObject.has("n")) {
            throw new GwOidcIllegalException("No modulusBase64 found in the JWKS endpoint: " + this.iamUrl + URL_JWKS);
        }

        String modulusBase64 = keyObject.getString("n");
        if (modulusBase64 == null) {
            throw new GwOidcIllegalException("No modulusBase64 found in the JWKS endpoint: " + this.iamUrl + URL_JWKS);
        }

        String exponentBase64 = keyObject.getString("e");
        if (exponentBase64 == null) {
            throw new GwOidcIllegalException("No exponent found in the JWKS endpoint: " + this.iamUrl + URL_JWKS);
        }

        Base64.Decoder decoder = Base64.getUrlDecoder();
        // Signum 1 reads the bytes as an unsigned magnitude. Without it, a leading byte of 0x80 or
        // more turns the value negative: the single byte 0x80 gives 128 here but -128 as two's
        // complement.
        BigInteger modulus = new BigInteger(1, decoder.decode(modulusBase64)); // 양수는 1을 사용!!
        BigInteger exponent = new BigInteger(1, decoder.decode(exponentBase64)); // 양수는 1을 사용!!

        // RSA 공개 키를 구축하기 위해 필요한 스펙
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, exponent);

        // KeyFactory를 사용하여 RSA 공개 키 생성
        KeyFactory keyFactory = null;
        try {
            keyFactory = KeyFactory.getInstance("RSA");

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("LOGIC_ERROR", e);
        }

        try {
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            // Every uncached fetch replaces the cached key, so the retry in parseToken also
            // refreshes the key used by later calls.
            this.publicKeyCache = publicKey;
            return publicKey;

        } catch (InvalidKeySpecException e) {
            throw new RuntimeException("Error obtaining public key", e);
        }
    }

    /**
     * GW OIDC 인증 페이지의 URI 를 구성할 수 있는 빌더 반환.
     * 
     * @param redirectUri 리다이렉트 URI
     * @return {@link SignInUriBuilder}
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * // Builder 생성
     * client.signInUriBuilder("http://localhost:3000/callback");
     * </pre>
     */
    public SignInUriBuilder signInUriBuilder(String redirectUri) {
        return new SignInUriBuilder(redirectUri);
    }

    /**
     * GW OIDC 의 change user 페이지의 URI 를 구성할 수 있는 빌더 반환.
     * 
     * @param redirectUri 리다이렉트 URI
     * @param idToken ID 토큰
     * @param deptId 부서 ID
     * @param empId 사번
     * @return {@link ChangeUserUriBuilder}
     * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
     * @exception NullPointerException 필수 인자가 null 인 경우
     * 
     * <pre>
     * // Pseudo code
     * // Builder 생성
     * const builder = client.changeUserUriBuilder(
     *   'http://localhost:3000/callback',
     *   'id_token',
     *   '부서 ID',
     *   '타 사용자 사번');
     *   
     * const changeUserUri = builder
     *   .scope('openid', 'gwAuth')
     *   .queryParam('key', 'value')
     *   .build();
     * console.log(changeUserUri);
     * </pre>
     */
    public ChangeUserUriBuilder changeUserUriBuilder(String redirectUri, String idToken,
            String deptId, String empId) {
        return new ChangeUserUriBuilder(redirectUri, idToken, deptId, empId);
    }

    /**
     * GW OIDC 인증 페이지의 URI 를 구성할 수 있는 빌더.
     */
    public class SignInUriBuilder {

        /**
         * The constructor sets all four, and no builder method removes them.
         */
        private final Set<String> REQUIRED_FIELDS
                = new HashSet<>(Arrays.asList("response_type", "scope", "client_id", "redirect_uri"));

        /**
         * queryParam rejects these keys, so they can only be set through the checked setters.
         * id_token_hint, change_user_hint and change_user are not listed, so queryParam can still
         * set them.
         */
        private final Set<String> DEDICATED_KEYS = new HashSet<>(Arrays.asList(
                "response_type",
                "scope",
                "client_id",
                "redirect_uri",
                "state", // (Option) CSRF 공격 방지 용
                "nonce", // (Option) 토큰 Replay Attack 방지용
                "redirect_params",
                "login_domain", // (Option) 특정 도메인으로 로그인을 시도하는 경우 사용
                "id_scope", // 로그인이 특정 범위로 제한되는 경우 사용 (CMP_ID, GW, MSG 중 하나)
                "id_scope_value", // (Option, id_scope 지정시 필수) 로그인이 제한되는 범위에 해당하는 값
                "forward_param", // 외부 시스템으로 로그인하는 경우 외부 시스템에서의 고유 파라미터 전달
                "use_notice", // N 설정 시 로그인 후 공지사항 팝업이 나타나지 않도록 설정
                "lang", // 로그인 화면의 언어
                "use_lang" // N 설정 시 언어를 고정
        ));

        private Map<String, String> params = new HashMap<>();

        /**
         * 생성자.
         * 
         * @param redirectUri 리다이렉트 URI
         */
        public SignInUriBuilder(String redirectUri) {
            GwOidcUtils.assertNotBlank("redirectUri", redirectUri);
            if (!redirectUri.startsWith("http://") && !redirectUri.startsWith("https://")) {
                throw new GwOidcIllegalException("redirectUri must start with http:// or https://");
            }

            this.params.put("redirect_uri", redirectUri); // (Required)   Callback URL
            this.params.put("response_type", "code");     // (Required)   Type 값은 code로 한다.
            this.params.put("scope", GwOidcScope.join(GwOidcScope.OPENID)); // (Required)   Scope 값은 openid, gwAuth 목록 중 지정.
            this.params.put("client_id", GwOidcClient.this.clientId);   // (Required)   Client ID
        }

        /**
         * SCOPE.
         * 
         * @param scopes OpenID Connect Scope (기본값은 {@link GwOidcScope#OPENID})
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder scope(GwOidcScope... scopes) {
            GwOidcUtils.assertNotNull("scopes", scopes);

            if (scopes.length == 0) {
                throw new GwOidcIllegalException("scopes must not be empty");
            }

            if (Stream.of(scopes).anyMatch(Objects::isNull)) {
                throw new GwOidcIllegalException("scopes must not be null");
            }

            // OPENID is required. The original array, duplicates included, is passed to
            // GwOidcScope.join.
            if (!Stream.of(scopes).distinct().anyMatch(s -> s == GwOidcScope.OPENID)) {
                throw new GwOidcIllegalException("scopes must contain OPENID");
            }

            this.params.put("scope", GwOidcScope.join(scopes));
            return this;
        }

        /**
         * STATE.
         * 
         * @param state (Option) CSRF 공격 방지 용
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder state(String state) {
            GwOidcUtils.assertNotBlank("state", state);
            this.params.put("state", state);
            return this;
        }

        /**
         * NONCE.
         * 
         * @param nonce (Option) 토큰 Replay Attack 방지용
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder nonce(String nonce) {
            GwOidcUtils.assertNotBlank("nonce", nonce);
            this.params.put("nonce", nonce);
            return this;
        }

        /**
         * LOGIN_DOMAIN.
         * 
         * @param loginDomain (Option) 특정 도메인으로 로그인을 시도하는 경우 사용
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder loginDomain(String loginDomain) {
            GwOidcUtils.assertNotBlank("loginDomain", loginDomain);
            this.params.put("login_domain", loginDomain);
            return this;
        }

        /**
         * 로그인시 공지사항 팝업을 사용하지 않음.
         * 
         * @return this
         */
        public SignInUriBuilder disableNotice() {
            this.params.put("use_notice", "N");
            return this;
        }

        /**
         * 로캘설정.
         * 
         * @param locale 로캘
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder locale(GwOidcLocale locale) {
            GwOidcUtils.assertNotNull("locale", locale);
            // Clears the lock a previous staticLocale set. Between locale and staticLocale, the
            // last call wins. Only the language is sent, so ko_KR becomes "ko".
            this.params.remove("use_lang");
            this.params.put("lang", locale.getLocale().getLanguage());
            return this;
        }

        /**
         * 로케일설정(고정).
         *
         * @param locale 로캘
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder staticLocale(GwOidcLocale locale) {
            GwOidcUtils.assertNotNull("locale", locale);
            this.params.put("use_lang", "N");
            this.params.put("lang", locale.getLocale().getLanguage());
            return this;
        }

        /**
         * ID 스코프 - 회사 ID.
         *
         * @param cmpIds CMP_ID 값
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder idScopeCmpId(String... cmpIds) {
            GwOidcUtils.assertNotNull("cmpIds", cmpIds);
            if (cmpIds == null || cmpIds.length == 0) {
                throw new GwOidcIllegalException("cmpId must not be empty");
            }

            if (Stream.of(cmpIds).anyMatch(Objects::isNull)) {
                throw new GwOidcIllegalException("cmpId must not be null");
            }

            // put replaces any earlier id_scope and value, so the last idScope call wins.
            // ("A","B") gives "A,B", which is sent as A%2CB.
            this.params.put("id_scope", "CMP_ID");
            this.params.put("id_scope_value", String.join(",", cmpIds));
            return this;
        }

        /**
         * ID 스코프 - 전자결재 도메인.
         *
         * @param domains GW OIDC 도메인
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder idScopeGwDomain(String... domains) {
            GwOidcUtils.assertNotNull("domains", domains);

            if (domains.length == 0) {
                throw new GwOidcIllegalException("domains must not be empty");
            }

            if (Stream.of(domains).anyMatch(Objects::isNull)) {
                throw new GwOidcIllegalException("domains must not be null");
            }

            // domains is non-empty at this point, so the put below always runs.
            this.params.remove("id_scope_value");
            this.params.put("id_scope", "GW");

            if (domains != null && domains.length > 0) {
                this.params.put("id_scope_value", String.join(",", domains));
            }

            return this;
        }

        /**
         * ID 스코프 - 메신저 도메인.
         *
         * @param domains GW OIDC 도메인
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder idScopeMsgDomain(String... domains) {
            GwOidcUtils.assertNotNull("domains", domains);

            if (domains.length == 0) {
                throw new GwOidcIllegalException("domains must not be empty");
            }

            if (Stream.of(domains).anyMatch(Objects::isNull)) {
                throw new GwOidcIllegalException("domains must not be null");
            }

            this.params.remove("id_scope_value");
            this.params.put("id_scope", "MSG");

            if (domains != null && domains.length > 0) {
                this.params.put("id_scope_value", String.join(",", domains));
            }

            return this;
        }

        /**
         * 전달 파라미터 설정.
         *
         * @param forwardParam 전달 파라미터
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder forwardParam(String forwardParam) {
            GwOidcUtils.assertNotNull("forwardParam", forwardParam);
            this.params.put("forward_param", forwardParam);
            return this;
        }

        /**
         * 쿼리 파라미터 설정.
         * 
         * @param key 키 (전용 메소드가 정의된 키들은 사용할 수 없으며, 해당 메소드를 사용하세요.)
         * @param value 값
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public SignInUriBuilder queryParam(String key, String value) {
            GwOidcUtils.assertNotBlank("key", key);
            GwOidcUtils.assertNotBlank("value", value);

            // The match is exact and case-sensitive.
            if (DEDICATED_KEYS.contains(key)) {
                throw new GwOidcIllegalException("key is invalid. [" + key + "] Please use the dedicated method for that key");
            }

            this.params.put(key, value);
            return this;
        }

        /**
         * 인자들을 검증하고 URI 를 생성.
         * 
         * @return URI
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public String build() {
            // Runs on every build, after all setters have been applied.
            for (String requiredField : REQUIRED_FIELDS) {
                if (!this.params.containsKey(requiredField)) {
                    throw new GwOidcIllegalException("Required field not found: " + requiredField);
                }
            }

            String parameters = joinQuery(this.params);
            return GwOidcClient.this.iamUrl + URL_SIGN_IN_PAGE + '?' + parameters;
        }

    }

    /**
     * GW SSO 체인지유저 페이지의 URI 를 구성할 수 있는 빌더.
     */
    public class ChangeUserUriBuilder {

        private final SignInUriBuilder signInUriBuilder;

        /**
         * 생성자.
         *
         * @param redirectUri 리다이렉트 URI
         * @param idToken idToken
         * @param deptId 부서 ID
         * @param empId 사번
         */
        public ChangeUserUriBuilder(String redirectUri, String idToken, String deptId, String empId) {
            // The redirect URI is validated first, so a bad redirect is reported before the token
            // and ID checks.
            this.signInUriBuilder = new SignInUriBuilder(redirectUri);

            GwOidcUtils.assertNotBlank("idToken", idToken);
            GwOidcUtils.assertNotBlank("deptId", deptId);
            GwOidcUtils.assertNotBlank("empId", empId);

            this.signInUriBuilder.queryParam("id_token_hint", idToken); // Client가 GW서비스에서 획득한 id_token값.
            // empId "E1" and deptId "D9" give "E1_D9". A later queryParam with either key replaces
            // these values.
            this.signInUriBuilder.queryParam("change_user_hint", empId + '_' + deptId); // '사번_조직ID'
        }

        /**
         * SCOPE.
         * 
         * @param scopes OpenID Connect Scope (기본값은 {@link GwOidcScope#OPENID})
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public ChangeUserUriBuilder scope(GwOidcScope... scopes) {
            this.signInUriBuilder.scope(scopes);
            return this;
        }

        /**
         * STATE.
         * 
         * @param state (Option) CSRF 공격 방지 용
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public ChangeUserUriBuilder state(String state) {
            this.signInUriBuilder.state(state);
            return this;
        }

        /**
         * NONCE.
         * 
         * @param nonce (Option) 토큰 Replay Attack 방지용
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public ChangeUserUriBuilder nonce(String nonce) {
            this.signInUriBuilder.nonce(nonce);
            return this;
        }

        /**
         * 쿼리 파라미터 설정.
         * 
         * @param key 키 (전용 메소드가 정의된 키들은 사용할 수 없으며, 해당 메소드를 사용하세요.)
         * @param value 값
         * @return this
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public ChangeUserUriBuilder queryParam(String key, String value) {
            this.signInUriBuilder.queryParam(key, value);
            return this;
        }

        /**
         * 인자들을 검증하고 URI 를 생성.
         * 
         * @return URI
         * @exception IllegalArgumentException 인자의 타입이 유효하지 않는 경우
         * @exception NullPointerException 필수 인자가 null 인 경우
         */
        public String build() {
            // This writes into the inner builder's map, so change_user stays set. It is re-put on
            // every build, and it overrides any change_user given through queryParam.
            Map<String, String> params = this.signInUriBuilder.params;
            params.put("change_user", "true");

            String parameters = joinQuery(params);
            return GwOidcClient.this.iamUrl + URL_CHANGE_USER + '?' + parameters;
        }

    }

}
