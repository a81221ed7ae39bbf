// Stand-in for the product's own REST backend, which cannot be had: a small working replacement on okhttp's
// MockWebServer. This is its core: routing by method and path pattern, token auth, paging, DRF style errors, and
// the in-memory state loaded from the seed files. Each area of the API is a class in this package whose name ends
// in "Area" and which implements RestServer.Area: it loads its seed file and registers its routes (found at start,
// so adding an area touches no shared line).
package stubs.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class RestServer extends Dispatcher {
    /** One area of the API (accounts, listings, community...): loads its seed with seed(), adds routes with route(). */
    public interface Area {
        void register(RestServer server);
    }

    public interface Handler {
        MockResponse handle(Req req);
    }

    /** Thrown by a handler: answered as {"detail": detail} with the status code. */
    public static final class HttpError extends RuntimeException {
        final int code;

        public HttpError(int code, String detail) {
            super(detail);
            this.code = code;
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names;
        final Handler handler;

        Route(String method, Pattern pattern, List<String> names, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.names = names;
            this.handler = handler;
        }
    }

    /** Everything the server knows, keyed by table: "accounts" and "tokens" (token -> account id) are the core's. */
    public final JsonObject state = new JsonObject();
    private final List<Route> routes = new ArrayList<>();
    private final MockWebServer server = new MockWebServer();

    public RestServer() throws Exception {
        File dir = new File(RestServer.class.getResource("RestServer.class").toURI()).getParentFile();
        String[] files = dir.list();
        Arrays.sort(files);
        for (String file : files) {
            if (!file.endsWith("Area.class")) continue;
            Class<?> type = Class.forName("stubs.rest." + file.substring(0, file.length() - 6));
            if (Area.class.isAssignableFrom(type) && !type.isInterface()) {
                ((Area) type.getDeclaredConstructor().newInstance()).register(this);
            }
        }
        server.setDispatcher(this);
    }

    public RestServer start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** The base URL, without a trailing slash: paths start with /api/. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Adds the top-level tables of a JSON file in stubs/server/resources/stubs/rest/ to the state. */
    public void seed(String file) {
        try (Reader reader = new InputStreamReader(RestServer.class.getResourceAsStream(file), UTF_8)) {
            for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                state.add(table.getKey(), table.getValue());
            }
        } catch (IOException e) {
            throw new IllegalStateException(file, e);
        }
    }

    /** A path such as "/api/v2/user/{id}/reviews/": each {name} matches one segment, read with Req.pathId(name). */
    public void route(String method, String path, Handler handler) {
        List<String> names = new ArrayList<>();
        StringBuilder regex = new StringBuilder();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(path);
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(path.substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(path.substring(last)));
        routes.add(new Route(method, Pattern.compile(regex.toString()), names, handler));
    }

    public JsonArray table(String name) {
        return state.getAsJsonArray(name);
    }

    /** The row of the table with that id, or a 404. */
    public JsonObject find(String table, int id) {
        for (JsonElement row : table(table)) {
            if (row.getAsJsonObject().get("id").getAsInt() == id) return row.getAsJsonObject();
        }
        throw new HttpError(404, "Not found.");
    }

    public static MockResponse json(int code, JsonElement body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    public static MockResponse ok(JsonElement body) {
        return json(200, body);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        boolean pathKnown = false;
        try {
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (route.method.equals(request.getMethod())) return route.handler.handle(new Req(this, request, route.names, m));
            }
            throw pathKnown ? new HttpError(405, "Method \"" + request.getMethod() + "\" not allowed.") : new HttpError(404, "Not found.");
        } catch (HttpError e) {
            JsonObject body = new JsonObject();
            body.addProperty("detail", e.getMessage());
            MockResponse response = json(e.code, body);
            return e.code == 401 ? response.setHeader("WWW-Authenticate", "Token") : response;
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject body = new JsonObject();
            body.addProperty("detail", "Server error.");
            return json(500, body);
        }
    }

    /** One request: its path segments, query, form or multipart fields, and the account of its token. */
    public static final class Req {
        public final RecordedRequest raw;
        public final HttpUrl url;
        private final RestServer server;
        private final Map<String, String> path = new HashMap<>();
        private final byte[] body;
        private Map<String, List<String>> fields;
        private Map<String, byte[]> files;

        Req(RestServer server, RecordedRequest raw, List<String> names, Matcher m) {
            this.server = server;
            this.raw = raw;
            this.url = raw.getRequestUrl();
            this.body = raw.getBody().readByteArray();
            for (int i = 0; i < names.size(); i++) path.put(names.get(i), m.group(i + 1));
        }

        public int pathId(String name) {
            try {
                return Integer.parseInt(path.get(name));
            } catch (NumberFormatException e) {
                throw new HttpError(404, "Not found.");
            }
        }

        public String query(String name) {
            return url.queryParameter(name);
        }

        public int queryInt(String name, int fallback) {
            String value = query(name);
            if (value == null) return fallback;
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                throw new HttpError(400, name + ": a valid integer is required.");
            }
        }

        /** The rows of offset/limit (query parameters; no limit: all the rest). */
        public JsonArray page(JsonArray all) {
            int offset = queryInt("offset", 0);
            int limit = queryInt("limit", all.size());
            if (offset < 0 || limit < 0) throw new HttpError(400, "offset and limit must not be negative.");
            JsonArray page = new JsonArray();
            for (int i = offset; i < all.size() && i - offset < limit; i++) page.add(all.get(i));
            return page;
        }

        /** The account of the "Authorization: Token ..." header, null without one; a 401 for an unknown token. */
        public JsonObject user() {
            String header = raw.getHeader("Authorization");
            if (header == null || !header.startsWith("Token ")) return null;
            JsonElement id = server.state.getAsJsonObject("tokens").get(header.substring(6).trim());
            if (id == null) throw new HttpError(401, "Invalid token.");
            return server.find("accounts", id.getAsInt());
        }

        public JsonObject requireUser() {
            JsonObject user = user();
            if (user == null) throw new HttpError(401, "Authentication credentials were not provided.");
            return user;
        }

        /** A form or multipart text field (the first value), or null. */
        public String field(String name) {
            List<String> values = fields(name);
            return values.isEmpty() ? null : values.get(0);
        }

        public List<String> fields(String name) {
            parseBody();
            return fields.getOrDefault(name, new ArrayList<>());
        }

        /** The bytes of a multipart file part, or null. */
        public byte[] file(String name) {
            parseBody();
            return files.get(name);
        }

        private void parseBody() {
            if (fields != null) return;
            fields = new HashMap<>();
            files = new HashMap<>();
            String type = String.valueOf(raw.getHeader("Content-Type"));
            String text = new String(body, ISO_8859_1);
            if (type.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : text.split("&")) {
                    int eq = pair.indexOf('=');
                    if (!pair.isEmpty()) add(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            } else if (type.startsWith("multipart/form-data")) {
                for (String part : text.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
                    int end = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
                    if (end < 0 || !name.find() || name.start() > end) continue;
                    byte[] content = part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1);
                    if (part.substring(0, end).contains("filename=")) files.put(name.group(1), content);
                    else add(name.group(1), new String(content, UTF_8));
                }
            }
        }

        private void add(String name, String value) {
            fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Standalone start on port 8000 or -Drest.port=N (see README.md, "Stand-in servers"). */
    public static void main(String[] args) throws Exception {
        RestServer server = new RestServer().start(Integer.getInteger("rest.port", 8000));
        System.out.println("REST stand-in serving at " + server.url());
        Thread.currentThread().join();
    }
}
