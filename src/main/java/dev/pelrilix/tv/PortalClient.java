/*
 * Drives a set-top-box style IPTV portal API for a TV app. connect probes candidate endpoint
 * paths, performs the token handshake and loads the channel lineup, and only then publishes a
 * Session that most later requests must name by id. Listing actions (lineup, movies, shows,
 * episodes, index pages and searches) return JSON for the client and also fill the session's
 * lookup maps, which stream() later reads to turn an id into a portal command and then into a
 * playable URL. Playback and images go out only as local /kost-media/ and /kost-artwork/ paths
 * that media() and artwork() resolve, fetch and, for HLS, rewrite. All HTTP goes through fetch(),
 * which follows redirects by hand, attaches the device identity only to portal-origin requests,
 * and shares one per-host rate-limit map across sessions.
 */
package dev.pelrilix.tv;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Methods read the volatile session field once into a local and work on that snapshot. Steps that
 * commit results, such as caching a catalog page, registering a stream or rewriting a playlist,
 * first check that the snapshot is still the published session, so a reconnect in between makes
 * them fail or skip instead of mixing two sessions.
 */
final class PortalClient {
    private static final Pattern STREAM_URL = Pattern.compile("https?://[^\\s'\"<>]+", Pattern.CASE_INSENSITIVE);
    /**
     * The three groups are the attribute prefix, the value and the closing quote, so
     * rewritePlaylist can replace only the value and rebuild the attribute around it.
     */
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("(\\bURI=\")([^\"]+)(\")");
    /**
     * Local paths have the form prefix + session id + "/" + key; media() and artwork() split on
     * that single slash and reject anything with another segment count.
     */
    static final String MEDIA_PREFIX = "/kost-media/", ARTWORK_PREFIX = "/kost-artwork/";
    /**
     * Upper bound in bytes on a portal API body, enforced by readBytes while the body is still
     * streaming in.
     */
    private static final int MAX_JSON = 16_777_216;
    /**
     * Upper bound in bytes on an HLS playlist read into memory before rewriting.
     */
    private static final int MAX_PLAYLIST = 2_097_152;
    /**
     * Upper bound in bytes on a single image; a larger image fails the artwork request instead of
     * being cached.
     */
    private static final int MAX_IMAGE_BYTES = 4_194_304;
    /**
     * Total byte budget of one session's artwork cache; artwork() also caps it at 128 entries and
     * evicts least recently used images until both limits hold.
     */
    private static final int ARTWORK_CACHE_BYTES = 8_388_608;
    /**
     * Cached images older than ten minutes are refetched; CachedArtwork.response() advertises the
     * same 600 seconds to the client.
     */
    private static final long ARTWORK_MAX_AGE_MS = 10 * 60_000L;
    /**
     * Most URL keys kept in a session's catalog artwork map; each insertion past this size drops
     * the oldest inserted key.
     */
    private static final int MAX_ARTWORK = 8_192;
    /**
     * Most registered media resources per session; mediaLink evicts the oldest one other than the
     * active root when the limit is reached.
     */
    private static final int MAX_MEDIA = 4_096;
    /**
     * Null when disconnected. connect assigns it only after the lineup has loaded, and close
     * clears it before releasing media.
     */
    private volatile Session session;
    /**
     * Maps a lowercased host to the epoch millisecond until which calls to it fail fast with
     * PortalRateLimit. It lives on the client, not the session, so reconnecting does not skip a
     * rate-limit wait.
     */
    private final Map<String, Long> rateLimitedUntil = new ConcurrentHashMap<>();
    /**
     * Optional persistent catalog store; when null, catalog scopes are not computed, browse pages
     * are not cached, and indexPage and indexSearch return empty results.
     */
    private final CatalogIndex catalogIndex;
    PortalClient(CatalogIndex catalogIndex) { this.catalogIndex = catalogIndex; }
    PortalClient() { this(null); }

    /**
     * Routes a named action to its handler and returns its JSON result. "stream" passes a supplier
     * that always answers true, so requests routed here never abandon playback preparation early.
     */
    JSONObject request(String action, JSONObject request) throws Exception {
        switch (action) {
            case "connect": return connect(request);
            case "stream": return stream(request, () -> true);
            case "guide": return guide(request);
            case "shortGuide": return shortGuide(request);
            case "lineup": return lineup(requireSession(request), request.optString("revision"));
            case "movieGroups": return new JSONObject().put("groups",
                                        groups(requireSession(request), "vod", "get_categories"));
            case "movies": return listings(request, "vod");
            case "shows": return seriesListings(request);
            case "showGroups": return seriesGroups(request);
            case "showEpisodes": return showEpisodes(request);
            case "indexSearch": return indexSearch(request);
            case "indexPage": return indexPage(request);
            case "disconnect":
                close();
                return new JSONObject();
            default:
                throw new IOException("Unknown portal request.");
        }
    }

