/*
 * Runs VelaActivity under Robolectric and plays the page's side of it by hand: it finds the
 * activity's WebView and the object registered there as the KostPortalNative JavaScript interface,
 * calls that object's methods by reflection, hands synthetic requests to the WebViewClient, and
 * dispatches keys and Back. Replies come back as scripts the activity evaluates in the WebView.
 * pump moves the main looper one task at a time and collects those scripts into a shared list.
 * await takes a request's result out of that list by id, while lastScript, key and back empty it.
 * main serves the portal, passes its URL in the vela.portal property and runs Run under JUnitCore.
 */
package dev.pelrilix.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import portal.StalkerPortal;

/**
 * The start: runs VelaActivity under Robolectric against the stand-in portal (or the portal URL
 * given as the first argument) and does for it, from typed commands, what the page and the WebView
 * would. The tests drive the activity through the same methods.
 */
public final class VelaConsole {
    /**
     * Prefix for the paths given to get, so intercepted requests carry the asset origin instead of
     * a relative path.
     */
    static final String ORIGIN = "https://appassets.androidplatform.net";
    final ActivityController<VelaActivity> controller;
    final VelaActivity activity;
    final WebView webView;
    final ShadowWebView web;
    private final Object bridge;
    /**
     * Pre-incremented in send, so the first request id is "1".
     */
    private int nextId;
    /**
     * Empty until a successful result containing catalogRoute arrives; while empty, send adds no
     * session to payloads.
     */
    private String session = "";
    /**
     * The last evaluated script pump saw, compared by reference, so the same String object is not
     * recorded twice across pumps.
     */
    private String seen;
    /**
     * Copy-on-write because await removes a script while iterating this list; the iterator works
     * on a snapshot and does not throw ConcurrentModificationException.
     */
    private final List<String> scripts = new CopyOnWriteArrayList<>();

    VelaConsole() {
        // setup() takes the activity through create, start and resume, so the WebView and its
        // interface exist before the lookups below.
        controller = Robolectric.buildActivity(VelaActivity.class).setup();
        activity = controller.get();
        View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        webView = findWebView(content);
        web = shadowOf(webView);
        bridge = web.getJavascriptInterface("KostPortalNative");
    }

    public static void main(String[] args) throws Exception {
        // With a URL argument no local portal is started, and standIn stays null so the close
        // below is skipped.
        StalkerPortal standIn = args.length > 0 ? null : StalkerPortal.fromSettings();
        System.setProperty("vela.portal", args.length > 0 ? args[0] : standIn.url());
        // Run reads vela.portal from this property, so it must be set before the runner starts.
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        if (standIn != null) standIn.close();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric runs only inside a JUnit runner, so the console is one long test. */
    @RunWith(RobolectricTestRunner.class)
    public static final class Run {
        @Test
        public void console() throws Exception {
            VelaConsole console = new VelaConsole();
            System.out.println("portal " + System.getProperty("vela.portal"));
            System.out.println("loaded " + console.web.getLastLoadedUrl());
            BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reads commands until end of input or a line that is just "quit"; each line is
            // trimmed before it is handled.
            for (String line; (line = input.readLine()) != null && !line.trim().equals("quit");) {
                try {
                    System.out.println(console.command(line.trim()));
                } catch (Exception error) {
                    // The failure is printed and the loop goes on, so one bad command does not end
                    // the session.
                    System.out.println("error " + error);
                }
            }
            // Takes the activity through the rest of its lifecycle, so destroy-time code also
            // runs.
            console.controller.pause().stop().destroy();
            System.out.println("destroyed");
        }
    }

    String command(String line) throws Exception {
        // Splits off the first word only, so "get /a bytes=0-9" gives the command "get" and the
        // rest "/a bytes=0-9", which get splits again into a path and a Range value.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "":
                return "";
            case "cancel":
                call("cancelStream", rest);
                return "cancelled " + rest;
            case "save":
                return String.valueOf(call("savePortalBackup", rest));
            case "load":
                return String.valueOf(call("loadPortalBackup"));
            case "get":
                String[] parts = rest.split("\\s+", 2);
                return describe(get(parts[0], parts.length > 1 ? parts[1] : null));
            case "open":
                return String.valueOf(open(rest));
            case "key":
                // Takes names such as KEYCODE_DPAD_UP; a name Android does not know becomes
                // KEYCODE_UNKNOWN.
                return String.valueOf(key(KeyEvent.keyCodeFromString(rest)));
            case "back":
                // An empty answer becomes null, which is what back hands the page callback.
                return back(rest.isEmpty() ? null : rest) + "\nfinishing " + activity.isFinishing();
            case "fullscreen":
                // A plain View is shown as the custom view, and the hide callback only prints, so
                // this exercises the fullscreen path without media.
                webView.getWebChromeClient().onShowCustomView(new View(activity),
                        () -> System.out.println("custom view hidden"));
                return "fullscreen";
            case "pause":
                controller.pause();
                // Returns whatever script the activity evaluated while pausing, or null.
                return String.valueOf(lastScript());
            case "resume":
                controller.resume();
                return "resumed";
            default:
                // Any other word is a bridge request kind, and an empty rest becomes "{}"; for
                // example, "browse" sends kind "browse" with an empty JSON object plus the saved
                // session.
                return request(words[0], rest.isEmpty() ? "{}" : rest);
        }
    }

    /** The bridge's request with the next id; waits for the script the activity evaluates. */
    String request(String kind, String json) throws Exception {
        return await(send(kind, json));
    }

