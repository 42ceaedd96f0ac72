/*
 * Runs each user job through VelaConsole, which drives a Robolectric VelaActivity and its WebView,
 * against a StalkerPortal server. The server is started once for the class from
 * stubs/portal/catalog.json. Requests go through app.request, or app.send followed by app.await.
 * Replies are unpacked by body, result and failure from the result array the page would receive.
 * Served files go through app.get, a path plus an optional Range header. The stream-cancel and
 * late-result tests hold the PortalClient session lock, reached through reflection, so that stream
 * tasks stay parked while the test changes selection or destroys the activity.
 */
package dev.pelrilix.tv;

import static dev.pelrilix.tv.VelaConsole.body;
import static dev.pelrilix.tv.VelaConsole.read;
import static dev.pelrilix.tv.VelaConsole.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import portal.StalkerPortal;

/** The jobs of shared/JOBS.md, each through VelaActivity against the stand-in portal. */
@RunWith(RobolectricTestRunner.class)
public class VelaActivityTest {
    /**
     * A MAC the catalog accepts; the tests pass other values to provoke the short-MAC and
     * denied-profile failures.
     */
    static final String MAC = "00:1A:79:00:00:01";
    private static StalkerPortal standIn;

    @BeforeClass
    public static void startPortal() throws Exception {
        // Port 0 picks a free port; url() reports the address the tests connect to.
        standIn = StalkerPortal.start("127.0.0.2", 0, Paths.get("stubs/portal/catalog.json"));
    }

    @AfterClass
    public static void stopPortal() {
        standIn.close();
    }

    static String connection(String url, String mac) throws Exception {
        return new JSONObject().put("portalUrl", url).put("mac", mac).toString();
    }

    static JSONObject connect(VelaConsole app) throws Exception {
        return body(app.request("connect", connection(standIn.url(), MAC)));
    }

    /**
     * Index 1 of the result array is the success flag and index 2 the message; any success fails
     * the assertion.
     */
    static String failure(String script) throws Exception {
        JSONArray result = result(script);
        assertFalse(result.getBoolean(1));
        return result.getString(2);
    }

    static String text(WebResourceResponse response) throws Exception {
        return new String(read(response.getData()), StandardCharsets.UTF_8);
    }

    /**
     * Returns the first object whose key equals value, and throws AssertionError listing the array
     * when none does.
     */
    static JSONObject find(JSONArray items, String key, String value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        throw new AssertionError(value + " not in " + items);
    }

    /** The portal client's session, whose lock holds a stream before it is published. */
    static Object portalSession(VelaConsole app) throws Exception {
        // Reads the private fields "portal" of VelaActivity and "session" of PortalClient by name,
        // so renaming either one breaks the tests that lock it.
        Field portal = VelaActivity.class.getDeclaredField("portal");
        portal.setAccessible(true);
        Field session = PortalClient.class.getDeclaredField("session");
        session.setAccessible(true);
        return session.get(portal.get(app.activity));
    }

