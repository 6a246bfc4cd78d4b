// Stand-in for the server's identity store utilities; loading a schema records its definitions in the store's settings.
package com.sun.identity.idm.common;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.braledex.guice.core.InjectorHolder;
import org.braledex.openam.core.realms.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import stubs.Settings;

/** Identity store utilities. */
public final class IdRepoUtils {

    private static final Logger logger = LoggerFactory.getLogger(IdRepoUtils.class);
    private static final String LOADED_SCHEMA = "loadedSchema";
    private static final Pattern DEFINITION = Pattern.compile("(attributeTypes|objectClasses):.*?NAME '([^']+)'");

    private IdRepoUtils() {
    }

    /** Loads an LDIF schema file from the classpath into an identity store. */
    public static void loadIdRepoSchema(String schemaFile, Map<String, Set<String>> attributes, String type,
            String name, String realm) throws IOException {
        // The attributes argument is never read and no directory is contacted here, unlike the
        // server, which applies the LDIF schema to the identity store it describes.
        String ldif;
        try (InputStream in = IdRepoUtils.class.getResourceAsStream(schemaFile)) {
            if (in == null) {
                throw new IOException("schema file not found: " + schemaFile);
            }
            ldif = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> definitions = new ArrayList<>();
        Matcher matcher = DEFINITION.matcher(ldif);
        while (matcher.find()) {
            definitions.add(matcher.group(1) + " " + matcher.group(2));
        }
        logger.info("Loaded LDIF {} into identity store {} of type {} in realm {}: {}", schemaFile, name, type, realm,
                definitions);
        InjectorHolder.getInstance(Settings.class).realm(Realm.of(realm)).get("identityStores").get(name)
                .put(LOADED_SCHEMA, definitions);
    }
}
