// Stand-in for the server's session token.
package com.iplanet.sso;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A session: its id and properties, such as {@code sun.am.UniversalIdentifier}. */
public final class SSOToken {

    private final String tokenId;
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    /** Creates a session. */
    public SSOToken(String tokenId, String universalId) {
        this.tokenId = tokenId;
        properties.put("sun.am.UniversalIdentifier", universalId);
    }

    /** @return the session's id. */
    public String getTokenID() {
        return tokenId;
    }

    /** Gets a property. */
    public String getProperty(String name) throws SSOException {
        return properties.get(name);
    }

    /** Sets a property. */
    public void setProperty(String name, String value) {
        properties.put(name, value);
    }
}
