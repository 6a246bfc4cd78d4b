// Stand-in for the HTTP library's response status.
package org.braledex.http.protocol;

/** HTTP response statuses. */
public enum Status {
    /** 200. */
    OK(200),
    /** 401. */
    UNAUTHORIZED(401),
    /** 503. */
    SERVICE_UNAVAILABLE(503);

    private final int code;

    Status(int code) {
        this.code = code;
    }

    /** Gets the HTTP status code. */
    public int getCode() {
        return code;
    }
}
