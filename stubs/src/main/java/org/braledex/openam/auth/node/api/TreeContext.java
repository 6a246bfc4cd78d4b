// Stand-in for the server's state of a tree passed to a node.
package org.braledex.openam.auth.node.api;

import java.util.List;
import java.util.Optional;

import javax.security.auth.callback.Callback;

import org.braledex.json.JsonValue;
import org.braledex.util.i18n.PreferredLocales;

/**
 * The tree's state and the client's answers, for a node's step. A node's changes to the states take effect only
 * through its action.
 */
public final class TreeContext {

    /** State kept for the whole tree. */
    public final JsonValue sharedState;
    /** State kept until the client is next asked. */
    public final JsonValue transientState;
    /** The client's request. */
    public final ExternalRequestContext request;
    /** The IDM resource of the tree's identities, such as {@code managed/thing}. */
    public final String identityResource;
    private final List<Callback> callbacks;

    /** Creates the context. */
    public TreeContext(JsonValue sharedState, JsonValue transientState, ExternalRequestContext request,
            String identityResource, List<Callback> callbacks) {
        this.sharedState = sharedState;
        this.transientState = transientState;
        this.request = request;
        this.identityResource = identityResource;
        this.callbacks = callbacks;
    }

    /** @return the first answered callback of the type, if any. */
    public <T extends Callback> Optional<T> getCallback(Class<T> type) {
        return callbacks.stream().filter(type::isInstance).map(type::cast).findFirst();
    }

    /** @return the state of the key, from the transient state then the shared state, or null if neither has it. */
    public JsonValue getState(String key) {
        if (transientState.isDefined(key)) {
            return transientState.get(key);
        }
        return sharedState.isDefined(key) ? sharedState.get(key) : null;
    }

    /** The client's request. */
    public static final class ExternalRequestContext {

        /** The client's preferred locales. */
        public final PreferredLocales locales;

        /** Creates the request. */
        public ExternalRequestContext(PreferredLocales locales) {
            this.locales = locales;
        }
    }
}
