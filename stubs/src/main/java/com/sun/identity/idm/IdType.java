// Stand-in for the server's identity types.
package com.sun.identity.idm;

/** The types of identity. */
public enum IdType {
    /** A user, or a thing. */
    USER,
    /** An agent, such as an OAuth 2.0 client. */
    AGENT;

    /** @return the type's name in a universal id. */
    public String getName() {
        return name().toLowerCase();
    }
}
