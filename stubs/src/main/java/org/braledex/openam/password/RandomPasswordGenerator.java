// Stand-in for the server's random password generator.
package org.braledex.openam.password;

import stubs.Sessions;

/** Generates random passwords. */
public class RandomPasswordGenerator {

    /** @return a random password. */
    public String generatePassword() {
        return Sessions.randomId();
    }
}