    /**
     * Closes any current session first, so its open media is released even if the new connection
     * then fails.
     */
    private JSONObject connect(JSONObject request) throws Exception {
        close();
        URI endpoint = webUri(request.optString("portalUrl"));
        // The MAC is uppercased before checking, so "aa:bb:cc:dd:ee:ff" is accepted and stored as
        // "AA:BB:CC:DD:EE:FF"; dashes or missing separators are rejected.
        String mac = request.optString("mac").toUpperCase(Locale.ROOT);
        if (!mac.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            throw new IOException("Enter the MAC address assigned by your provider.");
        }
        // Fixed device fields sent with the profile request; addField appends serial and device
        // ids only when they are non-empty, so blank settings leave those parameters out entirely.
        Map<String, String> identity = params("stb_type", "MAG250", "hd", "1",
                "image_version", "218");
        addField(identity, "sn", request.optString("serial"));
        addField(identity, "device_id", request.optString("deviceId"));
        addField(identity, "device_id2", request.optString("deviceId2"));
        PortalConnection connected = openSession(endpoint, mac, identity);
        Session current = connected.session;
        // The scope is a SHA-256 of the endpoint, MAC, serial and both device ids, so index data
        // is kept apart per portal account and device identity and changes whenever any of them
        // changes.
        if (catalogIndex != null) {
            String scopeInput = new JSONArray()
                    .put(current.endpoint.toASCIIString()).put(mac)
                    .put(request.optString("serial")).put(request.optString("deviceId"))
                    .put(request.optString("deviceId2")).toString();
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scopeInput.getBytes(StandardCharsets.UTF_8));
            StringBuilder scope = new StringBuilder(64);
            // Hex-encodes each digest byte as two lowercase digits, high nibble first; byte 0x3A
            // becomes "3a", giving a 64-character scope.
            for (byte value : digest) {
                scope.append(Character.forDigit((value & 0xFF) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0F, 16));
            }
            current.catalogScope = scope.toString();
        }
        // Publishing only now means a connect that throws leaves session null, and requests
        // carrying the old id then fail in requireSession.
        session = current;
        String routePath = current.endpoint.getPath();
        // The client sees the actual path only when it has one of the recognised portal route
        // shapes; any other path is reported with a generic label.
        String routeLabel = routePath.matches("/(?:stalker_portal/|c/)?(?:portal\\.php|server/(?:load\\.php|api/load_js\\.php))")
                ? routePath : "Custom portal route";
        return new JSONObject().put("session", current.id).put("catalog", connected.catalog)
                .put("hasCatalogIndex", catalogIndex != null)
                .put("catalogRoute", routeLabel);
    }

    /**
     * Applies the portal's time zone from the device profile to later guide parsing, then loads
     * the lineup.
     */
    private JSONObject loadInitialLineup(Session session, Map<String, String> identity)
            throws Exception {
        Object profile = call(session, "stb", "get_profile", identity);
        if (profile instanceof JSONObject) {
            // The first non-blank key wins, so "default_timezone" takes precedence over the other
            // two spellings.
            String timezone = firstString((JSONObject) profile,
                    "default_timezone", "timezone", "time_zone");
            if (!timezone.isEmpty()) {
                TimeZone zone = TimeZone.getTimeZone(timezone);
                // TimeZone.getTimeZone returns GMT for IDs it does not know, so a GMT result is
                // kept only when the portal literally sent "GMT"; an unknown ID leaves the JVM
                // default zone in place.
                if (!"GMT".equals(zone.getID()) || timezone.equalsIgnoreCase("GMT")) {
                    session.guideZone = zone;
                }
            }
        }
        // An empty known revision never equals a generated UUID, so the initial call always
        // returns the full lineup.
        return lineup(session, "");
    }

    /**
     * Builds the client lineup and, as side effects, replaces the session's channel lookup,
     * channel artwork keys and EPG id map. The revision lets a caller poll cheaply: a matching
     * knownRevision returns only the unchanged flag and the revision.
     */
    private JSONObject lineup(Session session, String knownRevision) throws Exception {
        JSONArray channels = new JSONArray();
        Map<String, ChannelSource> lookup = new HashMap<>();
        HashMap<String, URI> artwork = new HashMap<>();
        Map<String, String> epgIds = new HashMap<>();
        // Channel artwork goes into a fresh local map that replaces the session's map at the end,
        // so keys from the previous lineup stop resolving once this call completes.
        JSONArray rows = array(call(session, "itv", "get_all_channels", params()), "data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            // Some portals only provide "ch_id"; a row with neither id is skipped below.
            String id = row.optString("id", row.optString("ch_id"));
            String name = row.optString("name");
            String command = row.optString("cmd");
            if (id.isEmpty() || name.isEmpty() || command.isEmpty()) continue;
            URI direct = null;
            // A direct URL is recorded only when the portal says the command needs neither a
            // temporary link nor load balancing. It must also be an HTTP URL on a non-loopback
            // host with a recognised .m3u8, .mp4 or .webm path or playlist type; anything else
            // keeps direct null so stream() asks the portal to create a link.
            if ("0".equals(row.optString("use_http_tmp_link"))
                    && "0".equals(row.optString("use_load_balancing"))) {
                try {
                    URI candidate = streamAddress(command);
                    String host = candidate.getHost();
                    if (!"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host)
                            && !"[::1]".equals(host) && !guessFormat(candidate, "").isEmpty()) {
                        direct = candidate;
                    }
                } catch (Exception ignored) {
                    // The tokenized play-link flow remains available for unsupported direct URLs.
                }
            }
            // Keyed by channel id; a repeated id keeps the command of the last row.
            lookup.put(id, new ChannelSource(command, direct));
            String epgId = firstString(row, "epg_id", "xmltv_id");
            // An EPG id of "0" means none, so such channels get no fallback guide key.
            if (!epgId.isEmpty() && !"0".equals(epgId)) epgIds.put(id, epgId);
            channels.put(new JSONObject().put("id", id).put("title", name)
                    .put("number", row.optString("number"))
                    .put("group", row.optString("tv_genre_id", row.optString("genre_id")))
                    .put("backdrop", artworkLink(session, artwork,
                            firstString(row, "backdrop", "backdrop_url")))
                    .put("poster", artworkLink(session, artwork,
                            firstString(row, "preview_image", "screenshot_uri", "poster",
                            "poster_url", "thumbnail", "thumbnail_url")))
                    .put("logo", channelLogoLink(session, artwork,
                            firstString(row, "logo", "logo_url", "stream_icon", "icon")))
                    .put("language", row.optString("language", row.optString("lang")))
                    .put("quality", row.optString("quality", row.optString("resolution"))));
        }
        // An empty lineup fails the connect, so openSession tries the next candidate endpoint.
        if (channels.length() == 0) throw new IOException("The portal returned no playable live channels. Check that the MAC is active on your plan.");
        JSONObject result = new JSONObject().put("channels", channels);
        // Groups are optional: a rate limit is reported to the caller as retryAt, and any other
        // failure just leaves out the "groups" key.
        long groupRetryAt = 0;
        try { result.put("groups", groups(session, "itv", "get_genres")); }
        catch (PortalRateLimit e) { groupRetryAt = e.retryAt; }
        catch (Exception ignored) { /* channel groups are optional metadata */ }
        // Each map is swapped in as a whole through the volatile fields, so concurrent guide or
        // stream calls see either the old or the new complete map, never a half-filled one.
        session.channelArtwork = artwork;
        session.epgIds = epgIds;
        session.channels = lookup;
        // The fingerprint is the serialized result including groups, so a change in any channel
        // field or in the group list produces a new revision.
        String fingerprint = result.toString();
        // Locked so the fingerprint and revision pair updates atomically for concurrent lineup
        // calls. lineupRevision starts null, but the first fingerprint never equals null, so it is
        // set before the equals check below.
        synchronized (session) {
            if (!fingerprint.equals(session.lineupFingerprint)) {
                session.lineupFingerprint = fingerprint;
                session.lineupRevision = UUID.randomUUID().toString();
            }
            // For example, a first call returns revision R; a later call passing R with an
            // identical lineup gets {"unchanged":true,"revision":R} instead of the channel list.
            if (session.lineupRevision.equals(knownRevision)) {
                result = new JSONObject().put("unchanged", true);
            }
            result.put("revision", session.lineupRevision);
        }
        // Added after the unchanged check so a caller still learns when to retry group loading
        // even when nothing else changed.
        if (groupRetryAt > 0) result.put("retryAt", groupRetryAt);
        return result;
    }

    /**
     * Reads a category list for the given module and action, keeping rows with both an id and a
     * name; the "*" row, the portal's all-categories entry, is dropped.
     */
    private JSONArray groups(Session session, String kind, String action) throws Exception {
        JSONArray groups = new JSONArray();
        JSONArray rows = array(call(session, kind, action, params()), "data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = row.optString("id");
            String name = row.optString("title", row.optString("name"));
            if (!id.isEmpty() && !name.isEmpty() && !"*".equals(id)) {
                groups.put(new JSONObject().put("id", id).put("name", name));
            }
        }
        return groups;
    }

    /**
     * These statuses are read as "this portal does not implement that action", so callers fall
     * back to another module instead of failing. Other statuses still propagate.
     */
    private static boolean unsupported(PortalHttpError error) {
        return error.status == 400 || error.status == 404
                || error.status == 405 || error.status == 501;
    }

    /**
     * Prefers the series module's categories unless legacy mode is already latched. An empty or
     * unsupported answer falls back to movie categories filtered by name.
     */
    private JSONObject seriesGroups(JSONObject request) throws Exception {
        Session session = requireSession(request);
        if (!session.useLegacySeries) {
            try {
                JSONArray groups = groups(session, "series", "get_categories");
                if (groups.length() > 0) return new JSONObject().put("groups", groups);
            } catch (PortalHttpError error) {
                if (!unsupported(error)) throw error;
            }
        }
        JSONArray groups = groups(session, "vod", "get_categories");
        JSONArray series = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.optJSONObject(i);
            String name = group.optString("name").toLowerCase(Locale.ROOT);
            // Whole-word match on the lowercased name: "TV Shows" and "Kids Series" match, while
            // "Movies" and "tvseries" do not.
            if (name.matches(".*\\b(?:series|tv|shows)\\b.*")) series.put(group);
        }
        // When no movie category looks like a series category, all movie categories are returned
        // so the user still has something to browse.
        return new JSONObject().put("groups", series.length() > 0 ? series : groups);
    }

    /**
     * An explicit source forces the series or movie module. Without one, the series module is
     * tried first and the movie module is used as a legacy fallback; a fallback that finds titles
     * in an unfiltered browse latches useLegacySeries, so later calls skip the series module.
     */
    private JSONObject seriesListings(JSONObject request) throws Exception {
        Session session = requireSession(request);
        String source = request.optString("source");
        if ("series".equals(source)) {
            return listings(request, "series").put("searchSource", "series");
        }
        if ("vod".equals(source)) {
            return listings(request, "vod", true).put("searchSource", "vod");
        }
        if (!session.useLegacySeries) {
            try {
                JSONObject result = listings(request, "series").put("searchSource", "series");
                // A page with titles, or an empty page that claims more pages, shows the series
                // module works.
                if (result.getJSONArray("series").length() > 0 || result.optBoolean("hasMore")) {
                    return result;
                }
                // An empty page for a specific category is trusted once shows have been seen in
                // this session, since the module has already proved itself and the category may
                // simply be empty.
                if (request.has("category") && !"*".equals(request.optString("category"))
                        && !session.shows.isEmpty()) {
                    return result;
                }
            } catch (PortalHttpError error) {
                if (!unsupported(error)) throw error;
            }
        }
        JSONObject result = listings(request, "vod", true);
        // Searches and prefix filters are not allowed to latch legacy mode, because a match there
        // says little about how the catalog is organised.
        if (request.optString("query").isEmpty() && request.optString("prefix").isEmpty()
                && result.getJSONArray("series").length() > 0) {
            session.useLegacySeries = true;
        }
        return result.put("searchSource", "vod");
    }

    private JSONObject listings(JSONObject request, String kind) throws Exception {
        return listings(request, kind, false);
    }

    /**
     * Fetches one page of get_ordered_list for movies or series and registers every included title
     * in the session so that stream() and showEpisodes accept its id later. Unfiltered browse
     * pages are also written to the catalog index when one is configured.
     */
    private JSONObject listings(JSONObject request, String kind, boolean legacySeries)
            throws Exception {
        Session session = requireSession(request);
        boolean series = "series".equals(kind) || legacySeries;
        // When "category" is absent the default "*" is used for the query and as the fallback
        // title group.
        String category = request.optString("category", "*");
        String query = request.optString("query").trim();
        String prefix = request.optString("prefix").trim();
        boolean catalogBrowse = request.optBoolean("catalogBrowse");
        // Prefixes are limited to 80 characters of letters, digits, spaces, apostrophes, periods
        // and hyphens; anything else is rejected before any portal call.
        if (prefix.length() > 80
                || !prefix.matches("[\\p{L}\\p{N} '\u2019.-]*")) {
            throw new IOException("The catalog prefix is invalid.");
        }
        if (query.length() > 120) {
            throw new IOException("Search queries can contain up to 120 characters.");
        }
        // Page numbers below 1 are raised to 1, so 0 or -3 both request the first page.
        int page = Math.max(1, request.optInt("page", 1));
        Map<String, String> arguments = params("p", String.valueOf(page));
        // Catalog browsing sorts by name so index pages are stable; a plain browse sorts by date
        // added; searches and prefix listings keep the portal's default order.
        if (catalogBrowse) arguments.put("sortby", "name");
        else if (query.isEmpty() && prefix.isEmpty()) arguments.put("sortby", "added");
        addField(arguments, "abc", prefix);
        // The category goes out when the caller gave one, or for a non-search listing in the movie
        // module or legacy mode. A series-module browse without an explicit category omits it.
        if (request.has("category") || (query.isEmpty() && (!series || legacySeries))) {
            arguments.put("category", category);
        }
        addField(arguments, "search", query);
        Object response = call(session, kind, "get_ordered_list", arguments);
        JSONArray rows = array(response, "data");
        JSONArray titles = new JSONArray();
        // An optional diagnostic: a 3 to 40 character letter-or-digit audit term collects up to 16
        // raw rows whose title matches, with whether each row was kept.
        String auditQuery = request.optString("catalogAudit").toLowerCase(Locale.ROOT);
        JSONArray auditRows = new JSONArray();
        boolean hasAudit = auditQuery.matches("[\\p{L}\\p{N}]{3,40}");
        // Only browse, search and prefix requests collect ids, because only they return a pageKey.
        List<String> backendIds = catalogBrowse || !query.isEmpty() || !prefix.isEmpty()
                ? new ArrayList<>() : null;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = firstString(row, "id", "video_id", "movie_id", "series_id");
            if (backendIds != null && !id.isEmpty()) backendIds.add(id);
            String title = firstString(row, "name", "title");
            String original = firstString(row, "o_name", "original_name", "original_title");
            String quality = firstString(row, "quality", "resolution",
                    "video_quality", "stream_quality");
            // A row counts only if it has an id, a title and matches the listing kind; rows
            // filtered out still appear in audit evidence with included false.
            boolean included = catalogKindMatches(row, series, legacySeries)
                    && !id.isEmpty() && !title.isEmpty();
            if (hasAudit && auditRows.length() < 16) {
                // NFD decomposition and removal of marks and format characters make accented
                // titles match plain audit terms, for example "Amélie" matches "amelie".
                String searchable = Normalizer.normalize(
                        title + " " + original, Normalizer.Form.NFD)
                        .replaceAll("[\\p{M}\\p{Cf}]", "").toLowerCase(Locale.ROOT);
                if (searchable.contains(auditQuery)) {
                    auditRows.put(new JSONObject()
                            .put("title", auditLabel(title.isEmpty() ? original : title, 120))
                            .put("quality", auditLabel(firstString(row, "quality_badge")
                                    + " " + quality, 24))
                            .put("included", included));
                }
            }
            if (!included) continue;
            titles.put(catalogTitle(session, row, id, title, original, quality, category,
                    series, legacySeries, false));
        }
        // The array key follows the kind, so legacy series listings from the movie module still
        // come back under "series".
        JSONObject result = new JSONObject().put(series ? "series" : "movies", titles)
                .put("hasMore", hasMore(response, rows, page));
        // Ids are sorted before serialising, so a caller can compare pageKey values to spot a
        // repeated page whatever order the portal used.
        if (backendIds != null) {
            Collections.sort(backendIds);
            result.put("pageKey", new JSONArray(backendIds).toString());
        }
        if (hasAudit) result.put("catalogEvidence", auditRows);
        // Caching needs the session to still be current and an unfiltered browse with rows; a
        // failure here is swallowed because the listing is already complete.
        if (catalogIndex != null && session == this.session && catalogBrowse
                && query.isEmpty() && prefix.isEmpty() && rows.length() > 0) {
            try {
                rememberCatalogPage(session, series ? "series" : "vod", category,
                        legacySeries ? "legacy" : kind, page, response, rows, "");
            } catch (Exception ignored) {
                // Browsing is already correct without the cache.
            }
        }
        return result;
    }

    /**
     * Decides whether a row belongs in this listing. A row counts as a series when is_series is
     * "1" or "true", or, with the flag absent, when it carries a non-empty "series" array.
     * Series-module listings accept every row, legacy listings accept only marked rows, and movie
     * listings reject marked rows.
     */
    private static boolean catalogKindMatches(JSONObject row, boolean series, boolean legacySeries) {
        String flag = firstString(row, "is_series");
        boolean markedSeries = "1".equals(flag) || "true".equalsIgnoreCase(flag)
                || (flag.isEmpty() && row.optJSONArray("series") != null
                        && row.optJSONArray("series").length() > 0);
        return series ? !legacySeries || markedSeries : !markedSeries;
    }

    /**
     * Registers a title id in the session maps that showEpisodes and stream() check, then maps the
     * row's alternative field names onto the client's title object.
     */
    private JSONObject catalogTitle(Session session, JSONObject row, String id, String title,
            String original, String quality, String category, boolean series,
            boolean legacySeries, boolean indexedMovie) throws Exception {
        // May be empty; stream() then relies on the file rows it looks up for the title.
        String command = firstString(row, "cmd", "url", "stream_url");
        if (series) {
            session.shows.add(id);
            // A legacy row from a live listing always replaces the stored one, while an index hit
            // only fills the slot when no row is stored yet, so older indexed data never
            // overwrites fresher portal data.
            if (legacySeries && (!indexedMovie || !session.legacyShows.containsKey(id))) {
                session.legacyShows.put(id, row);
            }
        } else if (indexedMovie) {
            if (session.movies.putIfAbsent(id, command) == null) {
                session.indexedMovies.add(id);
            }
        } else {
            // A live listing clears the index-only mark; an empty command is stored only when the
            // id has no command yet, so it never erases a known one.
            session.indexedMovies.remove(id);
            if (command.isEmpty()) session.movies.putIfAbsent(id, command);
            else session.movies.put(id, command);
        }
        // Falls back to the requested category, and the "*" placeholder is turned into an empty
        // group.
        String titleGroup = row.optString("category_id", row.optString("cat_id", category));
        return new JSONObject().put("id", id).put("title", title)
                .put("group", "*".equals(titleGroup) ? "" : titleGroup)
                .put("groupLabel", firstString(row, "category_name", "category_title"))
                .put("originalTitle", original)
                .put("language", row.optString("language", row.optString("lang")))
                .put("quality", quality).put("qualityBadge",
                        firstString(row, "quality_badge"))
                .put("director", firstString(row, "director", "directors"))
                .put("cast", firstString(row, "actors", "cast"))
                .put("genre", row.optString("genres_str", row.optString("genre")))
                .put("addedAt", row.optString("added", row.optString("added_at")))
                .put("releasedAt", firstString(row, "release_date", "released_at",
                                "premiere_date", "first_air_date"))
                .put("popularity", firstString(row, "popularity",
                                "view_count", "views", "watch_count"))
                .put("meta", row.optString("year"))
                .put("description", row.optString("description", row.optString("descr")))
                .put("poster", artworkLink(session, firstString(row, "poster",
                                "poster_url", "cover_big", "cover", "screenshot_uri",
                                "stream_icon", "logo")))
                .put("backdrop", artworkLink(session, firstString(row, "backdrop",
                                "backdrop_url", "background", "screenshot_uri")));
    }

    /**
     * Advances background indexing by one page for a movie or series category. The index supplies
     * the next cursor (page 0 means finished, plus source and previous signature), the page is
     * fetched sorted by name, and rememberCatalogPage stores it and reports whether more remain.
     */
    private JSONObject indexPage(JSONObject request) throws Exception {
        Session session = requireSession(request);
        String kind = request.optString("kind");
        String category = request.optString("category");
        // Unknown kinds, a missing or over-long category, or no configured index end indexing
        // immediately.
        if (catalogIndex == null || (!"vod".equals(kind) && !"series".equals(kind))
                || category.isEmpty() || category.length() > 100) {
            return new JSONObject().put("done", true);
        }
        JSONObject cursor = catalogIndex.next(session.catalogScope, kind, category);
        int page = cursor.optInt("page", 1);
        if (page == 0) return new JSONObject().put("done", true);
        boolean series = "series".equals(kind);
        // Without a stored source, series indexing follows the session's legacy latch, and
        // "legacy" is fetched through the movie module below.
        String source = cursor.optString("source",
                series && session.useLegacySeries ? "legacy" : kind);
        Map<String, String> arguments = params("category", category, "p", String.valueOf(page),
                "sortby", "name");
        Object response;
        try {
            response = call(session, "legacy".equals(source) ? "vod" : source,
                    "get_ordered_list", arguments);
        } catch (PortalHttpError error) {
            // An unsupported series module on the first page is treated as an empty page so the
            // legacy fallback below can run; any other failure, or one on a later page,
            // propagates.
            if (!unsupported(error) || !"series".equals(source) || page != 1) throw error;
            response = new JSONArray();
        }
        JSONArray rows = array(response, "data");
        // An empty first series page switches this category to the movie module and records the
        // source as "legacy" in the saved cursor.
        if ("series".equals(source) && page == 1 && rows.length() == 0) {
            response = call(session, "vod", "get_ordered_list", arguments);
            rows = array(response, "data");
            source = "legacy";
        }
        // Refuses to save when a reconnect happened during the fetch, because the old session's
        // scope may not match the current account.
        if (session != this.session) throw new IOException("The portal session changed.");
        return rememberCatalogPage(session, kind, category, source, page, response, rows,
                cursor.optString("signature"));
    }

    /**
     * Stores one page of catalog rows in the index under the session's scope. The signature is the
     * sorted id list; when it equals the cursor's previous signature the portal is repeating a
     * page, so indexing stops even if totals claim more.
     */
    private JSONObject rememberCatalogPage(Session session, String kind, String category,
            String source, int page, Object response, JSONArray rows, String cursorSignature)
            throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray indexedRows = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String id = firstString(row, "id", "video_id", "movie_id", "series_id");
            if (id.isEmpty()) continue;
            ids.add(id);
            // Only named rows matching the kind are indexed, though every id still counts towards
            // the signature.
            if (!firstString(row, "name", "title").isEmpty()
                    && catalogKindMatches(row, "series".equals(kind),
                            "legacy".equals(source))) {
                // Normalises the id under "id" and fills a missing category, mutating the row in
                // place so later reads of the index find both directly.
                row.put("id", id);
                if (!"*".equals(category)
                        && firstString(row, "category_id", "cat_id").isEmpty()) {
                    row.put("category_id", category);
                }
                indexedRows.put(indexableCatalogRow(row));
            }
        }
        Collections.sort(ids);
        String signature = new JSONArray(ids).toString();
        // For example, a portal that keeps returning the same last page for any page number gives
        // an equal signature on the next call and ends indexing.
        boolean more = hasMore(response, rows, page) && !signature.equals(cursorSignature);
        catalogIndex.save(session.catalogScope, kind, category, source, page,
                indexedRows, more, signature);
        return new JSONObject().put("done", !more).put("count", indexedRows.length())
                .put("page", page);
    }

    /**
     * Copies only the fields catalogTitle, episode handling and stream lookups read, so stored
     * rows stay small and unknown portal fields are not persisted.
     */
    private static JSONObject indexableCatalogRow(JSONObject row) throws Exception {
        JSONObject result = new JSONObject();
        String[] fields = {"id", "name", "title", "category_id", "cat_id", "category_name",
                "category_title", "o_name", "original_name", "original_title", "language", "lang",
                "quality", "resolution", "video_quality", "stream_quality", "quality_badge",
                "director", "directors", "actors", "cast", "genres_str",
                "genre", "added", "added_at", "release_date", "released_at", "premiere_date",
                "first_air_date", "popularity", "view_count", "views", "watch_count",
                "year", "description", "descr", "poster", "poster_url", "cover_big", "cover",
                "screenshot_uri", "stream_icon", "logo", "backdrop", "backdrop_url", "background",
                "cmd", "url", "stream_url", "series", "episodes", "open"};
        for (String field : fields) if (row.has(field)) result.put(field, row.opt(field));
        return result;
    }

    /**
     * Searches the catalog index and registers each hit as an indexed title. Movie searches read
     * the "vod" source; series searches read "series" and then "legacy", dropping ids already
     * returned by the first source.
     */
    private JSONObject indexSearch(JSONObject request) throws Exception {
        Session session = requireSession(request);
        String kind = request.optString("kind");
        String query = request.optString("anchor");
        JSONArray titles = new JSONArray();
        // The anchor must be 2 to 40 letters or digits; otherwise an empty title list is returned
        // with no hasMore key.
        if (catalogIndex == null || !query.matches("[\\p{L}\\p{N}]{2,40}")
                || (!"vod".equals(kind) && !"series".equals(kind))) {
            return new JSONObject().put("titles", titles);
        }
        // Pages are clamped to 1..10000, so the offset stays at most 999,900.
        int page = Math.max(1, Math.min(request.optInt("page", 1), 10_000));
        Set<String> seen = new LinkedHashSet<>();
        boolean hasMore = false;
        String[] sources = "vod".equals(kind)
                ? new String[] { "vod" } : new String[] { "series", "legacy" };
        for (String source : sources) {
            // Asks for 101 rows at offset (page - 1) * 100 and shows only 100; the extra row
            // reveals a further page. Page 3, for example, reads offset 200.
            JSONArray rows = catalogIndex.search(session.catalogScope, source,
                    query, (page - 1) * 100, 101);
            hasMore |= rows.length() > 100;
            for (int i = 0; i < Math.min(rows.length(), 100); i++) {
                JSONObject row = rows.getJSONObject(i);
                String id = row.getString("id");
                // LinkedHashSet.add returns false for an id already shown, so the first source's
                // copy wins.
                if (!seen.add(id)) continue;
                titles.put(catalogTitle(session, row, id,
                        firstString(row, "name", "title"),
                        firstString(row, "o_name", "original_name", "original_title"),
                        firstString(row, "quality", "resolution",
                                "video_quality", "stream_quality"), "*",
                        "series".equals(kind), "legacy".equals(source), true));
            }
        }
        return new JSONObject().put("titles", titles).put("hasMore", hasMore);
    }

    private static String auditLabel(String value, int limit) {
        String clean = value.replaceAll("(?i)https?://\\S+", "")
                .replaceAll("[\\p{Cc}\\p{Cf}]", "").trim();
        return clean.substring(0, Math.min(clean.length(), limit));
    }
    /**
     * Decides whether another page exists. An empty page ends paging; a bare array has no totals,
     * so it is assumed to continue. With total_items 45 and max_page_items 20, page 2 gives 40 <
     * 45 (more) and page 3 gives 60 < 45 (none); a missing total also means more.
     */
    private static boolean hasMore(Object response, JSONArray rows, int page) {
        if (rows.length() == 0) return false;
        if (!(response instanceof JSONObject)) return true;
        JSONObject envelope = (JSONObject) response;
        long total = envelope.optLong("total_items", -1);
        // The page size defaults to this page's row count; the long multiplication keeps large
        // page numbers from overflowing.
        int pageSize = envelope.optInt("max_page_items", rows.length());
        return total < 0 || (pageSize > 0 && (long) page * pageSize < total);
    }

    /**
     * Lists episodes or seasons of a show already seen in a listing. The module comes from a
     * requested season, else the movie module for legacy shows, else the series module. A first
     * unseasoned page with nothing usable is retried in the other module.
     */
    private JSONObject showEpisodes(JSONObject request) throws Exception {
        Session session = requireSession(request);
        String id = request.optString("id");
        if (!session.shows.contains(id)) throw new IOException("That series was not in the portal's catalog.");
        int page = Math.max(1, request.optInt("page", 1));
        String seasonId = request.optString("seasonId");
        // Season keys are "<showId>:<seasonId>" as stored by episodePage, so a season must have
        // been listed before it can be opened.
        SeasonSource season = seasonId.isEmpty() ? null : session.seasons.get(id + ":" + seasonId);
        if (!seasonId.isEmpty() && season == null) {
            throw new IOException("That season is no longer in the catalog.");
        }
        JSONObject legacy = session.legacyShows.get(id);
        String contentKind = season != null ? season.type
                : (legacy != null ? "vod" : "series");
        JSONArray legacyEpisodes = legacy == null ? null : legacy.optJSONArray("series");
        // A legacy row that already embeds its episode list and has a command is answered from the
        // stored row without a portal call; pages after the first are empty.
        boolean embeddedEpisodes = season == null && legacyEpisodes != null
                && legacyEpisodes.length() > 0
                && !firstString(legacy, "cmd", "url", "stream_url").isEmpty();
        if (embeddedEpisodes) {
            JSONArray rows = page == 1 ? new JSONArray().put(legacy) : new JSONArray();
            return episodePage(session, id, contentKind, null, rows, page, true);
        }
        Object response = titleRows(session, contentKind, id, seasonId, "", page);
        JSONObject result = episodePage(session, id, contentKind, season,
                response, page, false);
        // The retry passes no season id, because a season discovered in one module may not exist
        // in the other.
        if (season == null && page == 1 && !hasEpisodeEntries(result)) {
            contentKind = "series".equals(contentKind) ? "vod" : "series";
            response = titleRows(session, contentKind, id, "", "", page);
            result = episodePage(session, id, contentKind, null, response, page, false);
        }
        return result;
    }

    /**
     * Both arrays are always present in episodePage output, so these lookups cannot be null.
     */
    private static boolean hasEpisodeEntries(JSONObject content) {
        return content.optJSONArray("episodes").length() > 0
                || content.optJSONArray("seasons").length() > 0;
    }

    /**
     * Queries title contents for a show, optionally narrowed to a season and episode; "0" stands
     * in for an absent id. An unsupported status yields an empty array so callers fall back rather
     * than fail.
     */
    private Object titleRows(Session session, String kind, String id, String seasonId,
            String episodeId, int page) throws Exception {
        try {
            return call(session, kind, "get_ordered_list", params("movie_id", id,
                    "season_id", seasonId.isEmpty() ? "0" : seasonId,
                    "episode_id", episodeId.isEmpty() ? "0" : episodeId,
                    "p", String.valueOf(page)));
        } catch (PortalHttpError error) {
            if (!unsupported(error)) throw error;
            return new JSONArray();
        }
    }

    /**
     * Sorts portal rows into three cases: rows marked as episodes are added directly, unmarked
     * rows with child arrays are expanded into episodes, and other unmarked rows may become
     * seasons stored in session.seasons for a later request. hasMore is always false for embedded
     * legacy episodes.
     */
    private JSONObject episodePage(Session session, String id, String contentKind,
            SeasonSource requestedSeason, Object response, int page,
            boolean legacySeries) throws Exception {
        JSONArray rows = array(response, "data");
        JSONArray episodes = new JSONArray();
        JSONArray discoveredSeasons = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || unavailable(row)) continue;
            String rowId = firstString(row, "id", "episode_id", "video_id", "season_id");
            String command = firstString(row, "cmd", "url", "stream_url");
            String title = firstString(row, "name", "title");
            // Inside a requested season every episode gets that season's number; otherwise it
            // comes from the row.
            String number = requestedSeason == null ? firstString(row,
                    "season_number", "season") : requestedSeason.number;
            String episodeLabel = firstString(row, "episode_number",
                    "series_number", "episode");
            // Children may sit under "episodes" or "series"; the first present array wins.
            JSONArray childSeries = row.optJSONArray("episodes");
            if (childSeries == null) childSeries = row.optJSONArray("series");
            // Either flag spelling or any episode label makes the row an episode itself.
            boolean marksEpisode = row.optBoolean("is_episode")
                    || row.optInt("is_episode") == 1 || !episodeLabel.isEmpty();
            // Within a requested season, unmarked rows without children fall through and are
            // treated as episodes.
            if (!marksEpisode && (requestedSeason == null || childSeries != null)) {
                // Children are expanded only when the parent has a command; each child is either a
                // plain label value or an object.
                if (childSeries != null && childSeries.length() > 0 && !command.isEmpty()) {
                    for (int child = 0; child < childSeries.length(); child++) {
                        JSONObject childRow = childSeries.optJSONObject(child);
                        if (childRow != null && unavailable(childRow)) continue;
                        String childLabel = childRow == null ? childSeries.optString(child, "")
                                : firstString(childRow, "episode", "episode_number", "number", "id");
                        String childTitle = childRow == null ? "" : firstString(childRow, "name", "title");
                        // A child without its own command uses the parent's and is marked not
                        // direct, so stream() will not open that shared command directly.
                        String childCommand = childRow == null ? "" : firstString(childRow, "cmd", "url", "stream_url");
                        addEpisode(session, episodes, id, rowId, childLabel, childTitle,
                                title, number, childCommand.isEmpty() ? command : childCommand,
                                !childCommand.isEmpty(), "", "", contentKind);
                    }
                    continue;
                }
                // Top-level rows count as seasons when flagged, when they carry a season number,
                // or when the title contains "Season <n>"; other rows are dropped.
                if (requestedSeason == null && !rowId.isEmpty()) {
                    if (!(row.optBoolean("is_season") || row.optInt("is_season") == 1
                            || !number.isEmpty() || title.toLowerCase(Locale.ROOT)
                                    .matches(".*\\bseason\\s+\\d+.*"))) continue;
                    String seasonNumber = number;
                    if (seasonNumber.isEmpty()) {
                        // Takes the number from the title when the row lacks one, so "Season 3"
                        // gives "3".
                        Matcher seasonMatch = Pattern.compile("(?i)\\bseason\\s+(\\d+)")
                                .matcher(title);
                        if (seasonMatch.find()) seasonNumber = seasonMatch.group(1);
                    }
                    SeasonSource discovered = new SeasonSource(rowId,
                            seasonNumber, title, contentKind);
                    // Recorded so a later request naming this season id can find its number, label
                    // and module.
                    session.seasons.put(id + ":" + rowId, discovered);
                    discoveredSeasons.put(new JSONObject().put("id", rowId)
                            .put("number", seasonNumber).put("label", title));
                }
                continue;
            }
            // The portal episode id is kept apart from the row id so stream() can ask for this
            // episode's files.
            String episodeId = firstString(row, "episode_id", "id");
            String meta = requestedSeason != null ? requestedSeason.label
                    : firstString(row, "season_name");
            String seasonId = requestedSeason != null ? requestedSeason.id : "";
            addEpisode(session, episodes, id, rowId, episodeLabel, title,
                    meta, number, command, true, seasonId, episodeId,
                    contentKind);
        }
        return new JSONObject().put("episodes", episodes).put("seasons", discoveredSeasons)
                .put("hasMore", !legacySeries && hasMore(response, rows, page));
    }

    /**
     * Only an explicit "0" or "false" in "open" marks a row unavailable; a missing field counts as
     * open.
     */
    private static boolean unavailable(JSONObject row) {
        return "0".equals(row.optString("open")) || "false".equalsIgnoreCase(row.optString("open"));
    }

    /**
     * Registers one playable episode and appends it to the client list. The client id is
     * "<seasonId>:<entityId>:<label>", or "<entityId>:<label>" without a season, and the session
     * key prefixes the show id; stream() rebuilds that key from the show id and episodeId. Show 7,
     * season 12, entity 55 and label 3 give id "12:55:3" and key "7:12:55:3".
     */
    private static void addEpisode(Session session, JSONArray episodes, String showId,
            String entityId, String label, String title, String meta, String season,
            String command, boolean directAllowed, String seasonId, String episodeId,
            String contentKind) throws Exception {
        // Skips entries with no entity id, with neither a command nor both season and episode ids
        // to look files up with, or with neither a title nor a label to show.
        if (entityId.isEmpty() || (command.isEmpty()
                && (seasonId.isEmpty() || episodeId.isEmpty()))
                || (title.isEmpty() && label.isEmpty())) return;
        String id = (seasonId.isEmpty() ? entityId : seasonId + ":" + entityId)
                + ":" + label;
        session.episodes.put(showId + ":" + id, new EpisodeSource(
                command, label, directAllowed, seasonId, episodeId, contentKind));
        episodes.put(new JSONObject().put("id", id)
                .put("title", title.isEmpty() ? "Episode " + label : title)
                .put("meta", meta)
                .put("season", season).put("seasonId", seasonId).put("number", label));
    }

    /**
     * Returns the first trimmed value under the given keys that is neither blank nor the text
     * "null", or "" when none qualifies.
     */
    private static String firstString(JSONObject row, String... keys) {
        for (String key : keys) {
            String value = row.optString(key, "").trim();
            if (!value.isEmpty() && !"null".equalsIgnoreCase(value)) return value;
        }
        return "";
    }

    /**
     * A bare image file name such as "abc.png" (no slash, colon, query or fragment) becomes a path
     * under the portal's logo folder. For endpoint path "/p/c/portal.php", stripping "/portal.php"
     * and then "/c" gives "/p/misc/logos/320/abc.png".
     */
    private static String channelLogoLink(Session session, Map<String, URI> keys,
            String logo) {
        if (logo.matches("(?i)[^:/\\\\?#]+\\.(?:png|jpe?g|webp|gif|avif)")) {
            String root = session.endpoint.getPath().replaceFirst(
                    "(?i)/(?:server/(?:load\\.php|api/load_js\\.php)|portal\\.php)$", "");
            if (root.endsWith("/c")) root = root.substring(0, root.length() - 2);
            logo = root + "/misc/logos/320/" + logo;
        }
        return artworkLink(session, keys, logo);
    }

    /**
     * Adds catalog artwork to the session-wide map under its lock. The map keeps insertion order,
     * so once it exceeds MAX_ARTWORK the oldest inserted key is dropped and its local link stops
     * resolving.
     */
    private static String artworkLink(Session session, String value) {
        synchronized (session.artwork) {
            String link = artworkLink(session, session.artwork, value);
            if (session.artwork.size() > MAX_ARTWORK) {
                session.artwork.remove(session.artwork.keySet().iterator().next());
            }
            return link;
        }
    }

    /**
     * Resolves an artwork reference against the portal and returns a local link whose key is a
     * name-based UUID of the absolute URL, so the same image always gets the same key. Empty
     * values and anything that fails to parse or is not HTTP(S) become "".
     */
    private static String artworkLink(Session session, Map<String, URI> keys,
            String value) {
        if (value.isEmpty()) return "";
        try {
            URI base = session.endpoint;
            if (base.getPath().endsWith("/server/load.php")) base = base.resolve("../");
            // Spaces are escaped first because URI.resolve rejects raw spaces in references.
            URI portalUrl = webUri(base.resolve(value.replace(" ", "%20")).toString());
            String key = UUID.nameUUIDFromBytes(portalUrl.toASCIIString()
                    .getBytes(StandardCharsets.UTF_8)).toString();
            keys.put(key, portalUrl);
            return ARTWORK_PREFIX + session.id + "/" + key;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Serves a local artwork path. Channel artwork keys are checked before catalog ones; a cached
     * image younger than ten minutes is returned without network access. The fetch runs outside
     * the lock, so two requests for one key may both fetch; the later put replaces the earlier
     * entry and the byte count subtracts what it replaced.
     */
    Media artwork(String path) throws Exception {
        String[] segments = path.substring(ARTWORK_PREFIX.length()).split("/", -1);
        Session current = session;
        // The path must name the current session, so links issued before a reconnect return null.
        if (segments.length != 2 || current == null || !current.id.equals(segments[0])) return null;
        String key = segments[1];
        URI portalUrl;
        synchronized (current.artwork) {
            portalUrl = current.channelArtwork.get(key);
            if (portalUrl == null) portalUrl = current.artwork.get(key);
            if (portalUrl == null) return null;
            CachedArtwork cachedImage = current.artworkCache.get(key);
            if (cachedImage != null) {
                if (System.currentTimeMillis() - cachedImage.loadedAt < ARTWORK_MAX_AGE_MS) {
                    return cachedImage.response();
                }
                // A stale entry is dropped and its bytes subtracted before refetching, keeping
                // cachedArtworkBytes equal to the sum of cached image sizes.
                current.artworkCache.remove(key);
                current.cachedArtworkBytes -= cachedImage.bytes.length;
            }
        }
        CachedArtwork fetched = fetchArtwork(portalUrl, current);
        String portalPath = portalUrl.getRawPath();
        // When a 320-pixel channel logo on the portal's own origin is missing, the 240 folder is
        // tried, then the same file with the size folders removed, e.g. "/p/misc/logos/320/a.png"
        // becomes "/p/a.png".
        if (fetched == null && current.channelArtwork.containsKey(key)
                && sameOrigin(portalUrl, current.endpoint) && portalUrl.getRawQuery() == null
                && portalPath.contains("/misc/logos/320/")) {
            for (String lowerSize : new String[] { "/misc/logos/240/", "/" }) {
                URI fallback = portalUrl.resolve(portalPath.replaceFirst(
                        "/misc/logos/320/", lowerSize));
                if (sameOrigin(portalUrl, fallback)) {
                    fetched = fetchArtwork(fallback, current);
                    if (fetched != null) break;
                }
            }
        }
        if (fetched == null) return null;
        synchronized (current.artwork) {
            // artworkCache is access-ordered, so the first key in iteration order is the least
            // recently served image and is evicted first.
            CachedArtwork previous = current.artworkCache.put(key, fetched);
            current.cachedArtworkBytes += fetched.bytes.length
                    - (previous == null ? 0 : previous.bytes.length);
            // Eviction continues until the cache is within both 8 MiB and 128 entries.
            while (current.cachedArtworkBytes > ARTWORK_CACHE_BYTES
                    || current.artworkCache.size() > 128) {
                String oldest = current.artworkCache.keySet().iterator().next();
                current.cachedArtworkBytes -= current.artworkCache.remove(oldest).bytes.length;
            }
        }
        return fetched.response();
    }

    /**
     * Fetches one image. Portal-origin images obey the shared rate limit, and a 429 from the
     * portal throws PortalRateLimit before status handling. 404 and 410 mean "no image" and return
     * null, as do non-image types and empty bodies; any other non-200 status throws.
     */
    private CachedArtwork fetchArtwork(URI portalUrl, Session current) throws Exception {
        boolean portalImage = sameOrigin(portalUrl, current.endpoint);
        if (portalImage) checkRateLimit(current.endpoint);
        try (Response image = fetch(portalUrl, current, "")) {
            // Only responses served by the portal itself count towards its rate limit.
            if (portalImage && sameOrigin(image.uri, current.endpoint)) {
                checkRateLimitResponse(current.endpoint, image);
            }
            String imageType = image.mime.toLowerCase(Locale.ROOT);
            if (image.status != 200 && image.status != 404 && image.status != 410) {
                throw new PortalHttpError(image.status);
            }
            // Only JPEG, PNG, WebP, GIF and AVIF are served, so an HTML error page sent with
            // status 200 is not cached as an image.
            if (image.status != 200 || !imageType.matches(
                    "image/(?:jpeg|png|webp|gif|avif)")) {
                return null;
            }
            byte[] bytes = readBytes(image.stream, MAX_IMAGE_BYTES);
            return bytes.length == 0 ? null
                    : new CachedArtwork(bytes, imageType);
        }
    }

    /**
     * Tries each candidate endpoint within a 28-second overall budget: handshake, then profile and
     * lineup. A lineup "authorization failed" triggers one fresh handshake at the same endpoint.
     * Rate limits and network-level failures abort at once; other failures move to the next
     * candidate and leave a flag that decides the final error.
     */
    private PortalConnection openSession(URI endpoint, String mac, Map<String, String> identity)
            throws Exception {
        long started = System.nanoTime();
        IOException first = null;
        boolean denied = false;
        boolean redirected = false;
        int httpFailure = 0;
        boolean timedOut = false;
        for (URI candidate : endpoints(endpoint)) {
            // The budget is checked only between candidates, so one attempt already in progress
            // can run past it under its own connect and read timeouts.
            if (System.nanoTime() - started > 28_000_000_000L) {
                timedOut = true;
                break;
            }
            try {
                // A null session means the path answered without a token, so the next candidate is
                // tried.
                Session found = handshake(candidate, mac);
                if (found == null) continue;
                JSONObject catalog;
                try {
                    catalog = loadInitialLineup(found, identity);
                } catch (LineupAuthorizationFailure lineupFailure) {
                    // Uses the endpoint the first handshake ended on after redirects; if the
                    // second handshake fails, the original lineup error is reported.
                    found = handshake(found.endpoint, mac);
                    if (found == null) throw lineupFailure;
                    catalog = loadInitialLineup(found, identity);
                } catch (PortalRateLimit limited) {
                    throw limited;
                } catch (IOException lineupError) {
                    // A lineup failure on a path that did hand out a token is kept, because it
                    // explains more than later "not a portal" failures; if several occur, the last
                    // one is thrown.
                    first = lineupError;
                    continue;
                }
                return new PortalConnection(found, catalog);
            } catch (LineupAuthorizationFailure error) {
                first = error;
            } catch (PortalDenied error) {
                denied = true;
            } catch (PortalRedirect error) {
                redirected = true;
            } catch (SocketTimeoutException timeout) {
                timedOut = true;
            } catch (PortalRateLimit limited) {
                throw limited;
            } catch (PortalHttpError error) {
                // Only server errors are remembered; a 4xx usually means the path does not exist,
                // so it counts as a miss.
                if (error.status >= 500) httpFailure = error.status;
            } catch (UnknownHostException error) {
                // DNS, TLS and connect failures apply to every candidate path on the same host, so
                // trying more paths would only add delay.
                throw new IOException("The TV could not resolve the portal address. Check the host name and the TV’s internet connection.");
            } catch (SSLException error) {
                throw new IOException("The TV could not establish a secure connection to the portal. Ask your provider to check its HTTPS address and certificate.");
            } catch (ConnectException | NoRouteToHostException error) {
                throw new IOException("The TV could not reach the portal. Check the host, port and the TV’s network connection.");
            } catch (IOException | JSONException ignored) {
                // Try the next well-known Stalker endpoint path.
            }
        }
        // Error precedence after all candidates: lineup failure, then denial, redirect, server
        // error, timeout, and finally a generic "not a portal" message.
        if (first != null) throw first;
        if (denied) throw new PortalDenied(
                "The portal rejected the device or login request. Ask your provider to confirm the MAC is active and the Stalker URL is correct.");
        if (redirected) throw new PortalRedirect(
                "The portal redirected to a different host or an insecure address. Confirm the final Stalker URL with your provider and enter it in Settings.");
        if (httpFailure != 0) throw new PortalHttpError(httpFailure);
        if (timedOut) throw new IOException(
                "The portal did not answer in time. Check that it is online and reachable from this TV.");
        throw new IOException("The address did not return a Stalker login response. Ask your provider for the full Stalker portal URL, including its port or path.");
    }

    /**
     * Sends the handshake with a blank token and a fresh cookie map. The returned session takes
     * the final endpoint after redirects and reuses the same cookie map, so cookies set during the
     * handshake go with later calls. A non-object reply or missing token returns null.
     */
    private Session handshake(URI candidate, String mac) throws Exception {
        Session candidateSession = new Session(candidate, mac, "",
                new ConcurrentHashMap<>());
        PortalReply reply = callPortal(candidateSession, "stb", "handshake",
                params("token", "", "prehash", ""));
        if (!(reply.value instanceof JSONObject)) return null;
        String token = firstString((JSONObject) reply.value, "token");
        return token.isEmpty() ? null
                : new Session(reply.endpoint, mac, token, candidateSession.portalCookies);
    }

    static List<URI> endpoints(URI source) throws Exception {
        String path = source.getPath().replaceFirst("/+$", "");
        Set<String> paths = new LinkedHashSet<>();
        // A path the user typed that ends in .php, other than index.php, is tried first as given.
        if (path.matches("(?i).+\\.php")
                && !path.matches("(?i).+/index\\.php")) {
            paths.add(path);
        }
        // Strips known API file names, a trailing "/c" client folder and index pages to find the
        // portal root.
        String root = path
                .replaceFirst("(?i)(?:/server/(?:load\\.php|api/load_js\\.php)|/portal\\.php)$", "")
                .replaceFirst("(?i)/c(?:/index\\.(?:html|php))?$", "")
                .replaceFirst("(?i)/index\\.(?:html|php)$", "");
        // When the root itself still ends in .php (a custom script path), that script is the only
        // candidate.
        if (!root.matches("(?i).+\\.php")) {
            if (path.matches("(?i).*/c(?:/index\\.(?:html|php))?$")
                    || root.toLowerCase(Locale.ROOT).endsWith("/stalker_portal")) {
                paths.add(root + "/server/load.php");
            }
            paths.add("/stalker_portal/server/load.php");
            paths.add(root + "/portal.php");
            paths.add(root + "/server/load.php");
            paths.add(root + "/server/api/load_js.php");
            if (root.isEmpty()) paths.add("/stalker_portal/portal.php");
            paths.add(root + "/c/portal.php");
            paths.add(root + "/c/server/load.php");
        }
        List<URI> sameOrigin = new ArrayList<>();
        // User query parameters are carried to every candidate, minus the ones the client sets
        // itself.
        String sourceQuery = portalQuery(source.getRawQuery());
        for (String endpointPath : paths) {
            sameOrigin.add(endpointAt(source, endpointPath, sourceQuery));
        }
        return sameOrigin;
    }

    /**
     * Rebuilds the URI from scheme, host, port and path only, dropping user info and fragment; the
     * query is appended raw so already-encoded parts are not encoded twice.
     */
    private static URI endpointAt(URI source, String path, String query)
            throws Exception {
        URI base = new URI(source.getScheme(), null, source.getHost(),
                source.getPort(), path, null, null);
        return query.isEmpty() ? base : new URI(base.toASCIIString()
                + "?" + query);
    }

    /**
     * Drops parameters the client always sets itself, compared by decoded, lowercased name;
     * "a=1&Action=x&token=y" becomes "a=1". Empty segments from "&&" are dropped as well.
     */
    private static String portalQuery(String rawQuery) throws Exception {
        if (rawQuery == null || rawQuery.isEmpty()) return "";
        List<String> retained = new ArrayList<>();
        for (String part : rawQuery.split("&")) {
            if (!part.isEmpty() && !queryName(part).matches(
                    "type|action|jshttprequest|token|prehash|mac")) {
                retained.add(part);
            }
        }
        return String.join("&", retained);
    }

    private static String queryName(String part) throws Exception {
        return URLDecoder.decode(part.split("=", 2)[0], "UTF-8")
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Merges the requested query into a redirect target, letting the target's parameters win by
     * name. Requesting "?type=stb&action=handshake" and being redirected to "/new?type=itv" gives
     * "/new?type=itv&action=handshake", so the API action survives a redirect that drops or
     * rewrites the query.
     */
    private static URI retainRedirectQuery(URI requested, URI redirected) throws Exception {
        String originalQuery = requested.getRawQuery();
        if (originalQuery == null || originalQuery.isEmpty()) return redirected;
        String targetQuery = redirected.getRawQuery();
        List<String> querySegments = new ArrayList<>();
        Set<String> names = new LinkedHashSet<>();
        if (targetQuery != null && !targetQuery.isEmpty()) {
            for (String part : targetQuery.split("&")) {
                querySegments.add(part);
                names.add(queryName(part));
            }
        }
        for (String part : originalQuery.split("&")) {
            if (!names.contains(queryName(part))) querySegments.add(part);
        }
        return endpointAt(redirected, redirected.getPath(), String.join("&", querySegments));
    }

    /**
     * Builds per-channel programme lists for lineup channels over a window from two hours ago to
     * the requested number of hours ahead. Two response shapes are read: a map keyed by channel id
     * (top-level or under "data") and a flat list of rows that name their channel.
     */
    private JSONObject guide(JSONObject request) throws Exception {
        Session session = requireSession(request);
        // Hours are clamped to 3..48, so 100 becomes 48 and 1 becomes 3.
        int requestedHours = Math.max(3, Math.min(48, request.optInt("hours", 48)));
        Object response = call(session, "itv", "get_epg_info",
                params("period", String.valueOf(requestedHours)));
        JSONObject programs = new JSONObject();
        SimpleDateFormat output = guideTimeFormat();
        long now = System.currentTimeMillis();
        long windowStart = now - 2L * 60 * 60 * 1000;
        long windowEnd = now
                + (long) requestedHours * 60 * 60 * 1000;
        JSONObject responseEnvelope = response instanceof JSONObject ? (JSONObject) response : null;
        JSONObject nestedMap = responseEnvelope == null ? null : responseEnvelope.optJSONObject("data");
        JSONObject epgMap = nestedMap != null ? nestedMap : responseEnvelope;
        if (epgMap != null) {
            // Only lineup channels are looked up, so map entries for unknown ids are ignored.
            for (String channelId : session.channels.keySet()) {
                JSONArray rows = array(epgMap.opt(channelId), "data");
                // When nothing is keyed by the channel id, the channel's EPG id is tried, unless
                // that id is itself another lineup channel's id, which would copy that channel's
                // programmes.
                String epgId = rows.length() == 0 ? session.epgIds.get(channelId) : null;
                if (epgId != null && !session.channels.containsKey(epgId)) {
                    rows = array(epgMap.opt(epgId), "data");
                }
                if (rows.length() == 0) continue;
                JSONArray current = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    appendProgram(current, rows.optJSONObject(i), output, session.guideZone,
                            windowStart, windowEnd);
                }
                if (current.length() > 0) programs.put(channelId, current);
            }
        }
        // The flat-row shape; rows naming a channel outside the lineup are dropped, and rows for a
        // channel already filled from the map are appended to its list.
        JSONArray rows = array(response, "data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String channelId = firstString(row, "ch_id", "channel_id", "itv_id");
            if (!session.channels.containsKey(channelId)) continue;
            JSONArray current = programs.optJSONArray(channelId);
            if (current == null) {
                current = new JSONArray();
                programs.put(channelId, current);
            }
            appendProgram(current, row, output, session.guideZone, windowStart, windowEnd);
        }
        return new JSONObject().put("programs", programs);
    }

    /**
     * Fetches up to five upcoming entries for one lineup channel; unknown channel ids get an empty
     * list without a portal call. No time window applies, so every valid entry is kept.
     */
    private JSONObject shortGuide(JSONObject request) throws Exception {
        Session session = requireSession(request);
        String channelId = request.optString("channel");
        JSONArray result = new JSONArray();
        if (session.channels.containsKey(channelId)) {
            Object response = call(session, "itv", "get_short_epg",
                    params("ch_id", channelId, "size", "5"));
            JSONArray rows = array(response, "data");
            // Some portals return the short guide as a map keyed by channel id instead of a list.
            if (rows.length() == 0 && response instanceof JSONObject) {
                JSONObject envelope = (JSONObject) response;
                JSONObject nestedMap = envelope.optJSONObject("data");
                rows = array((nestedMap != null ? nestedMap : envelope).opt(channelId), "data");
            }
            SimpleDateFormat output = guideTimeFormat();
            for (int i = 0; i < rows.length(); i++) {
                appendProgram(result, rows.optJSONObject(i), output, session.guideZone, 0, Long.MAX_VALUE);
            }
        }
        return new JSONObject().put("programs", result);
    }

    /**
     * Appends one programme when it has a title, a positive start, an end after the start and an
     * end below 10^13 epoch ms, and overlaps the window. With a 10:00 to 14:00 window, 09:30 to
     * 10:15 is kept and 09:00 to 10:00 is dropped because it ends exactly at the window start.
     */
    private static void appendProgram(JSONArray result, JSONObject row, SimpleDateFormat output,
                                      TimeZone serverZone, long windowStart, long windowEnd)
            throws Exception {
        if (row == null) return;
        String title = firstString(row, "name", "title", "program_title");
        long start = guideDate(row, serverZone, "start_timestamp", "start",
                "start_time", "time");
        long end = guideDate(row, serverZone, "stop_timestamp", "end_timestamp",
                "stop", "end", "end_time", "time_to");
        if (title.isEmpty() || start <= 0 || end <= start || end > 10_000_000_000_000L) return;
        if (end <= windowStart || start >= windowEnd) return;
        result.put(new JSONObject().put("title", title)
                .put("start", output.format(new Date(start)))
                .put("end", output.format(new Date(end)))
                .put("description", firstString(row, "descr", "description")));
    }

    /**
     * Resolves a playable URL for a live channel, movie or episode and registers it as the
     * session's active media root. stillNeeded is checked between slow steps so a superseded
     * selection stops early. Movies and episodes with an episode id first try a file command from
     * the portal, then create_link with the catalog command, then for permitted titles the catalog
     * URL itself; the result is probed if its format is unclear.
     */
    JSONObject stream(JSONObject request, BooleanSupplier stillNeeded) throws Exception {
        if (!stillNeeded.getAsBoolean()) throw new IOException("The channel selection changed.");
        Session session = requireSession(request);
        String kind = request.optString("kind");
        String id = request.optString("id");
        // ready says whether the catalog command may be opened directly when create_link yields no
        // URL: true for movies except index-only ones, the episode's own flag for series, and
        // never for live channels.
        boolean ready = "vod".equals(kind);
        final String command;
        URI direct;
        String type;
        String series;
        EpisodeSource selectedEpisode = null;
        switch (kind) {
            case "live":
                ChannelSource selectedChannel = session.channels.get(id);
                if (selectedChannel == null) throw new IOException("That channel is no longer in the lineup.");
                command = selectedChannel.command;
                direct = selectedChannel.direct;
                type = "itv";
                series = "";
                break;
            case "vod":
                command = session.movies.get(id);
                ready = !session.indexedMovies.contains(id);
                direct = null;
                type = "vod";
                series = "";
                break;
            case "series":
                selectedEpisode = session.episodes.get(id + ":" + request.optString("episodeId"));
                if (selectedEpisode == null) throw new IOException("That episode is not in the portal's catalog.");
                command = selectedEpisode.command;
                direct = null;
                type = "vod";
                series = selectedEpisode.number;
                ready = selectedEpisode.directAllowed;
                break;
            default:
                throw new IOException("Unsupported catalog type.");
        }
        // Null here means the movie id was never registered by a listing or index search in this
        // session.
        if (command == null) throw new IOException("That title was not in the portal’s catalog.");
        // Reports to the client whether the URL came straight from catalog data rather than from
        // create_link.
        boolean canOpenDirectly = direct != null;
        long linkStarted = System.nanoTime();
        String preferredCommand = "";
        if ("vod".equals(kind)) {
            // File rows for the title often give a more specific "/media/file_N.mpg" command than
            // the catalog entry.
            preferredCommand = fileCommand(titleRows(session, "vod", id, "", "", 1), id);
        } else if (selectedEpisode != null && !selectedEpisode.episodeId.isEmpty()) {
            preferredCommand = fileCommand(titleRows(session, selectedEpisode.type, id,
                    selectedEpisode.seasonId, selectedEpisode.episodeId, 1), id);
            // An episode from the series module with no file rows is looked up again through the
            // movie module.
            if (preferredCommand.isEmpty() && !"vod".equals(selectedEpisode.type)
                    && stillNeeded.getAsBoolean()) {
                preferredCommand = fileCommand(titleRows(session, "vod", id,
                        selectedEpisode.seasonId, selectedEpisode.episodeId, 1), id);
            }
        }
        // A NoPlayableLink for the preferred command is not final; the catalog command below gets
        // its own chance.
        if (!preferredCommand.isEmpty()) {
            if (!stillNeeded.getAsBoolean()) throw new IOException("The playback selection changed.");
            try {
                direct = createStreamLink(session, "vod", preferredCommand, series);
            } catch (NoPlayableLink ignored) {
                direct = null;
            }
        }
        // Skips the catalog command when it is the same one that was just tried as the preferred
        // command.
        if (direct == null && !command.isEmpty()
                && !command.equals(preferredCommand)) {
            if (!stillNeeded.getAsBoolean()) throw new IOException("The playback selection changed.");
            boolean nothingToPlay = false;
            try { direct = createStreamLink(session, type, command, series); }
            catch (NoPlayableLink ignored) { nothingToPlay = true; }
            // When the portal reports nothing to play, the catalog command is not tried directly.
            if (!nothingToPlay && direct == null && ready) {
                direct = catalogStream(command);
                canOpenDirectly = direct != null;
            }
        }
        if (direct == null) throw new IOException("The portal supplied no playable file or stream link for this title.");
        long linked = System.nanoTime();

        if (!stillNeeded.getAsBoolean()) throw new IOException("The channel selection changed.");
        Resource resource = new Resource(direct);
        // The format is first guessed from the URL alone; only an unclear URL costs a probe
        // request.
        resource.format = guessFormat(direct, "");
        if (resource.format.isEmpty()) {
            // The probe is a full GET; it is kept as the resource's first response so media() can
            // stream it without a second request.
            Response probe = fetch(direct, session, "");
            try {
                if (probe.status < 200 || probe.status >= 300) {
                    throw new IOException("The stream server returned HTTP " + probe.status + ".");
                }
                resource.format = chooseFormat(probe);
                if (resource.format.isEmpty()) {
                    throw new IOException("This channel uses a stream format PelriLix cannot play. Ask your provider for HLS.");
                }
                resource.first = probe;
            } finally {
                // Closed here only when it was not handed to the resource, i.e. when the status or
                // format check threw.
                if (resource.first == null) probe.close();
            }
        }
        // Locked so registration cannot interleave with close(), media() or playlist rewriting,
        // and rechecked so a reconnect or newer selection discards this result.
        synchronized (session) {
            if (!stillNeeded.getAsBoolean() || this.session != session) {
                if (resource.first != null) resource.first.close();
                throw new IOException("The playback selection changed.");
            }
            // Only one stream is active per session: registering a new root drops every previous
            // resource and closes its held probe.
            clearMedia(session);
            String resourceId = UUID.randomUUID().toString();
            // The active root is exempt from eviction in mediaLink, so many rewritten segment
            // links cannot push out the playlist itself.
            session.activeRoot = resourceId;
            session.resources.put(resourceId, resource);
            session.resourceIds.put(direct, resourceId);
            // resolveMs covers link resolution and prepareMs the probe and registration, both in
            // milliseconds.
            return new JSONObject().put("url", MEDIA_PREFIX + session.id + "/" + resourceId)
                    .put("format", resource.format).put("direct", canOpenDirectly)
                    .put("resolveMs", (linked - linkStarted) / 1_000_000L)
                    .put("prepareMs", (System.nanoTime() - linked) / 1_000_000L);
        }
    }

    /**
     * Calls create_link and walks nested "data" objects for portal error markers before extracting
     * a URL. An unsupported status returns null for catalog titles, so callers fall back to
     * catalog commands, but is rethrown for live channels.
     */
    private URI createStreamLink(Session current, String type, String command,
            String series) throws Exception {
        Object response;
        try {
            response = call(current, type, "create_link", params(
                    "cmd", command, "series", series,
                    "forced_storage", "itv".equals(type) ? "undefined" : "",
                    "disable_ad", "0", "download", "0", "force_ch_link_check", "0"));
        } catch (PortalHttpError error) {
            if (!unsupported(error) || "itv".equals(type)) throw error;
            return null;
        }
        Object level = response;
        while (level instanceof JSONObject) {
            JSONObject row = (JSONObject) level;
            String portalError = firstString(row, "error", "error_code");
            // Any level marked unavailable or reporting access_denied ends playback as a denial.
            if (unavailable(row) || "access_denied".equalsIgnoreCase(portalError)) {
                throw new PortalDenied("The portal denied playback for this title.");
            }
            // For catalog titles "nothing_to_play" becomes NoPlayableLink, which tells stream()
            // not to fall back to the raw catalog command.
            if ("vod".equals(type) && "nothing_to_play".equalsIgnoreCase(portalError)) {
                throw new NoPlayableLink();
            }
            // An empty error, "0" or "false" means success; any other value is treated as a
            // provider error.
            if (!portalError.matches("(?i)(?:|0|false)")) {
                throw new IOException("The provider returned a playback error while preparing this title.");
            }
            level = row.opt("data");
        }
        // Extraction starts again from the top of the response, since the URL may sit at any
        // level.
        return resolvedStream(current, response);
    }

    /**
     * Chooses a playable file command from title content rows, returning the first match.
     * Unavailable rows and rows for another video id are skipped, and season or episode containers
     * are skipped unless they are also files. A row {id:"42", is_file:1, cmd:""} yields
     * "/media/file_42.mpg".
     */
    private static String fileCommand(Object response, String titleId) {
        JSONArray rows = array(response, "data");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || unavailable(row)) continue;
            String fileId = firstString(row, "id", "file_id");
            String command = firstString(row, "cmd", "url", "stream_url");
            String videoId = firstString(row, "video_id", "movie_id");
            if (!videoId.isEmpty() && !titleId.equals(videoId)) continue;
            boolean file = row.optBoolean("is_file") || row.optInt("is_file") == 1
                    || "video".equalsIgnoreCase(row.optString("file_type"));
            boolean nestedRow = row.optBoolean("is_season") || row.optInt("is_season") == 1
                    || row.optBoolean("is_episode") || row.optInt("is_episode") == 1;
            if (nestedRow && !file) continue;
            // A "/media/file_N.mpg" command, optionally preceded by one word, wins even on rows
            // not marked as files.
            if (command.matches("(?i)(?:\\S+\\s+)?/media/file_\\d+\\.mpg")) return command;
            // The weaker matches below need a file row or a row explicitly tied to this title.
            if (!file && !titleId.equals(videoId)) continue;
            if (command.matches("(?i)(?:\\S+\\s+)?/media/\\d+\\.mpg")) return command;
            // Builds the file command from a positive numeric file id when the row gives no usable
            // command.
            if (fileId.matches("[1-9][0-9]*")) return "/media/file_" + fileId + ".mpg";
            if (!command.isEmpty()) return command;
        }
        return "";
    }

    /**
     * Uses the first HTTP URL in a command as a direct stream, rejecting loopback hosts and portal
     * API scripts so an API link is not mistaken for media. Any parse failure yields null.
     */
    private static URI catalogStream(String value) {
        try {
            URI candidate = streamAddress(value);
            String host = candidate.getHost();
            if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                    || "[::1]".equals(host)) return null;
            // Returns null for a URL whose path ends in portal.php, load.php or load_js.php.
            return candidate.getPath().matches(".*/(?:portal\\.php|load\\.php|load_js\\.php)$")
                    ? null : candidate;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static URI resolvedStream(Session session, Object response) throws Exception {
        return resolvedStream(session, response, 0);
    }

    private static URI resolvedStream(Session session, Object response, int depth) throws Exception {
        if (depth > 4) return null;
        if (response instanceof String) {
            String value = ((String) response).trim();
            URI direct = catalogStream(value);
            if (direct != null) return direct;
            // Protocol-relative "//host/..." values are not resolved, because they would point to
            // a host taken from the response.
            if (value.startsWith("/") && !value.startsWith("//")) {
                return webUri(session.endpoint.resolve(value.replace(" ", "%20")).toString());
            }
            return null;
        }
        if (response instanceof JSONObject) {
            JSONObject row = (JSONObject) response;
            for (String key : new String[] { "cmd", "url", "stream_url", "link", "data" }) {
                URI nested = resolvedStream(session, row.opt(key), depth + 1);
                if (nested != null) return nested;
            }
        } else if (response instanceof JSONArray) {
            JSONArray rows = (JSONArray) response;
            for (int i = 0; i < rows.length(); i++) {
                URI nested = resolvedStream(session, rows.opt(i), depth + 1);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /**
     * Throws when the command has no HTTP URL, so callers can tell a malformed command from a
     * rejected one.
     */
    private static URI streamAddress(String command) throws Exception {
        Matcher url = STREAM_URL.matcher(command);
        if (!url.find()) throw new IOException("The provider did not supply an HTTP stream for this title.");
        return webUri(url.group());
    }

    /**
     * Serves a local media path: forwards range requests, passes through file responses with their
     * length and range headers, and returns HLS playlists rewritten so every nested URI is another
     * local media path. The probe response held from stream() is taken at most once.
     */
    Media media(String path, String range) throws Exception {
        String[] segments = path.substring(MEDIA_PREFIX.length()).split("/", -1);
        Session current = session;
        if (segments.length != 2 || current == null || !current.id.equals(segments[0])) return null;
        Resource resource;
        Response response;
        // Taking and clearing the probe under the lock means two concurrent requests cannot both
        // read from the same upstream stream.
        synchronized (current) {
            resource = current.resources.get(segments[1]);
            if (resource == null) return null;
            response = resource.first;
            resource.first = null;
        }
        // The probe was fetched without a range, so a ranged request discards it and fetches again
        // with the range.
        if (response != null && (range != null && !range.isEmpty())) {
            response.close();
            response = null;
        }
        if (response == null) response = fetch(resource.uri, current, range);
        try {
            if (response.status >= 300) return errorMedia(response);
            // Resources registered from playlist lines have no format yet and are sniffed from the
            // response.
            String format = resource.format == null || resource.format.isEmpty()
                    ? chooseFormat(response) : resource.format;
            if ("hls".equals(format)) {
                // Playlists are read whole, up to 2 MiB, because every line may need rewriting.
                String playlist = readText(response.stream, MAX_PLAYLIST);
                if (!playlist.trim().startsWith("#EXTM3U")) {
                    throw new IOException("The stream did not return an HLS playlist.");
                }
                String rewritten;
                // Rewriting mutates the session's resource tables, so it runs under the same lock
                // as registration and eviction.
                synchronized (current) {
                    rewritten = rewritePlaylist(current, segments[1], response.uri, playlist);
                }
                response.close();
                return new Media(200, "application/vnd.apple.mpegurl", new HashMap<>(),
                        new ByteArrayInputStream(rewritten.getBytes(StandardCharsets.UTF_8)));
            }
            Map<String, String> headers = new HashMap<>();
            // Only these upstream headers are passed on; they are what a player needs for seeking
            // within a file.
            for (String name : new String[] { "Content-Length", "Content-Range", "Accept-Ranges" }) {
                String value = response.connection.getHeaderField(name);
                if (value != null) headers.put(name, value);
            }
            String responsePath = response.uri.getPath().toLowerCase(Locale.ROOT);
            // An .mp4 file is labelled video/mp4 whatever type the server sent; other responses
            // keep the upstream type.
            String contentType = "file".equals(format) && responsePath.endsWith(".mp4")
                    ? "video/mp4" : response.mime;
            final Response upstream = response;
            // Closing the returned stream closes the upstream response, which also disconnects the
            // HTTP connection.
            return new Media(response.status, contentType, headers, new FilterInputStream(response.stream) {
                @Override public void close() throws IOException { upstream.close(); }
            });
        } catch (Exception error) {
            response.close();
            throw error;
        }
    }

    /**
     * Keeps 4xx and 5xx statuses and reports anything else as 502; a 304, for example, becomes
     * 502. The upstream body is discarded.
     */
    private static Media errorMedia(Response upstream) throws IOException {
        int status = upstream.status >= 400 && upstream.status <= 599 ? upstream.status : 502;
        upstream.close();
        return new Media(status, "text/plain", new HashMap<>(),
                new ByteArrayInputStream("Stream server error".getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Rewrites each playlist line: URI="..." attributes in tags are replaced, blank and tag lines
     * are otherwise copied, and every other line is treated as a URI. References resolve against
     * the playlist's final URL after redirects, so relative segment paths stay correct. Lines are
     * trimmed and rejoined with "\n".
     */
    private String rewritePlaylist(Session current, String root, URI playlistUri, String playlist) throws Exception {
        // A playlist for a root that was replaced or cleared is refused, so an old stream cannot
        // register new resources.
        if (this.session != current || !current.resources.containsKey(root)) {
            throw new IOException("The playback session changed.");
        }
        StringBuilder result = new StringBuilder();
        for (String line : playlist.split("\\r?\\n")) {
            String trimmed = line.trim();
            String rewritten;
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                // Tags may reference further resources through URI="..." attributes.
                Matcher uriAttribute = URI_ATTRIBUTE.matcher(trimmed);
                StringBuffer buffer = new StringBuffer();
                while (uriAttribute.find()) {
                    String replacement = mediaLink(current, playlistUri, uriAttribute.group(2));
                    uriAttribute.appendReplacement(buffer, Matcher.quoteReplacement(
                            uriAttribute.group(1) + replacement + uriAttribute.group(3)));
                }
                rewritten = uriAttribute.appendTail(buffer).toString();
            } else {
                rewritten = mediaLink(current, playlistUri, trimmed);
            }
            result.append(rewritten).append('\n');
        }
        return result.toString();
    }

    /**
     * Maps an upstream URL to a local media path, reusing the existing id for a URL already
     * registered so refreshed live playlists do not grow the tables. Callers hold the session
     * lock.
     */
    private String mediaLink(Session session, URI base, String reference) throws Exception {
        URI target = webUri(base.resolve(reference).toString());
        String id = session.resourceIds.get(target);
        if (id == null) {
            // At the limit the oldest registered resource other than the active root is evicted
            // from both maps; when only the root remains, nothing is evicted.
            if (session.resources.size() >= MAX_MEDIA) {
                String evicted = null;
                for (String key : session.resources.keySet()) {
                    if (!key.equals(session.activeRoot)) {
                        evicted = key;
                        break;
                    }
                }
                if (evicted != null) {
                    session.resourceIds.remove(session.resources.remove(evicted).uri);
                }
            }
            id = UUID.randomUUID().toString();
            session.resourceIds.put(target, id);
            session.resources.put(id, new Resource(target));
        }
        return MEDIA_PREFIX + session.id + "/" + id;
    }

    /**
     * The request must carry the id of the current session; requests from before a reconnect or
     * after disconnect fail here.
     */
    private Session requireSession(JSONObject request) throws IOException {
        Session current = session;
        if (current == null || !current.id.equals(request.optString("session"))) {
            throw new IOException("The portal session ended. Reconnect in Settings.");
        }
        return current;
    }

    /**
     * Clears the field before taking the lock, so new requests fail right away while held probe
     * responses are being closed.
     */
    void close() {
        Session current = session;
        session = null;
        if (current != null) synchronized (current) {
            clearMedia(current);
        }
    }

    /**
     * Closes only probe responses still held; streams already handed out by media() are closed by
     * whoever consumes them. Callers hold the session lock.
     */
    private static void clearMedia(Session current) {
        for (Resource resource : current.resources.values()) {
            if (resource.first != null) {
                try { resource.first.close(); } catch (IOException ignored) { }
            }
        }
        current.resources.clear();
        current.resourceIds.clear();
        current.activeRoot = null;
    }

    /**
     * Drops the reply's endpoint, which only the handshake uses.
     */
    private Object call(Session current, String type, String action, Map<String, String> extra) throws Exception {
        return callPortal(current, type, action, extra).value;
    }

    /**
     * Throws while the host's deadline lies in the future. An expired entry is removed only if it
     * still holds the value just read, so a newer deadline stored concurrently is kept.
     */
    private void checkRateLimit(URI endpoint) throws PortalRateLimit {
        String host = endpoint.getHost().toLowerCase(Locale.ROOT);
        Long deadline = rateLimitedUntil.get(host);
        if (deadline != null) {
            if (deadline > System.currentTimeMillis()) throw new PortalRateLimit(deadline);
            rateLimitedUntil.remove(host, deadline);
        }
    }

    /**
     * Only a 429 has an effect: the deadline comes from Retry-After and is merged keeping the
     * later of the stored and new values, so a shorter hint cannot shorten an existing wait.
     */
    private void checkRateLimitResponse(URI endpoint, Response response) throws PortalRateLimit {
        if (response.status != 429) return;
        String host = endpoint.getHost().toLowerCase(Locale.ROOT);
        long suggested = retryDeadline(response.connection.getHeaderField("Retry-After"),
                System.currentTimeMillis());
        throw new PortalRateLimit(rateLimitedUntil.merge(host, suggested, Math::max));
    }

    /**
     * Sends one portal API call and returns its parsed payload. The URL is the endpoint plus type,
     * action, the JsHttpRequest marker and the extra parameters, each value URL-encoded. The body
     * is checked for status, size, wrapper, plain-text authorization failures and JSON shape; the
     * "js" envelope is unwrapped; null or false results count as empty only for listing, guide and
     * link actions.
     */
    private PortalReply callPortal(Session current, String type, String action,
            Map<String, String> extra) throws Exception {
        checkRateLimit(current.endpoint);
        // Extras are added after the fixed parameters, so an extra with the same name replaces a
        // fixed one.
        Map<String, String> query = params("type", type, "action", action, "JsHttpRequest", "1-xml");
        query.putAll(extra);
        StringBuilder url = new StringBuilder(current.endpoint.toASCIIString());
        char separator = current.endpoint.getRawQuery() == null ? '?' : '&';
        for (Map.Entry<String, String> item : query.entrySet()) {
            url.append(separator).append(item.getKey()).append('=')
                    .append(URLEncoder.encode(item.getValue(), "UTF-8"));
            separator = '&';
        }
        URI request = webUri(url.toString());
        // fetch with portalRequest true enforces origin rules on redirects and sends the device
        // identity.
        try (Response response = fetch(request, current, "", true)) {
            checkRateLimitResponse(current.endpoint, response);
            if (response.status == 401 || response.status == 403) {
                throw new PortalDenied("The portal rejected the device or session (HTTP " + response.status + ").");
            }
            if (response.status != 200) throw new PortalHttpError(response.status);
            // The body is limited to 16 MiB, and a leading byte-order mark is removed so the JSON
            // checks below see the real first character.
            String body = readText(response.stream, MAX_JSON).trim().replaceFirst("^\\uFEFF", "");
            final String portalResponsePrefix = "JsHttpRequest.dataReady(";
            if (body.startsWith(portalResponsePrefix)) {
                // Strips the closing ")" and optional ";" of the JavaScript callback wrapper; an
                // unchanged string means the wrapper never closed.
                String strippedBody = body.replaceFirst("\\)\\s*;?$", "");
                if (strippedBody.equals(body)) {
                    throw new IOException("The portal returned an unsupported response.");
                }
                body = strippedBody.substring(portalResponsePrefix.length()).trim();
            }
            String label = "get_profile".equals(action) ? "device profile"
                    : ("get_all_channels".equals(action) ? "channel lineup" : "requested data");
            // A plain "Authorization failed" body is special-cased for the channel list so
            // openSession can retry the handshake once; for other actions it is a denial.
            if (body.matches("(?i)authorization failed[.!]?")) {
                if ("get_all_channels".equals(action)) {
                    throw new LineupAuthorizationFailure();
                }
                throw new PortalDenied("The portal denied access to the " + label
                        + ". Confirm the registered MAC and any required device fields with your provider.");
            }
            // Anything that does not start like JSON, such as an HTML page, is treated as a
            // non-portal response.
            if (!body.startsWith("{") && !body.startsWith("[")) {
                throw new IOException("The portal returned a non-Stalker response for the " + label + ".");
            }
            Object parsed = new JSONTokener(body).nextValue();
            if (parsed instanceof JSONObject) {
                JSONObject envelope = (JSONObject) parsed;
                if (envelope.has("js")) parsed = envelope.opt("js");
            }
            // A null or false result counts as an empty success only for these actions.
            if (parsed == null || parsed == JSONObject.NULL
                    || Boolean.FALSE.equals(parsed)) {
                if ("get_ordered_list".equals(action) || "get_categories".equals(action)
                        || "get_epg_info".equals(action) || "get_short_epg".equals(action)
                        || "create_link".equals(action)) parsed = new JSONObject();
                else throw new PortalDenied("The portal rejected the " + action + " request.");
            }
            // Only the handshake adopts the final URL after redirects as the session endpoint,
            // with client-set query parameters removed; all other calls keep the session's
            // endpoint.
            URI endpoint = "handshake".equals(action)
                    ? endpointAt(response.uri, response.uri.getPath(),
                            portalQuery(response.uri.getRawQuery())) : current.endpoint;
            return new PortalReply(parsed, endpoint);
        }
    }

    /**
     * Turns a Retry-After value into an epoch millisecond deadline. Up to 12 digits are seconds,
     * at least one: "0" gives now + 1000 and "120" gives now + 120000. A strictly parsed HTTP date
     * is used only if it lies in the future; anything else, including a missing header, waits 60
     * seconds.
     */
    static long retryDeadline(String retryAfterHeader, long now) {
        if (retryAfterHeader != null) {
            String value = retryAfterHeader.trim();
            if (value.matches("[0-9]{1,12}")) {
                return now + Math.max(1, Long.parseLong(value)) * 1000L;
            }
            // A new formatter per call, because SimpleDateFormat instances are not safe to share
            // between threads.
            SimpleDateFormat format = new SimpleDateFormat(
                    "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date retryAt = format.parse(value, position);
            if (retryAt != null && position.getIndex() == value.length()
                    && retryAt.getTime() > now) return retryAt.getTime();
        }
        return now + 60_000L;
    }

    private static Response fetch(URI start, Session current, String range) throws Exception {
        return fetch(start, current, range, false);
    }

    /**
     * Opens a GET with redirects followed by hand for at most five requests, so at most four
     * redirects are followed. HTTPS to HTTP is always refused, and portal calls may only stay on
     * their origin or upgrade to HTTPS on the same host. The device identity goes only to portal
     * calls and same-origin targets, so third-party stream hosts never receive it.
     */
    private static Response fetch(URI start, Session current, String range, boolean portalRequest) throws Exception {
        URI target = start;
        for (int redirects = 0; redirects < 5; redirects++) {
            // Checked before each request, so every hop of a portal call obeys the origin rule.
            if (portalRequest && !portalOriginAllowed(current.endpoint, target)) {
                throw new PortalRedirect(
                        "The portal redirected to a different host or an insecure address.");
            }
            HttpURLConnection connection = (HttpURLConnection) target.toURL().openConnection();
            // Automatic following is disabled so each Location can be checked and cookies stored
            // per hop.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(4_500);
            connection.setReadTimeout(8_000);
            connection.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Linux; U; IPTV) AppleWebKit/533.3 (KHTML, like Gecko) MAG250 stbapp");
            // Compression is requested only for API calls; media uses identity so byte ranges and
            // lengths refer to the real file.
            connection.setRequestProperty("Accept-Encoding", portalRequest ? "gzip" : "identity");
            // Only a single byte range is forwarded, such as "bytes=0-", "bytes=100-199" or
            // "bytes=-500"; multi-range or malformed values are dropped.
            if (range != null && range.matches("bytes=(?:[0-9]+-[0-9]*|-[0-9]+)")) {
                connection.setRequestProperty("Range", range);
            }
            // Only portal API calls use the cookie jar; media and artwork from the same origin get
            // the fixed identity cookies only.
            CookieManager cookies = portalRequest ? current.cookiesFor(target) : null;
            if (portalRequest || sameOrigin(target, current.endpoint)) {
                if (portalRequest) {
                    // The Referer points at the portal's client folder: "/p/server/load.php" gives
                    // "/p/c/", and "/c/portal.php" keeps "/c/".
                    String root = target.getPath()
                            .replaceFirst("(?i)/(?:server/(?:load\\.php|api/load_js\\.php)|portal\\.php)$", "");
                    if (!root.endsWith("/c")) root = root + "/c";
                    connection.setRequestProperty("Referer",
                            endpointAt(target, root + "/", "").toASCIIString());
                }
                // The MAC and language cookies are always written here, which is why the cookie
                // jar refuses server-sent cookies with those names.
                StringBuilder cookie = new StringBuilder("mac=")
                        .append(URLEncoder.encode(current.mac, "UTF-8"))
                        .append("; stb_lang=en");
                if (cookies != null) {
                    for (String value : cookies.get(target, Collections.emptyMap())
                            .getOrDefault("Cookie", Collections.emptyList())) {
                        if (!value.isEmpty()) cookie.append("; ").append(value);
                    }
                }
                connection.setRequestProperty("Cookie", cookie.toString());
                connection.setRequestProperty("X-User-Agent", "Model: MAG250; Link: Ethernet");
                if (!current.token.isEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer " + current.token);
                }
            }
            try {
                int status = connection.getResponseCode();
                // Cookies are stored only from non-error responses, including redirects, so a
                // failing hop cannot overwrite a working session cookie.
                if (cookies != null && status < 400) {
                    cookies.put(target, connection.getHeaderFields());
                }
                if (status == 301 || status == 302 || status == 303
                        || status == 307 || status == 308) {
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    if (location == null) throw new IOException("The server returned an invalid redirect.");
                    // Relative Location values resolve against the current URL, and the result
                    // must still be an HTTP(S) URL without user info.
                    URI redirect = webUri(target.resolve(location).toString());
                    if ("https".equalsIgnoreCase(target.getScheme())
                            && "http".equalsIgnoreCase(redirect.getScheme())) {
                        if (portalRequest) {
                            throw new PortalRedirect(
                                    "The portal tried to redirect HTTPS to HTTP.");
                        }
                        throw new IOException("The server tried to redirect HTTPS to HTTP.");
                    }
                    if (portalRequest && !portalOriginAllowed(current.endpoint, redirect)) {
                        throw new PortalRedirect(
                                "The portal redirected to a different host or an insecure address.");
                    }
                    // Portal redirects keep the original API query through retainRedirectQuery;
                    // other redirects are followed as given.
                    target = portalRequest ? retainRedirectQuery(target, redirect) : redirect;
                    continue;
                }
                // Error statuses provide their body through the error stream, which may be null;
                // an empty stream stands in so callers can always read and close.
                InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                if (stream == null) stream = new ByteArrayInputStream(new byte[0]);
                // Decompression applies only to successful portal responses that report gzip; an
                // invalid gzip header closes the stream and fails the call.
                if (portalRequest && status == 200
                        && "gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                    try {
                        stream = new GZIPInputStream(stream);
                    } catch (IOException invalidGzip) {
                        stream.close();
                        throw invalidGzip;
                    }
                }
                // Buffering supports the mark and reset that chooseFormat uses to sniff the first
                // bytes.
                return new Response(connection, target, status, new BufferedInputStream(stream));
            } catch (Exception error) {
                connection.disconnect();
                throw error;
            }
        }
        throw new IOException("The server returned too many redirects.");
    }

    static boolean portalOriginAllowed(URI origin, URI candidate) {
        return sameOrigin(origin, candidate)
                || ("http".equalsIgnoreCase(origin.getScheme())
                        && "https".equalsIgnoreCase(candidate.getScheme())
                        && origin.getHost().equalsIgnoreCase(candidate.getHost())
                        && (port(origin) == port(candidate)
                                || (port(origin) == 80 && port(candidate) == 443)));
    }

    private static boolean sameOrigin(URI first, URI second) {
        return first.getScheme().equalsIgnoreCase(second.getScheme())
                && first.getHost().equalsIgnoreCase(second.getHost())
                && port(first) == port(second);
    }

    /**
     * An absent port means 443 for HTTPS and 80 for anything else.
     */
    private static int port(URI uri) {
        return uri.getPort() >= 0 ? uri.getPort()
                : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
    }

    /**
     * Accepts only absolute HTTP or HTTPS URIs with a host and no user info; the same check guards
     * stream and artwork URLs, hence the portal-address wording of the error.
     */
    private static URI webUri(String value) throws Exception {
        URI uri = new URI(value);
        boolean secure = "https".equalsIgnoreCase(uri.getScheme());
        boolean plain = "http".equalsIgnoreCase(uri.getScheme());
        if (uri.getHost() == null || uri.getUserInfo() != null || (!secure && !plain)) {
            throw new IOException("Enter an HTTP or HTTPS portal address.");
        }
        return uri;
    }

    /**
     * Guesses from the path (query excluded) or the MIME type: "/live/1.m3u8?token=x" is "hls", an
     * .mp4 path or video/mp4 is "file", and anything else is "" for unknown.
     */
    private static String guessFormat(URI uri, String mime) {
        String path = uri.getPath().toLowerCase(Locale.ROOT);
        String type = mime.toLowerCase(Locale.ROOT);
        if (path.endsWith(".m3u8") || type.contains("mpegurl")) return "hls";
        if (path.endsWith(".mp4") || path.endsWith(".webm")
                || type.equals("video/mp4") || type.equals("video/webm")) return "file";
        return "";
    }

    /**
     * Falls back to sniffing the first bytes: "#EXTM3U" means HLS, and "ftyp" at offset 4, an MP4
     * box header, means a plain file.
     */
    private static String chooseFormat(Response response) throws IOException {
        String byUrl = guessFormat(response.uri, response.mime);
        if (!byUrl.isEmpty()) return byUrl;
        // The stream is reset after reading, so the sniffed bytes are still delivered to the
        // player.
        response.stream.mark(16);
        byte[] header = new byte[8];
        int read = response.stream.read(header);
        response.stream.reset();
        if (read >= 7 && new String(header, 0, read, StandardCharsets.UTF_8).startsWith("#EXTM3U")) return "hls";
        if (read >= 8 && header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p') return "file";
        return "";
    }

    private static String readText(InputStream stream, int max) throws IOException {
        return new String(readBytes(stream, max), StandardCharsets.UTF_8);
    }

    /**
     * Reads the whole stream, throwing as soon as the total would exceed max: with max 10, chunks
     * of 8 and then 4 bytes fail on the second chunk. The message mentions the portal even when
     * images or playlists are read.
     */
    private static byte[] readBytes(InputStream stream, int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1;) {
            if (out.size() + read > max) throw new IOException("The portal response was too large.");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Normalises the shapes portals use for lists: the value itself if it is an array, else the
     * array under firstKey, then "items", "programs" or "epg_listings" at the top level, then
     * those keys inside an object under firstKey. Anything else gives an empty array, never null.
     */
    private static JSONArray array(Object value, String firstKey) {
        if (value instanceof JSONArray) return (JSONArray) value;
        if (!(value instanceof JSONObject)) return new JSONArray();
        JSONObject object = (JSONObject) value;
        JSONArray direct = object.optJSONArray(firstKey);
        if (direct != null) return direct;
        for (String key : new String[] { "items", "programs", "epg_listings" }) {
            JSONArray nested = object.optJSONArray(key);
            if (nested != null) return nested;
        }
        JSONObject child = object.optJSONObject(firstKey);
        if (child != null) {
            for (String key : new String[] { "items", "programs", "epg_listings" }) {
                JSONArray nested = child.optJSONArray(key);
                if (nested != null) return nested;
            }
        }
        return new JSONArray();
    }

    /**
     * Builds an insertion-ordered map from alternating key and value arguments, so query
     * parameters keep their written order; an odd argument count throws.
     */
    private static Map<String, String> params(String... keysAndValues) {
        Map<String, String> result = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) result.put(keysAndValues[i], keysAndValues[i + 1]);
        return result;
    }

    /**
     * Leaves empty values out, so optional fields are absent rather than sent blank.
     */
    private static void addField(Map<String, String> target, String key, String value) {
        if (!value.isEmpty()) target.put(key, value);
    }

    /**
     * Guide times go to the client as UTC ISO-8601 with milliseconds; a new instance per call
     * keeps formatters off shared threads.
     */
    private static SimpleDateFormat guideTimeFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Returns the first usable time among the given keys in epoch milliseconds, or 0. Positive
     * numbers are read as seconds or milliseconds; strings of at least 19 characters are parsed as
     * "yyyy-MM-dd HH:mm:ss", with optional ".SSS" and a "Z", "+hh:mm" or "+hhmm" offset. Strings
     * without an offset are read in the portal's zone.
     */
    private static long guideDate(JSONObject row, TimeZone serverZone, String... names) {
        for (String name : names) {
            long numeric = row.optLong(name, 0L);
            if (numeric > 0) {
                // Values below 10^11 are epoch seconds, larger ones epoch milliseconds.
                return numeric < 100_000_000_000L ? numeric * 1000L : numeric;
            }
            // Replacing 'T' lets both ISO and space-separated forms share one pattern.
            String value = row.optString(name, "").trim().replace('T', ' ');
            if (value.length() < 19) continue;
            String pattern = "yyyy-MM-dd HH:mm:ss"
                    + (value.length() > 19 && value.charAt(19) == '.' ? ".SSS" : "");
            if (value.endsWith("Z") || value.matches(".*[+-]\\d{2}:\\d{2}$")) {
                pattern += "XXX";
            } else if (value.matches(".*[+-]\\d{4}$")) {
                pattern += "XX";
            }
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(serverZone);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(value, position);
            // Strict parsing must consume the whole string, so trailing text makes the key fail
            // and the next key is tried.
            if (parsed != null && position.getIndex() == value.length()) return parsed.getTime();
        }
        return 0L;
    }

    /**
     * Persistent catalog store keyed by scope. next returns a cursor whose "page" is 0 when a
     * category is fully indexed, together with the stored "source" and "signature"; save stores
     * one page and whether more follow; search returns stored rows for a source by offset and
     * limit.
     */
    interface CatalogIndex {
        JSONObject next(String scope, String kind, String category) throws Exception;
        void save(String scope, String kind, String category, String source, int page,
                  JSONArray titles, boolean hasMore, String signature) throws Exception;
        JSONArray search(String scope, String source, String query, int offset, int limit)
                throws Exception;
    }

    /**
     * All state of one connection. The identity fields are fixed at construction, the lookup maps
     * fill as listings run, and the artwork tables are guarded by locking the artwork map while
     * the media tables are guarded by locking the session itself.
     */
    private static final class Session {
        /**
         * Random per session; it appears in local media and artwork paths and is what
         * requireSession compares.
         */
        final String id = UUID.randomUUID().toString();
        final URI endpoint;
        final String mac;
        final String token;
        /**
         * Cookie jars per origin, shared between the handshake probe and the session created from
         * it.
         */
        final Map<String, CookieManager> portalCookies;
        /**
         * Once true, series requests go straight to the movie module.
         */
        volatile boolean useLegacySeries;
        /**
         * The three volatile maps are replaced whole by each lineup load, never changed in place.
         */
        volatile Map<String, ChannelSource> channels = new HashMap<>();
        volatile Map<String, URI> channelArtwork = new HashMap<>();
        volatile Map<String, String> epgIds = new HashMap<>();
        /**
         * Movie id to catalog command; an empty command still marks the id as known to stream().
         */
        final Map<String, String> movies = new ConcurrentHashMap<>();
        /**
         * Movies known only from index search, which stream() will not open through their catalog
         * command.
         */
        final Set<String> indexedMovies = ConcurrentHashMap.newKeySet();
        final Map<String, JSONObject> legacyShows = new ConcurrentHashMap<>();
        /**
         * Null when no catalog index is configured.
         */
        String catalogScope;
        String lineupFingerprint;
        String lineupRevision;
        /**
         * The JVM default zone until the device profile names a valid one.
         */
        TimeZone guideZone = TimeZone.getDefault();
        final Set<String> shows = ConcurrentHashMap.newKeySet();
        final Map<String, SeasonSource> seasons = new ConcurrentHashMap<>();
        final Map<String, EpisodeSource> episodes = new ConcurrentHashMap<>();
        /**
         * Insertion-ordered so the oldest catalog artwork key is evicted first.
         */
        final Map<String, URI> artwork = new LinkedHashMap<>();
        /**
         * The access-order flag makes iteration start at the least recently served image.
         */
        final Map<String, CachedArtwork> artworkCache =
                new LinkedHashMap<String, CachedArtwork>(32, 0.75f, true);
        /**
         * Running byte total of artworkCache, kept in step under the artwork lock.
         */
        int cachedArtworkBytes;
        /**
         * Resource id to resource, insertion-ordered for eviction; resourceIds maps the same
         * entries back from upstream URL to id.
         */
        final Map<String, Resource> resources = new LinkedHashMap<>();
        final Map<URI, String> resourceIds = new HashMap<>();
        /**
         * Id of the stream root registered by stream(); null when there is no active stream.
         */
        String activeRoot;

        Session(URI endpoint, String mac, String token,
                Map<String, CookieManager> portalCookies) {
            this.endpoint = endpoint;
            this.mac = mac;
            this.token = token;
            this.portalCookies = portalCookies;
        }

        CookieManager cookiesFor(URI target) {
            String origin = target.getScheme().toLowerCase(Locale.ROOT) + "://"
                    + target.getHost().toLowerCase(Locale.ROOT)
                    + ":" + port(target);
            return portalCookies.computeIfAbsent(origin, ignored -> new CookieManager(null,
                    (uri, cookie) -> !"mac".equalsIgnoreCase(cookie.getName())
                            && !"stb_lang".equalsIgnoreCase(cookie.getName())
                            && CookiePolicy.ACCEPT_ORIGINAL_SERVER.shouldAccept(uri, cookie)));
        }
    }

    /**
     * Pairs the session from a successful handshake with the lineup loaded through it.
     */
    private static final class PortalConnection {
        final Session session;
        final JSONObject catalog;

        PortalConnection(Session session, JSONObject catalog) {
            this.session = session;
            this.catalog = catalog;
        }
    }

    /**
     * A parsed API payload plus the endpoint it came from, which differs from the requested one
     * only after handshake redirects.
     */
    private static final class PortalReply {
        final Object value;
        final URI endpoint;

        PortalReply(Object value, URI endpoint) {
            this.value = value;
            this.endpoint = endpoint;
        }
    }

    /**
     * A live channel's portal command and, when the lineup allowed it, a URL that can be played
     * without create_link; direct is null otherwise.
     */
    private static final class ChannelSource {
        final String command;
        final URI direct;
        ChannelSource(String command, URI direct) {
            this.command = command;
            this.direct = direct;
        }
    }

    /**
     * A discovered season; type records which module it came from so its episodes are fetched
     * there too.
     */
    private static final class SeasonSource {
        final String id;
        final String number;
        final String label;
        final String type;

        SeasonSource(String id, String number, String label, String type) {
            this.id = id;
            this.number = number;
            this.label = label;
            this.type = type;
        }
    }

    /**
     * Everything stream() needs for an episode. directAllowed is false when the command was
     * inherited from the parent row, and the season and episode ids enable the file lookup.
     */
    private static final class EpisodeSource {
        final String command;
        final String number;
        final boolean directAllowed;
        final String seasonId;
        final String episodeId;
        final String type;

        EpisodeSource(String command, String number, boolean directAllowed,
                String seasonId, String episodeId, String type) {
            this.command = command;
            this.number = number;
            this.directAllowed = directAllowed;
            this.seasonId = seasonId;
            this.episodeId = episodeId;
            this.type = type;
        }
    }

    private static final class CachedArtwork {
        final byte[] bytes;
        final String mime;
        /**
         * Set at creation, which is when the image finished downloading; artwork() compares it
         * with the ten-minute limit.
         */
        final long loadedAt = System.currentTimeMillis();

        CachedArtwork(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }

        /**
         * Each call wraps the shared bytes in a new stream, so one cached image can be served to
         * several requests at once.
         */
        Media response() {
            return new Media(200, mime, params(
                    "Cache-Control", "private, max-age=600",
                    "X-Content-Type-Options", "nosniff"
                    ), new ByteArrayInputStream(bytes));
        }
    }

    /**
     * What media() and artwork() hand back: status, type, extra headers and a body stream the
     * caller must close.
     */
    static final class Media {
        final int status;
        final String mime;
        final Map<String, String> headers;
        final InputStream stream;

        Media(int status, String mime, Map<String, String> headers, InputStream stream) {
            this.status = status;
            this.mime = mime;
            this.headers = headers;
            this.stream = stream;
        }
    }

    /**
     * An open upstream response; mime is the Content-Type without parameters, or
     * application/octet-stream when absent.
     */
    static final class Response implements AutoCloseable {
        final HttpURLConnection connection;
        final URI uri;
        final int status;
        final InputStream stream;
        final String mime;

        Response(HttpURLConnection connection, URI uri, int status, InputStream stream) {
            this.connection = connection;
            this.uri = uri;
            this.status = status;
            this.stream = stream;
            String contentType = connection.getContentType();
            mime = contentType == null ? "application/octet-stream" : contentType.split(";", 2)[0].trim();
        }

        /**
         * The connection is disconnected even when closing the stream throws.
         */
        @Override public void close() throws IOException {
            try { stream.close(); } finally { connection.disconnect(); }
        }
    }

    /**
     * A registered upstream URL. first holds a response already opened by stream()'s probe until
     * media() takes it, and format stays null for resources registered from playlist lines.
     */
    private static final class Resource {
        final URI uri;
        Response first;
        String format;
        Resource(URI uri) { this.uri = uri; }
    }

    /**
     * The portal refused the device, session or title; openSession uses this type to choose its
     * final message.
     */
    private static final class PortalDenied extends IOException {
        PortalDenied(String message) { super(message); }
    }

    /**
     * retryAt is the epoch millisecond after which the host may be called again; lineup() passes
     * it to the client as "retryAt".
     */
    static final class PortalRateLimit extends IOException {
        final long retryAt;

        PortalRateLimit(long retryAt) {
            super("The portal is limiting requests (HTTP 429).");
            this.retryAt = retryAt;
        }
    }

    /**
     * Thrown only for a plain "authorization failed" reply to the channel list request, so
     * openSession can tell it apart and retry the handshake.
     */
    private static final class LineupAuthorizationFailure extends IOException {
        LineupAuthorizationFailure() {
            super("The portal rejected the channel lineup after sign-in. The provider returned “authorization failed.”");
        }
    }

    /**
     * Keeps the status so callers can tell unsupported actions and server errors apart.
     */
    private static final class PortalHttpError extends IOException {
        final int status;
        PortalHttpError(int status) {
            super("The portal returned HTTP " + status + ". Check that your provider’s portal is available.");
            this.status = status;
        }
    }

    /**
     * Signals a "nothing_to_play" reply for a catalog title, which stops stream() from opening the
     * raw catalog command instead.
     */
    private static final class NoPlayableLink extends IOException {
    }

    /**
     * A redirect left the allowed origin or downgraded HTTPS; openSession reports it as a
     * configuration problem.
     */
    private static final class PortalRedirect extends IOException {
        PortalRedirect(String message) { super(message); }
    }
}
