// Stand-in for Modrinth's API, which these machines cannot reach: it serves the jars of a folder on 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.StringJoiner;

/**
 * GET /v2/project/SLUG/version answers, as compact JSON, a version for each jar in the folder,
 * each with one file whose url points back here; GET of that url answers the jar's bytes;
 * anything else is 404.
 */
public final class ModrinthStandIn {

    private ModrinthStandIn() {
    }

    /** Starts serving the folder on 127.0.0.1 at the port given (0: a free one). */
    public static HttpServer start(File folder, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, folder, server.getAddress().getPort()));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File folder, int port) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            boolean get = exchange.getRequestMethod().equals("GET");
            byte[] body = new byte[0];
            int status = 404;
            if (get && path.length == 5 && path[1].equals("v2") && path[2].equals("project") && path[4].equals("version")) {
                body = versions(folder, path[3], "http://127.0.0.1:" + port).getBytes(StandardCharsets.UTF_8);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "application/json");
            } else if (get && path.length == 3 && path[1].equals("files") && path[2].endsWith(".jar")
                    && new File(folder, path[2]).isFile()) {
                body = Files.readAllBytes(new File(folder, path[2]).toPath());
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String versions(File folder, String slug, String baseUrl) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        StringJoiner json = new StringJoiner(",", "[", "]");
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                String version = jar.getName().substring(0, jar.getName().length() - ".jar".length());
                json.add("{\"project_id\":\"" + slug + "\",\"version_number\":\"" + version + "\",\"files\":[{\"url\":\""
                        + baseUrl + "/files/" + jar.getName() + "\",\"filename\":\"" + jar.getName() + "\",\"primary\":true}]}");
            }
        }
        return json.toString();
    }

    /** Serves the folder given at the port given until the process is stopped. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Modrinth stand-in serving " + args[0] + " at http://127.0.0.1:" + server.getAddress().getPort());
    }
}
