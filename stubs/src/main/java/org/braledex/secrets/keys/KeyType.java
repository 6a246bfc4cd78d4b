// Stand-in for the secrets library's key types.
package org.braledex.secrets.keys;

/** The types of key. */
public enum KeyType {
    /** A symmetric secret key. */
    SECRET
}
