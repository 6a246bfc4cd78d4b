// Stand-in server's settings, read from a JSON file.
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The settings of the stand-in server. Relative paths in them are resolved against the folder of their file.
 */
public final class Settings {

    private static final int CONNECT_TIMEOUT_MILLIS = 1000;

    private final Map<String, Object> root;
    private final Path folder;

    /**
     * Creates settings from their parsed JSON.
     *
     * @param root the settings object
     * @param folder the folder that relative paths are resolved against
     */
    public Settings(Map<String, Object> root, Path folder) {
        this.root = root;
        this.folder = folder;
    }

    /**
     * Reads a settings file.
     *
     * @param file the JSON file
     * @return the settings
     * @throws IOException if the file cannot be read or parsed
     */
    @SuppressWarnings("unchecked")
    public static Settings read(Path file) throws IOException {
        Path absolute = file.toAbsolutePath();
        return new Settings(new ObjectMapper().readValue(absolute.toFile(), Map.class), absolute.getParent());
    }

    /**
     * The port to serve HTTP on, at 127.0.0.1; 0 picks a free one.
     *
     * @return the port
     */
    public int port() {
        return ((Number) root.getOrDefault("port", 8080)).intValue();
    }

    /**
     * The server's health checks of the given kind: one per {@code host:port} listed under {@code health}, true
     * when a TCP connection to it opens.
     *
     * @param kind {@code readiness} or {@code liveness}
     * @return the checks
     */
    @SuppressWarnings("unchecked")
    public List<BooleanSupplier> healthChecks(String kind) {
        Map<String, List<String>> health = (Map<String, List<String>>) root.getOrDefault("health", Map.of());
        return health.getOrDefault(kind, List.of()).stream()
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
