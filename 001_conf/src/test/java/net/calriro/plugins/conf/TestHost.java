package net.calriro.plugins.conf;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;

import stubs.Host;
import stubs.Runner;

/**
 * The program as the tests run it: one runner a test JVM, on a free port over an in-memory
 * database, loading every plug-in on the classpath as the start command does.
 */
public final class TestHost {
    public static final String EASY_FORMS = "net.artemissoftware.confluence.easyforms.EasyForms";
    public static final String FLOW_BOARD = "net.artemissoftware.confluence.flowboard.FlowBoard";
    public static final Runner RUNNER = start();

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private TestHost() {
    }

    private static Runner start() {
        try {
            return Runner.start(0, "jdbc:h2:mem:tests;DB_CLOSE_DELAY=-1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bean of that type in the plug-in's Spring context. */
    public static <T> T bean(String pluginKey, Class<T> type) {
        return RUNNER.context(pluginKey).getBean(type);
    }

    /** Makes the user of that name (null = anonymous) this thread's user, for calls straight to the services. */
    public static void as(String user) {
        Host.get().setCurrentUser(user == null ? null : Host.get().user(user));
    }

    /** An HTTP request to the runner as that user (password = name; null = anonymous); a JSON body when one is given. */
    public static HttpResponse<String> http(String method, String path, String user, String body) {
        return http(method, path, user, "application/json", body);
    }

    /** With further headers as name and value pairs; a header whose value is null is left out. */
    public static HttpResponse<String> http(String method, String path, String user, String contentType, String body, String... headers) {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + RUNNER.port() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        for (int i = 0; i + 1 < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                request.header(headers[i], headers[i + 1]);
            }
        }
        if (body != null) {
            request.header("Content-Type", contentType);
        }
        if (user != null) {
            String credentials = user + ":" + user;
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A listener on this machine keeping the bodies POSTed to it; answers its URL. */
    public static String listen(Collection<String> bodies) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Creates or updates the page of that title in the space; answers its id. */
    public static long page(String spaceKey, String title, String body) {
        return Host.get().savePage(spaceKey, title, body).getId();
    }
}
