/*
 * Robolectric tests that import an encrypted copy made with another passphrase, through the
 * open-document picker with request code 81. The setup writes that copy, with the same envelope as
 * a real export, before each test. One test imports from the unlock screen after a wrong phrase;
 * the other refuses a file without the envelope fields and then replaces the local journal. Both
 * restart the app to check that the import was saved.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Import an encrypted copy that another journal exported. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
  private static final String OPEN = Intent.ACTION_OPEN_DOCUMENT;
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File copy;

  @Before public void device() throws Exception {
    Ui.newDevice();
    // A fresh 16-byte salt, the smallest one that validate accepts.
    String salt = VaultCrypto.b64(VaultCrypto.random(16));
    copy = folder.newFile("copie.json");
    Files.write(copy.toPath(), VaultCrypto.encrypt(new JSONArray().put(Ui.note("b", "episode", "2026-02-01T08:00", "note importée")),
        VaultCrypto.derive("autre phrase secrète".toCharArray(), salt), salt).toString().getBytes(StandardCharsets.UTF_8));
  }

  @Test public void importFromUnlockScreenWhileOpening() throws Exception {
    // The unlock screen is still opening, so the button is clicked directly and the UI settled
    // before the picker is answered.
    Ui ui = Ui.starting();
    ui.find("Importer une sauvegarde chiffrée").performClick();
    ui.settle().pick(OPEN, 81, copy).type("Phrase secrète de la sauvegarde", "mauvaise phrase").tap("Importer");
    // A wrong phrase shows an error dialog without changing anything.
    assertTrue(ui.screen(), ui.shows("Cette phrase n’ouvre pas la sauvegarde."));
    ui.tap("D’accord").tap("Importer une sauvegarde chiffrée").pick(OPEN, 81, copy).type("Phrase secrète de la sauvegarde", "autre phrase secrète").tap("Importer");
    assertEquals("Journal importé sur cet appareil.", Ui.toast());
    // The imported journal is still there after a restart.
    ui = ui.restart().tap("Historique");
    assertTrue(ui.screen(), ui.shows("note importée"));
  }

  @Test public void importReplacesLocalJournal() throws Exception {
    File invalid = folder.newFile("autre.json");
    // JSON without version, salt, iv and data fails VaultCrypto.validate.
    Files.write(invalid.toPath(), "{\"notes\": []}".getBytes(StandardCharsets.UTF_8));
    Ui ui = Ui.open("mon chemin à moi", Ui.note("a", "envie", "2026-03-02T09:00", "note locale")).tap("Mon espace").tap("Sauvegardes ▾");
    ui.tap("Importer une copie chiffrée").pick(OPEN, 81, invalid);
    // The invalid file is refused before the passphrase step appears.
    assertTrue(ui.screen(), ui.shows("Ce fichier n’est pas une sauvegarde chiffrée Petit pas valide.") && !ui.shows("Importer mon journal"));
    ui.tap("D’accord").tap("Importer une copie chiffrée").pick(OPEN, 81, copy).type("Phrase secrète de la sauvegarde", "autre phrase secrète").tap("Importer");
    ui.tap("Historique");
    // The import replaces the local journal instead of merging into it.
    assertTrue(ui.screen(), ui.shows("note importée") && !ui.shows("note locale"));
    ui = ui.restart().tap("Historique");
    assertTrue(ui.screen(), ui.shows("note importée"));
    assertFalse(ui.shows("note locale"));
  }
}
