/*
 * Checks HttpUtils against a local JDK HttpServer: a POST and a GET return the response body, any
 * non-200 answer returns "-1", and a connection failure returns a string starting with "err: ".
 * The echo handler sends back the method, the super-token header and the body as one string, so a
 * single assert shows that all three were sent.
 */
package object.p2pipcam.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void postAndGetAnswerBodyStatusOrError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] in = ex.getRequestBody().readAllBytes();
            String token = ex.getRequestHeaders().getFirst("super-token");
            byte[] out = (ex.getRequestMethod() + ":" + token + ":" + new String(in, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
        // Answers 404 with no body, since -1 means no response body.
        server.createContext("/missing", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("POST:tok:{\"a\":1}", HttpUtils.submitPostData(base + "/echo", "tok", "{\"a\":1}", "utf-8"));
            // No token means no super-token header, so getFirst returns null and the echo shows
            // "null".
            assertEquals("GET:null:", HttpUtils.getData(base + "/echo", null, null, "utf-8"));
            assertEquals("-1", HttpUtils.submitPostData(base + "/missing", null, "{}", "utf-8"));
            assertEquals("-1", HttpUtils.getData(base + "/missing", null, null, "utf-8"));
        } finally {
            server.stop(0);
        }
        int port;
        // The port comes from a socket that is already closed, so nothing listens on it and the
        // connection is refused.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        assertTrue(HttpUtils.getData("http://127.0.0.1:" + port + "/", null, null, "utf-8").startsWith("err: "));
    }
}
