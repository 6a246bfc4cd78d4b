package org.braledex.am.health;

import javax.inject.Inject;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openam.http.annotations.Get;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint exposing readiness health check.
 * <p>
 * This should validate if the system is ready to handle user requests. It tells the orchestrator (eg. Kubernetes)
 * if the instance is up and reachable. If the readiness check fails, the orchestrator should stop routing requests
 * to the service until it is up.
 * </p>
 * <p>
 * A 200 OK response represents the service readiness service is up and can receive requests, otherwise a
 * 503 SERVICE UNAVAILABLE HTTP response is returned.
 * </p>
 */
public class ReadinessCheckEndpoint {

    private static final Logger logger = LoggerFactory.getLogger(ReadinessCheckEndpoint.class);

    private final HealthCheckService service;

    /**
     * Creates an instance of the health endpoint.
     *
     * @param service Class to get aggregate health status.
     */
    @Inject
    public ReadinessCheckEndpoint(HealthCheckService service) {
        // Rejecting a null service up front means a wiring fault shows at construction rather than
        // on the first probe.
        Reject.ifNull(service, "health check service must not be null");
        this.service = service;
    }

    /**
     * Handles the http request and return the readiness of the instance.
     *
     * @return {@link Response#status()} set to OK if healthy, otherwise returning {@link Status#SERVICE_UNAVAILABLE}.
     */
    @Get
    public Response isReady() {
        logger.debug("Readiness health check invoked");
        // Also false when any readiness check threw, because the service logs the exception and
        // reports not ready.
        if (service.checkReadiness()) {
            return new Response(Status.OK);
        }
        // The 503 tells the orchestrator to stop routing traffic here until a later probe returns
        // 200.
        return new Response(Status.SERVICE_UNAVAILABLE);
    }
}
