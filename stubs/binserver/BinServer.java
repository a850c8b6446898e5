// Stands in for the remote bin server of the map viewer (and its MQN search page), which can not
// be had. It serves the bin files of a folder, gzip, at /CALNETIA/runCALNETIA.v8/<file>, and
// answers /chemblMuti.v1/index.html?<SMILES> with a page naming the query.
package binserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/**
 * java binserver.BinServer [folder] [port]: serves the folder (default stubs/binserver/bins) on
 * localhost (default port 8080). A file that ends in .gz is sent as it is, any other file is
 * compressed on the way.
 */
public class BinServer {

    public static final String BIN_PATH = "/CALNETIA/runCALNETIA.v8/";
    public static final String MQN_PATH = "/chemblMuti.v1/index.html";

    private final HttpServer server;

    public BinServer(Path folder, int port) throws IOException {
        final Path root = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(BIN_PATH, ex -> {
            Path file = root.resolve(ex.getRequestURI().getPath().substring(BIN_PATH.length())).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", ("No bin " + file.getFileName()).getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] data = Files.readAllBytes(file);
            send(ex, 200, "application/gzip", file.toString().endsWith(".gz") ? data : gzip(data));
        });
        server.createContext(MQN_PATH, ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String page = "<html><body><h1>MQN search</h1><p>Query: "
                    + (query == null ? "" : query.replace("&", "&amp;").replace("<", "&lt;")) + "</p></body></html>";
            send(ex, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The port in use (useful when started with port 0). */
    public int getPort() {
        return server.getAddress().getPort();
    }

    private static byte[] gzip(byte[] data) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
            gz.write(data);
        }
        return bos.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args.length > 0 ? args[0] : "stubs/binserver/bins");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        BinServer bs = new BinServer(folder, port);
        bs.start();
        System.out.println("Bin server: http://localhost:" + bs.getPort() + BIN_PATH + " serving " + folder.toAbsolutePath());
    }
}
