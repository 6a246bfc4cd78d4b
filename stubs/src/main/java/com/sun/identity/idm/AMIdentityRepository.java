// Stand-in for the server's identity repository of a realm.
package com.sun.identity.idm;

import com.iplanet.sso.SSOException;

import java.util.Map;
import java.util.Set;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** The identities of a realm. */
public final class AMIdentityRepository {

    private final Identities identities;
    private final Realm realm;

    /** Creates the repository. */
    public AMIdentityRepository(Identities identities, Realm realm) {
        this.identities = identities;
        this.realm = realm;
    }

    /** Creates an identity in the realm. */
    public AMIdentity createIdentity(IdType type, String name, Map<String, Set<String>> attributes)
            throws IdRepoException, SSOException {
        return identities.create(name, type, realm, attributes);
    }
}
