// Stand-in for the JSON library's exception for a value of the wrong type.
package org.braledex.json;

/** Thrown when a JSON value is not of the expected type. */
public class JsonValueException extends RuntimeException {

    /** Creates the exception. */
    public JsonValueException(JsonValue value, String message) {
        super(message + ": " + value);
    }
}
