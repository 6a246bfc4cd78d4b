/*
 * Reacts to realm changes in the IoT service configuration by creating agents for things and
 * extending LDAP identity stores with thing attributes and schema.
 * IotServiceSetupListener.setupComplete fetches the injected service and registers the watcher.
 * Each realm change then runs createAgents followed by addIdentityAttributes for that realm.
 * Existing agents are left unchanged, and store changes apply only to two supported LDAP store
 * types. Most failures are logged and skipped rather than thrown.
 */
package org.braledex.am.iot;

import com.iplanet.sso.SSOException;
import com.iplanet.sso.SSOToken;
import com.sun.identity.common.configuration.AgentConfiguration;
import com.sun.identity.idm.AMIdentityRepository;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;
import com.sun.identity.idm.common.IdRepoUtils;
import com.sun.identity.security.AdminTokenAction;
import com.sun.identity.security.EncodeAction;
import com.sun.identity.setup.SetupListener;
import com.sun.identity.sm.SMSException;
import com.sun.identity.sm.ServiceConfig;
import com.sun.identity.sm.ServiceConfigManager;

import java.security.AccessController;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.realms.Realm;
import org.braledex.openam.identity.idm.AMIdentityRepositoryFactory;
import org.braledex.openam.identity.idm.IdentityUtils;
import org.braledex.openam.password.RandomPasswordGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates the configured agents for things and adds the IoT identity attributes and LDAP schema to the identity
 * stores when the realm configuration of the service changes.
 */
final class IotService {

    private static final Logger logger = LoggerFactory.getLogger(IotService.class);

    private static final String LDAP_V3_FOR_OPEN_DS = "LDAPv3ForOpenDS";
    private static final String LDAP_V3_FOR_BRALEDEX_IAM = "LDAPv3ForForgeRockIAM";
    private static final String LDAP_SCHEMA_FILE = "/WEB-INF/template/ldif/opendj/opendj_iot_schema.ldif";
    /**
     * Object class added to every supported store's user object classes.
     */
    private static final String FR_IOT = "fr-iot";

    private final IotServiceConfig iotServiceConfig;
    private final RandomPasswordGenerator passwordGenerator;
    private final AMIdentityRepositoryFactory idRepoFactory;
    private final IdentityUtils identityUtils;

    @Inject
    IotService(IotServiceConfig iotServiceConfig, RandomPasswordGenerator passwordGenerator,
               AMIdentityRepositoryFactory idRepoFactory, IdentityUtils identityUtils) {
        this.iotServiceConfig = iotServiceConfig;
        this.passwordGenerator = passwordGenerator;
        this.idRepoFactory = idRepoFactory;
        this.identityUtils = identityUtils;
    }

    /**
     * Called only from the setup listener, so realm changes are watched only after setup
     * completes.
     */
    private void addConfigListener() {
        iotServiceConfig.watch()
            .onRealmChange(realm -> {
                createAgents(realm);
                addIdentityAttributes(realm.asPath());
            })
            .listen();
    }

    private void createAgents(Realm realm) {
        final Optional<IotServiceConfig.RealmConfig> config =
                iotServiceConfig.realmSingleton(realm);

        // A realm without IoT configuration gets no agents.
        if (config.isEmpty()) {
            return;
        }

        if (config.get().createOAuthClient()) {
            // A random password is encoded under a privileged action before it is stored as the
            // client's userpassword.
            final String password = AccessController.doPrivileged(
                    new EncodeAction(passwordGenerator.generatePassword()));
            // Scopes and grant types are written as indexed "[n]=value" entries.
            createAgent("OAuth2Client", config.get().oauthClientName(), realm.asPath(), Map.of(
                    "userpassword", Collections.singleton(password),
                    "com.braledex.openam.oauth2provider.scopes", Set.of("[0]=am-introspect-all-tokens"),
                    "com.braledex.openam.oauth2provider.grantTypes", Set.of(
                            "[0]=urn:ietf:params:oauth:grant-type:jwt-bearer",
                            "[1]=urn:ietf:params:oauth:grant-type:device_code",
                            "[2]=refresh_token")));
        }
        if (config.get().createOAuthJwtIssuer()) {
            createAgent("TrustedJwtIssuer", config.get().oauthJwtIssuerName(), realm.asPath(), Map.of(
                    "issuer", Collections.singleton("braledex-iot-service")));
        }
    }

