// Stand-in for the server's listener of the end of its set-up.
package com.sun.identity.setup;

/** Called when the server's set-up is complete. */
public interface SetupListener {

    /** Called when the set-up is complete. */
    void setupComplete();
}
