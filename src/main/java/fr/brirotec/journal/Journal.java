/*
 * Merges two copies of the journal entry list by id, keeping the newest revision of each, and
 * renders the entries that are not deleted as CSV or HTML. visible filters and sorts entries
 * newest first; both exporters reverse that into chronological order, skip days outside an
 * inclusive range, and add the note and helped text only when include is true.
 */
package fr.brirotec.journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Fusion locale et exports du journal. */
public final class Journal {
  /**
   * updatedAt values are compared as strings, so this only reflects time order when all timestamps
   * share one fixed-width format. On a tie a deleted copy wins; otherwise the copy with the larger
   * JSON text wins, so for live copies the choice does not depend on argument order.
   */
  public static JSONArray merge(JSONArray first, JSONArray second) throws Exception {
    // Insertion order keeps each id at the position where it first appeared, even after a later
    // copy replaces it.
    Map<String, JSONObject> rows = new LinkedHashMap<>();
    for (JSONArray source : Arrays.asList(first, second)) {
      for (int i = 0; i < source.length(); i++) {
        JSONObject item = source.getJSONObject(i);
        // getString throws when id or updatedAt is missing, which aborts the whole merge.
        String id = item.getString("id");
        JSONObject current = rows.get(id);
        int newer = current == null ? 1 : item.getString("updatedAt").compareTo(current.getString("updatedAt"));
        if (current == null || newer > 0 || (newer == 0 && (item.optBoolean("deleted")
            || (!current.optBoolean("deleted") && item.toString().compareTo(current.toString()) > 0)))) {
          rows.put(id, item);
        }
      }
    }
    return new JSONArray(rows.values());
  }

  /**
   * Elements that are not objects are skipped; an entry with no "when" sorts as "" and so comes
   * last.
   */
  public static List<JSONObject> visible(JSONArray entries) {
    List<JSONObject> values = new ArrayList<>();
    for (int i = 0; i < entries.length(); i++) {
      JSONObject entry = entries.optJSONObject(i);
      if (entry != null && !entry.optBoolean("deleted")) values.add(entry);
    }
    values.sort((left, right) -> right.optString("when").compareTo(left.optString("when")));
    return values;
  }

  /**
   * Any other value, including "" and "bilan", is labelled as the daily summary.
   */
  public static String type(String value) {
    return switch (value) {
      case "episode" -> "Un épisode";
      case "envie" -> "Une envie";
      default -> "Bilan quotidien";
    };
  }

  /**
   * from and to are inclusive day strings compared lexically with the first 10 characters of
   * "when", and an empty bound is not applied. An entry whose "when" is shorter than 10 characters
   * gets day "", so it is kept only when from is empty.
   */
  public static String csv(JSONArray entries, String from, String to, boolean include) {
    List<String[]> rows = new ArrayList<>();
    rows.add(include
        ? new String[] { "Date et heure", "Type", "Intensité (0–10)", "Faim (0–10)", "Émotions", "Contexte", "Notes", "Ce qui m’a aidé" }
        : new String[] { "Date et heure", "Type", "Intensité (0–10)", "Faim (0–10)", "Émotions", "Contexte" });
    List<JSONObject> values = visible(entries);
    Collections.reverse(values);
    for (JSONObject entry : values) {
      String when = entry.optString("when");
      String day = when.length() >= 10 ? when.substring(0, 10) : "";
      if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)) continue;
      // isNull is true for a missing key as well as JSON null, so both give an empty cell rather
      // than the text "null".
      List<String> row = new ArrayList<>(Arrays.asList(when, type(entry.optString("type")),
          entry.isNull("intensity") ? "" : entry.optString("intensity"), entry.isNull("hunger") ? "" : entry.optString("hunger"),
          joined(entry.optJSONArray("emotions")), joined(entry.optJSONArray("contexts"))));
      if (include) {
        row.add(entry.optString("note"));
        row.add(entry.optString("helped"));
      }
      rows.add(row.toArray(new String[0]));
    }
    // The output starts with a UTF-8 byte-order mark, uses ';' between cells, quotes every cell
    // with inner quotes doubled, and ends rows with CRLF.
    StringBuilder csv = new StringBuilder("\uFEFF");
    for (String[] row : rows) {
      for (int i = 0; i < row.length; i++) {
        if (i > 0) csv.append(';');
        String cell = row[i];
        // A cell whose first non-space character is =, +, @, -, tab or CR gets a leading
        // apostrophe so a spreadsheet shows it as text, e.g. "-3" becomes "'-3".
        if (cell.matches("(?s)^\\s*[=+@\\-\\t\\r].*")) cell = "'" + cell;
        csv.append('"').append(cell.replace("\"", "\"\"")).append('"');
      }
      csv.append("\r\n");
    }
    return csv.toString();
  }

  /**
   * A null array gives ""; each element is converted with optString, so non-string items appear as
   * their text.
   */
  public static String joined(JSONArray values) {
    if (values == null) return "";
    List<String> text = new ArrayList<>();
    for (int i = 0; i < values.length(); i++) text.add(values.optString(i));
    return String.join(", ", text);
  }

  /**
   * Uses the same day filter as csv; the intensity and hunger line is left out for daily
   * summaries, and every value taken from an entry passes through escape.
   */
  public static String html(JSONArray entries, String from, String to, boolean include) {
    StringBuilder html = new StringBuilder("<!doctype html><html lang=\"fr\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>Petit pas — Journal confidentiel</title><style>body{font:15px/1.6 system-ui;max-width:800px;margin:35px auto;padding:0 20px;color:#244d43}article{border:1px solid #ddd;padding:20px;margin:20px 0;break-inside:avoid}p{white-space:pre-wrap}h1,h2{font-family:Georgia}</style><h1>Mon journal — Petit pas</h1><p>Document personnel et confidentiel. Les échelles décrivent des ressentis, sans score de réussite.</p>");
    List<JSONObject> values = visible(entries);
    Collections.reverse(values);
    for (JSONObject entry : values) {
      String when = entry.optString("when");
      String day = when.length() >= 10 ? when.substring(0, 10) : "";
      if ((!from.isEmpty() && day.compareTo(from) < 0) || (!to.isEmpty() && day.compareTo(to) > 0)) continue;
      html.append("<article><h2>").append(type(entry.optString("type"))).append("</h2><p>").append(escape(when)).append("</p>");
      if (!"bilan".equals(entry.optString("type"))) {
        html.append("<p>Intensité : ").append(entry.isNull("intensity") ? "non renseignée" : escape(entry.optString("intensity")) + "/10")
            .append(" · Faim : ").append(entry.isNull("hunger") ? "non renseignée" : escape(entry.optString("hunger")) + "/10").append("</p>");
      }
      html.append("<p>Émotions : ").append(escape(joined(entry.optJSONArray("emotions")))).append("<br>Contexte : ")
          .append(escape(joined(entry.optJSONArray("contexts")))).append("</p>");
      if (include) {
        html.append("<p><b>Notes</b><br>").append(escape(entry.optString("note"))).append("</p><p><b>Ce qui m’a aidé</b><br>")
            .append(escape(entry.optString("helped"))).append("</p>");
      }
      html.append("</article>");
    }
    return html.append("</html>").toString();
  }

  /**
   * '&' is replaced first so the entities added by the later replacements are not escaped again.
   */
  public static String escape(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
