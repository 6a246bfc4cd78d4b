// Stand-in for the server's realm.
package org.braledex.openam.core.realms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A realm: {@code /} is the root, {@code /sub} a realm below it. Its DN is {@code o=sub,o=root}. */
public final class Realm {

    private final List<String> names;

    private Realm(List<String> names) {
        this.names = names;
    }

    /** Gets a realm from its path or its DN. */
    public static Realm of(String pathOrDn) {
        List<String> names = new ArrayList<>();
        if (pathOrDn.contains("=")) {
            for (String rdn : pathOrDn.split(",")) {
                names.add(0, rdn.substring(rdn.indexOf('=') + 1).trim());
            }
            names.remove(0);
        } else {
            Arrays.stream(pathOrDn.split("/")).filter(name -> !name.isEmpty()).forEach(names::add);
        }
        return new Realm(names);
    }

    /** @return the path, such as {@code /sub}. */
    public String asPath() {
        return "/" + String.join("/", names);
    }

    /** @return the DN, such as {@code o=sub,o=root}. */
    public String asDN() {
        StringBuilder dn = new StringBuilder();
        for (String name : names) {
            dn.insert(0, "o=" + name + ",");
        }
        return dn + "o=root";
    }

    /** @return the realm's part of a URL path, such as {@code realms/root/realms/sub}. */
    public String asRoutingPath() {
        StringBuilder path = new StringBuilder("realms/root");
        names.forEach(name -> path.append("/realms/").append(name));
        return path.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Realm && ((Realm) other).names.equals(names);
    }

    @Override
    public int hashCode() {
        return names.hashCode();
    }

    @Override
    public String toString() {
        return asPath();
    }
}
