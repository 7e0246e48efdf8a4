/*
 * Robolectric test of the history list, newest first, with a filter by type chosen in a Spinner,
 * an inclusive date range, the refusal of a start date after the end date, and the message for an
 * empty range.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history, newest first, filtered by type and by dates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
  @Before public void device() { Ui.newDevice(); }

  @Test public void historyListsAndFilters() throws Exception {
    Ui ui = Ui.open("mon chemin à moi", Ui.note("1", "envie", "2026-03-02T09:00", "note de mars"),
        Ui.note("2", "episode", "2026-05-10T21:30", "note de mai"), Ui.note("3", "bilan", "2026-04-01T22:00", "note d’avril"));
    String screen = ui.tap("Historique").screen();
    // Entries are sorted by date and time, newest first: May, then April, then March.
    assertTrue(screen, screen.indexOf("note de mai") < screen.indexOf("note d’avril") && screen.indexOf("note d’avril") < screen.indexOf("note de mars"));

    ((Spinner) ui.find("Toutes les notes").getParent()).setSelection(2);
    screen = ui.tap("Afficher la période").screen();
    assertTrue(screen, screen.contains("note de mai") && !screen.contains("note d’avril") && !screen.contains("note de mars"));

    ((Spinner) ui.find("Épisodes").getParent()).setSelection(0);
    // From 2026-03-15 to 2026-04-30 only the April note remains.
    screen = ui.pickDate("Du (facultatif)", LocalDate.of(2026, 3, 15)).pickDate("Au (facultatif)", LocalDate.of(2026, 4, 30)).tap("Afficher la période").screen();
    assertTrue(screen, screen.contains("note d’avril") && !screen.contains("note de mai") && !screen.contains("note de mars"));

    // A start date of 2026-05-01 comes after the end date of 2026-04-30, so it is refused.
    ui.pickDate("Du (facultatif)", LocalDate.of(2026, 5, 1)).tap("Afficher la période");
    assertEquals("La date de début doit précéder la date de fin.", Ui.toast());
    ui.field("Du (facultatif)").performLongClick();
    // With the start cleared, an end date of 2026-01-31 comes before every note.
    screen = ui.pickDate("Au (facultatif)", LocalDate.of(2026, 1, 31)).tap("Afficher la période").screen();
    assertTrue(screen, screen.contains("Aucune note pour cette période."));
  }
}
