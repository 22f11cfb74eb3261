/*
 * Stand-in for the platform's server, so that LCP Library can be run and tested on this machine.
 * It is not the platform's code: it serves the sample library in a data folder (stubs/data by
 * default) over HTTP on the loopback address.
 *
 *   catalog.tsv                    one book a line, re-read on every request
 *   archive/<c0>/<c1>/<bookId>/    the book's files (c0, c1: the id's first two characters)
 *
 * Start it from the repository's folder, with no build step:
 *   java stubs/platform/PlatformServer.java [port] [dataDir] [feedbackFile]
 */
package platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PlatformServer {
    // The catalog's columns, tab-separated; authors are "name=id" pairs separated by ";"
    private static final int ID = 0, VERSION = 1, BOOK_ID = 2, LANGUAGE = 3, CATEGORY = 4, COVER = 5,
            TITLE = 6, AUTHORS = 7, SUMMARY = 8;

    private final HttpServer server;
    private final Path dataDir;
    private final Path feedbackFile;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        Path feedbackFile = args.length > 2 ? Paths.get(args[2]) : Paths.get(System.getProperty("java.io.tmpdir"), "lcp-feedback.txt");
        PlatformServer server = new PlatformServer(port, dataDir, feedbackFile);
        System.out.println("Platform stand-in on http://localhost:" + server.getPort() + "/ serving " + dataDir.toAbsolutePath());
        System.out.println("Feedback is appended to " + feedbackFile.toAbsolutePath());
    }

    /**
     * Starts serving dataDir on the loopback address; port 0 takes a free port.
     */
    public PlatformServer(int port, Path dataDir, Path feedbackFile) throws IOException {
        this.dataDir = dataDir;
        this.feedbackFile = feedbackFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/webaccess/get_all_rows.php", exchange -> answer(exchange, 200, rows(params(exchange))));
        server.createContext("/webaccess/get_book_metadata.php", exchange -> answer(exchange, 200, bookFiles(params(exchange).get("bookid"))));
        server.createContext("/webaccess/send_feedback.php", exchange -> answer(exchange, 200, feedback(params(exchange))));
        server.createContext("/archive/", this::sendFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // The catalog rows whose version is above the asked one, by _id
    private String rows(Map<String, String> params) throws IOException {
        int version = Integer.parseInt(params.getOrDefault("version", "0"));
        List<String[]> rows;
        try (Stream<String> lines = Files.lines(dataDir.resolve("catalog.tsv"))) {
            rows = lines.filter(line -> !line.isBlank() && !line.startsWith("#"))
                    .map(line -> line.split("\t", -1))
                    .filter(row -> Integer.parseInt(row[VERSION]) > version)
                    .sorted(Comparator.comparingInt(row -> Integer.parseInt(row[ID])))
                    .collect(Collectors.toList());
        }
        if (rows.isEmpty()) {
            return "{\"success\":0,\"message\":\"No row(s) found.\"}";
        }
        List<String> items = new ArrayList<>();
        for (String[] row : rows) {
            StringBuilder item = new StringBuilder("{\"_id\":" + Integer.parseInt(row[ID]) + ",\"version\":" + Integer.parseInt(row[VERSION]));
            item.append(",\"language\":").append(Integer.parseInt(row[LANGUAGE])).append(",\"category\":").append(Integer.parseInt(row[CATEGORY]));
            item.append(",\"bookid\":").append(quote(row[BOOK_ID])).append(",\"cover\":").append(quote(row[COVER]));
            item.append(",\"title\":").append(quote(row[TITLE])).append(",\"summary\":").append(quote(row[SUMMARY]));
            String[] authors = row[AUTHORS].isEmpty() ? new String[0] : row[AUTHORS].split(";");
            for (int i = 0; i < 8; i++) {
                String[] author = i < authors.length ? authors[i].split("=", 2) : new String[]{"", ""};
                String suffix = i == 0 ? "" : String.valueOf(i + 1);
                item.append(",\"author").append(suffix).append("\":").append(quote(author[0]));
                item.append(",\"authorid").append(suffix).append("\":").append(quote(author.length > 1 ? author[1] : ""));
            }
            items.add(item.append('}').toString());
        }
        return "{\"success\":1,\"items\":[" + String.join(",", items) + "]}";
    }

    // The names and sizes of the files in the book's archive folder
    private String bookFiles(String bookId) throws IOException {
        Path dir = bookId == null || bookId.length() < 2 ? null : archiveFile(bookId.charAt(0) + "/" + bookId.charAt(1) + "/" + bookId);
        if (dir == null || !Files.isDirectory(dir)) {
            return "{\"success\":0,\"message\":" + quote("No book found with the id " + bookId) + "}";
        }
        List<String> items = new ArrayList<>();
        try (Stream<Path> files = Files.list(dir)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                items.add("{\"name\":" + quote(file.getFileName().toString()) + ",\"size\":" + Files.size(file) + "}");
            }
        }
        return "{\"success\":1,\"items\":[" + String.join(",", items) + "]}";
    }

    // Appends the feedback, with its time, to the feedback file
    private String feedback(Map<String, String> params) throws IOException {
        String entry = "--- " + LocalDateTime.now() + " from " + params.getOrDefault("email", "") + "\n"
                + params.getOrDefault("message", "") + "\n";
        Files.writeString(feedbackFile, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return "{\"success\":1}";
    }

    // Sends a book's file, or 404
    private void sendFile(HttpExchange exchange) throws IOException {
        Path file = archiveFile(exchange.getRequestURI().getPath().substring("/archive/".length()));
        if (file == null || !Files.isRegularFile(file)) {
            answer(exchange, 404, "Not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream body = exchange.getResponseBody()) {
            Files.copy(file, body);
        }
    }

    // The path below archive/, or null when it would lead out of it
    private Path archiveFile(String relativePath) {
        Path archive = dataDir.resolve("archive").toAbsolutePath().normalize();
        Path file = archive.resolve(relativePath).normalize();
        return file.startsWith(archive) ? file : null;
    }

    // The query's parameters and, for a POST, the form's
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> params = new HashMap<>();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (!pair.isEmpty()) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json; charset=utf-8" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    // A JSON string
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < ' ') {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }
}
