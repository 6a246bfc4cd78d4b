// Stand-in for the server's OAuth 2.0 token store, in memory.
package org.braledex.openam.oauth2.token;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Singleton;

import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.Token;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;

/** The issued access and refresh tokens, by id. */
@Singleton
public class TokenStore {

    private final Map<String, Token> tokens = new ConcurrentHashMap<>();

    /** Saves a token. */
    public void save(Token token) {
        tokens.put(token.toString(), token);
    }

    /** Deletes a token. */
    public void delete(Token token) {
        tokens.remove(token.toString());
    }

    /** @return the live token of the request's realm with the id, or null. */
    public Token read(OAuth2Request request, String id) {
        Token token = id == null ? null : tokens.get(id);
        return token == null || token.isExpired() || !token.getRealm().equals(request.getRealm()) ? null : token;
    }

    /** Reads a live refresh token of the request's realm. */
    public RefreshToken readRefreshToken(OAuth2Request request, String id)
            throws InvalidGrantException, NotFoundException, ServerException {
        Token token = read(request, id);
        if (!(token instanceof RefreshToken)) {
            throw new InvalidGrantException("unknown refresh token");
        }
        return (RefreshToken) token;
    }

    /** Saves a refresh token's changed fields. */
    public void saveUpdatedRefreshToken(RefreshToken token, OAuth2Request request)
            throws NotFoundException, ServerException {
        if (tokens.replace(token.toString(), token) == null) {
            throw new NotFoundException("no refresh token " + token);
        }
    }
}
