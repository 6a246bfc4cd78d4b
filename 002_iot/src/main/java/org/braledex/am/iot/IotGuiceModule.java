/*
 * Guice module for the IoT services. It installs assisted-inject factories for the JWT verifier
 * and IotRefreshToken, binds IotTokenService to its implementation, and provides the
 * "ThingsActionHandlers" map that looks up each thing action handler by its action name.
 */
package org.braledex.am.iot;

import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Provides;
import com.google.inject.assistedinject.FactoryModuleBuilder;
import com.google.inject.name.Named;

import java.util.Map;

/**
 * Guice setup for IoTService.
 */
public class IotGuiceModule extends AbstractModule {

    @Override
    protected void configure() {
        // FactoryModuleBuilder generates the Factory implementations. @Assisted constructor
        // arguments come from the create call, and the rest are injected.
        install(new FactoryModuleBuilder().build(JwtProofOfPossessionVerifier.Factory.class));
        install(new FactoryModuleBuilder().build(IotRefreshToken.Factory.class));
        bind(IotTokenService.class).to(IotTokenServiceImpl.class);
    }

    @Provides
    @Inject
    @Named("ThingsActionHandlers")
    public Map<String, ThingsActionHandler> getActionHandlers(
            GetAccessTokenActionHandler accessTokenActionHandler,
            GetUserCodeActionHandler userCodeActionHandler,
            GetUserTokenActionHandler userTokenActionHandler,
            IntrospectTokenActionHandler introspectTokenActionHandler) {
        // Map.of builds an immutable map and throws on duplicate keys, so the action name
        // constants must all differ, and a new action needs both a parameter and an entry here.
        return Map.of(
                GetAccessTokenActionHandler.GET_ACCESS_TOKEN, accessTokenActionHandler,
                GetUserCodeActionHandler.GET_USER_CODE, userCodeActionHandler,
                GetUserTokenActionHandler.GET_USER_TOKEN, userTokenActionHandler,
                IntrospectTokenActionHandler.INTROSPECT_TOKEN, introspectTokenActionHandler);
    }


}
