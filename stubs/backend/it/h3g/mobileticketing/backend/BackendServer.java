/*
 * Stand-in for the app's catalogue backend (network/api/RestApiManager), written for this project.
 * It serves, on 127.0.0.1, the catalogue files of the folder it is given:
 *   GET /v2/info            -> info.json      (InfoServices)
 *   GET /v2/services        -> services.json  (ServicesV2)
 *   GET /v1/home/{lastdate} -> home.json      (Home)
 *   GET /assets/{name}      -> assets/{name}  (pages and images, when the folder has them)
 * Anything else, or a missing file, answers 404.
 * Run: java stubs/backend/it/h3g/mobileticketing/backend/BackendServer.java PORT FOLDER
 */
package it.h3g.mobileticketing.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class BackendServer {

    private final HttpServer server;
    private final Path folder;

    public BackendServer(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL to give RestApiManager.mBaseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private Path fileFor(String path) {
        if (path.equals("/v2/info")) return folder.resolve("info.json");
        if (path.equals("/v2/services")) return folder.resolve("services.json");
        if (path.startsWith("/v1/home/")) return folder.resolve("home.json");
        if (path.startsWith("/assets/") && !path.contains("..")) return folder.resolve(path.substring(1));
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Path file = fileFor(exchange.getRequestURI().getPath());
        byte[] body = file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        String name = file == null ? "" : file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + (body == null ? 404 : 200));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/backend/it/h3g/mobileticketing/backend/BackendServer.java PORT FOLDER");
            System.exit(2);
        }
        BackendServer s = new BackendServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("backend at " + s.baseUrl() + " serving " + args[1]);
    }
}
