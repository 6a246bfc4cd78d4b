// Stand-in for the server's session exception.
package com.iplanet.sso;

/** A session could not be used. */
public class SSOException extends Exception {
}
