package com.evvario.iam.client;

import com.evvario.iam.client.code.GwOidcLocale;
import com.evvario.iam.client.code.GwOidcLogoutCause;
import com.evvario.iam.client.code.GwOidcScope;
import com.evvario.iam.client.exception.GwOidcIllegalException;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 서버 없이 동작하는 URI 구성과 코드 조회 테스트.
 */
class GwOidcClientUriTest {

    private static final String IAM_URL = "https://iam.example.com";
    private static final String REDIRECT_URI = "http://localhost:3000/callback";

    private final GwOidcClient client = new GwOidcClient(IAM_URL, "client-1", "secret-1");

    /**
     * URI 의 경로 앞부분을 확인하고 쿼리를 디코딩된 Map 으로 반환한다.
     */
    static Map<String, String> query(String uri, String path) {
        assertTrue(uri.startsWith(IAM_URL + path + '?'), uri);
        Map<String, String> params = new HashMap<>();
        for (String pair : uri.substring(uri.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return params;
    }

    @Test
    void signInUriCarriesEveryParameter() {
        GwOidcClient.SignInUriBuilder builder = client.signInUriBuilder(REDIRECT_URI)
                .scope(GwOidcScope.OPENID, GwOidcScope.PROFILE, GwOidcScope.EMAIL)
                .state("st&1").nonce("n 1").loginDomain("corp.example.com").disableNotice()
                .staticLocale(GwOidcLocale.JA).idScopeCmpId("C1", "C2")
                .forwardParam("a=b").queryParam("extra", "x/y");

        Map<String, String> params = query(builder.build(), "/oauth2/authorize");
        assertEquals(REDIRECT_URI, params.get("redirect_uri"));
        assertEquals("code", params.get("response_type"));
        assertEquals("client-1", params.get("client_id"));
        assertEquals("openid profile email", params.get("scope"));
        assertEquals("st&1", params.get("state"));
        assertEquals("n 1", params.get("nonce"));
        assertEquals("corp.example.com", params.get("login_domain"));
        assertEquals("N", params.get("use_notice"));
        assertEquals("ja", params.get("lang"));
        assertEquals("N", params.get("use_lang"));
        assertEquals("CMP_ID", params.get("id_scope"));
        assertEquals("C1,C2", params.get("id_scope_value"));
        assertEquals("a=b", params.get("forward_param"));
        assertEquals("x/y", params.get("extra"));

        params = query(builder.locale(GwOidcLocale.EN).idScopeGwDomain("gw.example.com").build(), "/oauth2/authorize");
        assertEquals("en", params.get("lang"));
        assertFalse(params.containsKey("use_lang"));
        assertEquals("GW", params.get("id_scope"));
        assertEquals("gw.example.com", params.get("id_scope_value"));

        params = query(builder.idScopeMsgDomain("m1", "m2").build(), "/oauth2/authorize");
        assertEquals("MSG", params.get("id_scope"));
        assertEquals("m1,m2", params.get("id_scope_value"));
    }

    @Test
    void signInUriRejectsInvalidArguments() {
        GwOidcClient.SignInUriBuilder builder = client.signInUriBuilder(REDIRECT_URI);
        assertThrows(GwOidcIllegalException.class, () -> builder.scope(GwOidcScope.PROFILE, GwOidcScope.EMAIL));
        assertThrows(GwOidcIllegalException.class, () -> builder.queryParam("state", "s"));
        assertThrows(GwOidcIllegalException.class, () -> client.signInUriBuilder("ftp://localhost/callback"));
        assertThrows(GwOidcIllegalException.class, () -> builder.nonce(" "));
    }

    @Test
    void changeUserUriCarriesHints() {
        String uri = client.changeUserUriBuilder(REDIRECT_URI, "id.token.value", "D100", "E200")
                .state("s1").build();

        Map<String, String> params = query(uri, "/oauth2/authorize");
        assertEquals("id.token.value", params.get("id_token_hint"));
        assertEquals("E200_D100", params.get("change_user_hint"));
        assertEquals("true", params.get("change_user"));
        assertEquals("s1", params.get("state"));
        assertEquals(REDIRECT_URI, params.get("redirect_uri"));
    }

    @Test
    void logoutUriCarriesTokenAndRedirect() {
        Map<String, String> params = query(
                client.getOidcLogoutUri("id.token.value", "http://localhost:3000/after?x=1"), "/oauth2/logout");
        assertEquals("id.token.value", params.get("id_token_hint"));
        assertEquals("http://localhost:3000/after?x=1", params.get("post_logout_redirect_uri"));
    }

    @Test
    void codesAreFoundByName() {
        assertEquals(GwOidcLogoutCause.DEPARTMENT_CHANGED, GwOidcLogoutCause.findByCause("DEPARTMENT_CHANGED"));
        assertFalse(GwOidcLogoutCause.findByCause("DEPARTMENT_CHANGED").isRequireLogout());
        assertEquals(GwOidcLogoutCause.UNKNOWN, GwOidcLogoutCause.findByCause("NO_SUCH_CAUSE"));
        assertTrue(GwOidcLogoutCause.findByCause("NO_SUCH_CAUSE").isRequireLogout());

        assertEquals(Optional.of(GwOidcLocale.KO), GwOidcLocale.findByLanguage("KO"));
        assertEquals(Optional.empty(), GwOidcLocale.findByLanguage("fr"));
    }
}
