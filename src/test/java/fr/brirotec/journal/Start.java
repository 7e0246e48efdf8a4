package fr.brirotec.journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): with the stand-in server running, Robolectric, the host here, opens the app
 * and the screen it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void open() throws Exception {
    Ui.newDevice();
    try (CloudServer server = new CloudServer()) {
      System.out.println("\n=== Petit pas ===\n" + Ui.start().screen());
    }
  }
}
