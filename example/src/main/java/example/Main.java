/*
 * Reads the settings file and builds the server from the health and IoT Guice modules, the IoT
 * service configuration and the health checks that the settings list. It then registers the health
 * and IoT routes, the secret ids and the authentication nodes, marks set-up complete, applies the
 * realm settings and serves, in that fixed sequence.
 */
package example;

import com.google.inject.multibindings.Multibinder;

import java.nio.file.Path;

import org.braledex.am.health.HealthCheckRestRouteProvider;
import org.braledex.am.health.HealthGuiceModule;
import org.braledex.am.health.LivenessCheck;
import org.braledex.am.health.ReadinessCheck;
import org.braledex.am.iot.IotAuthenticationNode;
import org.braledex.am.iot.IotGuiceModule;
import org.braledex.am.iot.IotRegistrationNode;
import org.braledex.am.iot.IotRestRouteProvider;
import org.braledex.am.iot.IotSecretIdProvider;
import org.braledex.am.iot.IotServiceConfig;

import stubs.Configs;
import stubs.Server;
import stubs.Settings;

/**
 * Joins the parts to the stand-in server and serves them: {@code java example.Main example/settings.json}.
 */
public final class Main {

    private Main() {
    }

    /**
     * Starts the server.
     *
     * @param args the path of the settings file
     * @throws Exception if the server cannot start
     */
    public static void main(String[] args) throws Exception {
        // With no argument the default relative path is used, which resolves against the working
        // directory.
        Settings settings = Settings.read(Path.of(args.length > 0 ? args[0] : "example/settings.json"));
        Server server = new Server(settings, new HealthGuiceModule(), new IotGuiceModule(),
                Configs.module(IotServiceConfig.class), binder -> {
                    // Creating the set binder declares the set even when the settings list no
                    // readiness checks, so an empty set can still be injected; each listed check
                    // is adapted to ReadinessCheck through its getAsBoolean method.
                    Multibinder<ReadinessCheck> readiness = Multibinder.newSetBinder(binder, ReadinessCheck.class);
                    settings.healthChecks("readiness")
                            .forEach(check -> readiness.addBinding().toInstance(check::getAsBoolean));
                    // Liveness checks come from the settings' liveness list and are bound the same
                    // way, into a separate set.
                    Multibinder<LivenessCheck> liveness = Multibinder.newSetBinder(binder, LivenessCheck.class);
                    settings.healthChecks("liveness")
                            .forEach(check -> liveness.addBinding().toInstance(check::getAsBoolean));
                });
        server.addRoutes(new HealthCheckRestRouteProvider());
        server.addRoutes(new IotRestRouteProvider());
        server.addSecretIds(new IotSecretIdProvider());
        server.addNodes(IotAuthenticationNode.class, IotRegistrationNode.class);
        server.setupComplete();
        server.applyRealmSettings();
        server.serve();
    }
}
