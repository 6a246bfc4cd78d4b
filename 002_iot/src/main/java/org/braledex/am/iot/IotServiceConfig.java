package org.braledex.am.iot;

import java.util.Optional;
import java.util.Set;

import org.braledex.am.config.RealmConfiguration;
import org.braledex.am.config.ServiceComponentConfig;
import org.braledex.openam.annotations.sm.Attribute;
import org.braledex.openam.annotations.sm.Config;

/**
 * Interface for the IotService configuration.
 */
@Config(scope = Config.Scope.SERVICE,
        name = "IotService",
        i18nFile = "IotService",
        descriptionKey = "service-description",
        resourceName = "iot")
public interface IotServiceConfig extends ServiceComponentConfig,
        RealmConfiguration<IotServiceConfig.RealmConfig> {

    /**
     * Configuration interface for realm specific configurations.
     */
    @Config(scope = Config.Scope.REALM)
    interface RealmConfig {

        /**
         * Flag field that indicates whether this realm should create an OAuth2 client.
         */
        @Attribute(order = 10, requiredValue = true)
        default boolean createOAuthClient() {
            // The flag and name below only take effect when the realm configuration changes, and
            // an agent whose name already exists is not touched.
            return false;
        }

        /**
         * The name to set for the OAuth2 client, if created.
         */
        @Attribute(order = 20, requiredValue = true)
        default String oauthClientName() {
            return "braledex-iot-oauth2-client";
        }

        /**
         * Flag field that indicates whether this realm should create an OAuth2 JWT issuer.
         */
        @Attribute(order = 30, requiredValue = true)
        default boolean createOAuthJwtIssuer() {
            // A created issuer gets the fixed issuer value "braledex-iot-service".
            return false;
        }

        /**
         * The name to set for the OAuth2 JWT issuer, if created.
         */
        @Attribute(order = 40, requiredValue = true)
        default String oauthJwtIssuerName() {
            return "braledex-iot-jwt-issuer";
        }

        /**
         * The attribute to use for the OAuth subject, if any.
         */
        @Attribute(order = 45)
        default Optional<String> oauthSubjectAttribute() {
            // Empty means no subject attribute is configured.
            return Optional.empty();
        }

        /**
         * Set of identity attributes that are allowed to be shared.
         */
        @Attribute(order = 50)
        default Set<String> attributeAllowlist() {
            // Only "thingConfig" may be shared unless the allowlist is changed.
            return Set.of("thingConfig");
        }
    }
}
