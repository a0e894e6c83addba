// Stand-in for the app's backend server, written from the app's calls: a small HTTP server on 127.0.0.1 with
// an in-memory H2 database seeded from schema.sql. POST hexapi.php runs the procedures of procedures.sql and
// answers JSON {"ErrorCode","SqlErrorCode","ErrMsg","Sets":[{"Name","Columns","Rows"}]}; challanotp.php,
// status.php and pushnotifyv3.php (GET) answer the same shape; WebReport/WebReportApi.php and
// WebReport/DownloadReportApi.php answer a report as HTML or .xlsx; eula.html is a page.
package com.valtavel.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.h2.tools.RunScript;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    private static final String XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final HttpServer http;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final String dbUrl;
    private final Connection db;
    private final Procedures procedures;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private BackendServer(InetAddress address, int port) throws IOException, SQLException {
        dbUrl = "jdbc:h2:mem:cipl" + DATABASES.incrementAndGet()
                + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
        org.h2.Driver.load(); // a second Robolectric sandbox (e.g. native graphics) loads H2 anew: register it there too
        db = DriverManager.getConnection(dbUrl);
        RunScript.execute(db, new StringReader(resource("schema.sql")));
        procedures = new Procedures(resource("procedures.sql"));
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(workers);
    }

    /** Starts a server with a fresh database; port 0 takes any free port. Only a loopback host is accepted. */
    public static BackendServer start(String host, int port) throws IOException, SQLException {
        InetAddress address = InetAddress.getByName(host == null || host.isEmpty() ? "127.0.0.1" : host);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("The backend stand-in listens on 127.0.0.1 only");
        BackendServer server = new BackendServer(address, port);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app stores as its ApiPath. */
    public String getApiPath() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
        synchronized (this) {
            try (Statement s = db.createStatement()) {
                s.execute("SHUTDOWN");
            } catch (SQLException ignored) {
                // already closed
            }
        }
    }

    /** A new connection to this server's database (the caller closes it). */
    public Connection connection() throws SQLException {
        return DriverManager.getConnection(dbUrl);
    }

    /** Runs SQL with ? parameters; the rows (column label to value, as the replies write values), or none for a write. */
    public synchronized List<Map<String, String>> query(String sql, Object... params) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
            if (!ps.execute()) return rows;
            try (ResultSet rs = ps.getResultSet()) {
                Procedures.DataSet set = Procedures.read("", rs);
                for (List<String> values : set.rows) {
                    Map<String, String> row = new LinkedHashMap<>();
                    for (int c = 0; c < values.size(); c++) row.put(set.columns.get(c), values.get(c));
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** Runs a call text as hexapi.php would (file = the bytes for $%$File$%$, or null). */
    public Procedures.Reply call(String callText, byte[] file) {
        return execute("/hexapi.php", callText, callText, file, getApiPath());
    }

    public static void main(String[] args) throws Exception {
        BackendServer server = start("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("CIPL backend stand-in listening on " + server.getApiPath());
        Thread.currentThread().join();
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            switch (path) {
                case "/hexapi.php" -> {
                    Map<String, byte[]> form = HttpForms.read(exchange);
                    String sql = HttpForms.text(form, "sql");
                    sendJson(exchange, sql == null
                            ? Procedures.Reply.error(3, 0, "The request has no sql field")
                            : execute(path, sql, sql, form.get("file"), baseUrl(exchange)));
                }
                case "/challanotp.php" -> sendJson(exchange, web(exchange, "Web_ChallanOTP"));
                case "/status.php" -> sendJson(exchange, web(exchange, "Web_Status"));
                case "/pushnotifyv3.php" -> sendJson(exchange, web(exchange, "Web_PushNotify"));
                case "/WebReport/WebReportApi.php", "/WebReport/DownloadReportApi.php" -> report(exchange, path);
                case "/eula.html" -> send(exchange, 200, "text/html; charset=utf-8", resource("eula.html").getBytes(StandardCharsets.UTF_8));
                default -> send(exchange, 404, "text/plain; charset=utf-8", ("No such page: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** A GET endpoint: its query fields are the procedure's parameters. */
    private Procedures.Reply web(HttpExchange exchange, String procedure) throws IOException {
        Procedures.Call call = new Procedures.Call(procedure);
        HttpForms.read(exchange).forEach((name, value) -> call.params.put(name, new String(value, StandardCharsets.UTF_8)));
        String query = exchange.getRequestURI().getRawQuery();
        return run(exchange.getRequestURI().getPath(), query, call, baseUrl(exchange));
    }

    /** The report query (fields Db, query) runs like a hexapi.php call; the rows go back as a page or a workbook. */
    private void report(HttpExchange exchange, String path) throws IOException {
        String query = HttpForms.text(HttpForms.read(exchange), "query");
        Procedures.Reply reply = query == null
                ? Procedures.Reply.error(3, 0, "The request has no query field")
                : execute(path, query, query, null, baseUrl(exchange));
        if (reply.errorCode != 0) {
            send(exchange, 500, "text/html; charset=utf-8", ReportPages.error(reply.errMsg).getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("DownloadReportApi.php")) {
            String name = reply.sets.isEmpty() ? "Report" : reply.sets.get(0).name.replaceAll("[^A-Za-z0-9_-]+", "_");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".xlsx\"");
            send(exchange, 200, XLSX, ReportPages.xlsx(reply.sets));
        } else {
            send(exchange, 200, "text/html; charset=utf-8", ReportPages.html(reply.sets).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Procedures.Reply execute(String path, String logged, String callText, byte[] file, String baseUrl) {
        Procedures.Call call;
        try {
            call = Procedures.parseCall(callText, file);
        } catch (IllegalArgumentException e) {
            log(path, logged);
            return Procedures.Reply.error(3, 0, e.getMessage());
        }
        return run(path, logged, call, baseUrl);
    }

    /** One call at a time: the procedures count on it (new ids are MAX(id)+1). */
    private synchronized Procedures.Reply run(String path, String logged, Procedures.Call call, String baseUrl) {
        log(path, logged);
        return procedures.run(db, call, Map.of("ServerApiPath", baseUrl));
    }

    private synchronized void log(String path, String text) {
        try (PreparedStatement ps = db.prepareStatement("INSERT INTO server_calls (Path, Query, CalledAt) VALUES (?, ?, LOCALTIMESTAMP)")) {
            ps.setString(1, path);
            ps.setString(2, text);
            ps.executeUpdate();
        } catch (SQLException e) {
            System.err.println("server_calls: " + e.getMessage());
        }
    }

    /** This server's base URL as the caller reached it (so an emulator's 10.0.2.2 stays 10.0.2.2). */
    private String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? getApiPath() : "http://" + host + "/";
    }

    private void sendJson(HttpExchange exchange, Procedures.Reply reply) throws IOException {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("ErrorCode", reply.errorCode);
        json.put("SqlErrorCode", reply.sqlErrorCode);
        json.put("ErrMsg", reply.errMsg);
        List<Map<String, Object>> sets = new ArrayList<>();
        for (Procedures.DataSet set : reply.sets) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("Name", set.name);
            s.put("Columns", set.columns);
            s.put("Rows", set.rows);
            sets.add(s);
        }
        json.put("Sets", sets);
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A data file: from the class path (stubs/backend/resources as a resource folder), else from that folder. */
    static String resource(String name) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/" + name)) {
            if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String dir = System.getProperty("cipl.backend.resources", "stubs/backend/resources");
        Path file = Path.of(dir, name);
        if (!Files.exists(file)) throw new IOException(name + " is neither on the class path nor in " + file.toAbsolutePath().getParent());
        return Files.readString(file, StandardCharsets.UTF_8);
    }
}
