/*
 * Robolectric test of dictation into a note, using a recognition service registered in the shadow
 * package manager. It goes through the permission request, an empty add, partial and final
 * results, the automatic restart after a pause or a no-match error, a result that arrives after
 * stopping, and finally the text appended to the note. The recognizers are driven through the
 * shadow of the latest SpeechRecognizer, since the app creates a new one each time it listens
 * again.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** Dictate a note with the host's speech recognizer. */
@RunWith(RobolectricTestRunner.class)
public class DictationTest {
  private static final String NOTE = "Ce que j’ai envie de noter";

  @Before public void device() {
    Ui.newDevice();
    // A speech service, as a phone that has one offers it.
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    packages.addServiceIfNotPresent(service);
    packages.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  /**
   * Wraps one phrase as the results bundle that SpeechRecognizer listeners receive.
   */
  private static Bundle heard(String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return results;
  }

  /**
   * Always takes the most recently created recognizer, because each restart of listening creates a
   * new one.
   */
  private static ShadowSpeechRecognizer recognizer() { return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()); }

  @Test public void dictateIntoNote() throws Exception {
    Ui ui = Ui.open("mon chemin à moi").tap("Noter une envie").type(NOTE, "Écrit à la main.").tap("🎙 Dicter ma note");
    // Without RECORD_AUDIO the first tap only asks for it and tells the user to tap again.
    assertEquals("Après autorisation, appuie à nouveau sur Dicter.", Ui.toast());
    assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(ui.activity).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(ui.activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ui.tap("🎙 Dicter ma note").tap("Continuer").tap("Ajouter le texte");
    // Adding with an empty review field is refused with a toast.
    assertEquals("Il n’y a pas encore de texte à ajouter.", Ui.toast());
    ui.tap("Parler");
    recognizer().triggerOnReadyForSpeech(new Bundle());
    recognizer().triggerOnPartialResults(heard("j’ai eu"));
    // A partial result already fills the review field.
    assertEquals("j’ai eu", ui.field("Texte à relire et corriger").getText().toString());
    recognizer().triggerOnResults(heard("j’ai eu envie"));
    // Round 0 follows a final result and round 1 follows ERROR_NO_MATCH. In both cases 400 ms of
    // idle time is enough for the app to create a new recognizer and keep listening.
    for (int pause = 0; pause < 2; pause++) {
      SpeechRecognizer previous = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
      if (pause == 1) recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
      assertNotSame(previous, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }
    ui.tap("Arrêter");
    // A result that arrives after stopping is still added to the review text.
    recognizer().triggerOnResults(heard("puis c’est passé"));
    ui.settle();
    assertTrue(ui.screen(), ui.shows("Relis et corrige le texte.") && ui.shows("[Parler]"));
    ui.tap("Ajouter le texte");
    // The dictated phrases are added below the handwritten text, one per line.
    assertEquals("Écrit à la main.\nj’ai eu envie\npuis c’est passé", ui.field(NOTE).getText().toString());
    ui.tap("Enregistrer");
    assertTrue(ui.screen(), ui.shows("Écrit à la main.\nj’ai eu envie\npuis c’est passé"));
  }
}
