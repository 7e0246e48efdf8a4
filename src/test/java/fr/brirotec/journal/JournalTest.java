/*
 * Plain JUnit tests of Journal.csv, Journal.html and Journal.merge on hand-made entries, with no
 * Android runtime. The export test checks inclusive date bounds, the removal of deleted entries,
 * quoting and formula prefixes in the CSV, HTML escaping and the optional note columns. The merge
 * test checks the winner per id and that the result does not depend on argument order.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of Journal that the exports and the sync rest on. */
public class JournalTest {
  /**
   * Every entry has intensity 3, no hunger value and an emotion that starts with "=", to check how
   * these are written.
   */
  private static JSONObject entry(String id, String type, String when, String note) throws Exception {
    return new JSONObject().put("id", id).put("type", type).put("when", when).put("intensity", 3).put("hunger", JSONObject.NULL)
        .put("emotions", new JSONArray().put("Stress").put("=1+1")).put("contexts", new JSONArray()).put("note", note).put("helped", "").put("updatedAt", "x");
  }

  @Test public void exportRules() throws Exception {
    JSONArray entries = new JSONArray().put(entry("1", "envie", "2026-03-31T23:59", "avant"))
        .put(entry("2", "episode", "2026-04-01T08:00", "<b>\"cœur\" & 'âme'</b>"))
        .put(entry("3", "bilan", "2026-04-30T22:00", "-10 kg ? non")).put(entry("4", "envie", "2026-05-01T00:00", "après"))
        .put(new JSONObject().put("id", "5").put("deleted", true).put("updatedAt", "x"));

    // The bounds include whole days: 2026-03-31T23:59 and 2026-05-01T00:00 are left out,
    // 2026-04-01T08:00 and 2026-04-30T22:00 are kept, and the deleted entry 5 never appears.
    String csv = Journal.csv(entries, "2026-04-01", "2026-04-30", true);
    // The CSV starts with a BOM, uses semicolons, quotes every cell, doubles inner quotes, ends
    // rows with CRLF, leaves a null hunger empty, and prefixes "'" only to a cell whose text
    // starts with "-", as "=1+1" inside "Stress, =1+1" shows.
    assertEquals("\uFEFF\"Date et heure\";\"Type\";\"Intensité (0–10)\";\"Faim (0–10)\";\"Émotions\";\"Contexte\";\"Notes\";\"Ce qui m’a aidé\"\r\n"
        + "\"2026-04-01T08:00\";\"Un épisode\";\"3\";\"\";\"Stress, =1+1\";\"\";\"<b>\"\"cœur\"\" & 'âme'</b>\";\"\"\r\n"
        + "\"2026-04-30T22:00\";\"Bilan quotidien\";\"3\";\"\";\"Stress, =1+1\";\"\";\"'-10 kg ? non\";\"\"\r\n", csv);
    // Empty dates set no bound, and false drops the note and help columns.
    String withoutNotes = Journal.csv(entries, "", "", false);
    assertTrue(withoutNotes.contains("\"2026-03-31T23:59\";\"Une envie\"") && withoutNotes.contains("2026-05-01T00:00"));
    assertFalse(withoutNotes.contains("Notes") || withoutNotes.contains("avant"));
    // Leading whitespace does not hide a formula: the cell still gets the "'" prefix.
    assertTrue(Journal.csv(new JSONArray().put(entry("6", "envie", "2026-04-02T10:00", " \t=HYPERLINK()")), "", "", true).contains("\"' \t=HYPERLINK()\""));

    String html = Journal.html(entries, "2026-04-01", "2026-04-30", true);
    // The HTML escapes &, <, >, " and '.
    assertTrue(html, html.contains("&lt;b&gt;&quot;cœur&quot; &amp; &#39;âme&#39;&lt;/b&gt;") && !html.contains("avant") && !html.contains("après"));
    // The HTML lists entries oldest first, and a null hunger reads "non renseignée".
    assertTrue(html, html.indexOf("Un épisode") < html.indexOf("Bilan quotidien") && html.contains("Intensité : 3/10 · Faim : non renseignée"));
    assertFalse(Journal.html(entries, "", "", false).contains("Ce qui m’a aidé"));
  }

  @Test public void mergeRules() throws Exception {
    JSONObject older = entry("1", "envie", "2026-04-01T08:00", "ancienne").put("updatedAt", "2026-04-01T08:00:00.000Z");
    JSONObject newer = entry("1", "envie", "2026-04-01T08:00", "nouvelle").put("updatedAt", "2026-04-02T08:00:00.000Z");
    JSONObject deleted = new JSONObject().put("id", "2").put("deleted", true).put("updatedAt", "2026-04-03T08:00:00.000Z");
    JSONObject sameTime = entry("2", "envie", "2026-04-01T08:00", "zzz").put("updatedAt", "2026-04-03T08:00:00.000Z");
    JSONObject tieA = entry("3", "envie", "2026-04-01T08:00", "a").put("updatedAt", "2026-04-03T08:00:00.000Z");
    JSONObject tieB = entry("3", "envie", "2026-04-01T08:00", "b").put("updatedAt", "2026-04-03T08:00:00.000Z");
    // For id 1 the later updatedAt wins. For id 2 a deletion beats an entry with the same
    // updatedAt. For id 3 the two entries tie, and b is kept.
    JSONArray merged = Journal.merge(new JSONArray().put(newer).put(sameTime).put(tieB), new JSONArray().put(tieA).put(deleted).put(older));
    // The result is ordered by id, whatever the input order.
    assertEquals(new JSONArray().put(newer).put(deleted).put(tieB).toString(), merged.toString());
    // Swapping the two arguments gives the same result.
    assertEquals(merged.toString(), Journal.merge(new JSONArray().put(older).put(deleted).put(tieA), new JSONArray().put(newer).put(sameTime).put(tieB)).toString());
  }
}
