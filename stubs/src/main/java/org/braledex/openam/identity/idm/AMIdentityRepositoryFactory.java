// Stand-in for the server's factory of a realm's identity repository.
package org.braledex.openam.identity.idm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentityRepository;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** Creates a realm's identity repository. */
public class AMIdentityRepositoryFactory {

    private final Identities identities;

    @Inject
    AMIdentityRepositoryFactory(Identities identities) {
        this.identities = identities;
    }

    /** @return the realm's identity repository. */
    public AMIdentityRepository create(String realm, SSOToken token) {
        return new AMIdentityRepository(identities, Realm.of(realm));
    }
}
