// Stand-in for the server's identity services.
package com.sun.identity.idm;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** Identity services. */
public class IdServices {

    private final Identities identities;

    @Inject
    IdServices(Identities identities) {
        this.identities = identities;
    }

    /** Creates an identity. */
    public AMIdentity createWithoutValidatingAttributes(SSOToken token, IdType type, String name,
            Map<String, Set<String>> attributes, String realm) throws IdRepoException, SSOException {
        return identities.create(name, type, Realm.of(realm), attributes);
    }
}
