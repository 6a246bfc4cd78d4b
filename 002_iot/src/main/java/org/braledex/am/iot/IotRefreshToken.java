package org.braledex.am.iot;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.CompoundIdentity;

import java.util.Optional;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.oauth2.core.AccessToken;
import org.braledex.oauth2.core.OAuth2Request;
import org.braledex.oauth2.core.RefreshToken;
import org.braledex.oauth2.core.exceptions.InvalidGrantException;
import org.braledex.oauth2.core.exceptions.NotFoundException;
import org.braledex.oauth2.core.exceptions.ServerException;
import org.braledex.openam.oauth2.token.TokenStore;
import org.braledex.util.Reject;

/**
 * Wraps a refresh token to record and check the authorized party kept in its azp field.
 */
class IotRefreshToken {

    private final OAuth2Request request;
    private final RefreshToken delegate;
    private final TokenStore tokenStore;

    @Inject
    IotRefreshToken(
            @Assisted OAuth2Request request,
            @Assisted RefreshToken refreshToken,
            TokenStore tokenStore) {
        // The request and the token must not be null; the token store is not checked.
        this.request = Reject.checkNotNull(request);
        this.delegate = Reject.checkNotNull(refreshToken);
        this.tokenStore = tokenStore;
    }

    /**
     * Adds an authorized party Id to this refresh token.
     * If the refresh token already has an authorized party, it does not change.
     *
     * @param authorizedParty The authorized party.
     * @param accessToken The access token to point at the updated refresh token.
     * @throws NotFoundException If the refresh token cannot be saved.
     * @throws ServerException If the refresh token cannot be updated.
     */
    void addAuthorizedParty(AMIdentity authorizedParty, AccessToken accessToken)
            throws NotFoundException, ServerException {
        // The authorized party is only set once. If azp is already present, nothing is saved and
        // the access token is left unchanged.
        if (getAuthorizedParty().isEmpty()) {
            delegate.setField("azp",
                    CompoundIdentity.fromAMIdentity(authorizedParty).asCompoundIdentity());
            // The token is saved before the access token is repointed, so the access token only
            // refers to a stored refresh token.
            tokenStore.saveUpdatedRefreshToken(delegate, request);
            // Update the existing access token with an updated pointer to the refresh token
            accessToken.addExtraData("refresh_token", delegate::toString);
        }
    }

    /**
     * Retrieves the authorized party from the refresh token if it exists.
     *
     * @return the authorized party.
     */
    Optional<String> getAuthorizedParty() {
        final JsonValue claims = delegate.toJsonValue();
        if (claims.isDefined("azp")) {
            return Optional.of(claims.get("azp").asString());
        }
        return Optional.empty();
    }

    /**
     * With azp present, the requester must equal that party. Without it, the requester must equal
     * the resource owner. An identity that cannot be resolved gives an invalid grant.
     */
    void validateAuthorizedParty(AMIdentity requestingIdentity) throws InvalidGrantException {
        Optional<String> refreshAuthorizedPartyId = getAuthorizedParty();
        final String realm = request.getRealm().asPath();

        final AMIdentity refreshAuthorizedParty;
        if (refreshAuthorizedPartyId.isPresent()) {
            // azp holds a compound identity string, resolved in the realm of the current request.
            refreshAuthorizedParty = CompoundIdentity.getCompoundIdentity(
                            refreshAuthorizedPartyId.get(), realm)
                    .asAMIdentity(realm);
        } else {
            refreshAuthorizedParty = delegate.getResourceOwner().getIdentity();
        }

        if (refreshAuthorizedParty == null) {
            throw new InvalidGrantException("No authorized party for refresh token");
        } else if (!requestingIdentity.equals(refreshAuthorizedParty)) {
            throw new InvalidGrantException("Not authorized to use the refresh token");
        }
    }

    interface Factory {

        IotRefreshToken create(OAuth2Request request, RefreshToken delegate);
    }

}
