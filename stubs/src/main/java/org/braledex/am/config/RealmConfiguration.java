// Stand-in for the server configuration framework's configuration per realm.
package org.braledex.am.config;

import java.util.Optional;
import java.util.function.Consumer;

import org.braledex.openam.core.realms.Realm;

/** A configuration with a value per realm. */
public interface RealmConfiguration<T> {

    /** @return the realm's configuration, empty if it has none. */
    Optional<T> realmSingleton(Realm realm);

    /** @return the default configuration of a realm. */
    T realmDefaults();

    /** @return a watcher of configuration changes. */
    Watcher watch();

    /** Registers listeners of configuration changes. */
    interface Watcher {

        /** @return this watcher, with a listener of a realm's changes added. */
        Watcher onRealmChange(Consumer<Realm> listener);

        /** Starts listening. */
        void listen();
    }
}
