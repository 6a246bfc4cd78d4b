/*
 * Runs as an authentication tree node that takes a thing's signed registration JWT from the
 * callback, verifies it against an X.509 chain, and attaches the JWT's confirmation key to the
 * thing's identity. processCallbackResponse drives the flow. It looks up the subject, then either
 * fails or creates the identity as configured. It updates mapped attributes through IDM or through
 * the AM identity store, depending on whether IDM integration is enabled, and then stores the key.
 * Both stores share one claim-to-attribute mapping, and claims that are null, blank or empty are
 * dropped. Any exception along the way is logged and becomes the failure outcome.
 */
package org.braledex.am.iot;

import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import com.google.common.base.Strings;
import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdServices;
import com.sun.identity.idm.IdType;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.am.iot.JwtProofOfPossessionVerifier.VerifiedClaimSet;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.jose.jwk.JWK;
import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.jose.jwt.JwtClaimsSetKey;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.integration.idm.IdmIntegrationConfig;
import org.braledex.openam.integration.idm.IdmIntegrationService;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This node accepts a JWT registration response, verifies it, and registers the included confirmation key with the
 * thing's identity.
 */
@Node.Metadata(outcomeProvider = IotRegistrationNode.RegistrationOutcomeProvider.class,
        configClass = IotRegistrationNode.Config.class,
        tags = {"iot", "things"})
public class IotRegistrationNode extends AbstractJwtPoPNode {

    private static final Logger logger = LoggerFactory.getLogger(IotRegistrationNode.class);
    // Base name of the resource bundle that holds the localised success and failure outcome
    // labels.
    private static final String BUNDLE = IotRegistrationNode.class.getName();

    /**
     * Name of the registration callback.
     */
    private static final String REGISTRATION_CALLBACK = "jwt-pop-registration";

    /**
     * Configuration for the node.
     */
    public interface Config {

        /**
         * Whether the node should verify the subject of the JWT.
         */
        @Attribute(order = 10)
        default boolean verifySubject() {
            // Passed straight to verifyWithX509Chain on every callback response.
            return true;
        }

        /**
         * Whether the node should create an identity for the thing if none exists.
         */
        @Attribute(order = 20)
        default boolean createIdentity() {
            // When false, a subject with no matching identity goes to the failure outcome.
            return false;
        }

        /**
         * Whether an existing thing can register multiple keys.
         */
        @Attribute(order = 30)
        default boolean allowKeyRotation() {
            // When false, storeConfirmationKey refuses a new key as soon as the identity holds any
            // key, so a thing can register only once.
            return false;
        }

        /**
         * Mapping between a claim and datastore attribute name.
         *
         * <p>When creating an identity, any claim in this mapping will be added with its
         * corresponding attribute name.
         *
         * <p>When updating an identity, unless attribute overwrite is allowed, the node will only update the
         * specified attributes in the identity when an attribute does not already have a value.
         */
        @Attribute(order = 40)
        Map<String, String> claimToAttributeMapping();

        /**
         * Whether to overwrite existing attribute values for an identity.
         */
        @Attribute(order = 50)
        default boolean allowAttributeOverwrite() {
            // Read by both update paths. When false, attributes that already exist on the identity
            // are removed from the update before it is written.
            return false;
        }

        /**
         * Regex to validate identity name for additional security. Allows to apply custom identity naming rules,
         * such as prohibiting the "@" (at) sign.
         */
        @Attribute(order = 999, hiddenFromConfigUi = true)
        default String nameValidationRegex() {
            // validateName rejects names that match this pattern, so it describes forbidden names
            // rather than allowed ones. It is only applied when creating an identity through AM.
            return ".*[\\*\\(\\)&!].*";
        }
    }

    private final Config config;
    // Its global enabled flag chooses between the IDM and AM paths for both creation and update.
    private final IdmIntegrationConfig idmConfig;
    private final IdmIntegrationService idmIntegrationService;
    private final IdServices idServices;

