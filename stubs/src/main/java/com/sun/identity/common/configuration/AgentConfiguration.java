// Stand-in for the server's agent configuration defaults.
package com.sun.identity.common.configuration;

import com.sun.identity.sm.SMSException;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** The default attributes of each agent type. */
public final class AgentConfiguration {

    private static final Map<String, Map<String, Set<String>>> DEFAULTS = Map.of(
            "OAuth2Client", Map.of("com.braledex.openam.oauth2provider.clientType", Set.of("Confidential")),
            "TrustedJwtIssuer", Map.of());

    private AgentConfiguration() {
    }

    /** Gets the default attributes of an agent type. */
    public static Map<String, Set<String>> getDefaultValues(String agentType, boolean resolve) throws SMSException {
        return new HashMap<>(DEFAULTS.get(agentType));
    }
}
