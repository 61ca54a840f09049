package de.solnotor.bpc.stubs.inubit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Stands in for the remote inubit process-engine server that the BPC identity provider "inubit"
 * (InubitLoginModule, InubitBackingEngine) talks to: login, logout, session check and the read-only
 * user directory (users, groups = organisations, roles, rights), with the users held in memory.
 *
 * <p>It listens on 127.0.0.1 and answers on every path; the call is chosen by the query parameter
 * {@code action} (the identity-provider setting {@code identityProvider_inubit_url} is e.g.
 * {@code http://127.0.0.1:<port>/inubit}):
 * <ul>
 * <li>{@code POST ?interfaceVersion=2.0.0&action=login}, JSON {@code {"username","password","tenant"}}:
 * 200 with {@code {"userName","sessionId","data":{"roles":[],"organisations":[],"rights":[]}}}, 401
 * for a wrong user, password or a tenant that is not one of the user's organisations (an empty
 * tenant is accepted);</li>
 * <li>{@code GET ?action=logout&sessionId=..}: ends the session, 200;</li>
 * <li>{@code GET ?action=getSession&sessionId=..}: 200 with the login answer of a live session,
 * else 404;</li>
 * <li>{@code GET ?action=getusers|getuser&user=|getgroups|getusergroups&user=|getroles|
 * getuserroles&user=|getrights|getuserrights&user=}: an XML feed
 * ({@code <feed><entry><user>..</user></entry>..</feed>}, no namespace). The directory's groups,
 * roles and rights are those its users have.</li>
 * </ul>
 * The parameter {@code provider} is not checked. Sessions live until logout or until the stub stops.
 *
 * <p>Users are lines {@code name:password:roles:organisations:rights:firstName:lastName:email}
 * (lists comma-separated, trailing fields may be left out), from a file or the command line.
 */
public final class InubitStub implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    /**
     * A user of the directory.
     */
    public record User(String name, String password, List<String> roles, List<String> organisations,
                       List<String> rights, String firstName, String lastName, String email) {

        /**
         * Reads {@code name:password:roles:organisations:rights:firstName:lastName:email}.
         */
        public static User parse(String line) {
            String[] fields = line.trim().split(":", -1);
            if (fields.length < 2 || fields[0].isEmpty()) {
                throw new IllegalArgumentException("Not a user line (name:password:roles:organisations:rights:firstName:lastName:email): " + line);
            }
            return new User(fields[0], fields[1], list(fields, 2), list(fields, 3), list(fields, 4),
                    field(fields, 5), field(fields, 6), field(fields, 7));
        }

        private static String field(String[] fields, int index) {
            return index < fields.length ? fields[index].trim() : "";
        }

        private static List<String> list(String[] fields, int index) {
            List<String> result = new ArrayList<>();
            for (String part : field(fields, index).split(",")) {
                if (!part.isBlank()) {
                    result.add(part.trim());
                }
            }
            return result;
        }
    }

    private InubitStub(HttpServer server, ExecutorService executor, Collection<User> users) {
        this.server = server;
        this.executor = executor;
        for (User user : users) {
            this.users.put(user.name(), user);
        }
    }

    /**
     * Starts the stub on 127.0.0.1; port 0 picks a free port.
     */
    public static InubitStub start(int port, Collection<User> users) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4);
        InubitStub stub = new InubitStub(server, executor, users);
        server.createContext("/", stub::handle);
        server.setExecutor(executor);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The value for the identity-provider setting identityProvider_inubit_url.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/inubit";
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Reads the user lines of a file; empty lines and lines starting with # are skipped.
     */
    public static List<User> readUsers(Path file) throws IOException {
        List<User> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.trim().startsWith("#")) {
                result.add(User.parse(line));
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String action = query.getOrDefault("action", "");
            switch (action) {
                case "login" -> login(exchange);
                case "logout" -> {
                    String sessionId = query.get("sessionId");
                    if (sessionId != null) {
                        sessions.remove(sessionId);
                    }
                    send(exchange, 200, "application/json", "{}");
                }
                case "getSession" -> getSession(exchange, query.get("sessionId"));
                case "getusers" -> sendFeed(exchange, users.values(), user -> userXml(user));
                case "getuser" -> {
                    User user = users.get(query.get("user"));
                    sendFeed(exchange, user == null ? List.of() : List.of(user), u -> userXml(u));
                }
                case "getgroups" -> sendFeed(exchange, all(User::organisations), name -> namedXml("group", name));
                case "getusergroups" -> sendFeed(exchange, ofUser(query.get("user"), User::organisations), name -> namedXml("group", name));
                case "getroles" -> sendFeed(exchange, all(User::roles), name -> namedXml("role", name));
                case "getuserroles" -> sendFeed(exchange, ofUser(query.get("user"), User::roles), name -> namedXml("role", name));
                case "getrights" -> sendFeed(exchange, all(User::rights), name -> namedXml("right", name));
                case "getuserrights" -> sendFeed(exchange, ofUser(query.get("user"), User::rights), name -> namedXml("right", name));
                default -> send(exchange, 400, "application/json", "{\"error\":\"unknown action\"}");
            }
        } catch (RuntimeException ex) {
            send(exchange, 500, "application/json", JSON.writeValueAsString(Map.of("error", String.valueOf(ex.getMessage()))));
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            send(exchange, 405, "application/json", "{\"error\":\"login needs POST\"}");
            return;
        }
        Map<?, ?> body;
        try (InputStream in = exchange.getRequestBody()) {
            body = JSON.readValue(in, Map.class);
        } catch (IOException ex) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid JSON\"}");
            return;
        }
        User user = users.get(asString(body.get("username")));
        String tenant = asString(body.get("tenant"));
        if (user == null || !user.password().equals(asString(body.get("password")))
                || (tenant != null && !tenant.isEmpty() && !user.organisations().contains(tenant))) {
            send(exchange, 401, "application/json", "{\"error\":\"login failed\"}");
            return;
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user.name());
        send(exchange, 200, "application/json", loginResponse(user, sessionId));
    }

    private void getSession(HttpExchange exchange, String sessionId) throws IOException {
        User user = (sessionId == null) ? null : users.get(sessions.get(sessionId));
        if (user == null) {
            send(exchange, 404, "application/json", "{\"error\":\"session not found\"}");
            return;
        }
        send(exchange, 200, "application/json", loginResponse(user, sessionId));
    }

    private static String loginResponse(User user, String sessionId) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("roles", user.roles());
        data.put("organisations", user.organisations());
        data.put("rights", user.rights());
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("userName", user.name());
        response.put("sessionId", sessionId);
        response.put("data", data);
        return JSON.writeValueAsString(response);
    }

    /**
     * The names the users have in the given list, each once.
     */
    private Set<String> all(Function<User, List<String>> names) {
        Set<String> result = new LinkedHashSet<>();
        for (User user : users.values()) {
            result.addAll(names.apply(user));
        }
        return result;
    }

    private List<String> ofUser(String userName, Function<User, List<String>> names) {
        User user = (userName == null) ? null : users.get(userName);
        return user == null ? List.of() : names.apply(user);
    }

    private static String userXml(User user) {
        return "<user><id>" + xml(user.name()) + "</id><name>" + xml(user.name()) + "</name><firstName>"
                + xml(user.firstName()) + "</firstName><lastName>" + xml(user.lastName()) + "</lastName><email>"
                + xml(user.email()) + "</email></user>";
    }

    private static String namedXml(String element, String name) {
        return "<" + element + "><name>" + xml(name) + "</name></" + element + ">";
    }

    private static <T> void sendFeed(HttpExchange exchange, Collection<T> items, Function<T, String> toXml) throws IOException {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><feed>");
        for (T item : items) {
            feed.append("<entry>").append(toXml.apply(item)).append("</entry>");
        }
        feed.append("</feed>");
        send(exchange, 200, "application/xml", feed.toString());
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new LinkedHashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int index = pair.indexOf('=');
            String name = index < 0 ? pair : pair.substring(0, index);
            String value = index < 0 ? "" : pair.substring(index + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Runs the stub until the process is stopped. Settings: system properties bpc.inubit.port
     * (default 8481) and bpc.inubit.users (a file of user lines); each argument is one more user
     * line.
     */
    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("bpc.inubit.port", 8481);
        List<User> users = new ArrayList<>();
        String usersFile = System.getProperty("bpc.inubit.users");
        if (usersFile != null && !usersFile.isBlank()) {
            users.addAll(readUsers(Paths.get(usersFile)));
        }
        Arrays.stream(args).map(User::parse).forEach(users::add);
        InubitStub stub = start(port, users);
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close, "inubit-stub-shutdown"));
        System.out.println("inubit stub ready on " + stub.getUrl() + " (" + users.size() + " users)");
        new CountDownLatch(1).await();
    }
}
