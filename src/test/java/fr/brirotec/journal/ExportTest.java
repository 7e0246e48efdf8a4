/*
 * Robolectric test of the exports from the history screen and from Mon espace, each answered
 * through the create-document picker with request code 80. It checks the date filter and the notes
 * option for HTML and CSV, a byte-identical encrypted copy, the refusal of a start date after the
 * end, and that a result arriving after the picker was given no file writes nothing.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Readable, CSV and encrypted exports through the system's document picker. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
  private static final String CREATE = Intent.ACTION_CREATE_DOCUMENT;
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before public void device() { Ui.newDevice(); }

  @Test public void exportsThroughDocumentPicker() throws Exception {
    Ui ui = Ui.open("mon chemin à moi", Ui.note("1", "envie", "2026-03-02T09:00", "note de mars"),
        Ui.note("2", "episode", "2026-05-10T21:30", "note de mai"), Ui.note("3", "bilan", "2026-04-01T22:00", "note d’avril"));
    File html = folder.newFile("journal.html"), csv = folder.newFile("journal.csv"), copy = folder.newFile("copie.json"), other = folder.newFile("autre.json");
    // A start date of 2026-04-01 leaves out the March note for every export below.
    ui.tap("Historique").tap("Exporter mon journal").pickDate("Du (facultatif)", LocalDate.of(2026, 4, 1));
    ui.tap("Exporter le journal lisible").pick(CREATE, 80, html);
    assertEquals("Fichier enregistré à l’emplacement choisi.", Ui.toast());
    String readable = Ui.read(html);
    assertTrue(readable, readable.contains("note d’avril") && readable.contains("note de mai") && !readable.contains("note de mars"));
    // After this tap the CSV contains no note text, and it still leaves out March.
    ui.tap("Inclure mes notes personnelles et ce qui m’a aidé").tap("Exporter en CSV").pick(CREATE, 80, csv);
    String table = Ui.read(csv);
    assertTrue(table, table.contains("\"2026-05-10T21:30\";\"Un épisode\";\"4\"") && !table.contains("note de mai") && !table.contains("mars"));

    String vault = ui.vault();
    ui.tap("Sauvegarder le fichier chiffré").pick(CREATE, 80, copy);
    // The encrypted copy is exactly the stored vault text.
    assertEquals(vault, Ui.read(copy));

    // A start date set to tomorrow, after the end date, is refused before any picker opens.
    ui.pickDate("Du (facultatif)", LocalDate.now().plusDays(1)).tap("Exporter en CSV");
    assertEquals("La date de début doit précéder la date de fin.", Ui.toast());
    assertNull(shadowOf(ui.activity).peekNextStartedActivityForResult());
    // A long click clears the date field.
    ui.field("Du (facultatif)").performLongClick();
    // This pick is given no file; the late result for code 80 that follows leaves its file empty.
    ui.tap("Exporter en CSV").pick(CREATE, 80, null);
    shadowOf(ui.activity).callOnActivityResult(80, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(other)));
    ui.settle();
    assertEquals("", Ui.read(other));

    ui.tap("Mon espace").tap("Sauvegardes ▾").tap("Enregistrer une copie chiffrée").pick(CREATE, 80, other);
    assertEquals(vault, Ui.read(other));
    // No busy message stays on screen after the export from Mon espace.
    assertFalse(ui.shows("Un instant…"));
  }
}
