/*
 * Runs one full OIDC round trip against the IAM server named on the command line, printing each
 * step: sign-in, code-for-token exchange, ID token parsing, refresh, a change-user sign-in and two
 * logouts. codeFrom replaces the browser by opening an authorize URI and reading the code from the
 * redirect. Each step uses tokens from the step before it, so the calls must run in this order. At
 * the end it tries the first refresh token again and reports whether the server still accepts it.
 */
import com.evvario.iam.client.GwOidcClaim;
import com.evvario.iam.client.GwOidcClient;
import com.evvario.iam.client.GwOidcToken;
import com.evvario.iam.client.code.GwOidcScope;
import com.evvario.iam.client.exception.GwOidcIllegalException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.ZoneId;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GwOidcClient 사용 예제: 로그인, 토큰 교환/갱신, ID 토큰 파싱, change user, 로그아웃.
 *
 * <pre>
 * java -cp "target/classes:$(cat target/classpath.txt)" example/GwOidcExample.java iamUrl clientId clientSecret redirectUri
 * </pre>
 */
public class GwOidcExample {

    public static void main(String[] args) {
        // Too few arguments exits with status 2, which keeps it apart from status 1, used for any
        // runtime failure.
        if (args.length < 4) {
            System.err.println("usage: GwOidcExample <iamUrl> <clientId> <clientSecret> <redirectUri>");
            System.exit(2);
        }
        String redirectUri = args[3];
        try {
            GwOidcClient client = new GwOidcClient(args[0], args[1], args[2]);
            client.setOidcServerZoneId(ZoneId.systemDefault());

            // State and nonce are new random UUIDs on each run. The forwardParam value can be
            // compared with the claim's forwardParam that print shows later.
            String signInUri = client.signInUriBuilder(redirectUri)
                    .scope(GwOidcScope.OPENID, GwOidcScope.PROFILE, GwOidcScope.EMAIL)
                    .state(UUID.randomUUID().toString())
                    .nonce(UUID.randomUUID().toString())
                    .forwardParam("example-order-7")
                    .build();
            System.out.println("1. sign-in URI: " + signInUri);
            // No user acts here, so a code comes back only if the server answers the sign-in URI
            // with a 302 carrying it. Otherwise codeFrom throws and the outer catch exits with
            // status 1.
            String code = codeFrom(signInUri);
            System.out.println("   code from the redirect: " + code);

            GwOidcToken token = client.getToken(code, redirectUri);
            System.out.println("2. token: type " + token.getTokenType() + ", expires at " + token.getExpiresAt()
                    + ", remaining " + token.getRemainingTime());

            GwOidcClaim claim = client.parseToken(token.getIdToken());
            print("3. claim", claim);

            // The refresh token from the first exchange gives a second token set. Its ID token
            // builds the change-user URI, and its refresh token is the one tried again after
            // logout.
            GwOidcToken changed = client.changeToken(token.getRefreshToken(), redirectUri);
            System.out.println("4. changeToken: new expiry " + changed.getExpiresAt());

            String changeUserUri = client.changeUserUriBuilder(redirectUri, changed.getIdToken(), "D3003", "E2002")
                    .scope(GwOidcScope.OPENID, GwOidcScope.PROFILE).build();
            GwOidcToken otherToken = client.getToken(codeFrom(changeUserUri), redirectUri);
            print("5. change user claim", client.parseToken(otherToken.getIdToken()));

            client.logoutForApi(claim.getDeviceId(), redirectUri);
            System.out.println("6. logoutForApi(" + claim.getDeviceId() + ") done");
            client.logout(otherToken.getIdToken(), redirectUri);
            System.out.println("   logout(idToken) of the change-user sign-in done");
            // Only GwOidcIllegalException is caught here. Any other exception reaches the outer
            // catch and exits with status 1.
            try {
                client.changeToken(changed.getRefreshToken(), redirectUri);
                System.out.println("   refreshing the first sign-in still works (unexpected)");
            } catch (GwOidcIllegalException e) {
                System.out.println("   refreshing the first sign-in now fails: " + e.getMessage());
            }

        } catch (Exception e) {
            System.err.println("failed: " + e.getMessage());
            System.exit(1);
        }
    }

    /**
     * 브라우저처럼 URI 를 열고, redirect 를 따라가지 않고 Location 의 code 를 꺼낸다.
     */
    private static String codeFrom(String uri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        // If redirects were followed, the 302 and its Location header would be replaced by the
        // target's response. getHeaderField then sends the request.
        connection.setInstanceFollowRedirects(false);
        String location = connection.getHeaderField("Location");
        Matcher matcher = Pattern.compile("[?&]code=([^&]+)").matcher(location == null ? "" : location);
        if (connection.getResponseCode() != 302 || !matcher.find()) {
            throw new IllegalStateException("no code in the answer (" + connection.getResponseCode() + ") of " + uri);
        }
        return matcher.group(1);
    }

    /**
     * Prints the claim getters on one line. Any getter returning null prints as "null".
     */
    private static void print(String title, GwOidcClaim claim) {
        System.out.println(title + ": empId " + claim.getEmpId() + ", deptId " + claim.getDeptId()
                + ", name " + claim.getName() + ", email " + claim.getEmail() + ", locale " + claim.getLocale()
                + ", roles " + claim.getRoles() + ", scopes " + claim.getScopes()
                + ", deviceId " + claim.getDeviceId() + ", forwardParam " + claim.getForwardParam()
                + ", expires at " + claim.getExpiresAt());
    }
}