    /**
     * Create the node.
     *
     * @param realm                   The realm the node is in.
     * @param config                  The node configuration.
     * @param coreWrapper             Wrapper for core token services.
     * @param identityUtils           Utilities for identity management.
     * @param verifierFactory         Factory for creating a JWT PoP verifier.
     * @param idmConfig               Configuration for integrating with IDM.
     * @param idmIntegrationService   Service for accessing identity data through IDM.
     * @param idServices              Services for creating identities in AM.
     */
    @Inject
    public IotRegistrationNode(@Assisted Realm realm, @Assisted Config config,
                               CoreWrapper coreWrapper, IdentityUtils identityUtils,
                               JwtProofOfPossessionVerifier.Factory verifierFactory,
                               IdmIntegrationConfig idmConfig,
                               IdmIntegrationService idmIntegrationService,
                               IdServices idServices) {
        // Hands the registration callback name to the base class along with the shared services.
        super(realm, coreWrapper, identityUtils, verifierFactory, REGISTRATION_CALLBACK);
        this.config = config;
        this.idmConfig = idmConfig;
        this.idmIntegrationService = idmIntegrationService;
        this.idServices = idServices;
    }

    /**
     * Process a JWT PoP callback response.
     *
     * @param context The tree context.
     * @return The success action, or the failure action if registration fails.
     */
    @Override
    Action processCallbackResponse(TreeContext context) {
        try {
            // A verification failure throws and ends at the catch below as the failure outcome.
            VerifiedClaimSet verifiedClaims = jwtVerifier(context).verifyWithX509Chain(config.verifySubject());
            String subject = verifiedClaims.getSubject();
            // A null result means the subject has no identity in this realm.
            AMIdentity identity = coreWrapper.getIdentity(subject, realm);

            boolean useIdm = idmConfig.global().enabled();
            boolean identityExists = identity != null;
            // A missing identity is only acceptable when creation is enabled.
            if (!identityExists && !config.createIdentity()) {
                logger.error("no identity found for thing `{}`", subject);
                return failureAction();
            }
            // Existing inactive identities are refused, not reactivated.
            if (identityExists && !identity.isActive()) {
                logger.error("identity for thing `{}` is not active", subject);
                return failureAction();
            }
            if (!identityExists) {
                // Only newly created identities are switched to active here.
                identity = useIdm ? createWithIdm(verifiedClaims, context) : createWithAm(verifiedClaims);
                identity.setActiveStatus(true);
            } else if (useIdm) {
                updateWithIdm(verifiedClaims, context);
            } else {
                updateWithAM(verifiedClaims, identity);
            }
            // Runs after the create or update, so if the key is rejected (duplicate key ID or
            // rotation disallowed), the attribute changes made above stay in place.
            storeConfirmationKey(verifiedClaims, identity);
            return successAction(verifiedClaims.getConfirmationJwk(), verifiedClaims, context);
        } catch (Exception e) {
            logger.error("thing registration failed", e);
            return failureAction();
        }
    }

    private AMIdentity createWithAm(VerifiedClaimSet claims) throws NodeProcessException {
        Map<String, Set<String>> newThingAttrs = collectAttributesForAM(claims);
        // Added after the mapped claims, so it overrides any claim mapped to the same attribute
        // name.
        newThingAttrs.put(Thing.THING_TYPE, Collections.singleton(claims.getThingType().name()));

        String subject = claims.getSubject();
        // The name is checked against the configured regex only on this AM creation path.
        validateName(subject);

        try {
            // Creates a USER-type identity under the admin token in this realm's DN, skipping
            // attribute validation.
            return idServices.createWithoutValidatingAttributes(coreWrapper.getAdminToken(), IdType.USER, subject,
                    newThingAttrs, realm.asDN());
        } catch (IdRepoException | SSOException e) {
            throw new NodeProcessException("Failed to create identity with AM for " + subject, e);
        }
    }

    private AMIdentity createWithIdm(VerifiedClaimSet claims, TreeContext context) throws NodeProcessException {
        JsonValue thingObject = collectAttributesForIdm(claims);
        JsonValue schema = getIdentityResourceSchema(context);
        // Every name in the schema's required list must be a key of the mapped object. For
        // example, if required is [userName, sn] and only userName is mapped, creation fails
        // before IDM is called.
        if (!thingObject.keys().containsAll(schema.get("required").asList(String.class))) {
            throw new NodeProcessException("Creation object does not have all required fields");
        }
        try {
            idmIntegrationService.createObject(realm, context.request.locales, context.identityResource, thingObject);
            // The identity is read back through AM so the caller can activate it and store the key
            // on it.
            return coreWrapper.getIdentity(claims.getSubject(), realm);
        } catch (ResourceException e) {
            throw new NodeProcessException("Failed to create identity with IDM for " + claims.getSubject(), e);
        }
    }

