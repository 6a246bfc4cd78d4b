package org.braledex.am.health;

/**
 * A check that tells whether the instance is ready to handle requests. The server that loads this part binds its
 * implementations.
 */
public interface ReadinessCheck {

    /**
     * Tells whether this part of the system is ready.
     *
     * @return {@code true} if ready to handle requests.
     */
    boolean isReady();
}
