// Stand-in for the maker's request context chain.
package org.braledex.services.context;

/** A link in a chain of request contexts; each link knows its parent. */
public abstract class Context {

    private final Context parent;

    /** Creates a link. */
    protected Context(Context parent) {
        this.parent = parent;
    }

    /** @return whether the chain holds a context of the type. */
    public boolean containsContext(Class<? extends Context> type) {
        for (Context context = this; context != null; context = context.parent) {
            if (type.isInstance(context)) {
                return true;
            }
        }
        return false;
    }

    /** Gets the nearest context of the type in the chain. */
    public <T extends Context> T asContext(Class<T> type) {
        for (Context context = this; context != null; context = context.parent) {
            if (type.isInstance(context)) {
                return type.cast(context);
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " in the context chain");
    }
}
