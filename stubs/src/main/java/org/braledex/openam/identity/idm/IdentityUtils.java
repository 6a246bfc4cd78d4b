// Stand-in for the server's identity utilities, over the stand-in store stubs.Identities.
package org.braledex.openam.identity.idm;

import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdType;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** Identity utilities. */
public class IdentityUtils {

    private final Identities identities;

    @Inject
    IdentityUtils(Identities identities) {
        this.identities = identities;
    }

    /** @return the identity, which may not exist. */
    public AMIdentity getAmIdentity(SSOToken token, String name, IdType type, String realm) {
        return identities.get(name, type, Realm.of(realm));
    }

    /** @return the universal id of the identity. */
    public String getUniversalId(String name, String realm, IdType type) {
        return Identities.universalId(name, type, Realm.of(realm));
    }
}
