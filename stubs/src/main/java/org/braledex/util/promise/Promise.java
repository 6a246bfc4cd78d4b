// Stand-in for the maker's promise, always completed here.
package org.braledex.util.promise;

/** The completed result of an operation: a value or an exception. */
public final class Promise<V, E extends Exception> {

    private final V value;
    private final E exception;

    private Promise(V value, E exception) {
        this.value = value;
        this.exception = exception;
    }

    /** @return a promise of the value. */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V value) {
        return new Promise<>(value, null);
    }

    /** @return a promise failed with the exception. */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        return new Promise<>(null, exception);
    }

    /** Gets the value. */
    public V getOrThrow() throws InterruptedException, E {
        return getOrThrowIfInterrupted();
    }

    /** Gets the value. */
    public V getOrThrowIfInterrupted() throws E {
        if (exception != null) {
            throw exception;
        }
        return value;
    }
}
