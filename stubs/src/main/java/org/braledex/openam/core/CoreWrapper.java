// Stand-in for the server's wrapper of its core services.
package org.braledex.openam.core;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.security.AdminTokenAction;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** Core services: the admin session and identity lookups. */
public class CoreWrapper {

    private final Identities identities;

    @Inject
    CoreWrapper(Identities identities) {
        this.identities = identities;
    }

    /** @return the server's admin session. */
    public SSOToken getAdminToken() {
        return AdminTokenAction.getInstance().run();
    }

    /** Gets an identity from its universal id. */
    public AMIdentity getIdentity(SSOToken token, String universalId) throws IdRepoException, SSOException {
        AMIdentity identity = identities.get(universalId);
        if (!identity.isExists()) {
            throw new IdRepoException("no identity " + universalId);
        }
        return identity;
    }

    /** @return the realm's user of that name, or null if there is none. */
    public AMIdentity getIdentity(String name, Realm realm) {
        return identities.find(name, IdType.USER, realm);
    }
}
