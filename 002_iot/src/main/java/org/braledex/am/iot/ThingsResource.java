package org.braledex.am.iot;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import org.braledex.http.protocol.Status;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.resource.ActionRequest;
import org.braledex.json.resource.ActionResponse;
import org.braledex.json.resource.BadRequestException;
import org.braledex.json.resource.CollectionResourceProvider;
import org.braledex.json.resource.InternalServerErrorException;
import org.braledex.json.resource.ReadRequest;
import org.braledex.json.resource.ResourceException;
import org.braledex.json.resource.ResourceResponse;
import org.braledex.json.resource.Resources;
import org.braledex.json.resource.Responses;
import org.braledex.oauth2.core.exceptions.OAuth2Exception;
import org.braledex.oauth2.restlet.OAuth2ChfException;
import org.braledex.openam.core.CoreWrapper;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.rest.RealmContext;
import org.braledex.openam.rest.resource.SSOTokenContext;
import org.braledex.services.context.Context;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource provider for Things.
 * Refer to {@link ThingsActionHandler} for the actions exposed by this Resource.
 */
public class ThingsResource implements CollectionResourceProvider {

    private static final Logger logger = LoggerFactory.getLogger(ThingsResource.class);

    // Resource id that stands for the authenticating thing itself.
    private static final String IGNORE_ID = "*";

    private final CoreWrapper coreWrapper;
    private final IotServiceConfig iotServiceConfig;
    private final Map<String, ThingsActionHandler> actionHandlers;

    /**
     * Sole constructor.
     *
     * @param coreWrapper      Dependency.
     * @param iotServiceConfig Dependency.
     * @param actionHandlers   Dependency.
     */
    @Inject
    public ThingsResource(
            CoreWrapper coreWrapper,
            IotServiceConfig iotServiceConfig,
            @Named("ThingsActionHandlers")
            Map<String, ThingsActionHandler> actionHandlers) {
        this.coreWrapper = coreWrapper;
        this.iotServiceConfig = iotServiceConfig;
        this.actionHandlers = actionHandlers;
    }

    @Override
    public Promise<ActionResponse, ResourceException> actionInstance(
            Context context,
            String id,
            ActionRequest request) {
        try {
            AMIdentity thing = getThingIdentity(context, id);
            // Action names are upper-cased before lookup, so keys in the handler map must be upper
            // case. The identity is resolved first, so a caller that fails that check gets its
            // error before an unknown action gets 400.
            ThingsActionHandler handler = actionHandlers.get(request.getAction().toUpperCase());
            if (handler == null) {
                return new BadRequestException("action not supported").asPromise();
            }
            return handler.handle(context, request, thing).asPromise();
        } catch (ResourceException e) {
            // Failures are returned as failed promises rather than thrown to the caller.
            return e.asPromise();
        }
    }

