/*
 * Robolectric tests that drive the app through Ui against a new server process for each test,
 * while CloudServer plays a second device of the same account. Each test starts with Ui.newDevice
 * and a fresh CloudServer; stop removes any global ResponseCache a test installed and then stops
 * the server. The tests cover pulling a cloud vault on a new device, merging with a conflict
 * retry, refusing another passphrase and a revoked session, an import pushed over the cloud,
 * restoring the cloud copy, disconnecting, and the timed update check.
 */
package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Google sign-in, sync, restore, disconnect and updates, with the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
  private static final String PHRASE = "mon chemin à moi";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private CloudServer server;

  @Before public void device() throws Exception {
    Ui.newDevice();
    server = new CloudServer();
  }

  @After public void stop() throws Exception {
    // The ResponseCache is global to the JVM, so a hook left in place would intercept the next
    // test's requests.
    ResponseCache.setDefault(null);
    server.close();
  }

  /** A local journal with one note, signed in from Mon espace: the first sync puts it on the server. */
  private static Ui signedIn(JSONObject... notes) throws Exception {
    // Signing in from Mon espace triggers the first sync, and the toast check confirms that the
    // local vault reached the server.
    Ui ui = Ui.open(PHRASE, notes).tap("Mon espace").tap("Continuer avec Google");
    assertEquals("Journal chiffré synchronisé.", Ui.toast());
    return ui;
  }

  @Test public void signInOnNewDevicePullsCloudVault() throws Exception {
    // A 16-byte salt is the smallest one that VaultCrypto.validate accepts.
    String salt = VaultCrypto.b64(VaultCrypto.random(16));
    // The cloud vault exists before this device signs in, so the device has to open it with
    // PHRASE.
    CloudServer.put(CloudServer.signIn(), PHRASE, salt, new JSONArray().put(Ui.note("c", "envie", "2026-02-01T08:00", "note du cloud")));
    Ui ui = Ui.start().tap("Retrouver ma sauvegarde cloud");
    assertEquals("Compte Google connecté.", Ui.toast());
    ui.type("Phrase secrète", PHRASE).tap("Ouvrir mon journal").tap("Historique");
    assertTrue(ui.screen(), ui.shows("note du cloud"));
    assertTrue(ui.tap("Mon espace").shows("Synchroniser maintenant"));
  }

  @Test public void syncMergesWithAnotherDeviceAndRetriesConflict() throws Exception {
    Ui ui = signedIn(Ui.note("a", "envie", "2026-03-02T09:00", "note d’ici"), Ui.note("b", "bilan", "2026-03-03T09:00", "note à effacer"));
    // The other device reuses this device's salt, so the envelopes it writes derive the same key
    // from PHRASE.
    String other = CloudServer.signIn(), salt = new JSONObject(ui.vault()).getString("salt");
    assertEquals("note à effacer\nnote d’ici\n", CloudServer.notes(other, PHRASE));
    JSONArray cloud = new JSONArray().put(Ui.note("a", "envie", "2026-03-02T09:00", "note d’ici"))
        .put(new JSONObject().put("id", "b").put("deleted", true).put("updatedAt", "2099-01-01T00:00:00.000Z"));
    CloudServer.put(other, PHRASE, salt, cloud);
    // The other device writes again between this device's read and its write: the first write gets 409.
    ResponseCache.setDefault(new ResponseCache() {
      @Override public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) throws IOException {
        if (!method.equals("PUT")) return null;
        ResponseCache.setDefault(null);
        try {
          // The entry is appended to the same cloud array, so the later checks expect note c as
          // well.
          CloudServer.put(other, PHRASE, salt, cloud.put(Ui.note("c", "episode", "2026-03-04T09:00", "note de l’autre appareil")));
        } catch (Exception exception) { throw new IOException(exception); }
        return null;
      }
      @Override public CacheRequest put(URI uri, URLConnection connection) { return null; }
    });
    ui.tap("Historique").tap("Aujourd’hui").tap("Synchroniser mon journal");
    assertEquals("Journal chiffré synchronisé.", Ui.toast());
    String screen = ui.tap("Historique").screen();
    // After the retry the merge keeps c from the other device and a from here, and drops b, which
    // was deleted.
    assertTrue(screen, screen.contains("note de l’autre appareil") && screen.contains("note d’ici") && !screen.contains("note à effacer"));
    // The server holds the merged result, newest first: c (2026-03-04) before a (2026-03-02).
    assertEquals("note de l’autre appareil\nnote d’ici\n", CloudServer.notes(other, PHRASE));
  }

  @Test public void otherPassphraseAndExpiredSessionRefused() throws Exception {
    Ui ui = signedIn(Ui.note("a", "envie", "2026-03-02T09:00", "note d’ici"));
    String other = CloudServer.signIn();
    // A different passphrase and a fresh salt make the cloud vault impossible to decrypt for this
    // device.
    CloudServer.put(other, "une autre phrase", VaultCrypto.b64(VaultCrypto.random(16)), new JSONArray().put(Ui.note("z", "envie", "2026-03-05T09:00", "autre journal")));
    ui.tap("Aujourd’hui").tap("Synchroniser mon journal");
    assertTrue(ui.screen(), ui.shows("La sauvegarde cloud utilise une autre phrase secrète. Tes notes locales sont conservées : exporte-les avant d’utiliser « Ouvrir la sauvegarde cloud » dans Mon espace."));
    // The refused sync did not overwrite the other device's vault.
    assertEquals("autre journal\n", CloudServer.notes(other, "une autre phrase"));
    assertTrue(ui.tap("D’accord").tap("Historique").shows("note d’ici"));

    // Logging out with this device's stored token revokes the session on the server, so the next
    // sync is refused.
    ApiClient.call(CloudServer.URL, "/v1/auth/logout", "POST", new SecureStore(ui.activity).getSecret("cloud-token"), new JSONObject(), null);
    ui.tap("Aujourd’hui").tap("Synchroniser mon journal");
    assertTrue(ui.screen(), ui.shows("Ta session a expiré. Reconnecte-toi avec Google ; tes notes sont conservées."));
    assertTrue(ui.tap("D’accord").tap("Mon espace").shows("Continuer avec Google"));
  }

  @Test public void importIsPushedOverCloud() throws Exception {
    Ui ui = signedIn(Ui.note("a", "envie", "2026-03-02T09:00", "note gardée"));
    File copy = folder.newFile("copie.json");
    // The copy is taken before the next note is written, so importing it later brings back the
    // older journal.
    Files.write(copy.toPath(), ui.vault().getBytes(StandardCharsets.UTF_8));
    ui.tap("Aujourd’hui").tap("Noter une envie").type("Ce que j’ai envie de noter", "note d’après la copie").tap("Enregistrer");
    String other = CloudServer.signIn();
    // Saving the note has already sent it to the server before the import.
    assertTrue(CloudServer.notes(other, PHRASE).contains("note d’après la copie"));
    ui.tap("Mon espace").tap("Sauvegardes ▾").tap("Importer une copie chiffrée").pick(Intent.ACTION_OPEN_DOCUMENT, 81, copy)
        .type("Phrase secrète de la sauvegarde", PHRASE).tap("Importer").tap("Aujourd’hui").tap("Synchroniser mon journal");
    // After the import, the sync replaces the cloud content with the imported journal instead of
    // merging, so the note written after the copy disappears from both sides.
    assertEquals("note gardée\n", CloudServer.notes(other, PHRASE));
    assertFalse(ui.tap("Historique").shows("note d’après la copie"));
  }

  @Test public void restoreCloudCopy() throws Exception {
    Ui ui = signedIn(Ui.note("a", "envie", "2026-03-02T09:00", "note locale"));
    // The cloud content is replaced from another device, using the same salt so that PHRASE still
    // opens it.
    CloudServer.put(CloudServer.signIn(), PHRASE, new JSONObject(ui.vault()).getString("salt"), new JSONArray().put(Ui.note("c", "bilan", "2026-03-06T21:00", "note du cloud")));
    ui.tap("Sauvegardes ▾").tap("Retrouver mon journal en ligne").tap("Ouvrir la sauvegarde");
    // Opening the cloud copy locks the app and returns to the unlock screen before the notes are
    // loaded.
    assertTrue(ui.screen(), ui.shows("Heureux de te retrouver."));
    ui.type("Phrase secrète", PHRASE).tap("Ouvrir mon journal").tap("Historique");
    // The restored cloud journal replaces the local one rather than merging with it.
    assertTrue(ui.screen(), ui.shows("note du cloud") && !ui.shows("note locale"));
  }

  @Test public void disconnectRevokesSession() throws Exception {
    Ui ui = signedIn();
    // The token is read before disconnecting, to check afterwards that the server no longer
    // accepts it.
    String token = new SecureStore(ui.activity).getSecret("cloud-token");
    ui.tap("Réglages ▾").tap("Déconnecter la sauvegarde en ligne");
    assertTrue(ui.screen(), ui.shows("Continuer avec Google"));
    try {
      CloudServer.vault(token);
      throw new AssertionError("La session devait être révoquée.");
    } catch (ApiClient.ApiException refused) { assertEquals(401, refused.status); }
  }

  /** The app's classes are instrumented so that its clock is the host's. */
  @Config(instrumentedPackages = "fr.brirotec.journal")
  @Test public void updateCheck() throws Exception {
    // The check runs at a fixed instant read by the app's instrumented clock.
    SystemClock.setCurrentTimeMillis(Instant.parse("2026-12-17T09:00:00Z").toEpochMilli());
    Ui ui = Ui.open(PHRASE);
    // The server's default release is announced at startup.
    assertTrue(ui.screen(), ui.shows("Petit Pas 1.4.2-native est disponible"));
    ui.tap("Télécharger la mise à jour");
    Intent download = shadowOf(ui.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW + " https://server.example/downloads/Petit-pas-1.4.2-native.apk", download.getAction() + " " + download.getData());
    // The server now offers an older release, versionCode 141.
    Files.write(server.release.toPath(), "{\"versionCode\": 141, \"versionName\": \"1.4.1-native\", \"downloadPath\": \"/downloads/Petit-pas-1.4.1-native.apk\"}".getBytes(StandardCharsets.UTF_8));
    // The banner stays until a new check has run.
    assertTrue(ui.tap("Mon espace").shows("Petit Pas 1.4.2-native est disponible"));
    // The manual check sees the older release, says the app is up to date, and hides the banner.
    ui.tap("Réglages ▾").tap("Vérifier les mises à jour");
    assertEquals("Ton application est à jour.", Ui.toast());
    assertFalse(ui.shows("est disponible"));
    server.offerDefaultRelease();
    // Five hours after the manual check no automatic check has run yet, so the default release
    // offered again is not shown.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(5));
    assertFalse(ui.tap("Aujourd’hui").shows("est disponible"));
    // By six hours the automatic check has run and the banner is back.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    assertTrue(ui.tap("Historique").shows("Petit Pas 1.4.2-native est disponible"));
  }
}
