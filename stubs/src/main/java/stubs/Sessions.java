// Stand-in server's sessions, in memory.
package stubs;

import com.iplanet.sso.SSOToken;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.util.encode.Base64url;

/** The live sessions, by their token id. */
@Singleton
public final class Sessions {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, SSOToken> sessions = new ConcurrentHashMap<>();

    /** Creates a session. */
    public SSOToken create(String universalId, String tokenRestriction) {
        SSOToken token = new SSOToken(randomId(), universalId);
        if (tokenRestriction != null) {
            token.setProperty("tokenRestriction", tokenRestriction);
        }
        sessions.put(token.getTokenID(), token);
        return token;
    }

    /** @return the live session, or null. */
    public SSOToken get(String tokenId) {
        return tokenId == null ? null : sessions.get(tokenId);
    }

    /** @return a random id, safe in URLs. */
    public static String randomId() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64url.encode(bytes);
    }
}
