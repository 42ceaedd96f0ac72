/*
 * Stand-in for a Stalker-style IPTV portal, for the tests and the start (VelaConsole) only. It is
 * not a provider's software: a small JDK HttpServer that serves the catalog in catalog.json beside
 * it through the load.php API that PortalClient calls, and the media and images under files/.
 * Settings (system properties): portal.host (127.0.0.2), portal.port (8088), portal.catalog.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StalkerPortal implements AutoCloseable {
    public static final String API = "/stalker_portal/server/load.php";
    private static final Pattern FILE_COMMAND = Pattern.compile("(?:\\S+\\s+)?/media/file_(\\d+)\\.mpg");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Pattern LIVE = Pattern.compile("/live/(\\d+)\\.m3u8");
    private static final Pattern VOD = Pattern.compile("/vod/(\\d+)\\.mp4");
    private static final DateTimeFormatter TEXT_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JSONObject catalog;
    private final Path files;
    private final ZoneId zone;
    private final int pageSize;
    private final Set<Integer> fileIds;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> playTokens = ConcurrentHashMap.newKeySet();

    private StalkerPortal(String host, int port, Path catalogFile) throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile), StandardCharsets.UTF_8));
        files = catalogFile.toAbsolutePath().getParent().resolve("files").normalize();
        zone = ZoneId.of(catalog.getString("timezone"));
        pageSize = catalog.getInt("pageSize");
        fileIds = collectFileIds();
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception error) {
                send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public static StalkerPortal start(String host, int port, Path catalogFile) throws IOException, JSONException {
        return new StalkerPortal(host, port, catalogFile);
    }

    public static StalkerPortal fromSettings() throws IOException, JSONException {
        return start(System.getProperty("portal.host", "127.0.0.2"),
                Integer.parseInt(System.getProperty("portal.port", "8088")),
                Paths.get(System.getProperty("portal.catalog", "stubs/portal/catalog.json")));
    }

    /** The address a user enters in the app's settings. */
    public String url() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getHostString() + ":" + address.getPort() + "/stalker_portal/c/";
    }

    /** The zone the portal tells its clients, in which get_short_epg writes its times. */
    public ZoneId zone() {
        return zone;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher live = LIVE.matcher(path);
        Matcher vod = VOD.matcher(path);
        if (API.equals(path)) {
            api(exchange, query);
        } else if (live.matches()) {
            JSONObject channel = find(catalog.getJSONArray("channels"), live.group(1));
            if (channel == null || (!channel.optBoolean("direct") && !playTokens.contains(query.get("play_token")))) {
                send(exchange, channel == null ? 404 : 403, "text/plain", new byte[0]);
                return;
            }
            // Every live channel gets this same fixed playlist of three 2-second segments at
            // segments/0.ts to segments/2.ts, and it never grows or ends, whereas a real portal's
            // channel stream carries that channel's own live media.
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n");
            for (int segment = 0; segment < 3; segment++) {
                playlist.append("#EXTINF:2.0,\nsegments/").append(segment).append(".ts\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (vod.matches() && fileIds.contains(Integer.parseInt(vod.group(1)))
                && playTokens.contains(query.get("play_token"))) {
            // Any file id found in the catalog, whether movie, legacy series file or episode, is
            // answered with the one shared file vod/title.mp4, whereas a real portal plays each
            // file's own media.
            sendFile(exchange, files.resolve("vod/title.mp4"));
        } else {
            Path file = files.resolve(path.substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(files) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                sendFile(exchange, file);
            }
        }
    }

    private void api(HttpExchange exchange, Map<String, String> query) throws Exception {
        String type = query.getOrDefault("type", "");
        String action = query.getOrDefault("action", "");
        if ("stb".equals(type) && "handshake".equals(action)) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
            tokens.add(token);
            reply(exchange, new JSONObject().put("token", token));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String mac = cookie(exchange.getRequestHeaders().getFirst("Cookie"), "mac");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !tokens.contains(authorization.substring(7))
                || !registered(mac)) {
            send(exchange, 200, "text/plain", "Authorization failed.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        JSONObject module = catalog.optJSONObject(type);
        switch (type + "/" + action) {
            case "stb/get_profile":
                reply(exchange, new JSONObject().put("default_timezone", zone.getId()).put("status", 0));
                return;
            case "itv/get_all_channels":
                JSONArray channels = new JSONArray();
                for (JSONObject channel : objects(catalog.getJSONArray("channels"))) {
                    boolean direct = channel.optBoolean("direct");
                    channels.put(new JSONObject().put("id", channel.getString("id"))
                            .put("name", channel.getString("name")).put("number", channel.getString("number"))
                            .put("tv_genre_id", channel.getString("genre")).put("logo", channel.getString("logo"))
                            .put("xmltv_id", channel.optString("epg")).put("cmd", channelCommand(channel, host))
                            .put("use_http_tmp_link", direct ? "0" : "1").put("use_load_balancing", "0"));
                }
                reply(exchange, new JSONObject().put("total_items", channels.length()).put("data", channels));
                return;
            case "itv/get_genres":
                reply(exchange, catalog.getJSONArray("genres"));
                return;
            case "itv/get_epg_info":
                long until = Instant.now().getEpochSecond() + 3600L * Integer.parseInt(query.getOrDefault("period", "24"));
                JSONObject data = new JSONObject();
                for (JSONObject channel : objects(catalog.getJSONArray("channels"))) {
                    JSONArray programs = new JSONArray();
                    for (long[] program : schedule(channel, 0, until, Integer.MAX_VALUE)) {
                        programs.put(new JSONObject().put("ch_id", channel.getString("id"))
                                .put("name", programName(channel, program))
                                .put("start_timestamp", program[0]).put("stop_timestamp", program[1]));
                    }
                    data.put(channel.optString("epg", "").isEmpty() ? channel.getString("id") : channel.getString("epg"), programs);
                }
                reply(exchange, new JSONObject().put("data", data));
                return;
            case "itv/get_short_epg":
                JSONObject channel = find(catalog.getJSONArray("channels"), query.get("ch_id"));
                JSONArray next = new JSONArray();
                if (channel != null) {
                    long now = Instant.now().getEpochSecond();
                    for (long[] program : schedule(channel, now, Long.MAX_VALUE, Integer.parseInt(query.getOrDefault("size", "5")))) {
                        next.put(new JSONObject().put("ch_id", channel.getString("id"))
                                .put("name", programName(channel, program))
                                .put("time", TEXT_TIME.format(Instant.ofEpochSecond(program[0]).atZone(zone)))
                                .put("time_to", TEXT_TIME.format(Instant.ofEpochSecond(program[1]).atZone(zone))));
                    }
                }
                reply(exchange, next);
                return;
            case "vod/get_categories":
            case "series/get_categories":
                if (module == null) break;
                reply(exchange, module.getJSONArray("categories"));
                return;
            case "vod/get_ordered_list":
            case "series/get_ordered_list":
                if (module == null) break;
                String movie = query.getOrDefault("movie_id", "0");
                reply(exchange, movie.isEmpty() || "0".equals(movie) ? listing(module, query)
                        : contents(find(module.getJSONArray("titles"), movie), query));
                return;
            case "itv/create_link":
            case "vod/create_link":
                String link = "itv".equals(type) ? channelLink(query.getOrDefault("cmd", ""), host)
                        : fileLink(query.getOrDefault("cmd", ""), query.getOrDefault("series", ""), host);
                reply(exchange, link == null ? new JSONObject().put("cmd", "").put("error", "nothing_to_play")
                        : new JSONObject().put("cmd", "ffmpeg " + link));
                return;
            default:
                break;
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A page of titles, filtered by category, first letters and a search across both names. */
    private JSONObject listing(JSONObject module, Map<String, String> query) throws JSONException {
        String category = query.getOrDefault("category", "*");
        String prefix = fold(query.getOrDefault("abc", ""));
        String search = fold(query.getOrDefault("search", ""));
        List<JSONObject> titles = new ArrayList<>();
        for (JSONObject title : objects(module.getJSONArray("titles"))) {
            if (("*".equals(category) || category.equals(title.getString("category_id")))
                    && fold(title.getString("name")).startsWith(prefix)
                    && fold(title.getString("name") + " " + title.optString("o_name")).contains(search)) {
                titles.add(title);
            }
        }
        titles.sort("added".equals(query.get("sortby"))
                ? Comparator.comparing((JSONObject title) -> title.optString("added")).reversed()
                : Comparator.comparing((JSONObject title) -> fold(title.optString("name"))));
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("p", "1")));
        JSONArray rows = new JSONArray();
        for (int i = (page - 1) * pageSize; i < Math.min(titles.size(), page * pageSize); i++) {
            JSONObject row = new JSONObject(titles.get(i).toString());
            row.remove("seasons");
            row.remove("files");
            if (row.has("file")) row.put("cmd", "/media/file_" + row.remove("file") + ".mpg");
            rows.put(row);
        }
        return new JSONObject().put("total_items", titles.size()).put("max_page_items", pageSize)
                .put("cur_page", page).put("data", rows);
    }

    /** A movie's files, a show's seasons, one season's episodes, or one episode's files. */
    private JSONObject contents(JSONObject title, Map<String, String> query) throws JSONException {
        JSONArray rows = new JSONArray();
        String seasonId = query.getOrDefault("season_id", "0");
        String episodeId = query.getOrDefault("episode_id", "0");
        if (title != null && title.has("file")) {
            rows.put(fileRow(title.getInt("file"), title.getString("id")));
        } else if (title != null && title.has("seasons")) {
            for (JSONObject season : objects(title.getJSONArray("seasons"))) {
                if ("0".equals(seasonId)) {
                    rows.put(new JSONObject().put("id", season.getString("id")).put("is_season", 1)
                            .put("season_number", season.getInt("number")).put("name", "Season " + season.getInt("number")));
                } else if (season.getString("id").equals(seasonId)) {
                    for (JSONObject episode : objects(season.getJSONArray("episodes"))) {
                        if ("0".equals(episodeId)) {
                            rows.put(new JSONObject().put("id", episode.getString("id")).put("is_episode", 1)
                                    .put("episode_number", episode.getInt("number")).put("name", episode.getString("name")));
                        } else if (episode.getString("id").equals(episodeId)) {
                            rows.put(fileRow(episode.getInt("file"), title.getString("id")));
                        }
                    }
                }
            }
        }
        return new JSONObject().put("total_items", rows.length()).put("max_page_items", rows.length()).put("data", rows);
    }

    private boolean registered(String mac) throws JSONException {
        JSONArray macs = catalog.getJSONArray("macs");
        for (int i = 0; i < macs.length(); i++) {
            if (macs.getString(i).equals(mac)) return true;
        }
        return false;
    }

    private static JSONObject fileRow(int file, String videoId) throws JSONException {
        return new JSONObject().put("id", String.valueOf(file)).put("video_id", videoId).put("is_file", 1)
                .put("cmd", "/media/file_" + file + ".mpg");
    }

    private String channelCommand(JSONObject channel, String host) throws JSONException {
        return channel.optBoolean("direct") ? "ffmpeg http://" + host + "/live/" + channel.getString("id") + ".m3u8"
                : "ffmpeg http://localhost/ch/" + channel.getString("id");
    }

    private String channelLink(String command, String host) throws JSONException {
        for (JSONObject channel : objects(catalog.getJSONArray("channels"))) {
            if (channelCommand(channel, host).equals(command)) {
                return "http://" + host + "/live/" + channel.getString("id") + ".m3u8?play_token=" + playToken();
            }
        }
        return null;
    }

    /** A file command, or a legacy show's command with the episode number in series. */
    private String fileLink(String command, String series, String host) throws JSONException {
        Matcher file = FILE_COMMAND.matcher(command);
        int id = file.matches() ? Integer.parseInt(file.group(1)) : -1;
        for (JSONObject title : objects(catalog.getJSONObject("vod").getJSONArray("titles"))) {
            JSONArray episodes = title.optJSONArray("series");
            if (episodes != null && command.equals(title.optString("cmd"))) {
                for (int i = 0; i < episodes.length(); i++) {
                    if (episodes.optString(i).equals(series)) id = title.getJSONArray("files").getInt(i);
                }
            }
        }
        return fileIds.contains(id) ? "http://" + host + "/vod/" + id + ".mp4?play_token=" + playToken() : null;
    }

    private String playToken() {
        String token = UUID.randomUUID().toString();
        playTokens.add(token);
        return token;
    }

    private Set<Integer> collectFileIds() throws JSONException {
        Set<Integer> ids = new HashSet<>();
        for (String kind : new String[] {"vod", "series"}) {
            JSONObject module = catalog.optJSONObject(kind);
            if (module == null) continue;
            for (JSONObject title : objects(module.getJSONArray("titles"))) {
                if (title.has("file")) ids.add(title.getInt("file"));
                JSONArray legacyFiles = title.optJSONArray("files");
                for (int i = 0; legacyFiles != null && i < legacyFiles.length(); i++) ids.add(legacyFiles.getInt(i));
                for (JSONObject season : objects(title.optJSONArray("seasons"))) {
                    for (JSONObject episode : objects(season.getJSONArray("episodes"))) ids.add(episode.getInt("file"));
                }
            }
        }
        return ids;
    }

    /**
     * The channel's programs, cycled from the start of today in the portal's zone, so one is
     * always on now: those ending after from and starting before until, at most count of them,
     * each as {start, end, index} in epoch seconds.
     */
    private List<long[]> schedule(JSONObject channel, long from, long until, int count) throws JSONException {
        JSONArray programs = channel.getJSONArray("programs");
        List<long[]> result = new ArrayList<>();
        // The guide is made up here by repeating the channel's programs list back to back from
        // midnight today in the portal's zone, using each entry's minutes as its length, so it
        // ignores the real date and airtimes. A real portal instead serves guide data loaded for
        // each channel.
        long start = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
        for (int i = 0; start < until && result.size() < count; i = (i + 1) % programs.length()) {
            long end = start + 60L * programs.getJSONArray(i).getInt(1);
            if (end > from) result.add(new long[] {start, end, i});
            start = end;
        }
        return result;
    }

    private static String programName(JSONObject channel, long[] program) throws JSONException {
        return channel.getJSONArray("programs").getJSONArray((int) program[2]).getString(0);
    }

    private static JSONObject find(JSONArray items, String id) throws JSONException {
        for (JSONObject item : objects(items)) {
            if (item.getString("id").equals(id)) return item;
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private static String fold(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String part : raw.split("&")) {
            String[] pair = part.split("=", 2);
            result.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static String cookie(String header, String name) {
        if (header == null) return null;
        for (String part : header.split(";\\s*")) {
            if (part.startsWith(name + "=")) return URLDecoder.decode(part.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void reply(HttpExchange exchange, Object value) throws IOException, JSONException {
        send(exchange, 200, "application/json; charset=UTF-8",
                new JSONObject().put("js", value).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A whole file, or one byte range of it as 206 with Content-Range. */
    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp4") ? "video/mp4"
                : name.endsWith(".ts") ? "video/mp2t" : "application/octet-stream";
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        try (RandomAccessFile data = new RandomAccessFile(file.toFile(), "r")) {
            long length = data.length();
            long first = 0;
            long last = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher bytes = range == null ? null : RANGE.matcher(range);
            if (bytes != null && bytes.matches() && !(bytes.group(1) + bytes.group(2)).isEmpty()) {
                if (bytes.group(1).isEmpty()) {
                    first = Math.max(0, length - Long.parseLong(bytes.group(2)));
                } else {
                    first = Long.parseLong(bytes.group(1));
                    if (!bytes.group(2).isEmpty()) last = Math.min(last, Long.parseLong(bytes.group(2)));
                }
                if (first > last) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, type, new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + length);
                status = 206;
            }
            byte[] body = new byte[(int) (last - first + 1)];
            data.seek(first);
            data.readFully(body);
            send(exchange, status, type, body);
        }
    }
}
