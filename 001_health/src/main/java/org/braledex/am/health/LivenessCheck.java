package org.braledex.am.health;

/**
 * A check that tells whether the instance is alive. The server that loads this part binds its implementations.
 */
public interface LivenessCheck {

    /**
     * Tells whether this part of the system is alive.
     *
     * @return {@code true} if it can keep processing requests.
     */
    boolean isAlive();
}
