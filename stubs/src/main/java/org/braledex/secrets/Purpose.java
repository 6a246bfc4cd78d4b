// Stand-in for the secrets library's purpose: a secret label and the type of secret it gives.
package org.braledex.secrets;

/** What a secret is for: its label and its type. */
public final class Purpose<T> {

    private final String label;
    private final Class<T> type;

    private Purpose(String label, Class<T> type) {
        this.label = label;
        this.type = type;
    }

    /** @return the purpose of the label and type. */
    public static <T> Purpose<T> purpose(String label, Class<T> type) {
        return new Purpose<>(label, type);
    }

    /** @return the secret label. */
    public String getLabel() {
        return label;
    }

    /** @return the type of secret. */
    public Class<T> getSecretType() {
        return type;
    }
}
