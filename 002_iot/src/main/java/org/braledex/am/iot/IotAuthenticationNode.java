/*
 * Authentication tree node that authenticates a thing from a JWT proof-of-possession callback and
 * routes to a success, failure or register outcome. processCallbackResponse first validates the
 * claims without trusting the signature, then uses the subject to look up the identity in the
 * realm. It next verifies the JWT against the JWK set stored on that identity and hands the
 * matching confirmation key to successAction. An unknown subject, or a NoSuchSecretException from
 * key verification, leads to register. An inactive identity or any other exception leads to
 * failure.
 */
package org.braledex.am.iot;

import com.google.inject.assistedinject.Assisted;
import com.sun.identity.idm.AMIdentity;

import java.util.List;
import java.util.ResourceBundle;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwt.JwtClaimsSet;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authenticates a thing using a JWT proof of possession.
 *
 * The thing ID is extracted from the sub claim of the JWT. The signature is
 * verified using the JWKSet stored on the thing's identity.
 */
@Node.Metadata(outcomeProvider = IotAuthenticationNode.AuthenticationOutcomeProvider.class,
        configClass = IotAuthenticationNode.Config.class,
        tags = {"iot", "things"})
public class IotAuthenticationNode extends AbstractJwtPoPNode {

    private static final Logger logger = LoggerFactory.getLogger(IotAuthenticationNode.class);
    // The bundle base name is this class's fully qualified name, so the outcome labels are loaded
    // from a bundle named after the class.
    private static final String BUNDLE = IotAuthenticationNode.class.getName();
    // Callback identifier handed to the base class for the proof-of-possession exchange.
    private static final String AUTHENTICATION_CALLBACK = "jwt-pop-authentication";
    // Serves both as the outcome id and as the key of its label in the resource bundle.
    private static final String REGISTER_OUTCOME = "register";

    private final Config config;

    /**
     * Constructor.
     * @param realm The realm.  Injected
     * @param config The node config.  Injected.
     * @param coreWrapper Helper class.  Injected.
     * @param identityUtils Helper class.  Injected.
     * @param verifierFactory Factory creating the JWT verifier.  Injected.
     */
    @Inject
    public IotAuthenticationNode(@Assisted Realm realm,
                                 @Assisted Config config,
                                 CoreWrapper coreWrapper,
                                 IdentityUtils identityUtils,
                                 JwtProofOfPossessionVerifier.Factory verifierFactory) {
        super(realm, coreWrapper, identityUtils, verifierFactory, AUTHENTICATION_CALLBACK);
        this.config = config;
    }

    /**
     * Node configuration interface.
     */
    public interface Config {
    }

    // Order matters here. The subject must come from the still-unverified claims to find the
    // identity, and so its keys, and the claims count as verified only after verifyWithKeyId
    // succeeds.
    @Override
    Action processCallbackResponse(TreeContext context) {
        try {
            JwtProofOfPossessionVerifier verifier = jwtVerifier(context);

            // unverified claims set
            JwtClaimsSet claims = verifier.validateClaims(true);
            String subject = claims.getSubject();
            logger.debug("processing thing: {}", subject);

            // subject claim is the thing resource ID
            AMIdentity identity = coreWrapper.getIdentity(subject, realm);
            // An unknown subject is routed to register rather than failure, so that the tree can
            // take a new thing down the registration branch.
            if (identity == null) {
                return registerAction();
            } else if (!identity.isActive()) {
                logger.error("identity for thing `{}` is not active", subject);
                return failureAction();
            }
            JWKSet thingKeys = Thing.get(identity).getKeys();

            JwtProofOfPossessionVerifier.VerifiedClaimSet verifiedClaims;
            try {
                // NoSuchSecretException from verification is routed to register instead of
                // failure.
                verifiedClaims = verifier.verifyWithKeyId(thingKeys);
            } catch (NoSuchSecretException e) {
                return registerAction();
            }

            // The confirmation key is taken from the same key set the signature was verified
            // against, by the key ID in the verified claims.
            JWK confirmationKey = thingKeys.findJwk(verifiedClaims.getConfirmationKeyID());

            return successAction(confirmationKey, verifiedClaims, context);

        } catch (Exception e) {
            logger.error("thing authentication failed", e);
            return failureAction();
        }
    }

    private Action registerAction() {
        return Action.goTo(REGISTER_OUTCOME).build();
    }

    /**
     * Provides outcomes for the IoT Authentication Node.
     */
    public static class AuthenticationOutcomeProvider implements OutcomeProvider {

        /**
         * Returns the three outcomes in a fixed order. The bundle must hold the keys "success",
         * "failure" and "register", or getString throws MissingResourceException.
         */
        @Override
        public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
            ResourceBundle bundle = locales.getBundleInPreferredLocale(BUNDLE,
                    getClass().getClassLoader());
            return List.of(new Outcome(SUCCESS_OUTCOME, bundle.getString("success")),
                    new Outcome(FAILURE_OUTCOME, bundle.getString("failure")),
                    new Outcome(REGISTER_OUTCOME, bundle.getString(REGISTER_OUTCOME)));
        }
    }
}
