// Stand-in for the maker's Base64url codec, handed on to the JDK's.
package org.braledex.util.encode;

import java.util.Base64;

/** URL-safe Base64 without padding. */
public final class Base64url {

    private Base64url() {
    }

    /** @return the bytes as URL-safe Base64 text without padding. */
    public static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
