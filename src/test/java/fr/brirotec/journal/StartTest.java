package fr.brirotec.journal;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Before public void device() { Ui.newDevice(); }

  @Test public void freshDeviceOpensOnJournalCreation() {
    Ui ui = Ui.start();
    assertTrue(ui.screen(), ui.shows("Un espace pour toi.") && ui.shows("Créer mon journal"));
  }
}
