package org.braledex.am.health;

import javax.inject.Inject;

import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.openam.http.annotations.Get;
import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * REST endpoint exposing liveness health check.
 * <p>
 * This should validate if the instance has fallen into an unrecoverable state where it cannot fulfill requests
 * as it is otherwise in the negative lifecycle state. If the liveness check fails, the orchestrator (eg. Kubernetes)
 * should restart the service.
 * </p>
 * <p>
 * A 200 OK response represents the service liveness is up and running, otherwise a
 * 503 SERVICE UNAVAILABLE HTTP response is returned.
 * </p>
 */
public class LivenessCheckEndpoint {

    private static final Logger logger = LoggerFactory.getLogger(LivenessCheckEndpoint.class);

    private final HealthCheckService service;

    /**
     * Creates an instance of the health endpoint.
     *
     * @param service Class to get aggregate health status.
     */
    @Inject
    public LivenessCheckEndpoint(HealthCheckService service) {
        // Checked at construction so a missing service fails when the endpoint is built, not on
        // the first probe.
        Reject.ifNull(service, "health check service must not be null");
        this.service = service;
    }

    /**
     * Handles the http request and return the liveness of the instance.
     *
     * @return {@link Response#status()} set to OK if alive, otherwise returning
     * {@link Status#SERVICE_UNAVAILABLE}.
     */
    @Get
    public Response isAlive() {
        logger.debug("Liveness health check invoked");
        // False covers both a failed liveness check and one that threw, since the service turns
        // exceptions into false.
        if (service.checkLiveness()) {
            return new Response(Status.OK);
        }
        // A 503 with no body; per the class contract, the orchestrator should treat this as a
        // signal to restart the instance.
        return new Response(Status.SERVICE_UNAVAILABLE);
    }
}
