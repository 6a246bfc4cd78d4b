// Stand-in for the server's action that gives its admin session.
package com.sun.identity.security;

import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.IdType;

import java.security.PrivilegedAction;

import org.braledex.openam.core.realms.Realm;

import stubs.Identities;

/** Gives the server's admin session. */
public final class AdminTokenAction implements PrivilegedAction<SSOToken> {

    private static final AdminTokenAction INSTANCE = new AdminTokenAction();
    private static final SSOToken ADMIN = new SSOToken("admin",
            Identities.universalId("amAdmin", IdType.USER, Realm.of("/")));

    private AdminTokenAction() {
    }

    /** @return the action. */
    public static AdminTokenAction getInstance() {
        return INSTANCE;
    }

    @Override
    public SSOToken run() {
        return ADMIN;
    }
}
