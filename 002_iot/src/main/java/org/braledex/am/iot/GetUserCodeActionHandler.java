/*
 * Starts the OAuth 2.0 device flow on behalf of a thing. It creates and stores a device code and
 * user code bound to the thing's client id, the requested scopes and optional request parameters.
 * It then returns those codes with the provider's code lifetime, polling interval and verification
 * URI. When the realm has no verification URL configured, a default URL and a complete URI
 * carrying the user code are derived from the request's root URL. OAuth 2.0 errors become resource
 * errors that carry the caller's state value.
 */
package org.braledex.am.iot;

import com.sun.identity.idm.AMIdentity;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.Responses;
import org.braledex.json.resource.http.HttpContext;
import org.braledex.oauth2.core.DeviceUserVerificationCodePair;
import org.braledex.oauth2.core.OAuth2ProviderSettings;
import org.braledex.oauth2.core.OAuth2ProviderSettingsFactory;
import org.braledex.oauth2.core.OAuth2RequestFactory;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.oauth2.token.DeviceCodeStore;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.services.baseurl.BaseURLProviderFactory;
import org.braledex.openam.utils.StringUtils;
import org.braledex.services.context.Context;
import org.braledex.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GetUserCodeActionHandler implements ThingsActionHandler {
    static final String GET_USER_CODE = "GET_USER_CODE";

    private static final Logger logger = LoggerFactory.getLogger(GetUserCodeActionHandler.class);

    private final OAuth2RequestFactory requestFactory;
    private final OAuth2ClientCredentialProvider clientCredentialProvider;
    private final DeviceCodeStore deviceCodeStore;
    private final OAuth2ProviderSettingsFactory providerSettingsFactory;
    private final BaseURLProviderFactory baseURLProviderFactory;

    @Inject
    GetUserCodeActionHandler(OAuth2RequestFactory requestFactory,
            OAuth2ClientCredentialProvider clientCredentialProvider,
            DeviceCodeStore deviceCodeStore,
            OAuth2ProviderSettingsFactory providerSettingsFactory,
            BaseURLProviderFactory baseURLProviderFactory) {
        this.requestFactory = requestFactory;
        this.clientCredentialProvider = clientCredentialProvider;
        this.deviceCodeStore = deviceCodeStore;
        this.providerSettingsFactory = providerSettingsFactory;
        this.baseURLProviderFactory = baseURLProviderFactory;
    }

    @Override
    public ActionResponse handle(Context context, ActionRequest request, AMIdentity thing) throws ResourceException {
        // The action body is used as the source of every device-flow parameter.
        return Responses.newActionResponse(getUserCode(context, thing, request.getContent()));
    }

    private JsonValue getUserCode(
            Context context,
            AMIdentity thing,
            JsonValue parameters
    ) throws ResourceException {
        HttpContext httpContext = context.asContext(HttpContext.class);
        Realm realm = context.asContext(RealmContext.class).getRealm();
        // The device code is bound to the thing's client id, the first item of the pair.
        Pair<String, String> credentials = clientCredentialProvider.getCredentials(thing, realm);

        // Scopes default to an empty set when the body has no scope field.
        List<String> scopes = Collections.emptyList();
        if (parameters.isDefined("scope")) {
            scopes = parameters.get("scope").asList(String.class);
        }

        // A POST with no entity, built only so the request factory can produce the OAuth 2.0
        // request handed to the store.
        Request chfRequest = new Request().setUri(URI.create(httpContext.getPath())).setMethod("POST");

        try {
            // An absent max_age passes null. A present value that is not an integer is a bad request.
            String maxAge = ThingsResource.getParameter(parameters, "max_age");
            // Example: {"scope":["read"],"max_age":"300"} stores the scope set {read} and a max
            // age of 300; "max_age":"soon" throws NumberFormatException, which is caught below as
            // a bad request.
            DeviceUserVerificationCodePair codePair =
                    deviceCodeStore.createAndSaveDeviceCode(new HashSet<>(scopes),
                            credentials.getFirst(),
                            ThingsResource.getParameter(parameters, "nonce"),
                            "device_code",
                            ThingsResource.getParameter(parameters, "state"),
                            ThingsResource.getParameter(parameters, "acr_values"),
                            ThingsResource.getParameter(parameters, "prompt"),
                            ThingsResource.getParameter(parameters, "ui_locales"),
                            ThingsResource.getParameter(parameters, "login_hint"),
                            maxAge == null ? null : Integer.valueOf(maxAge),
                            ThingsResource.getParameter(parameters, "claims"),
                            requestFactory.create(context, chfRequest),
                            null,
                            null);

            OAuth2ProviderSettings providerSettings = providerSettingsFactory.get(context);
            Map<String, Object> result = new HashMap<>();
            result.put("device_code", codePair.deviceCode);
            result.put("user_code", codePair.userCode);
            // expires_in and interval come from the current provider settings, not from the stored
            // code.
            result.put("expires_in", providerSettings.getDeviceCodeLifetime());
            result.put("interval", providerSettings.getDeviceCodePollInterval());
            String verificationUrl = providerSettings.getVerificationUrl();
            // verification_uri_complete is returned only in this branch, when no verification URL
            // is configured.
            if (StringUtils.isBlank(verificationUrl)) {
                String baseUrl = baseURLProviderFactory.get(realm).getRootURL(httpContext);
                verificationUrl = providerSettings.getDefaultVerificationUrl(baseUrl);
                result.put("verification_uri_complete",
                        providerSettings.getDefaultVerificationUrlComplete(baseUrl, codePair.userCode));
            }
            result.put("verification_uri", verificationUrl);
            return JsonValue.json(result);

        } catch (OAuth2Exception e) {
            logger.debug("OAuth 2.0 device code request failed", e);
            // The caller's state is carried into the error so the failure can be matched to its
            // request.
            throw ThingsResource.wrapOAuth2Exception(e, ThingsResource.getParameter(parameters, "state"));
        } catch (NumberFormatException e) {
            // A max_age that is not an integer is reported to the caller as a bad request.
            throw new BadRequestException("max_age must be an integer");
        }
    }
}
