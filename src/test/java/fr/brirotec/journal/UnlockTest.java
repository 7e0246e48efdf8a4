package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Create a journal, open it with the remembered key or with its passphrase. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {
  private static final String TODAY = "Comment tu te sens, aujourd’hui ?";

  @Before public void device() { Ui.newDevice(); }

  @Test public void createdJournalOpensWithRememberedKey() throws Exception {
    Ui ui = Ui.start();
    assertTrue(ui.screen(), ui.shows("Un espace pour toi.") && ui.shows("[Créer mon journal]"));
    ui.type("Phrase secrète", "court").type("Confirmer la phrase", "court").tap("Créer mon journal");
    assertEquals("Choisis une phrase d’au moins 8 caractères.", Ui.toast());
    ui.type("Phrase secrète", "mon chemin à moi").type("Confirmer la phrase", "mon chemin a moi").tap("Créer mon journal");
    assertEquals("Les deux phrases doivent être identiques.", Ui.toast());
    ui.type("Confirmer la phrase", "mon chemin à moi").tap("Créer mon journal");
    assertTrue(ui.screen(), ui.shows(TODAY));
    ui.tap("Noter une envie").type("Ce que j’ai envie de noter", "un secret bien gardé").tap("Enregistrer");

    ui = ui.restart();
    assertTrue(ui.screen(), ui.shows(TODAY) && ui.shows("un secret bien gardé"));
    assertTrue(ui.vault(), ui.vault().contains("\"salt\"") && !ui.vault().contains("secret"));
  }

  @Test public void unrememberedJournalAsksItsPassphrase() throws Exception {
    Ui ui = Ui.start().type("Phrase secrète", "mon chemin à moi").type("Confirmer la phrase", "mon chemin à moi");
    ui.find("Mémoriser sur cet appareil personnel").performClick();
    ui = ui.tap("Créer mon journal").restart();
    assertTrue(ui.screen(), ui.shows("Heureux de te retrouver."));
    ui.type("Phrase secrète", "une autre phrase").tap("Ouvrir mon journal");
    assertTrue(ui.screen(), ui.shows("Cette phrase n’ouvre pas le journal. Vérifie-la et réessaie."));
    ui.tap("D’accord").type("Phrase secrète", "mon chemin à moi").tap("Ouvrir mon journal");
    assertTrue(ui.screen(), ui.shows(TODAY));
    assertFalse(ui.shows("Heureux de te retrouver."));
  }
}
