// Stand-in server's authentication trees, from the realms' trees settings.
package stubs;

import com.google.inject.Binder;
import com.google.inject.Injector;
import com.google.inject.assistedinject.Assisted;
import com.iplanet.sso.SSOToken;
import com.sun.identity.authentication.callbacks.HiddenValueCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.security.auth.callback.Callback;

import org.braledex.json.JsonValue;
import org.braledex.json.resource.ResourceException;
import org.braledex.openam.auth.node.api.Action;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.auth.node.api.NodeProcessException;
import org.braledex.openam.auth.node.api.OutcomeProvider;
import org.braledex.openam.auth.node.api.TreeContext;
import org.braledex.openam.core.realms.Realm;
import org.braledex.util.i18n.PreferredLocales;

/**
 * Runs authentication trees. A tree names its {@code start} node and its {@code nodes}: each a node class, its
 * configuration and where each outcome leads, to another node, {@code SUCCESS} or {@code FAILURE}.
 */
@Singleton
public final class Trees {

    private static final PreferredLocales LOCALES = new PreferredLocales(List.of());

    private final Injector injector;
    private final Settings settings;
    private final Sessions sessions;
    private final Map<String, Class<? extends Node>> nodeTypes = new HashMap<>();
    private final Map<String, Flow> flows = new ConcurrentHashMap<>();

    @Inject
    Trees(Injector injector, Settings settings, Sessions sessions) {
        this.injector = injector;
        this.settings = settings;
        this.sessions = sessions;
    }

    /** Registers the node classes that trees may name, then checks every tree's outcomes against them. */
    @SafeVarargs
    public final void register(Class<? extends Node>... types) {
        for (Class<? extends Node> type : types) {
            nodeTypes.put(type.getName(), type);
        }
        settings.realms().forEach((realm, realmSettings) -> realmSettings.get("trees").keys().forEach(tree -> {
            JsonValue nodes = realmSettings.get("trees").get(tree).get("nodes");
            for (String id : nodes.keys()) {
                Set<String> outcomes = outcomes(nodeType(nodes.get(id)), nodes.get(id).get("config"));
                if (!outcomes.equals(nodes.get(id).get("outcomes").keys())) {
                    throw new IllegalStateException("Tree " + tree + " in realm " + realm + ": node " + id
                            + " must map the outcomes " + outcomes);
                }
            }
        }));
    }

    private static Set<String> outcomes(Class<? extends Node> type, JsonValue config) {
        try {
            OutcomeProvider provider = type.getAnnotation(Node.Metadata.class).outcomeProvider()
                    .getDeclaredConstructor().newInstance();
            return provider.getOutcomes(LOCALES, config).stream().map(outcome -> outcome.id)
                    .collect(Collectors.toSet());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot list the outcomes of " + type.getName(), e);
        }
    }

    private Class<? extends Node> nodeType(JsonValue node) {
        Class<? extends Node> type = nodeTypes.get(node.get("type").asString());
        if (type == null) {
            throw new IllegalStateException("Unknown node type " + node.get("type").asString());
        }
        return type;
    }

    /** Runs the named tree until it sends callbacks or ends. */
    public JsonValue authenticate(Realm realm, String treeName, JsonValue body)
            throws ResourceException, NodeProcessException {
        JsonValue tree = settings.realm(realm).get("trees").get(String.valueOf(treeName));
        if (tree.isNull()) {
            throw ResourceException.newResourceException(404, "no tree " + treeName);
        }
        Flow flow;
        if (body.isDefined("authId")) {
            flow = flows.remove(body.get("authId").asString());
            if (flow == null || !flow.tree.equals(treeName)) {
                return null;
            }
            List<Object> answers = body.get("callbacks").isList() ? body.get("callbacks").asList() : List.of();
            // Only hidden value callbacks are taken back, one value each and matched by position
            // in the answers list, and any other callback type fails the cast; the real tree
            // engine handles each of its callback types and its named inputs.
            for (int i = 0; i < flow.callbacks.size(); i++) {
                ((HiddenValueCallback) flow.callbacks.get(i)).setValue(
                        answers.size() > i ? new JsonValue(answers.get(i)).get("value").asString() : null);
            }
        } else {
            flow = new Flow(treeName, tree.get("start").asString(), new JsonValue(Map.of("realm", realm.asPath())));
        }
        while (true) {
            JsonValue node = tree.get("nodes").get(flow.node);
            TreeContext context = new TreeContext(flow.sharedState.copy(), flow.transientState.copy(),
                    new TreeContext.ExternalRequestContext(LOCALES), tree.get("identityResource").asString(),
                    flow.callbacks);
            Action action = createNode(realm, node).process(context);
            flow.sharedState = action.getSharedState() == null ? flow.sharedState : action.getSharedState();
            flow.transientState = action.getTransientState() == null ? flow.transientState : action.getTransientState();
            flow.universalId = action.getUniversalId() == null ? flow.universalId : action.getUniversalId();
            if (!action.getCallbacks().isEmpty()) {
                flow.callbacks = action.getCallbacks();
                String authId = Sessions.randomId();
                flows.put(authId, flow);
                // The callbacks are described only by type, id and value, with no output or input
                // arrays as the real server sends them.
                return new JsonValue(Map.of("authId", authId, "callbacks", flow.callbacks.stream()
                        .map(callback -> describe((HiddenValueCallback) callback)).collect(Collectors.toList())));
            }
            flow.callbacks = List.of();
            String next = node.get("outcomes").get(action.getOutcome()).asString();
            if ("SUCCESS".equals(next) && flow.universalId != null) {
                SSOToken session = sessions.create(flow.universalId,
                        flow.sharedState.get("tokenRestriction").asString());
                return new JsonValue(Map.of("tokenId", session.getTokenID()));
            }
            if (next == null || "SUCCESS".equals(next) || "FAILURE".equals(next)) {
                return null;
            }
            flow.node = next;
        }
    }

    private static Map<String, Object> describe(HiddenValueCallback callback) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("type", "HiddenValueCallback");
        json.put("id", callback.getId());
        json.put("value", callback.getValue());
        return json;
    }

    /** @return a node made by a child injector that binds its {@code @Assisted} realm and configuration. */
    private Node createNode(Realm realm, JsonValue node) {
        Class<? extends Node> type = nodeType(node);
        Class<?> configType = type.getAnnotation(Node.Metadata.class).configClass();
        return injector.createChildInjector(binder -> {
            binder.bind(Realm.class).annotatedWith(Assisted.class).toInstance(realm);
            bindConfig(binder, configType, node.get("config"));
        }).getInstance(type);
    }

    private static <T> void bindConfig(Binder binder, Class<T> type, JsonValue config) {
        binder.bind(type).annotatedWith(Assisted.class).toInstance(Configs.proxy(type, config));
    }

    /** A tree being run. */
    private static final class Flow {

        private final String tree;
        private String node;
        private JsonValue sharedState;
        private JsonValue transientState = new JsonValue(new LinkedHashMap<>());
        private List<Callback> callbacks = new ArrayList<>();
        private String universalId;

        private Flow(String tree, String node, JsonValue sharedState) {
            this.tree = tree;
            this.node = node;
            this.sharedState = sharedState;
        }
    }
}
