// Stand-in for the maker's Base64 codec, handed on to the JDK's.
package org.braledex.util.encode;

/** Standard Base64. */
public final class Base64 {

    private Base64() {
    }

    /** @return the bytes of Base64 text; line breaks are ignored. */
    public static byte[] decode(String encoded) {
        return java.util.Base64.getMimeDecoder().decode(encoded);
    }
}
