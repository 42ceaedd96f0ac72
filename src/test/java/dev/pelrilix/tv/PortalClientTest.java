package dev.pelrilix.tv;

import static dev.pelrilix.tv.VelaConsole.body;
import static dev.pelrilix.tv.VelaConsole.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The rules that the jobs rest on, against a portal inside the test that answers what the stand-in never does. */
@RunWith(RobolectricTestRunner.class)
public class PortalClientTest {
    /**
     * A fresh portal and client for each test; both are stopped in stopPortal.
     */
    private final TestPortal portal = new TestPortal();
    private final PortalClient client = new PortalClient();

    /** Replies are set per "type/action" of load.php, or per path. */
    static final class TestPortal {
        /**
         * One handler per key; it must send the full response itself, because the context only
         * closes the exchange afterwards.
         */
        interface Reply { void send(HttpExchange exchange) throws IOException; }

        final HttpServer server;
        /**
         * Tests replace entries while the server thread reads them, so the map must be concurrent.
         */
        final Map<String, Reply> replies = new ConcurrentHashMap<>();
        /**
         * Every request key, in order of arrival, appended from the server thread; tests count
         * entries or clear the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        TestPortal() {
            this(null);
        }

        /**
         * A null context gives plain HTTP. Otherwise the HTTPS server presents the context's key.
         * Port 0 lets the system pick a free port, which origin() reads back.
         */
        TestPortal(SSLContext tls) {
            try {
                InetSocketAddress address = new InetSocketAddress("127.0.0.2", 0);
                server = tls == null ? HttpServer.create(address, 0) : HttpsServer.create(address, 0);
                if (tls != null) ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
            } catch (IOException error) {
                throw new IllegalStateException(error);
            }
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // The leading "&" lets both patterns match type= and action= even when that
                // parameter comes first. For example "?type=stb&action=handshake" gives the key
                // "stb/handshake". If a parameter is missing, replaceFirst returns the whole query
                // text for that part, so no reply matches and the request gets 404.
                String query = "&" + exchange.getRequestURI().getQuery();
                String key = path.endsWith("/load.php") ? query.replaceFirst(".*&type=([^&]*).*", "$1") + "/"
                        + query.replaceFirst(".*&action=([^&]*).*", "$1") : path;
                calls.add(key);
                Reply reply = replies.get(key);
                if (reply == null) send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
                else reply.send(exchange);
                // The exchange is closed after every request, including 404s and custom replies.
                exchange.close();
            });
            server.start();
            // Defaults that every test inherits: a handshake token, a UTC profile and three
            // channels. Channels 2 and 3 point back at this server's /gone.m3u8 and /page.m3u8,
            // with the tmp-link and load-balancing flags set to "0".
            js("stb/handshake", "{\"token\":\"T1\"}");
            js("stb/get_profile", "{\"default_timezone\":\"UTC\"}");
            js("itv/get_all_channels", "{\"data\":[{\"id\":\"1\",\"name\":\"One\",\"cmd\":\"ffmpeg http://localhost/ch/1\"},"
                    + "{\"id\":\"2\",\"name\":\"Two\",\"cmd\":\"ffmpeg " + origin() + "/gone.m3u8\",\"use_http_tmp_link\":\"0\",\"use_load_balancing\":\"0\"},"
                    + "{\"id\":\"3\",\"name\":\"Three\",\"cmd\":\"ffmpeg " + origin() + "/page.m3u8\",\"use_http_tmp_link\":\"0\",\"use_load_balancing\":\"0\"}]}");
        }

        /**
         * The scheme follows the server type, so redirect and link checks see the same origin the
         * client connected to.
         */
        String origin() {
            return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.2:" + server.getAddress().getPort();
        }

        String url() {
            return origin() + "/stalker_portal/c/";
        }

        /**
         * Wraps the payload as {"js": ...}, the envelope of a plain load.php reply.
         */
        void js(String key, String json) {
            replies.put(key, exchange -> send(exchange, 200, ("{\"js\":" + json + "}").getBytes(StandardCharsets.UTF_8)));
        }

        static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
            // For HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length. Empty replies therefore use -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    @After
    public void stopPortal() {
        portal.server.stop(0);
        client.close();
    }

    private JSONObject connect() throws Exception {
        return client.request("connect", new JSONObject().put("portalUrl", portal.url()).put("mac", VelaActivityTest.MAC));
    }

    private static JSONObject in(JSONObject connected, String... keysAndValues) throws Exception {
        JSONObject request = new JSONObject().put("session", connected.getString("session"));
        // Arguments come in key, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2) request.put(keysAndValues[i], keysAndValues[i + 1]);
        return request;
    }

    @Test
    public void endpointsTryTheKnownPathsAndKeepTheProvidersQuery() throws Exception {
        // For a /stalker_portal/c/ address the first candidates are server/load.php and then
        // portal.php under /stalker_portal.
        List<URI> stalker = PortalClient.endpoints(new URI("http://tv.example:8080/stalker_portal/c/"));
        assertEquals(new URI("http://tv.example:8080/stalker_portal/server/load.php"), stalker.get(0));
        assertEquals(new URI("http://tv.example:8080/stalker_portal/portal.php"), stalker.get(1));

        List<URI> bare = PortalClient.endpoints(new URI("http://tv.example"));
        // A bare host yields these seven paths in this fixed order.
        assertEquals("[/stalker_portal/server/load.php, /portal.php, /server/load.php, /server/api/load_js.php, "
                + "/stalker_portal/portal.php, /c/portal.php, /c/server/load.php]",
                bare.stream().map(URI::getPath).collect(Collectors.toList()).toString());

        // When the address already names portal.php, it is tried first. The type and MAC
        // parameters are stripped from every candidate, and the provider's own x=1 stays on all of
        // them.
        List<URI> explicit = PortalClient.endpoints(new URI("https://tv.example/portal.php?x=1&type=stb&MAC=00"));
        assertEquals(new URI("https://tv.example/portal.php?x=1"), explicit.get(0));
        for (URI candidate : explicit) assertEquals("x=1", candidate.getRawQuery());
    }

    @Test
    public void repliesWrappedWithAMarkOrCompressedAreRead() throws Exception {
        // A byte-order mark and a JsHttpRequest.dataReady(...) wrapper around the JSON must both
        // be removed before parsing.
        portal.replies.put("stb/handshake", exchange -> TestPortal.send(exchange, 200,
                "\uFEFFJsHttpRequest.dataReady({\"js\":{\"token\":\"T2\"}});".getBytes(StandardCharsets.UTF_8)));
        portal.replies.put("itv/get_all_channels", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write("{\"js\":{\"data\":[{\"id\":\"9\",\"name\":\"Zipped\",\"cmd\":\"ffmpeg http://tv.example/9.m3u8\"}]}}"
                        .getBytes(StandardCharsets.UTF_8));
            }
            // The gzip body is only readable if the client honours Content-Encoding. The channel's
            // "name" comes back as its "title".
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            TestPortal.send(exchange, 200, zipped.toByteArray());
        });
        JSONObject channel = connect().getJSONObject("catalog").getJSONArray("channels").getJSONObject(0);
        assertEquals("Zipped", channel.getString("title"));
    }

    @Test
    public void aLineupRefusedAfterSignInHandshakesOnceMore() throws Exception {
        // The first lineup fetch gets the plain-text refusal and every later fetch gets one
        // channel, because Math.min caps the index at 1. One extra handshake then succeeds, which
        // gives two handshakes in total.
        String[] lineups = {"Authorization failed.", "{\"js\":{\"data\":[{\"id\":\"1\",\"name\":\"One\",\"cmd\":\"ffmpeg http://tv.example/1.m3u8\"}]}}"};
        int[] served = {0};
        portal.replies.put("itv/get_all_channels", exchange ->
                TestPortal.send(exchange, 200, lineups[Math.min(served[0]++, 1)].getBytes(StandardCharsets.UTF_8)));
        assertEquals(1, connect().getJSONObject("catalog").getJSONArray("channels").length());
        assertEquals(2, portal.calls.stream().filter("stb/handshake"::equals).count());

        // With both answers now a refusal, the single retry fails too, and connect gives up with
        // the lineup message instead of handshaking again.
        lineups[1] = lineups[0];
        try {
            connect();
            fail();
        } catch (IOException refused) {
            assertTrue(refused.getMessage().startsWith("The portal rejected the channel lineup after sign-in."));
        }
    }

    @Test
    public void aRateLimitReachesThePageWithItsDeadline() throws Exception {
        // This goes through VelaConsole, so the test sees the page's result array: index 1 is the
        // success flag, 2 the message and 3 the retry deadline in epoch milliseconds.
        VelaConsole app = new VelaConsole();
        body(app.request("connect", VelaActivityTest.connection(portal.url(), VelaActivityTest.MAC)));
        portal.replies.put("itv/get_all_channels", exchange -> {
            exchange.getResponseHeaders().set("Retry-After", "120");
            TestPortal.send(exchange, 429, new byte[0]);
        });
        long before = System.currentTimeMillis();
        JSONArray limited = result(app.request("lineup", "{}"));
        assertFalse(limited.getBoolean(1));
        assertEquals("The portal is limiting requests (HTTP 429).", limited.getString(2));
        // The deadline is 120 seconds after some moment between sending the request and receiving
        // the result.
        assertTrue(limited.getLong(3) >= before + 120_000 && limited.getLong(3) <= System.currentTimeMillis() + 120_000);
        int calls = portal.calls.size();
        // While the deadline holds, the guide gets the same deadline and no request reaches the
        // portal; the call count stays the same.
        assertEquals(limited.getLong(3), result(app.request("guide", "{}")).getLong(3));
        assertEquals(calls, portal.calls.size());

        long now = 1_000_000_000_000L;
        // Worked values with now at 1,000,000,000,000 ms. " 30 " is trimmed to 30 s. "0" is raised
        // to a one-second minimum. An HTTP date 90 s after now is used as it stands. A date 40 s
        // in the past, an unreadable value or no header at all falls back to 60 s.
        assertEquals(now + 30_000, PortalClient.retryDeadline(" 30 ", now));
        assertEquals(now + 1_000, PortalClient.retryDeadline("0", now));
        assertEquals(1_000_000_090_000L, PortalClient.retryDeadline("Sun, 09 Sep 2001 01:48:10 GMT", now));
        assertEquals(now + 60_000, PortalClient.retryDeadline("Sun, 09 Sep 2001 01:46:00 GMT", now));
        assertEquals(now + 60_000, PortalClient.retryDeadline("soon", now));
        assertEquals(now + 60_000, PortalClient.retryDeadline(null, now));
    }

    @Test
    @ConscryptMode(ConscryptMode.Mode.OFF) // the test's own TLS server runs on the JDK's provider
    public void redirectsStayOnThePortalsOriginAndNeverDropTls() throws Exception {
        URI http = new URI("http://tv.example/stalker_portal/server/load.php");
        // Allowed redirects: the same host in any letter case with port 80 written out, an upgrade
        // from http to https on default ports, and a scheme change on the same explicit port 8080.
        assertTrue(PortalClient.portalOriginAllowed(http, new URI("http://TV.example:80/other")));
        assertTrue(PortalClient.portalOriginAllowed(http, new URI("https://tv.example/x")));
        assertTrue(PortalClient.portalOriginAllowed(new URI("http://tv.example:8080/"), new URI("https://tv.example:8080/")));
        // Refused: moving from 8080 to the default https port, moving to another host, and moving
        // from https to http.
        assertFalse(PortalClient.portalOriginAllowed(new URI("http://tv.example:8080/"), new URI("https://tv.example/")));
        assertFalse(PortalClient.portalOriginAllowed(http, new URI("http://cdn.example/x")));
        assertFalse(PortalClient.portalOriginAllowed(new URI("https://tv.example/"), new URI("http://tv.example/")));

        // The server key comes from the portal-tls.p12 test resource. Its context is also
        // installed below as the default HttpsURLConnection socket factory, so the client can open
        // TLS connections to this server.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/portal-tls.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keyManagers.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type) { }
            @Override public void checkServerTrusted(X509Certificate[] chain, String type) { }
            @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        TestPortal secure = new TestPortal(tls);
        secure.replies.put("stb/handshake", exchange -> {
            // The HTTPS handshake answers 302 to plain http on the same host and port. This drops
            // TLS, so connect must refuse to follow it.
            exchange.getResponseHeaders().set("Location", "http://127.0.0.2:" + secure.server.getAddress().getPort() + "/portal.php");
            TestPortal.send(exchange, 302, new byte[0]);
        });
        SSLSocketFactory sockets = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            client.request("connect", new JSONObject().put("portalUrl", secure.url()).put("mac", VelaActivityTest.MAC));
            fail();
        } catch (IOException refused) {
            assertTrue(refused.getMessage().startsWith("The portal redirected to a different host or an insecure address."));
            // The refusal happens after the first handshake request was sent, when the redirect
            // arrives.
            assertTrue(secure.calls.contains("stb/handshake"));
        } finally {
            // Restores the process-wide default factory so later tests are not affected by this
            // server's context.
            HttpsURLConnection.setDefaultSSLSocketFactory(sockets);
            secure.server.stop(0);
        }
    }

    @Test
    public void streamLinksToLoopbackAreRefused() throws Exception {
        portal.js("itv/create_link", "{\"cmd\":\"ffmpeg http://127.0.0.1:8080/live/1.m3u8\"}");
        try {
            client.request("stream", in(connect(), "kind", "live", "id", "1"));
            fail();
        } catch (IOException refused) {
            assertEquals("The portal supplied no playable file or stream link for this title.", refused.getMessage());
        }
    }

    @Test
    public void mediaPassesUpstreamErrorsAndWantsAPlaylist() throws Exception {
        // /page.m3u8 answers 200 with HTML, while /gone.m3u8 has no reply and so gets 404.
        portal.replies.put("/page.m3u8", exchange -> TestPortal.send(exchange, 200, "<html>".getBytes(StandardCharsets.UTF_8)));
        JSONObject connected = connect();
        String gone = client.request("stream", in(connected, "kind", "live", "id", "2")).getString("url");
        // An upstream 404 comes back as a status on the media response, not as an exception.
        assertEquals(404, client.media(gone, null).status);
        String page = client.request("stream", in(connected, "kind", "live", "id", "3")).getString("url");
        try {
            // A 200 reply whose body is not a playlist fails with its own message.
            client.media(page, null);
            fail();
        } catch (IOException notHls) {
            assertEquals("The stream did not return an HLS playlist.", notHls.getMessage());
        }
    }

    @Test
    public void showsFallBackToLegacyVodAndStayThere() throws Exception {
        // There are no series/ replies here, so the series module answers 404. The vod list mixes
        // a plain film with a title marked is_series "1".
        portal.js("vod/get_categories", "[{\"id\":\"5\",\"title\":\"Films\"},{\"id\":\"6\",\"title\":\"TV Shows\"}]");
        portal.js("vod/get_ordered_list", "{\"total_items\":2,\"max_page_items\":10,\"data\":["
                + "{\"id\":\"40\",\"name\":\"Harbor Nights\",\"o_name\":\"Nätter i hamnen\",\"cmd\":\"/media/file_4.mpg\"},"
                + "{\"id\":\"41\",\"name\":\"Harbor Tales\",\"is_series\":\"1\",\"series\":[1,2],\"cmd\":\"/media/41.mpg\"}]}");
        JSONObject connected = connect();
        JSONArray groups = client.request("showGroups", in(connected)).getJSONArray("groups");
        // Only the "TV Shows" vod category is offered as a show group.
        assertEquals(1, groups.length());
        assertEquals("TV Shows", groups.getJSONObject(0).getString("name"));

        JSONObject shows = client.request("shows", in(connected));
        // Shows come from the vod listing, keeping only titles marked as series.
        assertEquals("vod", shows.getString("searchSource"));
        assertEquals("Harbor Tales", shows.getJSONArray("series").getJSONObject(0).getString("title"));
        assertEquals(1, shows.getJSONArray("series").length());

        // Even after the series module starts answering, the client keeps the vod source for this
        // session and never requests series/get_ordered_list again.
        portal.js("series/get_ordered_list", "{\"data\":[{\"id\":\"50\",\"name\":\"Module Show\"}]}");
        portal.calls.clear();
        assertEquals("vod", client.request("shows", in(connected)).getString("searchSource"));
        assertFalse(portal.calls.contains("series/get_ordered_list"));

        // With catalogAudit set, the reply lists every title the query touched and whether it was
        // included. The series title is excluded from movies, leaving one movie.
        JSONObject audited = client.request("movies", in(connected, "query", "harbor", "catalogAudit", "HARBOR"));
        assertEquals(1, audited.getJSONArray("movies").length());
        JSONArray evidence = audited.getJSONArray("catalogEvidence");
        assertEquals("Harbor Nights", evidence.getJSONObject(0).getString("title"));
        assertTrue(evidence.getJSONObject(0).getBoolean("included"));
        assertEquals("Harbor Tales", evidence.getJSONObject(1).getString("title"));
        assertFalse(evidence.getJSONObject(1).getBoolean("included"));
    }
}
