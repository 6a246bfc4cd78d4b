// Stand-in for the secrets library's exception for a secret that is not there.
package org.braledex.secrets;

/** No secret is mapped, or none matches. */
public class NoSuchSecretException extends Exception {

    /** Creates the exception. */
    public NoSuchSecretException(String message) {
        super(message);
    }
}
