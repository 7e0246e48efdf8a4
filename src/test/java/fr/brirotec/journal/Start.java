package fr.brirotec.journal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start (README): Robolectric, the host here, opens the app and the screen it shows is printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void open() {
    Ui.newDevice();
    System.out.println("\n=== Petit pas ===\n" + Ui.start().screen());
  }
}
