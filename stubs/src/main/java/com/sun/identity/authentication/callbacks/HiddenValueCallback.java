// Stand-in for the server's callback that carries a hidden value to the client and back.
package com.sun.identity.authentication.callbacks;

import javax.security.auth.callback.Callback;

/** A hidden value the client gets and answers. */
public final class HiddenValueCallback implements Callback {

    private final String id;
    private String value;

    /** Creates the callback. */
    public HiddenValueCallback(String id, String value) {
        this.id = id;
        this.value = value;
    }

    /** @return the id. */
    public String getId() {
        return id;
    }

    /** @return the value: sent, or as the client answered. */
    public String getValue() {
        return value;
    }

    /** Sets the client's answer. */
    public void setValue(String value) {
        this.value = value;
    }
}
