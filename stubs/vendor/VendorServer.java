/*
 * Replacement for the vendor's server (it can't be reached from here). It answers the two calls
 * the app makes, device/getCoding and model/default-lists, with JSON built from the data files
 * beside it (device-names.txt, one name a line; songs.json, the songs in their groups), to GET and
 * POST alike, and 404 to any other path. The app's URLs name the vendor's hosts; the JVM's
 * http.proxyHost/http.proxyPort settings bring them here, and the reply goes by path alone.
 */
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class VendorServer {

    /**
     * Starts the server on the loopback port (0 takes a free one), reading its replies from
     * dataDir on each request.
     */
    public static HttpServer start(int port, final File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                InputStream body = exchange.getRequestBody();
                while (body.read() != -1) {
                    // the app's parameters are not needed for the reply
                }
                String path = exchange.getRequestURI().getPath();
                String method = exchange.getRequestMethod();
                String reply = null;
                if (method.equals("GET") || method.equals("POST")) {
                    if (path.equals("/device/getCoding")) {
                        reply = deviceCoding(dataDir);
                    } else if (path.equals("/model/default-lists")) {
                        reply = "{\"code\":0,\"msg\":\"ok\",\"result\":"
                                + read(new File(dataDir, "songs.json")).trim() + "}";
                    }
                }
                byte[] bytes = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type",
                        reply == null ? "text/plain" : "application/json; charset=utf-8");
                exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }

    private static String deviceCoding(File dataDir) throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, "device-names.txt").toPath(), StandardCharsets.UTF_8);
        StringBuilder json = new StringBuilder("{\"code\":0,\"result\":[");
        String separator = "";
        for (String line : lines) {
            if (!line.trim().isEmpty()) {
                json.append(separator).append('"')
                        .append(line.trim().replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
                separator = ",";
            }
        }
        return json.append("]}").toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments: [port, default 8080] [data directory, default stubs/vendor].
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/vendor");
        HttpServer server = start(port, dataDir);
        System.out.println("Vendor server replacement on 127.0.0.1:" + server.getAddress().getPort()
                + "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + server.getAddress().getPort());
    }
}
