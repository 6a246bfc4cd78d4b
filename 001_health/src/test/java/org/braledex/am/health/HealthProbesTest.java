/*
 * Starts a real server with the health Guice module, the health routes and a module that binds the
 * given readiness and liveness checks. It then sends one GET to /json/health/ready or
 * /json/health/live and returns the status code. The tests show that a probe answers 200 when its
 * set of checks is empty or every check returns true. It answers 503 when any check returns false
 * or throws. Each probe reads only its own kind of check. Every probe builds and stops its own
 * server, so the calls share no state.
 */
package org.braledex.am.health;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.junit.jupiter.api.Test;

import stubs.Server;
import stubs.Settings;

class HealthProbesTest {

    /**
     * Fixed checks that always give the same answer, so each assertion depends only on which
     * checks are bound.
     */
    private static final ReadinessCheck READY = () -> true;
    private static final ReadinessCheck NOT_READY = () -> false;
    private static final LivenessCheck ALIVE = () -> true;
    private static final LivenessCheck DEAD = () -> false;

    @Test
    void readinessProbeAnswersFromTheReadinessChecks() throws Exception {
        // With no checks bound, both probes answer 200.
        assertEquals(200, probe("health/ready", checks(List.of(), List.of())));
        // The DEAD liveness check is ignored here, because the readiness probe reads only
        // readiness checks.
        assertEquals(200, probe("health/ready", checks(List.of(READY, READY), List.of(DEAD))));
        assertEquals(503, probe("health/ready", checks(List.of(READY, NOT_READY), List.of())));
        // A check that throws is counted as not ready, giving 503 rather than a server error.
        assertEquals(503, probe("health/ready", checks(List.of(() -> {
            throw new IllegalStateException("broken check");
        }), List.of())));
    }

    @Test
    void livenessProbeAnswersFromTheLivenessChecks() throws Exception {
        assertEquals(200, probe("health/live", checks(List.of(), List.of())));
        // The reverse of the readiness case: a NOT_READY readiness check does not affect the
        // liveness answer.
        assertEquals(200, probe("health/live", checks(List.of(NOT_READY), List.of(ALIVE, ALIVE))));
        assertEquals(503, probe("health/live", checks(List.of(), List.of(ALIVE, DEAD))));
        assertEquals(503, probe("health/live", checks(List.of(), List.of(() -> {
            throw new IllegalStateException("broken check");
        }))));
    }

    /** The server's checks, bound as the start binds them. */
    private static Module checks(List<ReadinessCheck> readinessChecks, List<LivenessCheck> livenessChecks) {
        // newSetBinder is called even for empty lists, so that Set<ReadinessCheck> and
        // Set<LivenessCheck> are still bound when no checks are given.
        return binder -> {
            Multibinder<ReadinessCheck> readiness = Multibinder.newSetBinder(binder, ReadinessCheck.class);
            readinessChecks.forEach(check -> readiness.addBinding().toInstance(check));
            Multibinder<LivenessCheck> liveness = Multibinder.newSetBinder(binder, LivenessCheck.class);
            livenessChecks.forEach(check -> liveness.addBinding().toInstance(check));
        };
    }

    private static int probe(String path, Module checks) throws Exception {
        // Port 0 lets the server pick a free port, which serve() returns.
        Server server = new Server(new Settings(JsonValue.json(Map.of("port", 0)), Path.of(".")),
                new HealthGuiceModule(), checks);
        server.addRoutes(new HealthCheckRestRouteProvider());
        int port = server.serve();
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/" + path))
                    .build();
            // The body is discarded because only the status code is asserted.
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
        } finally {
            // Stopping in finally frees the port even when the request throws.
            server.stop();
        }
    }
}
