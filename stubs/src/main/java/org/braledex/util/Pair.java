// Stand-in for the maker's utility pair.
package org.braledex.util;

/** Two values. */
public final class Pair<A, B> {

    private final A first;
    private final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    /** @return a pair of the two values. */
    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    /** @return the first value. */
    public A getFirst() {
        return first;
    }

    /** @return the second value. */
    public B getSecond() {
        return second;
    }
}
