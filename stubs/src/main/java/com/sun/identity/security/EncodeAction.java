// Stand-in for the server's action that encodes a stored password; reversible here.
package com.sun.identity.security;

import java.nio.charset.StandardCharsets;
import java.security.PrivilegedAction;
import java.util.Base64;

/** Encodes a password for storing. */
public final class EncodeAction implements PrivilegedAction<String> {

    private final String value;

    /** Creates the action. */
    public EncodeAction(String value) {
        this.value = value;
    }

    @Override
    public String run() {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /** @return the plain password of an encoded one. */
    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