    private void createAgent(String type, String name, String realm, Map<String, Set<String>> attr) {
        try {
            SSOToken ssoToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            // The check is by name and AGENT type, so an existing agent is kept even if its
            // attributes differ from these.
            if (identityUtils.getAmIdentity(ssoToken, name, IdType.AGENT, realm).isExists()) {
                logger.warn("The {}, {}, already exists", type, name);
                return;
            }
            // Type defaults come first, then the supplied attributes override them, and AgentType
            // is set last so the supplied map cannot change it.
            Map<String, Set<String>> defaultAttributes = new HashMap<>(AgentConfiguration.getDefaultValues(type, false));
            defaultAttributes.putAll(attr);
            defaultAttributes.put("AgentType", Collections.singleton(type));

            final AMIdentityRepository repo = idRepoFactory.create(realm, ssoToken);
            repo.createIdentity(IdType.AGENT, name, defaultAttributes);
        } catch (IdRepoException | SSOException | SMSException e) {
            // Errors are logged, and processing continues with the next agent and with attribute
            // setup.
            logger.error("Unable to create {}", type, e);
        }
    }

    private void addIdentityAttributes(String realm) {
        ServiceConfig repoConfigs;
        Set<String> idRepoNames;
        try {
            SSOToken ssoToken = AccessController.doPrivileged(AdminTokenAction.getInstance());
            // The realm's sub-config names in the identity repository service are the identity
            // store names.
            ServiceConfigManager svcCfgMgr = new ServiceConfigManager("sunIdentityRepositoryService", ssoToken);
            repoConfigs = svcCfgMgr.getOrganizationConfig(realm, null);
            idRepoNames = repoConfigs.getSubConfigNames();
        } catch (Exception e) {
            logger.error("Failed to read identity store configuration", e);
            return;
        }

        for (String idRepoName : idRepoNames) {
            // Each store is handled independently, so one store's failure does not stop the
            // others.
            addConfigurationAndLoadSchema(idRepoName, repoConfigs, realm);
        }
    }

    private void addConfigurationAndLoadSchema(String idRepoName, ServiceConfig repoConfigs, String realm) {
        ServiceConfig repoConfig;
        try {
            repoConfig = repoConfigs.getSubConfig(idRepoName);
        } catch (Exception e) {
            logger.error("Failed to read {} identity store configuration", idRepoName, e);
            return;
        }

        String idRepoType = repoConfig.getSchemaID();
        // Stores of any other type are warned about and left untouched.
        if (!LDAP_V3_FOR_OPEN_DS.equals(idRepoType)
                && !LDAP_V3_FOR_BRALEDEX_IAM.equals(idRepoType)) {
            logger.warn("IoT LDAP schema will not be added for identities in the {} identity store"
                            + " of type {}. Only {} and {} store types are supported.",
                    idRepoName, idRepoType, LDAP_V3_FOR_OPEN_DS, LDAP_V3_FOR_BRALEDEX_IAM);
            return;
        }

        Map<String, Set<String>> repoAttributes = repoConfig.getAttributes();
        Set<String> userObjectClasses = repoAttributes.get("sun-idrepo-ldapv3-config-user-objectclass");
        Set<String> userAttributes = repoAttributes.get("sun-idrepo-ldapv3-config-user-attributes");
        // Added to the existing sets. Set semantics keep repeated realm changes from adding
        // duplicates.
        userObjectClasses.add(FR_IOT);
        userAttributes.add(Thing.THING_TYPE);
        userAttributes.add(Thing.THING_KEYS);
        userAttributes.add(Thing.THING_OAUTH2_CLIENT_NAME);
        userAttributes.add(Thing.THING_CONFIG);
        userAttributes.add(Thing.THING_PROPERTIES);
        try {
            // Only the object class and user attribute lists are written back.
            repoConfig.setAttributes(Map.of(
                    "sun-idrepo-ldapv3-config-user-objectclass", userObjectClasses,
                    "sun-idrepo-ldapv3-config-user-attributes", userAttributes));
        } catch (Exception e) {
            logger.error("Failed to store {} identity store configuration", idRepoName, e);
            // Returning here means the LDAP schema is not loaded for a store whose configuration
            // could not be saved.
            return;
        }

        try {
            // Loads the IoT schema file into the store using the store's own connection
            // attributes.
            IdRepoUtils.loadIdRepoSchema(LDAP_SCHEMA_FILE, repoAttributes, idRepoType, idRepoName, realm);
        } catch (Exception e) {
            logger.error("Failed to load LDAP schema for {} identity store", idRepoName, e);
        }
    }

    /**
     * IoT specific listener that is called when setup is complete.
     *
     * <p>This listener delegates to the {@code IotService} to register its configuration listener.
     */
    public static final class IotServiceSetupListener implements SetupListener {

        @Override
        public void setupComplete() {
            // The instance comes from the global injector because the setup framework creates this
            // listener itself.
            InjectorHolder.getInstance(IotService.class).addConfigListener();
        }
    }
}