    /** The bridge's request without waiting; session comes from the last connect result. */
    String send(String kind, String json) throws Exception {
        JSONObject payload = new JSONObject(json);
        // A session given in the JSON is kept; for example, with session "abc", "{}" is sent as
        // {"session":"abc"}.
        if (!payload.has("session") && !session.isEmpty()) payload.put("session", session);
        String id = String.valueOf(++nextId);
        call("request", id, kind, payload.toString());
        return id;
    }

    /** Runs the main looper until the result for id is evaluated, and returns its script. */
    String await(String id) throws Exception {
        // The quoted id followed by a comma keeps id "1" from matching the result for "12".
        String prefix = "window.KostPortalResult && window.KostPortalResult(" + JSONObject.quote(id) + ",";
        // The 30-second limit is wall-clock time, and the 5 ms sleep lets work off the main
        // thread, such as HTTP to the portal, finish between pumps.
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline;) {
            pump();
            for (String script : scripts) {
                if (!script.startsWith(prefix)) continue;
                // Only the matched script is removed, so results for other ids stay in the list
                // for their own await.
                scripts.remove(script);
                JSONArray result = result(script);
                if (result.getBoolean(1) && result.getString(2).contains("\"catalogRoute\"")) {
                    // getString throws if such a result has no session field.
                    session = new JSONObject(result.getString(2)).getString("session");
                }
                return script;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("no result for request " + id);
    }

    /** Runs one main looper task and keeps the script it handed the WebView, if any. */
    private void pump() {
        // Runs at most one task per call, so await checks for its result after every step.
        if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        String script = web.getLastEvaluatedJavascript();
        // The shadow keeps only the latest evaluated script, so each pump records at most one, the
        // newest.
        if (script != null && script != seen) scripts.add(script);
        seen = script;
    }

    /** The newest script handed to the WebView since the last call, or null. */
    String lastScript() {
        pump();
        // Older scripts are dropped by the clear below, including results no await has taken yet.
        String script = scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
        scripts.clear();
        return script;
    }

    /** The arguments of KostPortalResult(id, ok, body, retryAt). */
    static JSONArray result(String script) throws Exception {
        String call = "window.KostPortalResult(";
        // indexOf finds the call's own parenthesis, because the guard before "&&" lacks one. The
        // last character, the closing parenthesis, is cut off, so ("3",true,"{}",0) becomes the
        // array ["3",true,"{}",0].
        return new JSONArray("[" + script.substring(script.indexOf(call) + call.length(), script.length() - 1) + "]");
    }

    /** The successful body of a result as JSON; fails with the message otherwise. */
    static JSONObject body(String script) throws Exception {
        JSONArray result = result(script);
        // On failure, the second argument is thrown as the message.
        if (!result.getBoolean(1)) throw new AssertionError(result.getString(2));
        return new JSONObject(result.getString(2));
    }

    Object call(String method, Object... args) throws Exception {
        // Only methods declared on the bridge's own class are searched. When overloads share a
        // name and argument count, the first one getDeclaredMethods lists is used, and its order
        // is not fixed.
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                // Lets the bridge's methods be called even when they are not public.
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    WebResourceResponse get(String path, String range) {
        Map<String, String> headers = new HashMap<>();
        if (range != null) headers.put("Range", range);
        // Calls the client directly, as the WebView would for a subresource. A null answer means
        // the client leaves loading to the WebView.
        return webView.getWebViewClient().shouldInterceptRequest(webView,
                request(ORIGIN + path, "GET", false, headers));
    }

    boolean open(String url) {
        // Sent as a main-frame navigation; true means the client handled it and the WebView does
        // not load the URL.
        return webView.getWebViewClient().shouldOverrideUrlLoading(webView, request(url, "GET", true, new HashMap<>()));
    }

    /** Presses and releases a key; returns the script it sent, or null. */
    String key(int keyCode) {
        // Clears the scripts gathered so far, so the result is only what this key caused.
        lastScript();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return lastScript();
    }

    /** Presses Back and hands the page's answer to the activity; returns the script it sent. */
    String back(String answer) {
        lastScript();
        activity.onBackPressed();
        String script = lastScript();
        // The shadow hands over the callback of the last evaluation; it is only used when this
        // Back produced a script.
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // Plays the page's reply to the evaluated script; a null answer is passed as it is.
        if (script != null && callback != null) callback.onReceiveValue(answer);
        return script;
    }

    static String describe(WebResourceResponse response) throws Exception {
        if (response == null) return "null (the WebView loads it itself)";
        byte[] body = read(response.getData());
        // Text and HLS playlists are printed as UTF-8, while other bodies only report their
        // length.
        boolean text = response.getMimeType().startsWith("text/") || response.getMimeType().contains("mpegurl");
        return response.getStatusCode() + " " + response.getReasonPhrase() + " " + response.getMimeType()
                + "\nheaders " + response.getResponseHeaders() + "\nlength " + body.length
                + (text ? "\n" + new String(body, StandardCharsets.UTF_8) : "");
    }

    static byte[] read(InputStream stream) throws Exception {
        // The response stream is closed after reading, so each response can be described only
        // once.
        try (InputStream in = stream) {
            return in.readAllBytes();
        }
    }

    static WebResourceRequest request(String url, String method, boolean mainFrame, Map<String, String> headers) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            // Every synthetic request is a plain GET without a redirect or user gesture, except
            // for the main-frame flag.
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static WebView findWebView(View view) {
        // A depth-first search in child order that returns the first WebView, or null if there is
        // none.
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
