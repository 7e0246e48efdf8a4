/*
 * Robolectric tests of locking: forgetting the remembered key, the background lock after 60 s and
 * the idle lock after 10 minutes for a journal that is not remembered, and erasing every note. The
 * forget and erase tests restart the app to check that the change was saved.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lock and forget this device, the idle and background locks, erase all notes. */
@RunWith(RobolectricTestRunner.class)
public class LockTest {
  private static final String LOCKED = "Heureux de te retrouver.";

  @Before public void device() { Ui.newDevice(); }

  @Test public void lockForgetsTheRememberedKey() throws Exception {
    // After forgetting, a restart still opens on the unlock screen, since no key is left on the
    // device.
    Ui ui = Ui.open("mon chemin à moi").tap("Mon espace").tap("Réglages ▾").tap("Verrouiller et oublier cet appareil");
    assertTrue(ui.screen(), ui.shows(LOCKED));
    ui = ui.restart();
    assertTrue(ui.screen(), ui.shows(LOCKED));
  }

  @Test public void idleAndBackgroundLocksCloseUnrememberedJournal() throws Exception {
    // The journal is created here, so a confirmation field is filled as well.
    Ui ui = Ui.start().type("Phrase secrète", "mon chemin à moi").type("Confirmer la phrase", "mon chemin à moi");
    for (int round = 0; round < 2; round++) {
      // The remember option is clicked before opening in both rounds; the locks below apply to a
      // journal that is not remembered.
      ui.find("Mémoriser sur cet appareil personnel").performClick();
      ui.tap(round == 0 ? "Créer mon journal" : "Ouvrir mon journal");
      // In the background the lock comes after 60 s, in the foreground after 10 minutes idle.
      if (round == 0) ui.controller.pause().stop();
      // One second short of each limit (59 s, 599 s) the journal is still open; one second more
      // locks it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(round == 0 ? 59 : 599));
      assertTrue(ui.screen(), ui.shows("Comment tu te sens, aujourd’hui ?"));
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      // The activity comes back to the foreground so that the unlock screen can be checked.
      if (round == 0) ui.controller.restart().resume();
      assertTrue(ui.screen(), ui.shows(LOCKED));
      // Fills the phrase for the next round, which opens the journal again.
      ui.type("Phrase secrète", "mon chemin à moi");
    }
  }

  @Test public void eraseAllNotes() throws Exception {
    Ui ui = Ui.open("mon chemin à moi", Ui.note("1", "envie", "2026-03-02T09:00", "note de mars"), Ui.note("2", "bilan", "2026-04-01T22:00", "note d’avril"));
    // Erasing needs confirmation; the restart below shows that the erasure was saved.
    ui.tap("Mon espace").tap("Réglages ▾").tap("Effacer toutes mes notes").tap("Effacer").tap("Historique");
    assertTrue(ui.screen(), ui.shows("Ton historique peut commencer quand tu veux."));
    ui = ui.restart().tap("Historique");
    assertTrue(ui.screen(), ui.shows("Ton historique peut commencer quand tu veux."));
  }
}
