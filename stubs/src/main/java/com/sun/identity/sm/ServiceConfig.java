// Stand-in for the server's service configuration, kept in the stand-in settings.
package com.sun.identity.sm;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A configuration: its attributes and its named sub-configurations. The {@code schemaId} setting is its schema ID;
 * every other setting is a multi-valued attribute or, for a parent, a sub-configuration.
 */
public final class ServiceConfig {

    private static final Logger logger = LoggerFactory.getLogger(ServiceConfig.class);
    private static final String SCHEMA_ID = "schemaId";

    private final Realm realm;
    private final String name;
    private final JsonValue settings;

    ServiceConfig(Realm realm, String name, JsonValue settings) {
        this.realm = realm;
        this.name = name;
        this.settings = settings;
    }

    /** @return the names of the sub-configurations. */
    public Set<String> getSubConfigNames() {
        return new LinkedHashSet<>(settings.keys());
    }

    /** Gets a sub-configuration. */
    public ServiceConfig getSubConfig(String subConfigName) throws SMSException {
        if (!settings.get(subConfigName).isMap()) {
            throw new SMSException("no configuration " + subConfigName);
        }
        return new ServiceConfig(realm, subConfigName, settings.get(subConfigName));
    }

    /** @return the schema ID. */
    public String getSchemaID() {
        return settings.get(SCHEMA_ID).asString();
    }

    /** @return a mutable copy of the attributes. */
    public Map<String, Set<String>> getAttributes() {
        Map<String, Set<String>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        settings.keys().stream().filter(key -> !SCHEMA_ID.equals(key))
                .forEach(key -> attributes.put(key, new LinkedHashSet<>(settings.get(key).asList(String.class))));
        return attributes;
    }

    /** Sets attributes. */
    public void setAttributes(Map<String, Set<String>> attributes) throws SMSException {
        attributes.forEach((key, values) -> {
            Set<String> added = new LinkedHashSet<>(values);
            if (settings.isDefined(key)) {
                added.removeAll(new HashSet<>(settings.get(key).asList(String.class)));
            }
            settings.put(key, values.stream().toList());
            logger.info("Identity store {} in realm {}: {} now {}, added {}", name, realm, key, values, added);
        });
    }
}
