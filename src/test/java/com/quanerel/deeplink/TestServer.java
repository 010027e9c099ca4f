/*
 * Runs a real HTTP server on a free loopback port, sends each request under /back/ to a handler
 * registered for its path, and records every request before answering. Tests register handlers
 * with on or json, point a client at baseUrl, then read requests or to(path) to check what
 * arrived. Handlers and the request list live in concurrent collections because handle runs on
 * pool threads, not the test thread. waitFor pumps Robolectric's main looper so results a
 * background thread posts there are delivered while a test waits.
 */
package com.quanerel.deeplink;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** A local HTTP server for tests: answers each path as told and records every request. */
public final class TestServer implements AutoCloseable {

    /** One request as the server saw it. */
    public static final class Request {
        public final String path;
        public final String body;
        public final String cookie;

        Request(String path, String body, String cookie) {
            this.path = path;
            this.body = body;
            this.cookie = cookie;
        }

        /**
         * Parses the body as URL-encoded pairs and keeps first-seen order. A pair with no '=' or
         * an empty name (eq == 0) is dropped, and a repeated name overwrites the value but keeps
         * its first position. For example, "a=1&b=x%20y&=z&c" gives {a=1, b=x y}.
         */
        public Map<String, String> form() {
            Map<String, String> m = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return m;
        }
    }

    /** One answer: status, content type, body and an optional Set-Cookie. */
    public static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final String setCookie;

        /**
         * A null contentType or setCookie means the header is left out. The body must not be null,
         * because handle reads its length.
         */
        public Response(int status, String contentType, byte[] body, String setCookie) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.setCookie = setCookie;
        }

        public static Response json(String json) {
            return new Response(200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<Request, Response>> routes = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public TestServer() throws Exception {
        // Port 0 lets the system choose a free port, so each test's server gets its own. A backlog
        // of 0 asks for the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One root context receives every path, and handle does the routing itself.
        server.createContext("/", this::handle);
        server.setExecutor(pool);
        server.start();
    }

    public String baseUrl() {
        // The port is read from the bound address, so the URL uses the one actually chosen. The
        // trailing slash makes url("x") end in /back/x, which handle maps to route "x".
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/back/";
    }

    public String url(String path) {
        return baseUrl() + path;
    }

    public void json(String path, String json) {
        on(path, r -> Response.json(json));
    }

    public void on(String path, Function<Request, Response> handler) {
        // put replaces any handler already on the path, so a test can change a route's answer
        // between calls.
        routes.put(path, handler);
    }

    /** Requests made to one script, in order. */
    public List<Request> to(String path) {
        // Iterating a CopyOnWriteArrayList walks a snapshot, so requests arriving meanwhile cannot
        // break the loop.
        List<Request> out = new ArrayList<>();
        for (Request r : requests) {
            if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    private void handle(HttpExchange ex) {
        try {
            // Only a leading "/back/" is removed, so "/back/s.php" becomes "s.php". A path outside
            // /back/ keeps its leading slash, matches no route and gets a 404.
            String path = ex.getRequestURI().getPath().replaceFirst("^/back/", "");
            Request req = new Request(path, new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8),
                    ex.getRequestHeaders().getFirst("Cookie"));
            // Recorded before routing, so requests that end in a 404 or a failing handler are
            // still counted.
            requests.add(req);
            Function<Request, Response> h = routes.get(path);
            Response resp = h == null
                    ? new Response(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8), null)
                    : h.apply(req);
            if (resp.contentType != null) ex.getResponseHeaders().set("Content-Type", resp.contentType);
            if (resp.setCookie != null) ex.getResponseHeaders().set("Set-Cookie", resp.setCookie);
            // A length of -1 tells HttpExchange there is no body, while 0 would mean a chunked
            // body. Writing an empty array afterwards sends nothing.
            ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(resp.body);
            }
        } catch (Exception e) {
            // Any failure, including a handler that throws, closes the exchange without a status,
            // so the client sees a broken connection.
            ex.close();
        }
    }

    private static byte[] readAll(InputStream is) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Reads to end of stream, so the whole request body is captured.
        is.transferTo(bos);
        return bos.toByteArray();
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges in flight, and shutdownNow then interrupts the pool
        // threads still running them.
        server.stop(0);
        pool.shutdownNow();
    }

    /** Runs the main looper until the condition holds, for work that a screen hands to a thread. */
    public static void waitFor(BooleanSupplier condition) {
        // The 15-second deadline is measured on the wall clock, so time spent in idle and sleep
        // counts against it.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            // Runs the tasks queued on the paused main looper, which delivers callbacks posted
            // back from worker threads. The sleep then gives those threads time to make progress.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle flushes anything posted at the moment the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
