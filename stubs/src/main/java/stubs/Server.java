// Stand-in for the server that loads the parts: their injector, its routers and the HTTP front.
package stubs;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.name.Named;
import com.sun.identity.idm.IdType;
import com.sun.identity.setup.SetupListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.openam.auth.node.api.Node;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.token.DeviceCodeStore;
import org.braledex.openam.rest.AbstractRestRouteProvider;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.ResourceRouter;
import org.braledex.openam.rest.ServiceRouter;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.openam.secrets.SecretIdProvider;
import org.braledex.openam.secrets.Secrets;
import org.braledex.services.context.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates one injector from the parts' modules and the server's, takes the parts' routes, secret labels and nodes,
 * and serves them over HTTP on 127.0.0.1.
 */
public final class Server {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);
    private static final String JSON = "/json/";
    private static final Pattern REALM_PATH = Pattern.compile("/(json|oauth2)/realms/root((?:/realms/[^/]+)*)/(.+)");

    private final Settings settings;
    private final Injector injector;
    private final ServiceRouter rootServiceRouter;
    private final ResourceRouter realmResourceRouter = new ResourceRouter();
    private HttpServer http;

    /** Creates the injector and sets it in {@link InjectorHolder}. */
    public Server(Settings settings, Module... modules) {
        this.settings = settings;
        List<Module> all = new ArrayList<>(List.of(modules));
        all.add(new ServerModule(settings));
        this.injector = Guice.createInjector(all);
        InjectorHolder.setInjector(injector);
        this.rootServiceRouter = new ServiceRouter(injector);
    }

    /** @return the injector. */
    public Injector injector() {
        return injector;
    }

    /** Adds a part's routes to the server's routers: services at the root, resources under every realm. */
    public void addRoutes(AbstractRestRouteProvider provider) {
        provider.addServiceRoutes(rootServiceRouter, null);
        provider.addResourceRoutes(null, realmResourceRouter);
    }

    /** Hands the parts' secret labels to the secrets store, which then takes the settings' mappings. */
    public void addSecretIds(SecretIdProvider... providers) {
        injector.getInstance(Secrets.class).register(providers);
    }

    /** Registers the node classes that trees may name, and checks the trees. */
    @SafeVarargs
    public final void addNodes(Class<? extends Node>... types) {
        injector.getInstance(Trees.class).register(types);
    }

    /** Tells the parts' set-up listeners, which they register as services, that the set-up is complete. */
    public void setupComplete() {
        ServiceLoader.load(SetupListener.class).forEach(SetupListener::setupComplete);
    }

    /** Applies each realm's settings as a configuration change. */
    public void applyRealmSettings() {
        injector.getInstance(Configs.class).applyRealmSettings();
    }

    /** Starts serving HTTP on 127.0.0.1 at the settings' port. */
    public int serve() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port()), 0);
        http.createContext("/", this::handle);
        http.start();
        int port = http.getAddress().getPort();
        logger.info("Serving on http://127.0.0.1:{}", port);
        return port;
    }

    /** Stops serving HTTP. */
    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Answer answer;
        try {
            answer = route(exchange, path);
        } catch (ResourceException e) {
            answer = new Answer(e.getCode(), e.toJsonValue());
        } catch (Exception e) {
            logger.error("Failed to answer {}", path, e);
            answer = new Answer(500, null);
        }
        byte[] body = answer.body() == null ? new byte[0] : answer.body().toString().getBytes(StandardCharsets.UTF_8);
        if (body.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(answer.code(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private Answer route(HttpExchange exchange, String path) throws Exception {
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Matcher realmPath = REALM_PATH.matcher(path);
        if (realmPath.matches()) {
            boolean json = "json".equals(realmPath.group(1));
            Realm realm = Realm.of(realmPath.group(2).replace("/realms/", "/"));
            String[] rest = realmPath.group(3).split("/", 2);
            // Here the tree is chosen by a tree query parameter, and only exactly
            // realms/root/.../authenticate is matched; the real server's authenticate endpoint
            // chooses the tree with the authIndexType and authIndexValue parameters.
            if (json && post && "authenticate".equals(realmPath.group(3))) {
                JsonValue result = injector.getInstance(Trees.class)
                        .authenticate(realm, query.get("tree"), body(exchange));
                if (result == null) {
                    throw ResourceException.newResourceException(401);
                }
                return new Answer(200, result);
            }
            if (!json && post && "device/user".equals(realmPath.group(3))) {
                return approve(exchange, realm, query);
            }
            Class<? extends CollectionResourceProvider> collection = realmResourceRouter.collection(rest[0]);
            if (json && collection != null && rest.length == 2) {
                return resource(exchange, injector.getInstance(collection), realm,
                        URLDecoder.decode(rest[1], StandardCharsets.UTF_8), query);
            }
        } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(JSON)) {
            Response response = rootServiceRouter.get(path.substring(JSON.length()));
            if (response != null) {
                return new Answer(response.status().getCode(), null);
            }
        }
        throw ResourceException.newResourceException(404);
    }

    /** Reads or runs an action on a collection's instance, with the context chain of the request. */
    private Answer resource(HttpExchange exchange, CollectionResourceProvider provider, Realm realm, String id,
            Map<String, String> query) throws Exception {
        Context context = new RealmContext(new HttpContext(null,
                "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + exchange.getRequestURI()), realm);
        var session = injector.getInstance(Sessions.class).get(exchange.getRequestHeaders().getFirst("Session-Token"));
        if (session != null) {
            context = new SSOTokenContext(context, session);
        }
        if ("GET".equals(exchange.getRequestMethod())) {
            List<JsonPointer> fields = query.containsKey("_fields") ? Arrays.stream(query.get("_fields").split(","))
                    .map(JsonPointer::new).collect(Collectors.toList()) : List.of();
            return new Answer(200,
                    provider.readInstance(context, id, new ReadRequest(fields)).getOrThrow().getContent());
        }
        if (query.get("_action") == null) {
            throw new BadRequestException("_action is required");
        }
        return new Answer(200, provider.actionInstance(context, id, new ActionRequest(query.get("_action"),
                body(exchange))).getOrThrow().getJsonContent());
    }

    /** The person's approval of a device code, authenticated by HTTP Basic as a user of the realm. */
    private Answer approve(HttpExchange exchange, Realm realm, Map<String, String> query) throws Exception {
        String[] credentials = basicCredentials(exchange.getRequestHeaders().getFirst("Authorization"));
        Map<String, Set<String>> user = credentials == null ? null : injector.getInstance(Identities.class)
                .record(Identities.universalId(credentials[0], IdType.USER, realm));
        if (user == null || !user.getOrDefault("userpassword", Set.of()).contains(credentials[1])) {
            throw ResourceException.newResourceException(401);
        }
        JsonValue body = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"))
                .startsWith("application/x-www-form-urlencoded")
                ? new JsonValue(new HashMap<String, Object>(form(text(exchange)))) : body(exchange);
        String userCode = body.isDefined("user_code") ? body.get("user_code").asString() : query.get("user_code");
        String decision = body.get("decision").asString();
        if (!Set.of("allow", "deny").contains(decision)
                || !injector.getInstance(DeviceCodeStore.class).decide(realm, userCode, credentials[0],
                        "allow".equals(decision))) {
            throw new BadRequestException("a live user_code and a decision of allow or deny are required");
        }
        return new Answer(200, new JsonValue(Map.of("user_code", userCode, "decision", decision)));
    }

    private static String[] basicCredentials(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        return decoded.contains(":") ? decoded.split(":", 2) : null;
    }

    private static String text(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** @return the request's JSON body; empty if it has none. */
    private static JsonValue body(HttpExchange exchange) throws IOException, BadRequestException {
        String text = text(exchange);
        try {
            return text.isBlank() ? new JsonValue(new HashMap<String, Object>()) : JsonValue.parse(text);
        } catch (JsonValueException e) {
            throw new BadRequestException("the body is not JSON");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** An HTTP status and JSON body. */
    private record Answer(int code, JsonValue body) {
    }

    /** Binds the server's own services that the parts inject and the injector cannot make by itself. */
    private static final class ServerModule extends AbstractModule {

        private final Settings settings;

        private ServerModule(Settings settings) {
            this.settings = settings;
        }

        @Override
        protected void configure() {
            bind(Settings.class).toInstance(settings);
        }

        @Provides
        @Named("X.509")
        CertificateFactory certificateFactory() throws GeneralSecurityException {
            return CertificateFactory.getInstance("X.509");
        }

        @Provides
        @Named("PKIX")
        CertPathValidator certPathValidator() throws GeneralSecurityException {
            return CertPathValidator.getInstance("PKIX");
        }
    }
}