    private JsonValue getIdentityResourceSchema(TreeContext context)
            throws NodeProcessException {
        try {
            return idmIntegrationService.getSchema(realm, context.request.locales, context.identityResource);
        } catch (ResourceException e) {
            throw new NodeProcessException(
                    "Failed to retrieve identity resource schema for " + context.identityResource, e);
        }
    }

    private void updateWithAM(VerifiedClaimSet claims, AMIdentity identity)
            throws NodeProcessException, ResourceException {
        Thing thing = Thing.get(identity);

        try {
            Map<String, Set<String>> thingAttrs = collectAttributesForAM(claims);

            if (!config.allowAttributeOverwrite()) {
                // Drops the names that findMatchingAttributeNames reports for this identity, so
                // those attributes keep their stored values.
                thingAttrs.keySet().removeAll(thing.findMatchingAttributeNames(thingAttrs.keySet()));
            }

            thing.storeAttributes(thingAttrs);
        } catch (IdRepoException | SSOException e) {
            throw new NodeProcessException("Failed to update attributes for identity " + thing.getName(), e);
        }
    }

    private void updateWithIdm(VerifiedClaimSet claims, TreeContext context)
            throws NodeProcessException {
        // The managed object is found by the property the sub claim maps to, so without that
        // mapping there is nothing to search on.
        String identityAttribute = config.claimToAttributeMapping().get(JwtClaimsSetKey.SUB.value());
        if (Strings.isNullOrEmpty(identityAttribute)) {
            throw new NodeProcessException("JWT 'sub' claim must be mapped to a managed object property");
        }
        String subject = claims.getSubject();
        JsonValue managedObject;
        try {
            // Reads the object whose mapped property equals the subject, requesting all fields.
            managedObject = idmIntegrationService.getObject(realm, context.request.locales, context.identityResource,
                    identityAttribute, subject, "*");
        } catch (ResourceException e) {
            throw new NodeProcessException("Failed to read identity from IDM for " + subject, e);
        }
        Map<String, Object> thingObject = collectAttributesForIdm(claims).asMap();
        if (!config.allowAttributeOverwrite()) {
            // Removes every mapped key the object already has. For example, with existing keys
            // {_id, userName} and mapped {userName, description}, only description is patched.
            managedObject.keys().forEach(thingObject::remove);
        }
        // Avoids a patch request when nothing is left to change.
        if (thingObject.isEmpty()) {
            return;
        }
        try {
            // The patch is addressed by the managed object's _id, not by the subject.
            String objectId = managedObject.get("_id").asString();
            idmIntegrationService.patchObject(realm, context.request.locales, context.identityResource, objectId,
                    thingObject, null);
        } catch (ResourceException e) {
            throw new NodeProcessException("Failed to update identity with IDM for " + claims.getSubject(), e);
        }
    }

    private void storeConfirmationKey(VerifiedClaimSet claims, AMIdentity identity)
            throws NodeProcessException, ResourceException {
        String keyId = claims.getConfirmationJwk().getKeyId();
        Thing thing = Thing.get(identity);

        JWKSet thingKeys = thing.getKeys();
        // A key ID that is already stored is refused even when rotation is allowed.
        if (thingKeys.findJwk(keyId) != null) {
            logger.debug("confirmation key '{}' already registered for thing '{}'", keyId, thing.getName());
            throw new NodeProcessException("Thing already registered");
        }

        List<JWK> keys = thingKeys.getJWKsAsList();
        // For example, if the stored keys are [k1], a new key k2 is refused unless rotation is
        // allowed; with rotation allowed, the set stored is [k1, k2].
        if (!keys.isEmpty() && !config.allowKeyRotation()) {
            logger.debug("key rotation not allowed and thing '{}' already contains confirmation key", thing.getName());
            throw new NodeProcessException("Thing already contains a confirmation key");
        }

        keys.add(claims.getConfirmationJwk());

        try {
            // The whole key set is rewritten as a single JSON string value in the keys attribute.
            thing.storeAttributes(Collections.singletonMap(Thing.THING_KEYS,
                    Collections.singleton(new JWKSet(keys).toJsonString())));
        } catch (IdRepoException | SSOException e) {
            throw new NodeProcessException("Failed to update confirmation key for identity " + thing.getName(), e);
        }
    }

