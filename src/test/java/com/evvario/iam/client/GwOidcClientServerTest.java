package com.evvario.iam.client;

import com.evvario.iam.client.code.GwOidcScope;
import com.evvario.iam.client.exception.GwOidcIllegalException;
import com.evvario.iam.client.exception.GwOidcServerConnectionException;
import com.evvario.iam.client.exception.GwOidcTokenExpiredException;
import com.evvario.iam.client.exception.GwOidcTokenValidationException;
import com.evvario.iam.stub.GwOidcIamStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * GW IAM 대역(stubs/)을 상대로 GwOidcClient 의 서버 호출을 검사한다.
 */
class GwOidcClientServerTest {

    private static final String CLIENT_ID = "app-1";
    private static final String SECRET = "s3cret";
    private static final String REDIRECT_URI = "http://localhost:3000/callback";
    private static final Pattern CODE = Pattern.compile("[?&]code=([^&]+)");

    private static Properties user;
    private static GwOidcIamStandIn standIn;
    private static GwOidcClient client;

    @BeforeAll
    static void start() throws Exception {
        user = GwOidcIamStandIn.load(Path.of("stubs/gw-iam-user.properties"));
        standIn = new GwOidcIamStandIn(0, CLIENT_ID, SECRET, user);
        client = new GwOidcClient(standIn.getUrl(), CLIENT_ID, SECRET);
    }

    @AfterAll
    static void stop() {
        standIn.stop();
    }

    /**
     * 브라우저처럼 URI 를 열고 redirect 를 따라가지 않고 인증 코드를 꺼낸다.
     */
    private static String codeFrom(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        Matcher matcher = CODE.matcher(connection.getHeaderField("Location"));
        assertTrue(matcher.find());
        return matcher.group(1);
    }

    private static GwOidcToken signIn(GwOidcClient client) throws Exception {
        return client.getToken(codeFrom(client.signInUriBuilder(REDIRECT_URI).build()), REDIRECT_URI);
    }

    @Test
    void getTokenAndParseToken() throws Exception {
        String uri = client.signInUriBuilder(REDIRECT_URI)
                .scope(GwOidcScope.OPENID, GwOidcScope.PROFILE).state("s1").nonce("n1").forwardParam("ext-42").build();
        GwOidcToken token = client.getToken(codeFrom(uri), REDIRECT_URI);
        assertEquals("Bearer", token.getTokenType());
        assertEquals(3600, token.getExpiresIn());

        GwOidcClaim claim = client.parseToken(token.getIdToken());
        assertEquals(user.getProperty("emp_id"), claim.getEmpId());
        assertEquals(user.getProperty("dept_id"), claim.getDeptId());
        assertEquals(user.getProperty("name"), claim.getName());
        assertEquals(Locale.KOREA, claim.getLocale());
        assertEquals(Set.of("USER", "APPROVER"), claim.getRoles());
        assertEquals(Set.of("openid", "profile"), claim.getScopes());
        assertEquals("ext-42", claim.getForwardParam());
        assertNotNull(claim.getDeviceId());
    }

    @Test
    void parseTokenAfterTheServerChangesItsKey() throws Exception {
        GwOidcIamStandIn first = new GwOidcIamStandIn(0, CLIENT_ID, SECRET, user);
        String url = first.getUrl();
        GwOidcClient keyClient = new GwOidcClient(url, CLIENT_ID, SECRET);
        keyClient.parseToken(signIn(keyClient).getIdToken());
        first.stop();
        GwOidcIamStandIn second = new GwOidcIamStandIn(URI.create(url).getPort(), CLIENT_ID, SECRET, user);
        try {
            assertEquals(user.getProperty("emp_id"), keyClient.parseToken(signIn(keyClient).getIdToken()).getEmpId());
        } finally {
            second.stop();
        }
    }