    @Override
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String id, ReadRequest request) {
        try {
            AMIdentity thing = getThingIdentity(context, id);
            // No revision is given, so the response carries a null revision.
            return Responses.newResourceResponse(
                    thing.getName(),
                    null,
                    getAttributes(context, request.getFields(), thing)).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Retrieves the identity which represents the Thing.
     *
     * @param context the request context
     * @param resourceId the name of the thing or "*" to use the authenticating thing
     * @return {@link AMIdentity} target
     * @throws ResourceException if request fails
     */
    private AMIdentity getThingIdentity(Context context, String resourceId) throws ResourceException {
        // The identity is looked up with the admin token, not the caller's token; the caller's
        // token only supplies the universal id.
        SSOToken adminToken = coreWrapper.getAdminToken();
        String thingId = getThingUniversalId(context);

        AMIdentity identity;
        try {
            identity = coreWrapper.getIdentity(adminToken, thingId);
        } catch (IdRepoException | SSOException e) {
            logger.error("no identity found for thing: {}", thingId, e);
            throw new InternalServerErrorException(e);
        }

        // The identity always comes from the caller's token; the id is only checked against it.
        // "*" skips the check and any other id must match the name ignoring case, so a caller can
        // never reach another thing and gets 401 instead.
        if (!IGNORE_ID.equals(resourceId) && !identity.getName().equalsIgnoreCase(resourceId)) {
            throw ResourceException.newResourceException(Status.UNAUTHORIZED.getCode());
        }

        // Called for validation only; the result is not used.
        Thing.get(identity);

        return identity;
    }

    /**
     * Pulls the thing's universal ID from the SSO Token.
     *
     * @param context the request context
     * @return the universal identifier
     * @throws ResourceException if request fails
     */
    private String getThingUniversalId(Context context) throws ResourceException {
        // A request with no SSO token context is treated as a bad request, not as unauthorized.
        if (!context.containsContext(SSOTokenContext.class)) {
            logger.error("request context does not contain SSO Context");
            throw new BadRequestException();
        }
        try {
            return context.asContext(SSOTokenContext.class)
                    .getCallerSSOToken()
                    .getProperty("sun.am.UniversalIdentifier");
        } catch (SSOException e) {
            logger.error("no universal ID contained in token", e);
            throw new InternalServerErrorException(e);
        }
    }

    /**
     * Builds a {@link JsonValue} representing the IoT identity attributes that are configured to be exposed.
     *
     * @param context   the request context
     * @param fields the fields the request is asking for, empty if all
     * @param thing the thing {@link AMIdentity}
     * @return an object with the exportable thing attributes
     * @throws ResourceException thrown if an error occurs
     */
    private JsonValue getAttributes(
            Context context,
            List<JsonPointer> fields,
            AMIdentity thing) throws ResourceException {
        // A LinkedHashMap keeps attributes in the order the identity store returned them.
        JsonValue result = new JsonValue(new LinkedHashMap<>());
        Realm realm = context.asContext(RealmContext.class).getRealm();
        Optional<IotServiceConfig.RealmConfig> config = iotServiceConfig.realmSingleton(realm);

        // A realm with no IoT config or an empty allowlist yields an empty object rather than an
        // error, and field filtering is skipped.
        if (config.isEmpty()
                || config.get().attributeAllowlist().isEmpty()) {
            logger.debug("No readable attributes configured for IoT Service in realm {}", realm.asPath());
            return result;
        }

        Map<String, Set<String>> attributes;
        try {
            attributes = thing.getAttributes(config.get().attributeAllowlist());
        } catch (IdRepoException | SSOException e) {
            logger.error("failed to read attributes from thing identity", e);
            throw new InternalServerErrorException(e);
        }

        for (Map.Entry<String, Set<String>> entry : attributes.entrySet()) {
            // Each attribute's value set becomes a JSON array, so single values still come out as
            // one-element arrays.
            result.add(entry.getKey(), new ArrayList<>(entry.getValue()));
        }

        // An empty field list returns every allowed attribute.
        return Resources.filterResource(result, fields);
    }


    /**
     * Given an {@link OAuth2Exception}, wrap it as a BraleDex {@link ResourceException} along with details about the
     * error and the OAuth2 state.
     *
     * @param e   the {@link OAuth2Exception}
     * @param state the OAuth2 state parameter
     * @return the {@link ResourceException}
     */
    static ResourceException wrapOAuth2Exception(OAuth2Exception e, String state) {
        JsonValue detail = JsonValue.json(
                new OAuth2ChfException(e.getStatusCode(), e.getError(), e.getMessage(), state).asMap());
        // The same status code sets the exception's status and goes into its detail, alongside the
        // OAuth2 error and state.
        return ResourceException.newResourceException(e.getStatusCode(), e.getMessage())
                .setDetail(detail);
    }

    /**
     * Returns the value of the key as a string if defined, otherwise null.
     */
    static String getParameter(JsonValue parameters, String key) {
        // An absent key gives null, so callers must handle a missing parameter.
        if (!parameters.isDefined(key)) {
            return null;
        }
        return parameters.get(key).asString();
    }
}
