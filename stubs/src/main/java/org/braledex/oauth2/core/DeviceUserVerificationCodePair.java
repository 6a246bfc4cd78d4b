// Stand-in for the OAuth 2.0 library's device code and user code.
package org.braledex.oauth2.core;

/** A device code and its user code. */
public final class DeviceUserVerificationCodePair {

    /** The device code. */
    public final String deviceCode;
    /** The user code. */
    public final String userCode;

    /** Creates the pair. */
    public DeviceUserVerificationCodePair(String deviceCode, String userCode) {
        this.deviceCode = deviceCode;
        this.userCode = userCode;
    }
}
