// Stand-in for the server's interface that lists a node's outcomes.
package org.braledex.openam.auth.node.api;

import java.util.List;

import org.braledex.json.JsonValue;
import org.braledex.util.i18n.PreferredLocales;

/** Lists the outcomes of a node. */
public interface OutcomeProvider {

    /** Lists the outcomes. */
    List<Outcome> getOutcomes(PreferredLocales locales, JsonValue nodeAttributes);

    /** An outcome of a node. */
    final class Outcome {

        /** The outcome's id. */
        public final String id;
        /** The outcome's display name. */
        public final String displayName;

        /** Creates the outcome. */
        public Outcome(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }
    }
}
