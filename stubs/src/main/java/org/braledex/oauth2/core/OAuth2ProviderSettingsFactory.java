// Stand-in for the OAuth 2.0 provider's settings factory.
package org.braledex.oauth2.core;

import javax.inject.Inject;

import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.braledex.services.context.Context;

import stubs.Settings;

/** Gives a realm's OAuth 2.0 provider settings. */
public class OAuth2ProviderSettingsFactory {

    private final Settings settings;

    @Inject
    OAuth2ProviderSettingsFactory(Settings settings) {
        this.settings = settings;
    }

    /** @return the settings of the context's realm. */
    public OAuth2ProviderSettings get(Context context) {
        return getRealmProviderSettings(context.asContext(RealmContext.class).getRealm());
    }

    /** @return the realm's settings. */
    public OAuth2ProviderSettings getRealmProviderSettings(Realm realm) {
        return new OAuth2ProviderSettings(realm, settings.realm(realm).get("oauth2"));
    }
}
