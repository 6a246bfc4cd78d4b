// Stand-in for the server's result of a tree node's step.
package org.braledex.openam.auth.node.api;

import java.util.List;

import javax.security.auth.callback.Callback;

import org.braledex.json.JsonValue;

/** What a tree does after a node's step: send callbacks to the client, or go to an outcome. */
public final class Action {

    private final List<Callback> callbacks;
    private final String outcome;
    private final JsonValue sharedState;
    private final JsonValue transientState;
    private final String universalId;

    private Action(ActionBuilder builder) {
        this.callbacks = builder.callbacks;
        this.outcome = builder.outcome;
        this.sharedState = builder.sharedState;
        this.transientState = builder.transientState;
        this.universalId = builder.universalId;
    }

    /** @return a builder of an action that sends the callbacks. */
    public static ActionBuilder send(Callback... callbacks) {
        return new ActionBuilder(List.of(callbacks), null);
    }

    /** @return a builder of an action that goes to the outcome. */
    public static ActionBuilder goTo(String outcome) {
        return new ActionBuilder(List.of(), outcome);
    }

    /** @return the callbacks to send, empty when going to an outcome. */
    public List<Callback> getCallbacks() {
        return callbacks;
    }

    /** @return the outcome, or null when sending callbacks. */
    public String getOutcome() {
        return outcome;
    }

    /** @return the tree's new shared state, or null to keep it. */
    public JsonValue getSharedState() {
        return sharedState;
    }

    /** @return the tree's new transient state, or null to keep it. */
    public JsonValue getTransientState() {
        return transientState;
    }

    /** @return the universal id of the identity the tree authenticated, or null. */
    public String getUniversalId() {
        return universalId;
    }

    /** Builds an action. */
    public static final class ActionBuilder {

        private final List<Callback> callbacks;
        private final String outcome;
        private JsonValue sharedState;
        private JsonValue transientState;
        private String universalId;

        private ActionBuilder(List<Callback> callbacks, String outcome) {
            this.callbacks = callbacks;
            this.outcome = outcome;
        }

        /** @return this builder, replacing the tree's shared state. */
        public ActionBuilder replaceSharedState(JsonValue state) {
            this.sharedState = state;
            return this;
        }

        /** @return this builder, replacing the tree's transient state. */
        public ActionBuilder replaceTransientState(JsonValue state) {
            this.transientState = state;
            return this;
        }

        /** @return this builder, naming the identity the tree authenticated. */
        public ActionBuilder withUniversalId(String id) {
            this.universalId = id;
            return this;
        }

        /** @return the action. */
        public Action build() {
            return new Action(this);
        }
    }
}
