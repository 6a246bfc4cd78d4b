// Stand-in for the server's identity reference that can be stored as a string.
package com.sun.identity.idm;

import org.braledex.guice.core.InjectorHolder;

import stubs.Identities;

/** An identity reference, stored as its universal id. */
public final class CompoundIdentity {

    private final String universalId;

    private CompoundIdentity(String universalId) {
        this.universalId = universalId;
    }

    /** @return the reference to the identity. */
    public static CompoundIdentity fromAMIdentity(AMIdentity identity) {
        return new CompoundIdentity(identity.getUniversalId());
    }

    /** @return the reference that {@link #asCompoundIdentity} gave. */
    public static CompoundIdentity getCompoundIdentity(String compoundIdentity, String realm) {
        return new CompoundIdentity(compoundIdentity);
    }

    /** @return the reference as a string. */
    public String asCompoundIdentity() {
        return universalId;
    }

    /** @return the identity referred to, or null if there is none. */
    public AMIdentity asAMIdentity(String realm) {
        try {
            AMIdentity identity = InjectorHolder.getInstance(Identities.class).get(universalId);
            return identity.isExists() ? identity : null;
        } catch (Exception e) {
            return null;
        }
    }
}
