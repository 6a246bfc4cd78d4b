// Stand-in for the server's marshalling of session restrictions.
package com.iplanet.dpro.session;

import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.openam.dpro.session.ProofOfPossessionTokenRestriction;

/** Marshals session restrictions as strings. */
public final class TokenRestrictionFactory {

    private TokenRestrictionFactory() {
    }

    /** Marshals a restriction. */
    public static String marshal(ProofOfPossessionTokenRestriction restriction) throws Exception {
        return new JsonValue(Map.of("type", "pop", "jwk", restriction.getKey().toJsonValue().getObject())).toString();
    }
}
