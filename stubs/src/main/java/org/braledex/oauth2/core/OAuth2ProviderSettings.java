// Stand-in for the OAuth 2.0 provider's settings of a realm, from the realm's oauth2 settings.
package org.braledex.oauth2.core;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;

/** A realm's OAuth 2.0 provider settings. */
public final class OAuth2ProviderSettings {

    private final Realm realm;
    private final JsonValue settings;

    OAuth2ProviderSettings(Realm realm, JsonValue settings) {
        this.realm = realm;
        this.settings = settings;
    }

    private long number(String name, long defaultValue) {
        return settings.isDefined(name) ? settings.get(name).asNumber().longValue() : defaultValue;
    }

    /** @return the access token lifetime in seconds. */
    public long getAccessTokenLifetime() {
        return number("accessTokenLifetime", 3600);
    }

    /** @return the refresh token lifetime in seconds. */
    public long getRefreshTokenLifetime() {
        return number("refreshTokenLifetime", 604800);
    }

    /** @return the device code lifetime in seconds. */
    public long getDeviceCodeLifetime() {
        return number("deviceCodeLifetime", 300);
    }

    /** @return the seconds a device should wait between polls. */
    public long getDeviceCodePollInterval() {
        return number("deviceCodePollInterval", 5);
    }

    /** @return the configured verification URL, empty if none. */
    public String getVerificationUrl() {
        return settings.isDefined("verificationUrl") ? settings.get("verificationUrl").asString() : "";
    }

    /** @return whether a refresh grant issues a new refresh token. */
    public boolean issueRefreshTokensOnRefreshingToken() {
        return !Boolean.FALSE.equals(settings.get("issueRefreshTokensOnRefreshingToken").asBoolean());
    }

    /** @return the stand-in server's approval page of the realm. */
    public String getDefaultVerificationUrl(String baseUrl) {
        return baseUrl + "/oauth2/" + realm.asRoutingPath() + "/device/user";
    }

    /** @return the approval page with the user code filled in. */
    public String getDefaultVerificationUrlComplete(String baseUrl, String userCode) {
        return getDefaultVerificationUrl(baseUrl) + "?user_code=" + userCode;
    }
}
