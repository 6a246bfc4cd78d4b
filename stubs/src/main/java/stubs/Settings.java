// Stand-in server's settings, read from a JSON file.
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.braledex.json.JsonValue;
import org.braledex.openam.core.realms.Realm;

/**
 * The settings of the stand-in server. Relative paths in them are resolved against the folder of their file. The
 * server keeps its configuration changes in them, in memory.
 */
public final class Settings {

    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private final JsonValue root;
    private final Path folder;

    /** Creates settings from their parsed JSON. */
    public Settings(JsonValue root, Path folder) {
        this.root = root;
        this.folder = folder;
    }

    /** Reads a settings file. */
    public static Settings read(Path file) throws IOException {
        Path absolute = file.toAbsolutePath();
        return new Settings(JsonValue.parse(Files.readString(absolute)), absolute.getParent());
    }

    /** @return a top-level setting, null-valued if absent. */
    public JsonValue get(String key) {
        return root.get(key);
    }

    /** @return the path, resolved against the settings' folder. */
    public Path resolve(String path) {
        return folder.resolve(path);
    }

    /** @return the port to serve HTTP on, at 127.0.0.1; 0 picks a free one. */
    public int port() {
        return root.isDefined("port") ? root.get("port").asNumber().intValue() : 8080;
    }

    /** @return the settings of each realm, by its path. */
    public Map<String, JsonValue> realms() {
        Map<String, JsonValue> realms = new LinkedHashMap<>();
        root.get("realms").keys().forEach(path -> realms.put(path, root.get("realms").get(path)));
        return realms;
    }

    /** @return the settings of the realm, null-valued if it has none. */
    public JsonValue realm(Realm realm) {
        return root.get("realms").get(realm.asPath());
    }

    /**
     * The server's health checks of the given kind: one per {@code host:port} listed under {@code health}, true when
     * a TCP connection to it opens.
     */
    public List<BooleanSupplier> healthChecks(String kind) {
        JsonValue addresses = root.get("health").get(kind);
        return (addresses.isNull() ? List.<String>of() : addresses.asList(String.class)).stream()
                .map(address -> (BooleanSupplier) () -> opens(address))
                .collect(Collectors.toList());
    }

    private static boolean opens(String address) {
        int colon = address.lastIndexOf(':');
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address.substring(0, colon),
                    Integer.parseInt(address.substring(colon + 1))), CONNECT_TIMEOUT_MILLIS);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
