// Stand-in for the OAuth 2.0 library's error as an HTTP answer.
package org.braledex.oauth2.restlet;

import java.util.LinkedHashMap;
import java.util.Map;

/** An OAuth 2.0 error answer. */
public final class OAuth2ChfException extends Exception {

    private final String error;
    private final String state;

    /** Creates the answer. */
    public OAuth2ChfException(int statusCode, String error, String description, String state) {
        super(description);
        this.error = error;
        this.state = state;
    }

    /** @return {@code error}, {@code error_description} and, if the client sent one, {@code state}. */
    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", error);
        map.put("error_description", getMessage());
        if (state != null) {
            map.put("state", state);
        }
        return map;
    }
}
