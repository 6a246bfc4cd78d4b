/*
 * Runs a two-pass challenge and response inside an authentication tree. On the first pass, process
 * finds no hidden-value callback, so it stores a fresh random nonce in shared state and sends that
 * nonce to the client. On the next pass the callback is present and the subclass takes over
 * through processCallbackResponse. There, jwtVerifier pairs the stored nonce with the returned
 * callback value, and the subclass ends with successAction or failureAction. jwtVerifier therefore
 * only works after a challenge has been sent and saved.
 */
package org.braledex.am.iot;

import com.iplanet.dpro.session.TokenRestrictionFactory;
import com.sun.identity.authentication.callbacks.HiddenValueCallback;
import com.sun.identity.idm.IdType;

import java.security.SecureRandom;
import java.util.Optional;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.dpro.session.ProofOfPossessionTokenRestriction;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.util.encode.Base64url;

/**
 * Base node for JWT proof of possession: sends a random nonce as a challenge and verifies the signed JWT returned
 * in response to it.
 */
abstract class AbstractJwtPoPNode implements Node {
    /**
     * Nonce size in bytes; 16 random bytes give 128 bits before Base64url encoding.
     */
    private static final int NONCE_LENGTH = 16;
    /**
     * One generator is shared by every node instance, since each nonce only has to be
     * unpredictable.
     */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /**
     * Property for the nonce to store in shared state.
     */
    private static final String JWT_CHALLENGE_KEY = "org.braledex.am.iot.jwt.pop.challenge";
    protected static final String SUCCESS_OUTCOME = "success";
    protected static final String FAILURE_OUTCOME = "failure";

    protected final Realm realm;
    protected final CoreWrapper coreWrapper;
    private final IdentityUtils identityUtils;
    protected final JwtProofOfPossessionVerifier.Factory verifierFactory;
    protected final String callbackId;

    AbstractJwtPoPNode(Realm realm, CoreWrapper coreWrapper, IdentityUtils identityUtils,
            JwtProofOfPossessionVerifier.Factory verifierFactory, String callbackId) {
        this.realm = realm;
        this.coreWrapper = coreWrapper;
        this.identityUtils = identityUtils;
        this.verifierFactory = verifierFactory;
        this.callbackId = callbackId;
    }

    @Override
    public Action process(TreeContext context) {
        // callbackRequired returns an action when the challenge must be sent or the callback id
        // does not match; only when it is empty does the subclass handle the response.
        return callbackRequired(context)
                .orElseGet(() -> processCallbackResponse(context));
    }

    abstract Action processCallbackResponse(TreeContext context);

    private Optional<Action> callbackRequired(TreeContext context) {
        Optional<HiddenValueCallback> callback = context.getCallback(HiddenValueCallback.class);
        if (callback.isEmpty()) {
            var randomNonce = randomNonce();
            // The nonce goes into shared state so the later pass can check the signed JWT against
            // it.
            context.sharedState.put(JWT_CHALLENGE_KEY, randomNonce);

            // Shared state is copied into the action so the stored nonce survives to the next
            // request.
            return Optional.of(Action.send(new HiddenValueCallback(callbackId, randomNonce))
                    .replaceSharedState(context.sharedState.copy())
                    .build());
        } else if (!callbackId.equalsIgnoreCase(callback.get().getId())) {
            // A hidden-value callback with a different id is not this node's response, so the tree
            // takes the failure outcome; the id check ignores case.
            return Optional.of(failureAction());
        } else {
            return Optional.empty();
        }
    }

    protected JwtProofOfPossessionVerifier jwtVerifier(TreeContext context) throws NodeProcessException {
        // Throws NoSuchElementException when no hidden-value callback is present, so this is only
        // usable from processCallbackResponse.
        var callback = context.getCallback(HiddenValueCallback.class).orElseThrow();

        var challenge = context.getState(JWT_CHALLENGE_KEY);
        // A missing nonce means no challenge was sent on this tree, so there is nothing to verify
        // against.
        if (challenge == null) {
            throw new NodeProcessException("challenge missing from shared state");
        }

        return verifierFactory.create(challenge.asString(), callback.getValue(), realm);
    }

    private static String randomNonce() {
        byte[] nonce = new byte[NONCE_LENGTH];
        SECURE_RANDOM.nextBytes(nonce);
        return Base64url.encode(nonce);
    }

    protected Action failureAction() {
        return Action.goTo(FAILURE_OUTCOME).build();
    }

    protected Action successAction(JWK confirmationKey, JwtProofOfPossessionVerifier.VerifiedClaimSet verifiedClaims,
                                   TreeContext context) throws Exception {
        //set token restriction
        var tokenRestriction =
                TokenRestrictionFactory.marshal(new ProofOfPossessionTokenRestriction(confirmationKey));
        // The marshalled restriction ties the resulting session to the confirmation key.
        context.sharedState.add("tokenRestriction", tokenRestriction);
        var subject = verifiedClaims.getSubject();
        // The realm for the universal id is read from shared state, not from the realm field.
        var realm = context.sharedState.get("realm").asString();
        context.sharedState.put("username", subject);
        // Verified claims are placed in transient state under the verifier's key so later nodes
        // can read them.
        context.transientState.put(JwtProofOfPossessionVerifier.JWT_VERIFIED_CLAIMS_KEY, verifiedClaims.toJsonValue());

        // The subject is resolved to a user universal id in that realm, and both states are copied
        // into the action.
        return Action.goTo(SUCCESS_OUTCOME)
                .withUniversalId(identityUtils.getUniversalId(subject, realm, IdType.USER))
                .replaceSharedState(context.sharedState.copy())
                .replaceTransientState(context.transientState.copy())
                .build();
    }
}
