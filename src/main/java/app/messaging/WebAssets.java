package app.messaging;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The page's own files that ship in assets/www and are served without the network. */
public final class WebAssets {
    public static final Set<String> exactPaths = new HashSet<>(Arrays.asList("/", "/index.html"));
    public static final List<String> prefixes = Arrays.asList("/css/");

    private WebAssets() {
    }

    public static String mimeType(String path) {
        if (path.endsWith(".html")) return "text/html";
        if (path.endsWith(".css")) return "text/css";
        return "application/octet-stream";
    }
}
