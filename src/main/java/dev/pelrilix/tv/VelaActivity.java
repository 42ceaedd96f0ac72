/*
 * Hosts the whole UI in one WebView that loads bundled web assets from a virtual https host, and
 * connects that page to PortalClient. Requests to that host are intercepted: paths under the media
 * and artwork prefixes are answered by the portal, and other paths come from the app's web/
 * assets. Remote-control keys are turned into names and passed to the page's VelaRemote object.
 * The page calls the PortalBridge methods, and request hands work to an executor chosen by kind.
 * Each result goes back through evaluateJavascript on the UI thread. activeStream holds the id of
 * the newest stream request, so an older stream can tell it has been replaced or cancelled.
 */
package dev.pelrilix.tv;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public final class VelaActivity extends Activity {
    /**
     * No network host serves these URLs; every request to this host is answered by the
     * interception code below.
     */
    private static final String ASSET_HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://" + ASSET_HOST + "/index.html?remote=1";
    /**
     * Each single-thread worker runs its kinds one at a time, so slow work of one group does not
     * hold up the others.
     */
    private final ExecutorService portalWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService movieWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService lineupWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService guideWorker = Executors.newSingleThreadExecutor();
    /**
     * Up to two stream requests can run at the same time.
     */
    private final ExecutorService streamWorker = Executors.newFixedThreadPool(2);
    /**
     * Holds 0 when no stream is active. Running streams compare it with their own id through the
     * supplier passed to portal.stream.
     */
    private final AtomicLong activeStream = new AtomicLong();
    private PortalCatalogIndex catalogIndex;
    private PortalClient portal;
    private FrameLayout frame;
    private WebView webView;
    /**
     * A non-null fullscreenView means the page's native fullscreen view is showing in place of the
     * WebView.
     */
    private View fullscreenView;
    private WebChromeClient.CustomViewCallback fullscreenCallback;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context so the database helper is not tied to this activity
        // instance.
        catalogIndex = new PortalCatalogIndex(getApplicationContext());
        portal = new PortalClient(catalogIndex);
        frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.rgb(16, 16, 16));
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(16, 16, 16));
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        frame.addView(webView, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(frame);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content access are turned off; the page gets its files only through the
        // intercepted asset host.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // The page reaches PortalBridge under this name. Its methods run on a WebView background
        // thread, not the UI thread.
        webView.addJavascriptInterface(new PortalBridge(), "KostPortalNative");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                final Uri uri = request.getUrl();
                final String path = uri.getPath();
                // Only asset-host URLs can reach the portal routes. The prefix constants come from
                // PortalClient.
                if (isAssetOrigin(uri) && path != null) {
                    if (path.startsWith(PortalClient.MEDIA_PREFIX)) {
                        return loadMedia(request, path);
                    }
                    if (path.startsWith(PortalClient.ARTWORK_PREFIX)) {
                        return loadArtwork(request, path);
                    }
                }
                // loadAsset returns null for any other origin, which leaves the request to the
                // WebView's normal loading.
                return loadAsset(request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // Returning true cancels the load, so the main frame cannot navigate away from the
                // asset host. Subframe loads and asset URLs go ahead.
                return request.isForMainFrame() && !isAssetOrigin(request.getUrl());
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(final View view, final CustomViewCallback callback) {
                // Closes any view already in fullscreen first, so its callback is told it was
                // hidden before the new view takes its place.
                hideFullscreen();
                fullscreenView = view;
                fullscreenCallback = callback;
                webView.setVisibility(View.INVISIBLE);
                frame.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                view.requestFocus();
                applyImmersiveMode();
            }

            @Override
            public void onHideCustomView() {
                hideFullscreen();
            }
        });

        applyImmersiveMode();
        webView.requestFocus();
        webView.loadUrl(HOME);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Mapped keys are sent to the page on their first key-down. Arrow keys are also sent on
        // repeat.
        final String key = remoteKey(event.getKeyCode());
        // Unmapped keys, any key after destroy, and arrows while the native player is fullscreen
        // get default handling.
        if (key == null || webView == null || fullscreenView != null && key.startsWith("Arrow")) {
            // Unmapped keys, any key after onDestroy, and arrow keys while the fullscreen view is
            // showing take the default path.
            return super.dispatchKeyEvent(event);
        }
        // Arrows may repeat.
        if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getRepeatCount() == 0 || key.startsWith("Arrow"))) {
            // key comes only from the fixed names in remoteKey, so it can be placed in the script
            // as-is. The guard skips the call if the page has not defined VelaRemote.
            webView.evaluateJavascript("window.VelaRemote && window.VelaRemote.key('" + key + "')", null);
        }
        // Mapped keys are consumed on both down and up, so the system does not act on them too.
        return true;
    }

    /**
     * Passes through the first matching Range header and maps the portal's status to a reason
     * text. For example, 206 gives "Partial Content", 416 gives "Stream Error" and 200 gives "OK".
     */
    private WebResourceResponse loadMedia(final WebResourceRequest request, final String path) {
        if (!"GET".equals(request.getMethod())) {
            return mediaError(405, "Method Not Allowed");
        }
        try {
            String range = null;
            // Header names are compared without regard to case, and the last matching header wins.
            for (final String name : request.getRequestHeaders().keySet()) {
                if ("Range".equalsIgnoreCase(name)) {
                    range = request.getRequestHeaders().get(name);
                }
            }
            final PortalClient.Media media = portal.media(path, range);
            if (media == null) {
                // A null from the portal is reported as 404.
                return mediaError(404, "Not Found");
            }
            final String statusText = media.status == 206 ? "Partial Content"
                : media.status >= 400 ? "Stream Error" : "OK";
            return new WebResourceResponse(media.mime, null, media.status, statusText, media.headers, media.stream);
        } catch (final Exception ignored) {
            // Any exception from the portal becomes a 502 with a plain-text body.
            return mediaError(502, "Bad Gateway");
        }
    }

    private WebResourceResponse loadArtwork(final WebResourceRequest request, final String path) {
        // Artwork is served only to GET subresource loads and never as a top-level page.
        if (!"GET".equals(request.getMethod()) || request.isForMainFrame()) {
            return mediaError(404, "Not Found");
        }
        try {
            final PortalClient.Media media = portal.artwork(path);
            return media == null ? mediaError(404, "Not Found")
                : new WebResourceResponse(media.mime, null, media.status, "OK", media.headers, media.stream);
        } catch (final Exception ignored) {
            return mediaError(502, "Bad Gateway");
        }
    }

    /**
     * Builds an error response whose body is the reason text in UTF-8.
     */
    private static WebResourceResponse mediaError(final int status, final String reason) {
        return new WebResourceResponse("text/plain", "UTF-8", status, reason,
            Collections.emptyMap(), new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * D-pad center, Enter and gamepad A all map to the same "Accept" name.
     */
    private static String remoteKey(final int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: return "ArrowLeft";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "ArrowRight";
            case KeyEvent.KEYCODE_DPAD_UP: return "ArrowUp";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "ArrowDown";
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_BUTTON_A: return "Accept";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "MediaPlayPause";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "MediaRewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "MediaFastForward";
            case KeyEvent.KEYCODE_MEDIA_PLAY: return "MediaPlay";
            case KeyEvent.KEYCODE_MEDIA_PAUSE: return "MediaPause";
            default: return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves native fullscreen, then asks the page.
        if (fullscreenView != null) {
            hideFullscreen();
            return;
        }
        // The result is the JSON text of the page's return value. Only "true" keeps the activity
        // open; false, or "null" when VelaRemote is missing, finishes it.
        webView.evaluateJavascript("window.VelaRemote && window.VelaRemote.back()", result -> {
            if (!"true".equals(result)) {
                finish();
            }
        });
    }

    /**
     * Calling this with nothing in fullscreen does nothing. The fields are cleared before the
     * callback runs, so a nested call finds nothing to hide.
     */
    private void hideFullscreen() {
        if (fullscreenView == null) {
            return;
        }
        frame.removeView(fullscreenView);
        fullscreenView = null;
        final WebChromeClient.CustomViewCallback callback = fullscreenCallback;
        fullscreenCallback = null;
        webView.setVisibility(View.VISIBLE);
        webView.requestFocus();
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        applyImmersiveMode();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the flags when focus returns, since losing focus can bring the system bars
        // back.
        if (hasFocus) {
            applyImmersiveMode();
        }
    }

    private void applyImmersiveMode() {
        // Sticky immersive mode hides the status and navigation bars, and bars shown by a swipe
        // hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // Pauses the first video element before the WebView itself is paused.
            webView.evaluateJavascript("document.querySelector('video')?.pause()", null);
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing activeStream first makes any running stream's supplier return false.
        // shutdownNow then interrupts the workers before the portal and index are closed.
        hideFullscreen();
        activeStream.set(0);
        streamWorker.shutdownNow();
        portalWorker.shutdownNow();
        guideWorker.shutdownNow();
        lineupWorker.shutdownNow();
        movieWorker.shutdownNow();
        portal.close();
        if (catalogIndex != null) {
            catalogIndex.close();
        }
        if (webView != null) {
            frame.removeView(webView);
            webView.destroy();
            // Once webView is null, key handling falls back to default and any queued result
            // scripts are dropped.
            webView = null;
        }
        super.onDestroy();
    }

    private static boolean isAssetOrigin(final Uri uri) {
        // Matches only https on this exact host with no explicit port.
        return "https".equals(uri.getScheme()) && ASSET_HOST.equals(uri.getHost()) && uri.getPort() == -1;
    }

    private WebResourceResponse loadAsset(final WebResourceRequest request) {
        final Uri uri = request.getUrl();
        if (!isAssetOrigin(uri)) {
            return null;
        }
        final String path = uri.getPath();
        // The root path maps to index.html, and any other path loses its leading slash; for
        // example, "/css/app.css" becomes "css/app.css".
        String name = "/".equals(path) ? "index.html" : path == null ? "" : path.substring(1);
        // Names must start with a letter or digit, use only the listed characters and contain no
        // "..". This keeps every lookup inside the web/ asset folder.
        if (!"GET".equals(request.getMethod()) || !name.matches("[A-Za-z0-9][A-Za-z0-9_./-]*") || name.contains("..")) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8)));
        }

        try {
            // A missing asset throws IOException and becomes a 404.
            final InputStream stream = getAssets().open("web/" + name);
            final String mime = mimeType(name);
            // A charset is given only for text and JavaScript types.
            return new WebResourceResponse(mime, mime.startsWith("text/") || mime.equals("application/javascript")
                ? "UTF-8" : null, stream);
        } catch (final IOException ignored) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.emptyMap(), new ByteArrayInputStream("Not found".getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * Maps file extensions to types; any other extension is served as application/octet-stream.
     */
    private static String mimeType(final String name) {
        if (name.endsWith(".html")) return "text/html";
        if (name.endsWith(".css")) return "text/css";
        if (name.endsWith(".js")) return "application/javascript";
        if (name.endsWith(".woff2")) return "font/woff2";
        if (name.endsWith(".jpg")) return "image/jpeg";
        return "application/octet-stream";
    }

    private final class PortalBridge {
        @JavascriptInterface
        public String loadPortalBackup() {
            // Returns an empty string when nothing is stored.
            return getSharedPreferences("pelrilix_portal_backup", MODE_PRIVATE).getString("portal", "");
        }

        @JavascriptInterface
        public boolean savePortalBackup(final String profiles) {
            // Rejects null values and values longer than 5000 characters.
            if (profiles == null || profiles.length() > 5000) {
                return false;
            }
            final SharedPreferences preferences = getSharedPreferences("pelrilix_portal_backup", MODE_PRIVATE);
            // An unchanged value returns true without writing or notifying backup.
            if (profiles.equals(preferences.getString("portal", ""))) {
                return true;
            }
            final SharedPreferences.Editor editor = preferences.edit();
            // An empty string removes the key, so a later load returns an empty string again.
            if (profiles.isEmpty()) {
                editor.remove("portal");
            } else {
                editor.putString("portal", profiles);
            }
            // commit writes synchronously and reports failure through its return value.
            if (!editor.commit()) {
                return false;
            }
            // Tells the Android backup service that the stored data changed.
            new BackupManager(VelaActivity.this).dataChanged();
            return true;
        }

        @JavascriptInterface
        public void cancelStream(final String id) {
            if (id == null || !id.matches("[0-9]{1,12}")) {
                return;
            }
            // Clears only when this id is still the active stream; a newer stream that replaced it
            // stays active.
            activeStream.compareAndSet(Long.parseLong(id), 0);
        }

        @JavascriptInterface
        public void request(final String id, final String kind, final String payload) {
            // The id must be 1 to 12 digits so it fits in a long, and payloads over 5000
            // characters are dropped.
            if (id == null || !id.matches("[0-9]{1,12}") || payload == null || payload.length() > 5000) {
                return;
            }
            final long stream = "stream".equals(kind) ? Long.parseLong(id) : 0;
            if (stream != 0) {
                // A new stream becomes active, so any earlier stream's supplier now returns false.
                activeStream.set(stream);
            }
            final ExecutorService worker;
            switch (kind) {
                case "stream":
                    worker = streamWorker;
                    break;
                case "guide":
                case "shortGuide":
                    worker = guideWorker;
                    break;
                case "lineup":
                    worker = lineupWorker;
                    break;
                case "movieGroups":
                case "movies":
                case "shows":
                case "showGroups":
                case "showEpisodes":
                case "indexSearch":
                case "indexPage":
                    worker = movieWorker;
                    break;
                default:
                    worker = portalWorker;
                    break;
            }
            // After onDestroy the worker is shut down and the request is dropped.
            if (worker.isShutdown()) {
                return;
            }
            worker.execute(() -> {
                boolean ok;
                String body;
                long retryAt = 0;
                try {
                    final JSONObject input = new JSONObject(payload);
                    final JSONObject result = stream == 0
                        ? portal.request(kind, input) : portal.stream(input, () -> activeStream.get() == stream);
                    ok = true;
                    body = result.toString();
                } catch (final Exception error) {
                    ok = false;
                    if (error instanceof PortalClient.PortalRateLimit) {
                        // A rate-limit error passes its retryAt to the page; other errors send 0.
                        retryAt = ((PortalClient.PortalRateLimit) error).retryAt;
                    }
                    String message = error.getMessage();
                    // Messages that contain "://" or are 220 or more characters long are replaced
                    // with a generic sentence.
                    if (message == null || message.contains("://") || message.length() >= 220) {
                        message = "The provider did not return a usable response.";
                    }
                    body = message;
                }
                // JSONObject.quote produces valid JavaScript string literals for the id and body.
                // The page receives (id, ok, body, retryAt).
                final String script = "window.KostPortalResult && window.KostPortalResult("
                    + JSONObject.quote(id) + "," + ok + "," + JSONObject.quote(body) + "," + retryAt + ")";
                // evaluateJavascript must run on the UI thread, and the null check drops results
                // that arrive after onDestroy.
                runOnUiThread(() -> {
                    if (webView != null) {
                        webView.evaluateJavascript(script, null);
                    }
                });
            });
        }
    }
}
