/*
 * Checks the paging cursor and the accent-insensitive title search of PortalCatalogIndex against
 * its database under the Robolectric application, closing it after each test. next() reports the
 * page to fetch for a scope, kind and category, and save() records a fetched page with its titles,
 * a continue flag and a page signature that next() echoes back. The tests age stored rows with
 * direct SQL, so expiry is exercised without waiting.
 */
package dev.pelrilix.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PortalCatalogIndexTest {
    /**
     * One day in milliseconds; it pushes rows past the one-day limit for finished cursors and the
     * seven-day limit for titles that these tests expect.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;
    private final PortalCatalogIndex index = new PortalCatalogIndex(RuntimeEnvironment.getApplication());

    @After
    public void close() {
        index.close();
    }

    private static JSONArray titles(String... names) throws Exception {
        JSONArray rows = new JSONArray();
        // The id is the name with every non-word character removed, so "Tea House" gets the id
        // "TeaHouse" and "Café Noir" gets "CafNoir".
        for (String name : names) rows.put(new JSONObject().put("id", name.replaceAll("\\W", "")).put("name", name));
        return rows;
    }

    private void age(String table, String column, long by) {
        // Subtracts by from the column in every row, which makes all rows look that much older to
        // the index. Only the amount is bound as a parameter; the table and column are joined into
        // the SQL text, so callers pass only fixed names.
        index.getWritableDatabase().execSQL("UPDATE " + table + " SET " + column + " = " + column + " - ?", new Object[] {by});
    }

    @Test
    public void pagesAdvanceUntilTheCategoryIsDoneOrRepeats() throws Exception {
        // A cursor that was never saved holds only page 1, with no source or signature.
        assertEquals("{\"page\":1}", index.next("scope", "vod", "10").toString());
        // Page 1 is saved with the continue flag true, so the cursor moves to page 2 and carries
        // the source and this page's signature.
        index.save("scope", "vod", "10", "vod", 1, titles("A"), true, "[\"A\"]");
        JSONObject cursor = index.next("scope", "vod", "10");
        assertEquals(2, cursor.getInt("page"));
        assertEquals("vod", cursor.getString("source"));
        assertEquals("[\"A\"]", cursor.getString("signature"));

        // A late save of an earlier page moves nothing; the same page signature again ends it.
        index.save("scope", "vod", "10", "vod", 1, titles("A"), true, "[\"A\"]");
        assertEquals(2, index.next("scope", "vod", "10").getInt("page"));
        index.save("scope", "vod", "10", "vod", 2, titles("A"), true, "[\"A\"]");
        // Page 0 means the category is finished, and the cursor of another scope still starts at
        // page 1.
        assertEquals(0, index.next("scope", "vod", "10").getInt("page"));
        assertEquals(1, index.next("other", "vod", "10").getInt("page"));

        // A page saved with the continue flag false finishes the category at once, even on page 1.
        index.save("scope", "series", "20", "legacy", 1, titles("S"), false, "[\"S\"]");
        assertEquals(0, index.next("scope", "series", "20").getInt("page"));
        // After a day a finished category starts over at page 1, and its old source is no longer
        // reported.
        age("pages", "completed_at", DAY_MS + 1000);
        assertFalse(index.next("scope", "series", "20").has("source"));
        assertEquals(1, index.next("scope", "series", "20").getInt("page"));
    }

    @Test
    public void searchIgnoresAccentsAndCaseAndPagesAndForgetsStaleTitles() throws Exception {
        index.save("scope", "vod", "10", "vod", 1, titles("Café Noir", "CAFE BLEU", "Le Café", "Tea House"), false, "[]");
        index.save("scope", "series", "20", "series", 1, titles("Cafe Show"), false, "[]");
        // The arguments are scope, kind, query, offset and limit. "cafÉ" matches the three vod
        // titles that contain café or CAFE. "Tea House" and the series title are left out, and
        // "CAFE BLEU" comes first among the matches.
        JSONArray found = index.search("scope", "vod", "cafÉ", 0, 10);
        assertEquals(3, found.length());
        assertEquals("CAFE BLEU", found.getJSONObject(0).getString("name"));
        // Offset 2 with limit 1 returns the third match in the same order as above.
        assertEquals("Le Café", index.search("scope", "vod", "cafe", 2, 1).getJSONObject(0).getString("name"));
        assertEquals(0, index.search("other", "vod", "cafe", 0, 10).length());

        // Titles untouched for more than seven days no longer appear in search results.
        age("titles", "updated_at", 7 * DAY_MS + 1000);
        assertEquals(0, index.search("scope", "vod", "cafe", 0, 10).length());
    }
}
