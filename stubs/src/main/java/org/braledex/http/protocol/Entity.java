// Stand-in for the HTTP library's message entity, holding JSON here.
package org.braledex.http.protocol;

import java.io.IOException;

import org.braledex.json.JsonValue;

/** The JSON body of an HTTP message. */
public final class Entity {

    private Object json;

    /** Gets the body as plain Java JSON. */
    public Object getJson() throws IOException {
        if (json == null) {
            throw new IOException("no JSON entity");
        }
        return json;
    }

    /** Sets the body; a {@code JsonValue} is unwrapped. */
    void setJson(Object json) {
        this.json = new JsonValue(json).getObject();
    }
}