    @Test
    void changeTokenGivesNewTokens() throws Exception {
        GwOidcToken token = signIn(client);
        GwOidcToken changed = client.changeToken(token.getRefreshToken(), REDIRECT_URI);
        assertNotEquals(token.getAccessToken(), changed.getAccessToken());
        assertNotEquals(token.getRefreshToken(), changed.getRefreshToken());
        assertEquals(client.parseToken(token.getIdToken()).getDeviceId(), client.parseToken(changed.getIdToken()).getDeviceId());
    }

    @Test
    void changeUserSignsInTheOtherUser() throws Exception {
        GwOidcToken token = signIn(client);
        String uri = client.changeUserUriBuilder(REDIRECT_URI, token.getIdToken(), "D900", "E900").build();
        GwOidcClaim claim = client.parseToken(client.getToken(codeFrom(uri), REDIRECT_URI).getIdToken());
        assertEquals("E900", claim.getEmpId());
        assertEquals("D900", claim.getDeptId());
    }

    /**
     * 로그아웃 후에는 그 로그인의 리프레쉬 토큰이 거절된다.
     */
    private static void assertLogoutEndsSignIn(Consumer<GwOidcToken> logout) throws Exception {
        GwOidcToken token = signIn(client);
        logout.accept(token);
        GwOidcIllegalException e = assertThrows(GwOidcIllegalException.class,
                () -> client.changeToken(token.getRefreshToken(), REDIRECT_URI));
        assertEquals("invalid_grant", e.getMessage());
    }

    @Test
    void logoutForApiByDeviceId() throws Exception {
        assertLogoutEndsSignIn(t -> client.logoutForApi(client.parseToken(t.getIdToken()).getDeviceId(), REDIRECT_URI));
    }

    @Test
    void logoutForApiByIdToken() throws Exception {
        assertLogoutEndsSignIn(t -> client.logoutForApi(t.getIdToken()));
    }

    @Test
    void logoutThroughOidcLogoutUri() throws Exception {
        assertLogoutEndsSignIn(t -> client.logout(t.getIdToken(), "http://localhost:3000/after"));
    }

    @Test
    void usedCodeIsRefused() throws Exception {
        String code = codeFrom(client.signInUriBuilder(REDIRECT_URI).build());
        client.getToken(code, REDIRECT_URI);
        GwOidcIllegalException e = assertThrows(GwOidcIllegalException.class, () -> client.getToken(code, REDIRECT_URI));
        assertEquals("invalid_grant", e.getMessage());
    }

    @Test
    void invalidTokensAreRejected() throws Exception {
        String idToken = signIn(client).getIdToken();
        String[] parts = idToken.split("\\.");
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)
                .replace(user.getProperty("emp_id"), "E666");
        String changed = parts[0] + '.' + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + '.' + parts[2];
        assertThrows(GwOidcTokenValidationException.class, () -> client.parseToken(changed));

        GwOidcClient otherClient = new GwOidcClient(standIn.getUrl(), "app-2", SECRET);
        assertThrows(GwOidcTokenValidationException.class, () -> otherClient.parseToken(idToken));
    }

    @Test
    void expiredTokenHoldsTheClaim() throws Exception {
        Properties shortLived = new Properties();
        shortLived.putAll(user);
        shortLived.setProperty("id_token_lifetime", "0");
        GwOidcIamStandIn expiring = new GwOidcIamStandIn(0, CLIENT_ID, SECRET, shortLived);
        try {
            GwOidcClient expiringClient = new GwOidcClient(expiring.getUrl(), CLIENT_ID, SECRET);
            String idToken = signIn(expiringClient).getIdToken();
            Thread.sleep(1000);
            GwOidcTokenExpiredException e = assertThrows(GwOidcTokenExpiredException.class,
                    () -> expiringClient.parseToken(idToken));
            assertEquals(user.getProperty("emp_id"), e.getClaim().getEmpId());
        } finally {
            expiring.stop();
        }
    }

    @Test
    void closedPortFailsToConnect() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GwOidcClient closed = new GwOidcClient("http://127.0.0.1:" + port, CLIENT_ID, SECRET);
        assertThrows(GwOidcServerConnectionException.class, () -> closed.logoutForApi("device-1", REDIRECT_URI));
    }
}