    // returns a set of all configured identity data attributes from JWT claims
    private Map<String, Set<String>> collectAttributesForAM(VerifiedClaimSet claims) {
        Map<String, Set<String>> thingAttrs = new HashMap<>();
        config.claimToAttributeMapping().forEach((claimName, attrName) -> {
            JsonValue claimValue = claims.get(claimName);
            // Skips claims with no usable value and mappings with an empty attribute name. If two
            // claims map to one attribute, the last one iterated wins.
            if (validClaimValue(claimValue) && !Strings.isNullOrEmpty(attrName)) {
                thingAttrs.put(attrName, claimToSet(claimValue));
            }
        });
        return thingAttrs;
    }

    // returns a json object of all configured identity data attributes from JWT claims
    private JsonValue collectAttributesForIdm(VerifiedClaimSet claims) {
        // Unlike the AM path, claim values keep their JSON types here instead of being turned into
        // strings.
        JsonValue thingObject = json(object());
        config.claimToAttributeMapping().forEach((claimName, attrName) -> {
            JsonValue claimValue = claims.get(claimName);
            if (validClaimValue(claimValue) && !Strings.isNullOrEmpty(attrName)) {
                thingObject.put(attrName, claimValue);
            }
        });
        return thingObject;
    }

    // Scalars become one-element string sets: 42 becomes {"42"} and true becomes {"true"}. Arrays
    // become sets of their elements, so ["a","a","b"] becomes {"a","b"}. Objects become a single
    // value holding their string form.
    private Set<String> claimToSet(JsonValue claim) {
        if (claim.isString()) {
            return Collections.singleton(claim.asString());
        }
        if (claim.isBoolean()) {
            return Collections.singleton(claim.asBoolean().toString());
        }
        if (claim.isNumber()) {
            return Collections.singleton(claim.asNumber().toString());
        }
        if (claim.isCollection()) {
            return new HashSet<>(claim.asCollection(String.class));
        }
        if (claim.isList()) {
            return new HashSet<>(claim.asList(String.class));
        }
        if (claim.isMap()) {
            return Collections.singleton(claim.toString());
        }
        throw new JsonValueException(claim, "unsupported json type");
    }

    // Booleans and numbers are always usable, including false and 0. Null values, blank strings
    // and empty arrays or objects are rejected.
    private boolean validClaimValue(JsonValue value) {
        if (value.isNull()) {
            return false;
        }
        if (value.isBoolean() || value.isNumber()) {
            return true;
        }
        if (value.isString()) {
            return !value.asString().isBlank();
        }
        if (value.isCollection()) {
            return !value.asCollection().isEmpty();
        }
        if (value.isList()) {
            return !value.asList().isEmpty();
        }
        if (value.isMap()) {
            return !value.asMap().isEmpty();
        }
        logger.debug("unsupported json type {}", value);
        return false;
    }

    private void validateName(String name) throws NodeProcessException {
        if (Strings.isNullOrEmpty(name)) {
            throw new NodeProcessException("Thing name must have a value");
        }
        // Validate the name, with a default regex of rejecting any names that contain wildcards or special characters
        String regex = config.nameValidationRegex();
        // matches tests the whole name, and the default pattern has .* on both sides, so any
        // occurrence of a listed character counts. For example, "sensor*1" is rejected and
        // "sensor-1" passes.
        if (name.matches(regex)) {
            throw new NodeProcessException("Invalid name: " + name + "; must not match regular expression: " + regex);
        }
    }

    /**
     * Provides the outcome to register the thing.
     */
    public static class RegistrationOutcomeProvider implements OutcomeProvider {
        /**
         * Returns the success and failure outcomes.
         */
        @Override
        public List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes) {
            // Loads the labels for the caller's preferred locale through the provider's own class
            // loader.
            ResourceBundle bundle = locales.getBundleInPreferredLocale(BUNDLE, getClass().getClassLoader());
            return List.of(
                    new Outcome(SUCCESS_OUTCOME, bundle.getString("success")),
                    new Outcome(FAILURE_OUTCOME, bundle.getString("failure")));
        }
    }

}
