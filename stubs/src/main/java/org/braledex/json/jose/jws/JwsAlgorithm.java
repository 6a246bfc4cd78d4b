// Stand-in for the JOSE library's JWS algorithms.
package org.braledex.json.jose.jws;

/** JWS signing algorithms. */
public enum JwsAlgorithm {
    /** HMAC with SHA-256. */
    HS256
}
