package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the servers the app talks to, which can't be had here: its HTTP API (api.example),
 * the captcha images of the account service (account.service.example), the image host
 * (img.example), Qiniu's form upload host (up.qiniu.example), the sign-up page
 * (account.appsite.example) and the patch server (patch-server.example, over https). A small HTTP
 * server on the loopback address, started in-process; its state ({@link StubApi}) is the seed file
 * and the requests made since. Reached either as the JVM's HTTP and HTTPS proxy
 * ({@link #useAsProxy()}: it then answers by the Host of each request; a CONNECT to the patch
 * server is carried to its TLS side, which speaks as that host with the certificate of
 * patch-server.p12) or directly, for the API alone, through
 * {@code ApiClient.getInstance().resetBaseUrl(server.getBaseUrl())}.
 */
public class StubServer {

    public static final String API_HOST = "api.example";
    public static final String CAPTCHA_HOST = "account.service.example";
    public static final String IMAGE_HOST = "img.example";
    public static final String UPLOAD_HOST = "up.qiniu.example";
    public static final String SIGN_UP_HOST = "account.appsite.example";
    public static final String PATCH_HOST = "patch-server.example";

    /**
     * The password of patch-server.p12, the patch server's key and certificate (which the test
     * JVM trusts: javax.net.ssl.trustStore in pom.xml).
     */
    private static final char[] TLS_PASSWORD = "stubserver".toCharArray();

    /**
     * The setting server.Uploader reads when it makes its UploadManager: the Qiniu upload host
     * (host or host:port) to use instead of the SDK's default.
     */
    public static final String UPLOAD_HOST_PROPERTY = "qiniu.upload.host";

    private static final String PACKAGE_TYPE = "application/vnd.android.package-archive";

    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put(API_HOST, "api");
        SERVICES.put(CAPTCHA_HOST, "captcha");
        SERVICES.put(IMAGE_HOST, "image");
        SERVICES.put(UPLOAD_HOST, "upload");
        SERVICES.put(SIGN_UP_HOST, "signup");
        SERVICES.put(PATCH_HOST, "patch");
    }

    private static StubServer running;

    /**
     * Open while package downloads go on; closed, each package download stops halfway until it
     * opens.
     */
    private volatile CountDownLatch packageGate = new CountDownLatch(0);

    private final HttpServer httpServer;
    private final HttpsServer httpsServer;
    private final ServerSocket httpsProxy;
    private final StubApi api;

    private StubServer() throws IOException {
        api = new StubApi();
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        };
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpServer.createContext("/", handler);
        httpServer.start();
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
        httpsServer.createContext("/", handler);
        httpsServer.start();
        httpsProxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        startThread(new Runnable() {
            @Override
            public void run() {
                while (!httpsProxy.isClosed()) {
                    try {
                        final Socket client = httpsProxy.accept();
                        startThread(new Runnable() {
                            @Override
                            public void run() {
                                tunnel(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        });
    }

    /**
     * The TLS side speaks as the patch server, with its key and certificate.
     */
    private static SSLContext tlsContext() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(StubServer.class.getResourceAsStream("patch-server.p12"), TLS_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, TLS_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Answers a client's CONNECT, as an HTTPS proxy does: to the patch server, with a tunnel that
     * carries the bytes both ways between the client and the TLS side; to any other host, with
     * 502.
     */
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int c = in.read();
                if (c < 0) {
                    client.close();
                    return;
                }
                head.append((char) c);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT " + PATCH_HOST + ":")) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                client.close();
                return;
            }
            Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsServer.getAddress().getPort());
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            pipe(server.getInputStream(), out, client);
            pipe(in, server.getOutputStream(), server);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
                // closed already
            }
        }
    }

    /**
     * Copies what comes in to out on a thread of its own; at the end closes the socket.
     */
    private static void pipe(final InputStream in, final OutputStream out, final Socket socket) {
        startThread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the other side closed
                }
                try {
                    socket.close();
                } catch (IOException e) {
                    // closed already
                }
            }
        });
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "stub-https-proxy");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Starts a server with a fresh state loaded from the seed, stopping the one running before.
     */
    public static synchronized StubServer start() throws IOException {
        stop();
        running = new StubServer();
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.httpServer.stop(0);
            running.httpsServer.stop(0);
            try {
                running.httpsProxy.close();
            } catch (IOException e) {
                // closed already
            }
            running = null;
        }
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    /**
     * The address for ApiClient.getInstance().resetBaseUrl(...).
     */
    public String getBaseUrl() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort() + "/";
    }

    /**
     * Points the JVM's HTTP and HTTPS proxy settings (honoured by OkHttp and HttpURLConnection) at
     * this server, and Uploader at the stand-in upload host.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(httpsProxy.getLocalPort()));
        System.setProperty(UPLOAD_HOST_PROPERTY, UPLOAD_HOST);
    }

    public static void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        System.clearProperty(UPLOAD_HOST_PROPERTY);
    }

    /**
     * The code shown by the captcha image last served for this captcha_rand, or null.
     */
    public String getCaptchaCode(String captchaRand) {
        synchronized (api) {
            return api.captchas.get(captchaRand);
        }
    }

    /**
     * The codes shown by the captcha images served so far, oldest first: the last is the one a
     * screen shows.
     */
    public List<String> getCaptchaCodesServed() {
        synchronized (api) {
            return new ArrayList<>(api.captchasServed);
        }
    }

    /**
     * The code last sent by auth/verify_code.json to this phone, or null.
     */
    public String getVerifyCode(String phone) {
        synchronized (api) {
            return api.verifyCodes.get(phone);
        }
    }

    /**
     * Expires an access token: requests carrying it are answered 401 from now on, until the
     * client refreshes it with its refresh token.
     */
    public void expireAccessToken(String accessToken) {
        synchronized (api) {
            api.tokens.remove(accessToken);
        }
    }

    /**
     * Ends the session of an access token, as the server does when it drops a login: neither the
     * token nor its user's refresh tokens are taken from now on.
     */
    public void endSession(String accessToken) {
        synchronized (api) {
            api.refreshTokens.values().removeAll(Collections.singleton(api.tokens.remove(accessToken)));
        }
    }

    /**
     * What has been received by kind ("feedback", "report"), oldest first.
     */
    public List<JsonObject> getReceived(String kind) {
        synchronized (api) {
            return new ArrayList<>(api.received(kind));
        }
    }

    /**
     * Publishes an article (a JSON object as in the seed) as the newest.
     */
    public void publishArticle(String json) {
        synchronized (api) {
            api.articles.add(0, new JsonParser().parse(json).getAsJsonObject());
        }
    }

    /**
     * Tells a user of something by a notice (a JSON object as in the seed), e.g. a mention.
     */
    public void publishNotice(String json) {
        synchronized (api) {
            api.notices.add(new JsonParser().parse(json).getAsJsonObject());
        }
    }

    /**
     * Puts new items (a JSON array as in the seed) on a flowing board, e.g. a new splash.
     */
    public void setBoard(String name, String json) {
        synchronized (api) {
            api.boards.add(name, new JsonParser().parse(json));
        }
    }

    /**
     * Gives a user favorites made earlier (a JSON array as in the seed, oldest first).
     */
    public void setFavorites(String ukey, String json) {
        synchronized (api) {
            api.findUser(ukey).add("favorites", new JsonParser().parse(json));
        }
    }

    /**
     * Publishes a new release of the app (a JSON object as the seed's "app_version"): the API
     * tells it from now on, and the image host serves the package at its url.
     */
    public void publishAppVersion(String json, byte[] apk) {
        synchronized (api) {
            api.appVersion = new JsonParser().parse(json).getAsJsonObject();
            api.packages.put(URI.create(api.appVersion.get("url").getAsString()).getPath(), apk);
        }
    }

    /**
     * Publishes a patch for the app (a JSON object with PatchInfo's fields: name, version, hash,
     * url): the patch server tells it to the app of that name and version from now on, and serves
     * the file at its url.
     */
    public void publishPatch(String json, byte[] file) {
        synchronized (api) {
            api.patch = new JsonParser().parse(json).getAsJsonObject();
            api.packages.put(URI.create(api.patch.get("url").getAsString()).getPath(), file);
        }
    }

    /**
     * Package downloads stop halfway (a slow network) until {@link #resumePackageDownloads()}.
     */
    public void pausePackageDownloads() {
        packageGate = new CountDownLatch(1);
    }

    public void resumePackageDownloads() {
        packageGate.countDown();
    }

    private void respond(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            synchronized (api) {
                response = route(request);
            }
        } catch (StubApi.ApiError e) {
            response = Response.error(e);
        } catch (RuntimeException e) {
            response = Response.error(new StubApi.ApiError(500, "500", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
        if (response.type != null) {
            exchange.getResponseHeaders().set("Content-Type", response.type);
        }
        for (String[] header : response.headers) {
            exchange.getResponseHeaders().add(header[0], header[1]);
        }
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        OutputStream out = exchange.getResponseBody();
        int half = PACKAGE_TYPE.equals(response.type) ? response.body.length / 2 : 0;
        out.write(response.body, 0, half);
        out.flush();
        try {
            packageGate.await(half > 0 ? 10 : 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        out.write(response.body, half, response.body.length - half);
        out.close();
    }

    /**
     * Reached as a proxy, the Host names the service; reached directly, the path does.
     */
    private Response route(Request request) {
        String host = request.header("Host").replaceFirst(":\\d+$", "");
        String path = request.path;
        String service = SERVICES.get(host);
        if (service == null && InetAddress.getLoopbackAddress().getHostAddress().equals(host)) {
            service = path.startsWith("/captcha/") ? "captcha" : path.startsWith("/images/") ? "image"
                    : path.equals("/") ? "upload" : "api";
        }
        if ("captcha".equals(service) && path.startsWith("/captcha/")) {
            return Response.image(captchaImage(api.issueCaptcha(path.substring(9).replace("/", ""))));
        } else if ("image".equals(service) && path.startsWith("/images/")) {
            byte[] uploaded = api.uploads.get(path.substring(8));
            return Response.image(uploaded != null ? uploaded : solidImage(path));
        } else if ("patch".equals(service) && path.equals("/apis/patch")) {
            // the patch published for this app and version, as the API answers; 404 while none is
            JsonObject patch = api.patch;
            if (patch == null || !patch.get("name").getAsString().equals(request.param("name"))
                    || !patch.get("version").getAsString().equals(request.param("version"))) {
                return Response.error(new StubApi.ApiError(404, "404", "no patch"));
            }
            JsonObject envelope = new JsonObject();
            envelope.add("result", patch.deepCopy());
            return Response.json(200, envelope);
        } else if (("image".equals(service) || "patch".equals(service)) && api.packages.containsKey(path)) {
            return new Response(200, PACKAGE_TYPE, api.packages.get(path));
        } else if ("upload".equals(service) && "POST".equals(request.method)) {
            Map<String, byte[]> parts = request.multipart();
            return Response.json(200, api.upload(text(parts.get("token")), text(parts.get("key")), parts.get("file")));
        } else if ("api".equals(service) && path.matches("/handpick/article/\\d+\\.html")) {
            // the article's page (link, link_v2, page_source)
            JsonObject article = api.article(Integer.parseInt(path.replaceAll("\\D", "")));
            String html = "<html><body><h1>" + article.get("title").getAsString() + "</h1><p>"
                    + article.get("summary").getAsString() + "</p></body></html>";
            return new Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if ("signup".equals(service) && "POST".equals(request.method)) {
            // the sign-up form sent: the new session goes out as cookies, then to the success page
            JsonObject session = api.signUp(request);
            Response response = new Response(302, null, new byte[0]);
            for (String name : new String[]{"access_token", "ukey"}) {
                response.headers.add(new String[]{"Set-Cookie", "_32353_" + name + "=" + session.get(name).getAsString() + "; Path=/"});
            }
            response.headers.add(new String[]{"Location", request.param("success")});
            return response;
        } else if ("signup".equals(service) && path.equals("/phone/sign_up/")) {
            String form = "<html><body><form method=\"post\"><input name=\"nickname\"><input name=\"phone\">"
                    + "<input name=\"password\" type=\"password\"><input type=\"submit\"></form></body></html>";
            return new Response(200, "text/html; charset=utf-8", form.getBytes(StandardCharsets.UTF_8));
        } else if ("api".equals(service)) {
            JsonElement result = api.handle(request.method, path, request);
            JsonObject envelope = new JsonObject();
            envelope.add("result", result);
            return result == null ? new Response(204, null, new byte[0]) : Response.json(200, envelope);
        }
        return Response.error(new StubApi.ApiError(404, "404", "not served here: " + host + path));
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * A plain image in a colour of its own for each name.
     */
    private static byte[] solidImage(String name) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f));
        graphics.fillRect(0, 0, 160, 90);
        return png(image);
    }

    /**
     * The code's digits drawn as seven-segment figures, dark on light (no fonts needed).
     */
    private static byte[] captchaImage(String code) {
        // segments a-g of each digit, bit 0 = a (top), clockwise, bit 6 = g (middle)
        int[] digits = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] segments = {{4, 2, 12, 3}, {16, 4, 3, 12}, {16, 19, 3, 12}, {4, 31, 12, 3},
                {1, 19, 3, 12}, {1, 4, 3, 12}, {4, 17, 12, 3}};
        BufferedImage image = new BufferedImage(24 * code.length() + 8, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xEEEEEE));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(new Color(0x222222));
        for (int i = 0; i < code.length(); i++) {
            int bits = digits[code.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) {
                    int[] r = segments[s];
                    graphics.fillRect(6 + 24 * i + r[0], 2 + r[1], r[2], r[3]);
                }
            }
        }
        return png(image);
    }

    private static byte[] png(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /**
     * One request: its query and form parameters together, and its body.
     */
    static class Request {
        final String method;
        final String path;
        final Map<String, List<String>> params = new LinkedHashMap<>();
        final HttpExchange exchange;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = readAll(exchange.getRequestBody());
            addParams(exchange.getRequestURI().getRawQuery());
            if (header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                addParams(new String(body, StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String param(String name) {
            List<String> values = params.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> params(String name) {
            List<String> values = params.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        int intParam(String name, int defaultValue) {
            String value = param(name);
            return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
        }

        JsonObject json() {
            return new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        }

        private void addParams(String query) throws IOException {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                String[] nameValue = pair.split("=", 2);
                String name = URLDecoder.decode(nameValue[0], "UTF-8");
                if (!params.containsKey(name)) {
                    params.put(name, new ArrayList<String>());
                }
                params.get(name).add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
            }
        }

        /**
         * The parts of a multipart/form-data body by field name.
         */
        Map<String, byte[]> multipart() {
            Map<String, byte[]> parts = new HashMap<>();
            String type = header("Content-Type");
            String separator = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            // read as ISO-8859-1, one char per byte
            String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(separator))) {
                int headersEnd = part.indexOf("\r\n\r\n");
                int nameStart = part.indexOf("name=\"");
                if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                    continue;
                }
                String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
                parts.put(name, part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
            }
            return parts;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    static class Response {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response json(int status, JsonElement json) {
            return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Response error(StubApi.ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_code", e.code);
            error.addProperty("error", e.getMessage());
            return json(e.status, error);
        }

        static Response image(byte[] png) {
            return new Response(200, "image/png", png);
        }
    }
}
