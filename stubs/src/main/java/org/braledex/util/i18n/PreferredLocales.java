// Stand-in for the maker's list of a request's preferred locales.
package org.braledex.util.i18n;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/** The locales a request prefers, most preferred first. */
public final class PreferredLocales {

    private final List<Locale> locales;

    /** Creates the list. */
    public PreferredLocales(List<Locale> locales) {
        this.locales = locales;
    }

    /** @return the named bundle in the most preferred locale that the bundle's lookup finds. */
    public ResourceBundle getBundleInPreferredLocale(String bundleName, ClassLoader classLoader) {
        Locale locale = locales.isEmpty() ? Locale.ROOT : locales.get(0);
        return ResourceBundle.getBundle(bundleName, locale, classLoader);
    }
}
