/*
 * Serves fixed JSON from a local HTTP server, every body wrapped in a "result" field, and points
 * the shared ApiClient at it. The single test checks that the client unwraps that envelope into an
 * object (the notice count), a list (notices) and a plain string (an upload token).
 */
package com.veltadex.android.core.net;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.veltadex.android.core.api.QiniuApi;
import com.veltadex.android.model.Notification;
import com.veltadex.android.server.AuthManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address; the chosen port is read
        // back when the base URL is set.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String body;
                if (path.equals("/community/notice/count.json")) {
                    body = "{\"result\": {\"unread_count\": 3}}";
                } else if (path.equals("/community/notice.json")) {
                    body = "{\"result\": [{\"content\": \"first\", \"url\": \"u1\"}, {\"content\": \"second\"}]}";
                } else {
                    body = "{\"result\": \"upload-token\"}";
                }
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The body length is sent up front so the client knows where the response ends.
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        // ApiClient is a singleton, so its base URL must point here before any service call below
        // is made.
        ApiClient.getInstance().resetBaseUrl("http://localhost:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // rebuild runs after the server stops, so the singleton does not keep using this test's
        // server.
        ApiClient.getInstance().rebuild();
    }

    @Test
    public void resultEnvelopeIsUnwrappedForObjectsListsAndScalars() {
        assertEquals(3, AuthManager.getInstance().getNoticeCount().toBlocking().single().getUnreadCount());

        List<Notification> notices = AuthManager.getInstance().getNotifications(0).toBlocking().single();
        // Two list items come back; the second has no url in the JSON, yet it still counts.
        assertEquals(2, notices.size());
        assertEquals("first", notices.get(0).getContent());
        assertEquals("u1", notices.get(0).getUrl());

        String token = ApiClient.getInstance().getService(QiniuApi.class)
                .getQiniuToken(null).toBlocking().single().getData();
        assertEquals("upload-token", token);
    }
}
