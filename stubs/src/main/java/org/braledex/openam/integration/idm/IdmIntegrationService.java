// Stand-in for the server's IDM client: the managed objects are the realm's users in the stand-in store.
package org.braledex.openam.integration.idm;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.i18n.PreferredLocales;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.Identities;
import stubs.Settings;

/**
 * Reads and writes IDM managed objects. An object is a user of the realm: {@code userName} is its name, {@code _id} a
 * generated id, and each other property an attribute. Schemas come from the settings' {@code idm.schemas}.
 */
public class IdmIntegrationService {

    private static final Logger logger = LoggerFactory.getLogger(IdmIntegrationService.class);
    private static final String USER_NAME = "userName";
    private static final String ID = "_id";

    private final Identities identities;
    private final Settings settings;

    @Inject
    IdmIntegrationService(Identities identities, Settings settings) {
        this.identities = identities;
        this.settings = settings;
    }

    /** Gets a resource's schema. */
    public JsonValue getSchema(Realm realm, PreferredLocales locales, String resource) throws ResourceException {
        // Schemas are read from the settings' idm.schemas here, where the server's client fetches
        // them from IDM; a resource with no entry gives a 404.
        JsonValue schema = settings.get("idm").get("schemas").get(resource);
        if (schema.isNull()) {
            throw ResourceException.newResourceException(404, "no schema for " + resource);
        }
        return schema;
    }

    /** Creates an object. */
    public JsonValue createObject(Realm realm, PreferredLocales locales, String resource, JsonValue object)
            throws ResourceException {
        if (!object.get(USER_NAME).isString()) {
            throw new BadRequestException("userName is required");
        }
        Map<String, Set<String>> attributes = attributes(object.asMap());
        attributes.remove(USER_NAME);
        attributes.put(ID, Set.of(UUID.randomUUID().toString()));
        try {
            logger.info("IDM: creating {} {} with {}", resource, object.get(USER_NAME).asString(), attributes.keySet());
            return toObject(identities.create(object.get(USER_NAME).asString(), IdType.USER, realm, attributes));
        } catch (IdRepoException e) {
            throw ResourceException.newResourceException(409, e.getMessage(), e);
        }
    }

    /** Gets the object whose property has the value. */
    public JsonValue getObject(Realm realm, PreferredLocales locales, String resource, String property, String value,
            String fields) throws ResourceException {
        // Queries scan the realm's users in the in-memory store and match strings without regard
        // to case, where the server's client sends the query to IDM.
        for (AMIdentity identity : identities.list(IdType.USER, realm)) {
            JsonValue object = toObject(identity);
            JsonValue actual = object.get(property);
            if (actual.isString() ? actual.asString().equalsIgnoreCase(value)
                    : actual.isList() && actual.asList().contains(value)) {
                return object;
            }
        }
        throw ResourceException.newResourceException(404, "no " + resource + " with " + property + " " + value);
    }

    /** Sets properties of the object with the id. */
    public void patchObject(Realm realm, PreferredLocales locales, String resource, String id,
            Map<String, Object> properties, String fields) throws ResourceException {
        String name = getObject(realm, locales, resource, ID, id, null).get(USER_NAME).asString();
        AMIdentity identity = identities.get(name, IdType.USER, realm);
        try {
            identity.setAttributes(attributes(properties));
            identity.store();
        } catch (Exception e) {
            throw ResourceException.newResourceException(500, e.getMessage(), e);
        }
    }

    private static Map<String, Set<String>> attributes(Map<String, Object> properties) {
        Map<String, Set<String>> attributes = new HashMap<>();
        properties.forEach((name, value) -> {
            JsonValue json = new JsonValue(value);
            attributes.put(name, json.isList() ? json.asList().stream().map(String::valueOf).collect(Collectors.toSet())
                    : Set.of(json.isString() ? json.asString() : json.toString()));
        });
        return attributes;
    }

    private static JsonValue toObject(AMIdentity identity) throws ResourceException {
        Map<String, Object> object = new LinkedHashMap<>();
        try {
            identity.getAttributes().forEach((name, values) -> object.put(name,
                    values.size() == 1 ? values.iterator().next() : List.copyOf(values)));
        } catch (Exception e) {
            throw ResourceException.newResourceException(500, e.getMessage(), e);
        }
        object.remove("userpassword");
        object.put(USER_NAME, identity.getName());
        return new JsonValue(object);
    }
}
