/*
 * Keeps a per-profile SQLite cache of catalog rows and a per-category paging cursor for the portal
 * client. save stores a page of rows in titles and moves the cursor in pages forward, but only
 * when the saved page is the one next currently reports. next tells the caller which page to
 * fetch, and restarts at page 1 when no progress is stored or a finished category is older than a
 * day. search matches a normalized query against rows refreshed in the last seven days. The public
 * methods are synchronized on the instance, and save calls next from inside its own transaction.
 */
package dev.pelrilix.tv;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.Normalizer;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalCatalogIndex extends SQLiteOpenHelper implements PortalClient.CatalogIndex {
    /**
     * One day in milliseconds, used for the one-day completion window and the seven-day search
     * window.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    PortalCatalogIndex(Context context) {
        // The schema is at version 1, so any version change goes to onUpgrade.
        super(context, "portal-catalog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The key (profile, source, id) lets a re-saved title overwrite its old row. searchable
        // holds the normalized name text and row_json holds the item's full JSON.
        db.execSQL("CREATE TABLE titles (profile TEXT NOT NULL, source TEXT NOT NULL, id TEXT NOT NULL, searchable TEXT NOT NULL, row_json TEXT NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(profile, source, id))");
        // Holds one cursor row per (profile, kind, category). next_page 0 marks the category as
        // fully indexed, and signature is the last saved page's signature.
        db.execSQL("CREATE TABLE pages (profile TEXT NOT NULL, kind TEXT NOT NULL, category TEXT NOT NULL, next_page INTEGER NOT NULL, source TEXT NOT NULL, signature TEXT NOT NULL, completed_at INTEGER NOT NULL, PRIMARY KEY(profile, kind, category))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Opening a database of another version fails here instead of migrating it.
        throw new IllegalStateException("Unknown portal catalog index version");
    }

    @Override
    public synchronized JSONObject next(String profile, String kind, String category) throws Exception {
        try (Cursor row = getReadableDatabase().query("pages", new String[] {"next_page", "source", "signature", "completed_at"}, "profile=? AND kind=? AND category=?", new String[] {profile, kind, category}, null, null, null)) {
            // A fully indexed category (next_page 0) is trusted for one day before starting over.
            if (row.moveToFirst() && (row.getInt(0) != 0 || System.currentTimeMillis() - row.getLong(3) < DAY_MS)) {
                // A cursor in progress, e.g. next_page 3, returns page 3. A category finished less
                // than a day ago returns page 0 with its stored source and signature.
                return new JSONObject().put("page", row.getInt(0)).put("source", row.getString(1)).put("signature", row.getString(2));
            }
            // With no row, or a completion older than a day, paging restarts at 1 with no
            // signature, so the next save of page 1 matches.
            return new JSONObject().put("page", 1);
        }
    }

    @Override
    public synchronized void save(String profile, String kind, String category, String source, int page, JSONArray rows, boolean hasNext, String signature) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // The title rows and the cursor change commit together, or neither does.
        db.beginTransaction();
        try {
            long now = System.currentTimeMillis();
            for (int index = 0; index < rows.length(); index++) {
                JSONObject item = rows.getJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("profile", profile);
                values.put("source", source);
                // getString throws when an item has no id, and that rolls back the whole page.
                values.put("id", item.getString("id"));
                // optString gives an empty string for a missing field, so absent names add only
                // spaces to the searchable text.
                values.put("searchable", searchable(item.optString("name") + " " + item.optString("title") + " " + item.optString("o_name") + " " + item.optString("original_title") + " " + item.optString("original_name")));
                values.put("row_json", item.toString());
                values.put("updated_at", now);
                // A row with the same key is replaced, which also refreshes updated_at.
                db.replaceOrThrow("titles", null, values);
            }

            // Runs on the same thread and connection inside this transaction, because the
            // synchronized lock is reentrant.
            JSONObject current = next(profile, kind, category);
            // Suppose the cursor is at 3 and page 2 arrives late. Its rows are still stored, but
            // the cursor stays at 3.
            if (current.optInt("page") == page) {
                ContentValues values = new ContentValues();
                values.put("profile", profile);
                values.put("kind", kind);
                values.put("category", category);
                // A repeated page signature means the provider is looping, so the category counts as done.
                int nextPage = hasNext && !signature.equals(current.optString("signature")) ? page + 1 : 0;
                // Example: page 3 with hasNext and a new signature stores 4. The same signature,
                // or hasNext false, stores 0.
                values.put("next_page", nextPage);
                values.put("source", source);
                values.put("signature", signature);
                // completed_at is set once the category is done, by the provider's last page or a
                // repeated one; it stays 0 while paging is in progress.
                values.put("completed_at", nextPage == 0 ? now : 0);
                db.replaceOrThrow("pages", null, values);
            }
            // Without this call, endTransaction rolls back every write made above.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized JSONArray search(String profile, String source, String query, int offset, int limit) throws Exception {
        JSONArray matches = new JSONArray();
        // Only titles saved or refreshed within the last seven days are returned.
        long since = System.currentTimeMillis() - 7 * DAY_MS;
        // instr is a case-sensitive substring test, so the query goes through the same
        // normalization as the stored text. The SQLite limit "offset,limit" with 40,20 returns
        // matches 41 to 60.
        try (Cursor rows = getReadableDatabase().query("titles", new String[] {"row_json"}, "profile=? AND source=? AND instr(searchable, ?) > 0 AND updated_at >= ?", new String[] {profile, source, searchable(query), Long.toString(since)}, null, null, "searchable, id", offset + "," + limit)) {
            while (rows.moveToNext()) {
                matches.put(new JSONObject(rows.getString(0)));
            }
        }
        return matches;
    }

    private static String searchable(String value) {
        // NFD splits accented letters into a base letter and combining marks. The marks and format
        // characters are then removed and the result is lower-cased, so "Café" becomes "cafe".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("[\\p{M}\\p{Cf}]", "").toLowerCase(Locale.ROOT);
    }
}
