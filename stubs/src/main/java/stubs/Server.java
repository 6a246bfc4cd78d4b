// Stand-in for the server that loads the parts: their injector, its routers and the HTTP front.
package stubs;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.braledex.http.protocol.Response;
import org.braledex.openam.rest.AbstractRestRouteProvider;
import org.braledex.openam.rest.ServiceRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates one injector from the parts' modules, takes their routes and serves them over HTTP on 127.0.0.1.
 */
public final class Server {

    private static final Logger logger = LoggerFactory.getLogger(Server.class);
    private static final String JSON = "/json/";

    private final Settings settings;
    private final Injector injector;
    private final ServiceRouter rootServiceRouter;
    private HttpServer http;

    /**
     * Creates the injector.
     *
     * @param settings the server's settings
     * @param modules the parts' modules and the server's bindings for them
     */
    public Server(Settings settings, Module... modules) {
        this.settings = settings;
        this.injector = Guice.createInjector(modules);
        this.rootServiceRouter = new ServiceRouter(injector);
    }

    /**
     * Gets the injector.
     *
     * @return the injector
     */
    public Injector injector() {
        return injector;
    }

    /**
     * Adds a part's routes to the server's routers.
     *
     * @param provider the part's route provider
     */
    public void addRoutes(AbstractRestRouteProvider provider) {
        // No part routes a service under a realm.
        provider.addServiceRoutes(rootServiceRouter, null);
    }

    /**
     * Starts serving HTTP on 127.0.0.1 at the settings' port.
     *
     * @return the port served
     * @throws IOException if the port cannot be bound
     */
    public int serve() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.port()), 0);
        http.createContext("/", this::handle);
        http.start();
        int port = http.getAddress().getPort();
        logger.info("Serving on http://127.0.0.1:{}", port);
        return port;
    }

    /**
     * Stops serving HTTP.
     */
    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int code = 404;
        try {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(JSON)) {
                Response response = rootServiceRouter.get(path.substring(JSON.length()));
                code = response == null ? code : response.status().getCode();
            }
        } catch (Exception e) {
            logger.error("Failed to answer {}", path, e);
            code = 500;
        }
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }
}
