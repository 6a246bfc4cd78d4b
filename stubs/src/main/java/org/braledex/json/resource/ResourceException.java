// Stand-in for the resource library's exception, carrying an HTTP status code.
package org.braledex.json.resource;

import java.util.LinkedHashMap;
import java.util.Map;

import org.braledex.json.JsonValue;
import org.braledex.util.promise.Promise;

/** A failed resource request, with its HTTP status code. */
public class ResourceException extends Exception {

    private static final Map<Integer, String> REASONS = Map.of(400, "Bad Request", 401, "Unauthorized",
            404, "Not Found", 500, "Internal Server Error", 501, "Not Implemented");

    private final int code;
    private JsonValue detail = new JsonValue(null);

    /** Creates the exception. */
    protected ResourceException(int code, String message, Throwable cause) {
        super(message == null ? REASONS.getOrDefault(code, "Error") : message, cause);
        this.code = code;
    }

    /** @return an exception with the code. */
    public static ResourceException newResourceException(int code) {
        return new ResourceException(code, null, null);
    }

    /** @return an exception with the code and message. */
    public static ResourceException newResourceException(int code, String message) {
        return new ResourceException(code, message, null);
    }

    /** @return an exception with the code, message and cause. */
    public static ResourceException newResourceException(int code, String message, Throwable cause) {
        return new ResourceException(code, message, cause);
    }

    /** @return this exception, with the detail set. */
    public ResourceException setDetail(JsonValue detail) {
        this.detail = detail;
        return this;
    }

    /** @return the HTTP status code. */
    public int getCode() {
        return code;
    }

    /** @return a promise failed with this exception. */
    public <V> Promise<V, ResourceException> asPromise() {
        return Promise.newExceptionPromise(this);
    }

    /** @return the exception as {@code {"code", "reason", "message", "detail"}}. */
    public JsonValue toJsonValue() {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("code", code);
        json.put("reason", REASONS.getOrDefault(code, "Error"));
        json.put("message", getMessage());
        json.put("detail", detail.getObject());
        return new JsonValue(json);
    }
}
