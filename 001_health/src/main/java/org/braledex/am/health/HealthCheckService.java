package org.braledex.am.health;

import java.util.Set;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.util.Reject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide a service to query all the health check endpoint to know if the system as a whole is ready or not.
 */
@Singleton
final class HealthCheckService {

    private static final Logger logger = LoggerFactory.getLogger(HealthCheckService.class);

    private final Set<ReadinessCheck> readinessChecks;
    private final Set<LivenessCheck> livenessChecks;

    /**
     * Constructor.
     *
     * @param readinessChecks List of readiness checks in the system.
     * @param livenessChecks List of liveness checks in the system.
     */
    @Inject
    HealthCheckService(Set<ReadinessCheck> readinessChecks, Set<LivenessCheck> livenessChecks) {
        Reject.ifNull(readinessChecks, "the readiness checks list must not be null");
        Reject.ifNull(livenessChecks, "the liveness checks list must not be null");
        this.readinessChecks = readinessChecks;
        this.livenessChecks = livenessChecks;
    }

    /**
     * Validates the aggregate health of the system as a whole.
     *
     * @return {@code true} if the instance is ready to handle requests. {@code false} otherwise.
     */
    boolean checkReadiness() {
        // allMatch returns true for an empty set, so with no readiness checks bound the instance
        // reports ready. It stops at the first false, so later checks are not called.
        return safelyValidateCheck(() -> readinessChecks.stream().allMatch(ReadinessCheck::isReady));
    }

    /**
     * Validates the aggregate health of the system as a whole.
     *
     * @return {@code true} if the instance is alive and can keep processing requests. {@code false} otherwise.
     */
    boolean checkLiveness() {
        // The same rules apply here: with no liveness checks bound, the instance reports alive.
        return safelyValidateCheck(() -> livenessChecks.stream().allMatch(LivenessCheck::isAlive));
    }

    /**
     * A thrown exception becomes false, so a broken check marks the instance unhealthy instead of
     * failing the request. Errors are not caught.
     */
    private boolean safelyValidateCheck(Supplier<Boolean> check) {
        try {
            return check.get();
        } catch (Exception exception) {
            logger.error("A check has thrown an exception whilst being called", exception);
            return false;
        }
    }
}
