// Stand-in for the server's identity, kept by the stand-in store stubs.Identities.
package com.sun.identity.idm;

import com.iplanet.sso.SSOException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** An identity: a user, a thing or an agent. {@link #setAttributes} then {@link #store} saves attributes. */
public final class AMIdentity {

    private static final String STATUS = "inetuserstatus";

    private final Identities identities;
    private final String name;
    private final IdType type;
    private final Realm realm;
    private final Map<String, Set<String>> changes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** Creates a handle on an identity, which may not exist. */
    public AMIdentity(Identities identities, String name, IdType type, Realm realm) {
        this.identities = identities;
        this.name = name;
        this.type = type;
        this.realm = realm;
    }

    /** @return the name. */
    public String getName() {
        return name;
    }

    /** @return the universal id, naming name, type and realm. */
    public String getUniversalId() {
        return Identities.universalId(name, type, realm);
    }

    /** Tells whether the identity exists. */
    public boolean isExists() throws IdRepoException, SSOException {
        return identities.record(getUniversalId()) != null;
    }

    /** Tells whether the identity is active: its {@code inetuserstatus} is not {@code Inactive}. */
    public boolean isActive() throws IdRepoException, SSOException {
        return !"Inactive".equalsIgnoreCase(getAttribute(STATUS).stream().findFirst().orElse(""));
    }

    /** Sets whether the identity is active, at once. */
    public void setActiveStatus(boolean active) throws IdRepoException, SSOException {
        stored().put(STATUS, Set.of(active ? "Active" : "Inactive"));
    }

    /** Gets all attributes. */
    public Map<String, Set<String>> getAttributes() throws IdRepoException, SSOException {
        Map<String, Set<String>> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        copy.putAll(stored());
        return copy;
    }

    /** Gets the named attributes that the identity has. */
    public Map<String, Set<String>> getAttributes(Set<String> names) throws IdRepoException, SSOException {
        Map<String, Set<String>> attributes = getAttributes();
        attributes.keySet().retainAll(names);
        return attributes;
    }

    /** Gets an attribute's values. */
    public Set<String> getAttribute(String attributeName) throws IdRepoException, SSOException {
        return stored().getOrDefault(attributeName, Set.of());
    }

    /** Sets attributes, to be saved by {@link #store}. */
    public void setAttributes(Map<String, Set<String>> attributes) throws IdRepoException, SSOException {
        changes.putAll(attributes);
    }

    /** Saves the attributes set. */
    public void store() throws IdRepoException, SSOException {
        stored().putAll(changes);
        changes.clear();
    }

    private Map<String, Set<String>> stored() throws IdRepoException {
        Map<String, Set<String>> record = identities.record(getUniversalId());
        if (record == null) {
            throw new IdRepoException("identity does not exist: " + name);
        }
        return record;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AMIdentity
                && ((AMIdentity) other).getUniversalId().equalsIgnoreCase(getUniversalId());
    }

    @Override
    public int hashCode() {
        return getUniversalId().toLowerCase().hashCode();
    }
}
