// Stand-in for the server's collection utilities.
package org.braledex.openam.utils;

import java.util.Collection;

/** Collection utilities. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /** @return the first item, or null if the collection is null or empty. */
    public static <T> T getFirstItem(Collection<T> collection) {
        return collection == null || collection.isEmpty() ? null : collection.iterator().next();
    }

    /** @return whether the collection has an item. */
    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }
}
