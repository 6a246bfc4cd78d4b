// Stand-in for the server's context of a request's realm.
package org.braledex.openam.rest;

import org.braledex.openam.core.realms.Realm;
import org.braledex.services.context.Context;

/** The realm a request is for. */
public final class RealmContext extends Context {

    private final Realm realm;

    /** Creates the context. */
    public RealmContext(Context parent, Realm realm) {
        super(parent);
        this.realm = realm;
    }

    /** @return the realm. */
    public Realm getRealm() {
        return realm;
    }
}