    /** Waits until a stream task waits for the session lock that the test holds. */
    static void awaitBlockedStream() throws Exception {
        // Polls every 10 ms for up to 10 s. It scans all thread stacks for a BLOCKED thread with
        // PortalClient.stream on its stack, which shows the sent request has reached the lock.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (thread.getKey().getState() == Thread.State.BLOCKED && thread.getValue().length > 0
                        && Arrays.toString(thread.getValue()).contains("PortalClient.stream")) {
                    return;
                }
            }
        }
        throw new AssertionError("no stream is waiting");
    }

    @Test
    public void j1OpensTheBundledPageAndKeepsItsOrigin() throws Exception {
        VelaConsole app = new VelaConsole();
        // The bundled page loads from the asset origin with remote=1, and the page's bridge object
        // must be registered.
        assertEquals("https://appassets.androidplatform.net/index.html?remote=1", app.web.getLastLoadedUrl());
        assertTrue(app.web.getJavascriptInterface("KostPortalNative") != null);
        String page = new String(Files.readAllBytes(Paths.get("src/main/assets/web/index.html")), StandardCharsets.UTF_8);
        for (String path : new String[] {"/", "/index.html"}) {
            // Both "/" and "/index.html" must serve the asset's exact bytes as UTF-8 HTML.
            WebResourceResponse response = app.get(path, null);
            assertEquals("text/html", response.getMimeType());
            assertEquals("UTF-8", response.getEncoding());
            assertEquals(page, text(response));
        }
        // Dot-files, ".." traversal and missing files all get 404.
        assertEquals(404, app.get("/.hidden", null).getStatusCode());
        assertEquals(404, app.get("/web/../index.html", null).getStatusCode());
        assertEquals(404, app.get("/missing.js", null).getStatusCode());
        // A POST to the app's own origin gets 404. A request to another origin gets null, which
        // leaves the WebView to load it normally.
        assertEquals(404, app.webView.getWebViewClient().shouldInterceptRequest(app.webView, VelaConsole.request(
                VelaConsole.ORIGIN + "/index.html", "POST", false, new HashMap<>())).getStatusCode());
        assertNull(app.webView.getWebViewClient().shouldInterceptRequest(app.webView, VelaConsole.request(
                "https://example.com/index.html", "GET", false, new HashMap<>())));
        // open() is true for another site and for the asset host with :443 written out, and false
        // only for the exact ORIGIN.
        assertTrue(app.open("https://example.com/"));
        assertTrue(app.open("https://appassets.androidplatform.net:443/index.html"));
        assertFalse(app.open(VelaConsole.ORIGIN + "/index.html"));
    }

    @Test
    public void j2KeepsPortalSettings() throws Exception {
        VelaConsole app = new VelaConsole();
        String profiles = connection(standIn.url(), MAC);
        // Nothing is stored at first. A save returns true, notifies BackupManager once and is
        // visible to a new console.
        assertEquals("", app.call("loadPortalBackup"));
        assertEquals(true, app.call("savePortalBackup", profiles));
        assertEquals(1, shadowOf(new BackupManager(app.activity)).getDataChangedCount());
        assertEquals(profiles, new VelaConsole().call("loadPortalBackup"));
        // A 5001-character value is refused and the saved value stays; an empty string clears it.
        assertEquals(false, app.call("savePortalBackup", new String(new char[5001]).replace('\0', 'x')));
        assertEquals(profiles, app.call("loadPortalBackup"));
        assertEquals(true, app.call("savePortalBackup", ""));
        assertEquals("", app.call("loadPortalBackup"));
    }

    @Test
    public void j3ConnectsToThePortal() throws Exception {
        VelaConsole app = new VelaConsole();
        JSONObject connected = connect(app);
        // A connect yields a session, the load.php route that worked and the four catalog
        // channels.
        assertFalse(connected.getString("session").isEmpty());
        assertEquals("/stalker_portal/server/load.php", connected.getString("catalogRoute"));
        assertEquals(4, connected.getJSONObject("catalog").getJSONArray("channels").length());
        // A MAC one byte short is rejected with the prompt, while a well-formed but unknown MAC is
        // refused by the portal.
        assertEquals("Enter the MAC address assigned by your provider.",
                failure(app.request("connect", connection(standIn.url(), "00:1A:79:00:00"))));
        assertTrue(failure(app.request("connect", connection(standIn.url(), "00:1A:79:AB:CD:EF")))
                .startsWith("The portal denied access to the device profile."));
        // The socket only reserves a free port and is closed at once, so connecting there is
        // refused and connect reports the portal as unreachable.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"))) {
            String url = "http://127.0.0.2:" + closed.getLocalPort() + "/stalker_portal/c/";
            closed.close();
            assertTrue(failure(app.request("connect", connection(url, MAC))).startsWith("The TV could not reach the portal."));
        }
    }

    @Test
    public void j4ListsLiveChannelsAndKnowsAnUnchangedLineup() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        JSONObject lineup = body(app.request("lineup", "{}"));
        JSONObject news = find(lineup.getJSONArray("channels"), "id", "101");
        assertEquals("Vela News", news.getString("title"));
        assertEquals("1", news.getString("number"));
        assertEquals("1", news.getString("group"));
        // Channel logos are rewritten to the app's /kost-artwork/ path and are not portal URLs.
        assertTrue(news.getString("logo").startsWith("/kost-artwork/"));
        assertEquals("Sport", find(lineup.getJSONArray("groups"), "id", "2").getString("name"));
        // Sending back the revision returns only unchanged and the same revision, with no channel
        // list.
        JSONObject again = body(app.request("lineup", new JSONObject().put("revision", lineup.getString("revision")).toString()));
        assertTrue(again.getBoolean("unchanged"));
        assertEquals(lineup.getString("revision"), again.getString("revision"));
        assertFalse(again.has("channels"));
    }

    @Test
    public void j5ShowsTheGuideInUtc() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        // Programs are keyed by channel id, and the request asks for three hours.
        JSONArray programs = body(app.request("guide", "{\"hours\":3}")).getJSONObject("programs").getJSONArray("102");
        Instant now = Instant.now();
        boolean onNow = false;
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.getJSONObject(i);
            // Every time is UTC with a Z suffix. Nothing ends more than two hours ago, and at
            // least one program spans the current moment.
            assertTrue(program.getString("start").endsWith("Z"));
            assertTrue(Instant.parse(program.getString("end")).isAfter(now.minusSeconds(2 * 3600)));
            onNow |= !Instant.parse(program.getString("start")).isAfter(now) && Instant.parse(program.getString("end")).isAfter(now);
        }
        assertTrue(onNow);
        // The short guide's text times are read in the portal's zone: its next program starts at
        // the instant that the guide's epoch times give for it.
        JSONObject next = body(app.request("shortGuide", "{\"channel\":\"102\"}")).getJSONArray("programs").getJSONObject(1);
        assertEquals(next.getString("title"), find(programs, "start", next.getString("start")).getString("title"));
    }

    @Test
    public void j6BrowsesAndSearchesMovies() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        assertEquals("Films", body(app.request("movieGroups", "{}")).getJSONArray("groups").getJSONObject(0).getString("name"));
        // Category 10 has three films in pages of two. Page 1 has more and page 2 is the last, and
        // each page has its own pageKey.
        JSONObject first = body(app.request("movies", "{\"category\":\"10\",\"page\":1,\"catalogBrowse\":true}"));
        assertEquals(2, first.getJSONArray("movies").length());
        assertTrue(first.getBoolean("hasMore"));
        JSONObject second = body(app.request("movies", "{\"category\":\"10\",\"page\":2,\"catalogBrowse\":true}"));
        assertEquals("Winter Lights", second.getJSONArray("movies").getJSONObject(0).getString("title"));
        assertFalse(second.getBoolean("hasMore"));
        assertNotEquals(first.getString("pageKey"), second.getString("pageKey"));
        // "LUMIERES" matches the accented original title regardless of case and accents.
        JSONArray found = body(app.request("movies", "{\"query\":\"LUMIERES\"}")).getJSONArray("movies");
        assertEquals("Lumières d'hiver", found.getJSONObject(0).getString("originalTitle"));
        // A one-letter prefix finds titles starting with it, and a prefix holding "<" is rejected
        // with a message.
        assertEquals("Winter Lights", body(app.request("movies", "{\"prefix\":\"w\"}")).getJSONArray("movies").getJSONObject(0).getString("title"));
        assertEquals("The catalog prefix is invalid.", failure(app.request("movies", "{\"prefix\":\"W<\"}")));
    }

    @Test
    public void j7BrowsesShowsSeasonsAndEpisodes() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        // With the series module, category 20 reports "series" as the search source.
        assertEquals(2, body(app.request("showGroups", "{}")).getJSONArray("groups").length());
        JSONObject shows = body(app.request("shows", "{\"category\":\"20\"}"));
        assertEquals("series", shows.getString("searchSource"));
        assertEquals("Lighthouse Keepers", shows.getJSONArray("series").getJSONObject(0).getString("title"));
        // Without seasonId the reply lists seasons; with seasonId it lists that season's episodes.
        JSONArray seasons = body(app.request("showEpisodes", "{\"id\":\"301\"}")).getJSONArray("seasons");
        assertEquals("2", seasons.getJSONObject(1).getString("number"));
        JSONArray episodes = body(app.request("showEpisodes", "{\"id\":\"301\",\"seasonId\":\"3011\"}")).getJSONArray("episodes");
        assertEquals("The Storm", episodes.getJSONObject(1).getString("title"));
        JSONObject stream = body(app.request("stream", new JSONObject().put("kind", "series").put("id", "301")
                .put("episodeId", episodes.getJSONObject(1).getString("id")).toString()));
        // The episode's stream URL is fetched through app.get and must answer 200.
        assertEquals(200, app.get(stream.getString("url"), null).getStatusCode());

        // Category 12 is read as legacy vod. Title 221 carries three episodes of its own, and the
        // third one plays as a file served as video/mp4.
        JSONObject legacy = body(app.request("shows", "{\"category\":\"12\",\"source\":\"vod\"}"));
        assertEquals("Harbor Tales", legacy.getJSONArray("series").getJSONObject(0).getString("title"));
        JSONArray embedded = body(app.request("showEpisodes", "{\"id\":\"221\"}")).getJSONArray("episodes");
        assertEquals(3, embedded.length());
        stream = body(app.request("stream", new JSONObject().put("kind", "series").put("id", "221")
                .put("episodeId", embedded.getJSONObject(2).getString("id")).toString()));
        assertEquals("file", stream.getString("format"));
        assertEquals("video/mp4", app.get(stream.getString("url"), null).getMimeType());
    }

    @Test
    public void j8IndexesTheCatalogAndSearchesIt() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        // Each indexPage call fetches the next page of category 10: page 1 with two titles, then
        // page 2, which finishes it. A further call still reports done.
        JSONObject page = body(app.request("indexPage", "{\"kind\":\"vod\",\"category\":\"10\"}"));
        assertEquals(1, page.getInt("page"));
        assertEquals(2, page.getInt("count"));
        assertFalse(page.getBoolean("done"));
        page = body(app.request("indexPage", "{\"kind\":\"vod\",\"category\":\"10\"}"));
        assertEquals(2, page.getInt("page"));
        assertTrue(page.getBoolean("done"));
        assertTrue(body(app.request("indexPage", "{\"kind\":\"vod\",\"category\":\"10\"}")).getBoolean("done"));
        // Search over the indexed titles matches the unaccented anchor against the original title.
        JSONArray titles = body(app.request("indexSearch", "{\"kind\":\"vod\",\"anchor\":\"Lumieres\"}")).getJSONArray("titles");
        assertEquals(1, titles.length());
        assertEquals("Winter Lights", titles.getJSONObject(0).getString("title"));
        // After indexing, vod 201 resolves to a stream without browsing its category first.
        JSONObject stream = body(app.request("stream", "{\"kind\":\"vod\",\"id\":\"201\"}"));
        assertEquals("file", stream.getString("format"));
    }

    @Test
    public void j9PlaysThroughLocalMediaLinks() throws Exception {
        VelaConsole app = new VelaConsole();
        connect(app);
        // Channel 102 needs a tokenized link and is not direct. Channel 101 is direct HLS, served
        // through /kost-media/.
        JSONObject tokenized = body(app.request("stream", "{\"kind\":\"live\",\"id\":\"102\"}"));
        assertFalse(tokenized.getBoolean("direct"));
        JSONObject direct = body(app.request("stream", "{\"kind\":\"live\",\"id\":\"101\"}"));
        assertTrue(direct.getBoolean("direct"));
        assertEquals("hls", direct.getString("format"));
        assertTrue(direct.getString("url").startsWith("/kost-media/"));
        String playlist = text(app.get(direct.getString("url"), null));
        String segment = null;
        // Every non-comment line of the playlist must be a /kost-media/ path. The last one is then
        // fetched and compared in size with the stub's 2.ts segment.
        for (String line : playlist.split("\n")) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                assertTrue(line.startsWith("/kost-media/"));
                segment = line;
            }
        }
        assertEquals(Files.size(Paths.get("stubs/portal/files/live/segments/2.ts")), read(app.get(segment, null).getData()).length);

        body(app.request("movies", "{\"category\":\"10\"}"));
        JSONObject movie = body(app.request("stream", "{\"kind\":\"vod\",\"id\":\"202\"}"));
        assertEquals("file", movie.getString("format"));
        // bytes=0-99 gives 206, a Content-Range with the file's full size, and exactly 100 bytes.
        WebResourceResponse range = app.get(movie.getString("url"), "bytes=0-99");
        assertEquals(206, range.getStatusCode());
        assertEquals("bytes 0-99/" + Files.size(Paths.get("stubs/portal/files/vod/title.mp4")),
                range.getResponseHeaders().get("Content-Range"));
        assertEquals(100, read(range.getData()).length);

        // A newer selection, or a cancel, ends the stream that is still being prepared.
        String older;
        String newer;
        String cancelled;
        // Both sends wait on the held session lock, so the newer selection is known before either
        // stream can finish. The older one then fails and the newer one returns a media link.
        synchronized (portalSession(app)) {
            older = app.send("stream", "{\"kind\":\"live\",\"id\":\"102\"}");
            newer = app.send("stream", "{\"kind\":\"live\",\"id\":\"101\"}");
        }
        assertTrue(failure(app.await(older)).contains("selection changed"));
        assertTrue(body(app.await(newer)).getString("url").startsWith("/kost-media/"));
        // cancelStream takes the id returned by send and ends that pending stream the same way a
        // newer selection does.
        synchronized (portalSession(app)) {
            cancelled = app.send("stream", "{\"kind\":\"vod\",\"id\":\"202\"}");
            app.call("cancelStream", cancelled);
        }
        assertTrue(failure(app.await(cancelled)).contains("selection changed"));
    }

    @Test
    public void j10ServesArtworkOfThisSessionOnly() throws Exception {
        VelaConsole app = new VelaConsole();
        JSONArray channels = connect(app).getJSONObject("catalog").getJSONArray("channels");
        WebResourceResponse logo = app.get(find(channels, "id", "101").getString("logo"), null);
        assertEquals(200, logo.getStatusCode());
        assertEquals("image/png", logo.getMimeType());
        assertTrue(logo.getResponseHeaders().get("Cache-Control").contains("max-age"));
        byte[] only240 = read(app.get(find(channels, "id", "102").getString("logo"), null).getData());
        assertEquals(Files.size(Paths.get("stubs/portal/files/stalker_portal/misc/logos/240/sport.png")), only240.length);
        String other = find(channels, "id", "101").getString("logo").replaceFirst("/kost-artwork/[^/]+/", "/kost-artwork/other/");
        assertEquals(404, app.get(other, null).getStatusCode());
    }

    @Test
    public void j11ForwardsTheRemoteToThePage() throws Exception {
        VelaConsole app = new VelaConsole();
        // Arrow keys reach the page through VelaRemote, volume keys are left to the system, and a
        // handled back does not finish the activity.
        assertEquals("window.VelaRemote && window.VelaRemote.key('ArrowDown')", app.key(KeyEvent.KEYCODE_DPAD_DOWN));
        assertNull(app.key(KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("window.VelaRemote && window.VelaRemote.back()", app.back("true"));
        assertFalse(app.activity.isFinishing());

        boolean[] hidden = {false};
        int[] playerKeys = {0};
        View player = new View(app.activity);
        player.setFocusableInTouchMode(true);
        player.setOnKeyListener((view, keyCode, event) -> ++playerKeys[0] > 0);
        // A full-screen player view takes the keys first. Its listener counts two events for one
        // press and consumes them, so nothing reaches the page.
        app.webView.getWebChromeClient().onShowCustomView(player, () -> hidden[0] = true);
        assertNull(app.key(KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(2, playerKeys[0]);
        // Media keys still go to the page while the player is shown.
        assertEquals("window.VelaRemote && window.VelaRemote.key('MediaPause')", app.key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        // Back while the player is shown calls the hide callback, shows the WebView again and
        // keeps the activity.
        assertNull(app.back(null));
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, app.webView.getVisibility());
        assertFalse(app.activity.isFinishing());

        // With no player and no page script result, back finishes the activity.
        app.back(null);
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void j12PausesDisconnectsAndDropsLateResults() throws Exception {
        VelaConsole app = new VelaConsole();
        app.controller.pause();
        // Pausing the activity pauses the page's video element.
        assertEquals("document.querySelector('video')?.pause()", app.lastScript());
        app.controller.resume();
        connect(app);
        body(app.request("disconnect", "{}"));
        // After disconnect, requests fail with the reconnect message instead of reaching the
        // portal.
        assertEquals("The portal session ended. Reconnect in Settings.", failure(app.request("lineup", "{}")));

        connect(app);
        String late;
        synchronized (portalSession(app)) {
            late = app.send("stream", "{\"kind\":\"live\",\"id\":\"101\"}");
            // The stream task is parked on the lock before the activity is destroyed, so its
            // result only arrives after destruction.
            awaitBlockedStream();
            app.controller.pause().stop().destroy();
        }
        // Waits up to 10 s for the released stream to post its result to the main looper.
        for (long end = System.currentTimeMillis() + 10_000; shadowOf(Looper.getMainLooper()).isIdle()
                && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // Running the posted work must not evaluate a KostPortalResult call for the late request's
        // id.
        assertFalse(String.valueOf(app.web.getLastEvaluatedJavascript()).contains("KostPortalResult(\"" + late + "\""));
    }
}
