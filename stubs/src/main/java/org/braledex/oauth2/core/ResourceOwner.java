// Stand-in for the OAuth 2.0 library's resource owner.
package org.braledex.oauth2.core;

import com.sun.identity.idm.AMIdentity;

/** The owner of the resources a token gives access to. */
public final class ResourceOwner {

    private final AMIdentity identity;

    /** Creates the owner. */
    public ResourceOwner(AMIdentity identity) {
        this.identity = identity;
    }

    /** @return the owner's identity, or null. */
    public AMIdentity getIdentity() {
        return identity;
    }
}
