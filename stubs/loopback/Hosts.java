// Stand-in for the hosts the app talks to, which can't be had here: the joined server and
// downloads.studio.example. A static-file server on loopback (the JDK's com.sun.net.httpserver)
// serves a folder, one sub-folder a host; route() sends every https URL of this JVM to it, so
// the app's code keeps its own addresses.
package loopback;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

public final class Hosts {

    private static File root;

    private Hosts() {}

    /** Starts the server and routes https to it, once per JVM; gives the folder it serves. */
    public static synchronized File route() throws IOException {
        if (root != null) return root;
        File folder = Files.createTempDirectory("hosts").toFile();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File f = new File(folder, exchange.getRequestURI().getPath());
            boolean found = f.isFile() && f.getCanonicalPath().startsWith(folder.getCanonicalPath());
            byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        int port = server.getAddress().getPort();
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Plain http on loopback with no TLS, unlike the real hosts. The host name becomes
                // the first path segment inside the served folder.
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(), port, "/" + u.getHost() + u.getFile()).openConnection();
            }
        });
        root = folder;
        return root;
    }

    /** Puts a file at https://host/path. */
    public static File put(String host, String path, byte[] body) throws IOException {
        File f = new File(route(), host + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), body);
        return f;
    }

    /** Empties the folder. */
    public static void clear() throws IOException {
        File folder = route();
        try (var walk = Files.walk(folder.toPath())) {
            walk.sorted(Comparator.reverseOrder()).map(Path::toFile)
                    .filter(f -> !f.equals(folder)).forEach(File::delete);
        }
    }
}
