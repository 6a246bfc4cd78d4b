package org.braledex.am.iot;

import com.iplanet.sso.SSOException;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.braledex.json.jose.jwk.JWKSet;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.utils.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a thing from the perspective of AM.
 */
final class Thing {

    private static final Logger logger = LoggerFactory.getLogger(Thing.class);

    static final String THING_TYPE = "thingType";
    static final String THING_KEYS = "thingKeys";
    static final String THING_OAUTH2_CLIENT_NAME = "thingOAuth2ClientName";
    static final String THING_CONFIG = "thingConfig";
    static final String THING_PROPERTIES = "thingProperties";

    private final AMIdentity thingIdentity;

    /**
     * Represents a list of acceptable thing types.
     */
    enum ThingType {
        /**
         * An IoT device.
         */
        DEVICE,
        /**
         * A service.
         */
        SERVICE,
        /**
         * A gateway.
         */
        GATEWAY;

        /**
         * Matching ignores case, so "device" gives DEVICE. Null or unrecognised names give empty
         * rather than throwing.
         */
        static Optional<ThingType> get(String typeName) {
            if (typeName == null) {
                return Optional.empty();
            }

            typeName = typeName.toUpperCase();

            try {
                return Optional.of(valueOf(typeName));
            } catch (IllegalArgumentException e) {
                return Optional.empty();
            }
        }
    }

    /**
     * Instances come only from get, which first requires a valid thing type.
     */
    private Thing(AMIdentity thingIdentity) {
        this.thingIdentity = thingIdentity;
    }

    /**
     * Gets this thing's cryptographic keys.
     *
     * @return JWT compatible JWK set representing this thing's keys
     */
    JWKSet getKeys() {
        String keys = getFirstAttributeValue(THING_KEYS);
        // A missing attribute gives an empty key set; a malformed value fails in JWKSet.parse.
        return keys == null ? new JWKSet() : JWKSet.parse(keys);
    }

    /**
     * Gets this thing's type name.
     *
     * @return the thing type name
     */
    String getTypeName() {
        return getFirstAttributeValue(THING_TYPE);
    }

    /**
     * Sets the given attributes and stores the identity.
     *
     * @param thingAttrs attributes to be set and saved
     * @throws IdRepoException if the repository operation fails
     * @throws SSOException if the SSO token is invalid
     */
    void storeAttributes(Map<String, Set<String>> thingAttrs) throws IdRepoException, SSOException {
        // Attributes are only set on the identity object here; store then persists them.
        thingIdentity.setAttributes(thingAttrs);

        thingIdentity.store();
    }

    /**
     * Returns the requested names that exist on the identity; a failed read yields an empty set.
     */
    Set<String> findMatchingAttributeNames(Set<String> names) {
        try {
            Set<String> attributeNames = thingIdentity.getAttributes().keySet();
            return names.stream().filter(attributeNames::contains).collect(Collectors.toSet());
        } catch (IdRepoException | SSOException e) {
            logger.error("failed to read attributes for '{}'", getName());
            return Collections.emptySet();
        }
    }

    /**
     * Gets this thing's name from the underlying identity.
     *
     * @return The thing's name.
     */
    String getName() {
        return thingIdentity.getName();
    }

    /**
     * Constructs the subject of the resulting access token on behalf of this thing.
     *
     * @param iotRealmConfig the realm config to use for subject mapping
     * @return the subject
     */
    String getSubject(IotServiceConfig.RealmConfig iotRealmConfig) {
        // With no realm config, or no subject attribute configured, the identity name is used.
        if (iotRealmConfig == null) {
            return getName();
        }

        Optional<String> subjectAttribute = iotRealmConfig.oauthSubjectAttribute();
        if (subjectAttribute.isEmpty()) {
            return getName();
        }

        // May be null when the configured attribute cannot be read.
        return getFirstAttributeValue(subjectAttribute.get());
    }

    private String getFirstAttributeValue(String attributeName) {
        try {
            return CollectionUtils.getFirstItem(thingIdentity.getAttribute(attributeName));
        } catch (IdRepoException | SSOException e) {
            logger.debug("failed to read attribute '{}' for '{}'", attributeName, getName());
            // Read failures give null, so callers cannot tell them apart from an absent attribute.
            return null;
        }
    }

    static Thing get(AMIdentity identity) throws ResourceException {
        Thing thing = new Thing(identity);
        // Rejects identities whose thingType is missing or not a known ThingType.
        ThingType.get(thing.getTypeName()).orElseThrow(() -> new BadRequestException("identity is not a thing"));
        return thing;
    }
}
