// Stand-in server's identity store: identities per realm, type and name, in memory.
package stubs;

import com.sun.identity.idm.AMIdentity;
import com.sun.identity.idm.IdRepoException;
import com.sun.identity.idm.IdType;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The identities of every realm, with multi-valued attributes whose names ignore case. Seeded from the realms' {@code
 * identities} in the settings.
 */
@Singleton
public final class Identities {

    private static final Logger logger = LoggerFactory.getLogger(Identities.class);

    /** The identities by their universal id in lower case. */
    private final Map<String, Entry> records = new ConcurrentHashMap<>();

    @Inject
    Identities(Settings settings) throws IdRepoException {
        for (Map.Entry<String, JsonValue> realm : settings.realms().entrySet()) {
            JsonValue seeds = realm.getValue().get("identities");
            for (Object item : seeds.isNull() ? List.of() : seeds.asList()) {
                JsonValue identity = new JsonValue(item);
                Map<String, Set<String>> attributes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                identity.get("attributes").keys().forEach(name ->
                        attributes.put(name, new HashSet<>(identity.get("attributes").get(name).asList(String.class))));
                if (identity.isDefined("password")) {
                    attributes.put("userpassword", Set.of(identity.get("password").asString()));
                }
                create(identity.get("name").asString(), IdType.valueOf(identity.get("type").asString().toUpperCase()),
                        Realm.of(realm.getKey()), attributes);
            }
        }
    }

    /** @return the universal id of the identity. */
    public static String universalId(String name, IdType type, Realm realm) {
        return "id=" + name + ",ou=" + type.getName() + "," + realm.asDN();
    }

    /** Gets an identity from its universal id. */
    public AMIdentity get(String universalId) throws IdRepoException {
        String[] parts = universalId == null ? new String[0] : universalId.split(",", 3);
        if (parts.length < 3 || !parts[0].startsWith("id=") || !parts[1].startsWith("ou=")) {
            throw new IdRepoException("not a universal id: " + universalId);
        }
        return get(parts[0].substring(3), IdType.valueOf(parts[1].substring(3).toUpperCase()), Realm.of(parts[2]));
    }

    /** @return the identity, which may not exist. */
    public AMIdentity get(String name, IdType type, Realm realm) {
        return new AMIdentity(this, name, type, realm);
    }

    /** @return the identity, or null if it does not exist. */
    public AMIdentity find(String name, IdType type, Realm realm) {
        AMIdentity identity = get(name, type, realm);
        return record(identity.getUniversalId()) == null ? null : identity;
    }

    /** Creates an identity. */
    public AMIdentity create(String name, IdType type, Realm realm, Map<String, Set<String>> attributes)
            throws IdRepoException {
        Map<String, Set<String>> record = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        attributes.forEach((key, values) -> record.put(key, new HashSet<>(values)));
        String universalId = universalId(name, type, realm);
        if (records.putIfAbsent(key(universalId), new Entry(universalId, record)) != null) {
            throw new IdRepoException("identity already exists: " + name);
        }
        logger.info("Created {} {} in realm {}", type.getName(), name, realm.asPath());
        return get(name, type, realm);
    }

    /** @return the realm's identities of the type. */
    public List<AMIdentity> list(IdType type, Realm realm) {
        String suffix = ",ou=" + type.getName() + "," + realm.asDN();
        return records.values().stream()
                .map(Entry::universalId)
                .filter(id -> id.endsWith(suffix) && id.indexOf(',') == id.length() - suffix.length())
                .map(id -> get(id.substring(3, id.length() - suffix.length()), type, realm))
                .collect(Collectors.toList());
    }

    /** @return the stored attributes of the identity, or null if it does not exist. */
    public Map<String, Set<String>> record(String universalId) {
        Entry entry = records.get(key(universalId));
        return entry == null ? null : entry.attributes();
    }

    private static String key(String universalId) {
        return universalId.toLowerCase();
    }

    private record Entry(String universalId, Map<String, Set<String>> attributes) {
    }
}
