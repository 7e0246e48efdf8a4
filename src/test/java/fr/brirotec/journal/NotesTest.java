package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Write an envie, an épisode and a bilan; edit and delete a note. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
  @Before public void device() { Ui.newDevice(); }

  @Test public void writeEditAndDeleteNotes() throws Exception {
    Ui ui = Ui.open("mon chemin à moi");
    ui.tap("Noter une envie").tap("Intensité de l’envie (0 à 10)").tap("Stress").tap("Seul·e")
        .type("Autre émotion", "inquiétude,  lassitude ,").type("Autre contexte", "Dans le train")
        .type("Ce que j’ai envie de noter", "envie de sucre").tap("Enregistrer");
    assertEquals("Ta note est enregistrée.", Ui.toast());
    ui.tap("Noter un épisode").tap("Faim ressentie (0 à 10)").type("Ce que j’ai envie de noter", "un épisode au goûter")
        .type("Ce qui m’a aidé, même un peu", "marcher").tap("Enregistrer");
    ui.tap("Mon bilan quotidien").tap("Apaisement").type("Ce que je retiens de ma journée", "journée calme").tap("Enregistrer");
    String screen = ui.screen();
    assertTrue(screen, screen.contains("Une envie\n") && screen.contains("Intensité : 5/10 · Faim : non renseignée")
        && screen.contains("Stress, inquiétude, lassitude\nSeul·e, Dans le train\nenvie de sucre"));
    assertTrue(screen, screen.contains("Intensité : non renseignée · Faim : 5/10") && screen.contains("Ce qui m’a aidé\nmarcher"));
    assertTrue(screen, screen.contains("Bilan quotidien\n") && screen.contains("Apaisement\njournée calme"));

    ui.tap("Mon bilan quotidien");
    assertEquals("journée calme", ui.field("Ce que je retiens de ma journée").getText().toString());
    ui.type("Ce que je retiens de ma journée", "journée douce").tap("Enregistrer");
    assertFalse(ui.shows("journée calme"));
    ui.tapIn("envie de sucre", "Modifier").type("Ce que j’ai envie de noter", "envie passée").tap("Enregistrer");
    assertTrue(ui.screen(), ui.shows("envie passée") && ui.shows("journée douce") && !ui.shows("envie de sucre"));
    ui.tapIn("un épisode au goûter", "Supprimer").tap("Supprimer");
    assertFalse(ui.shows("un épisode au goûter"));
    ui = ui.restart();
    assertTrue(ui.screen(), ui.shows("envie passée") && ui.shows("journée douce") && !ui.shows("un épisode au goûter"));
  }
}
