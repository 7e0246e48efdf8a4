/*
 * Starts the server script stubs/server/Server.java in a separate JVM, waits until it accepts
 * connections on port 443, and lets tests act as a second device of the same account. The
 * constructor writes the release file before starting the process because its path is the
 * process's only argument, and tests may rewrite that file while the server runs. signIn returns a
 * session token; vault, put and notes then use that token to read the cloud vault, or to encrypt
 * and write it, or to decrypt it with VaultCrypto. close stops the process and deletes the release
 * file.
 */
package fr.brirotec.journal;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** The stand-in server (stubs/server) in its own process, and another device of the same account. */
final class CloudServer implements AutoCloseable {
  static final String URL = "https://server.example";
  /** The release that /app-update.json offers, a copy of stubs/server/app-update.json. */
  final File release;
  private final Process process;

  CloudServer() throws Exception {
    // A temporary file, so each server gets its own release that tests can rewrite without
    // touching the default one.
    release = File.createTempFile("app-update", ".json");
    offerDefaultRelease();
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/Server.java", release.getPath())
        .redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
    // Polls every 100 ms and gives up when the process has exited or after about 30 seconds (the
    // 302nd failed attempt), pointing to the log that holds the server's output.
    for (int tries = 0; ; tries++) {
      // The socket is closed at once; only a successful connection matters, and it ends the
      // constructor.
      try (Socket socket = new Socket("127.0.0.1", 443)) { return; } catch (Exception notYet) {
        if (!process.isAlive() || tries > 300) throw new IllegalStateException("Le serveur ne démarre pas : target/server.log");
        Thread.sleep(100);
      }
    }
  }

  /** The server offers again the release of stubs/server/app-update.json. */
  void offerDefaultRelease() throws Exception {
    Files.copy(new File("stubs/server/app-update.json").toPath(), release.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  @Override public void close() throws Exception {
    // Waiting for the process to end keeps the next test's server from starting while this one
    // still holds the port.
    process.destroy();
    process.waitFor();
    release.delete();
  }

  /** Signs the stand-in account in, as another device would, and gives its session token. */
  static String signIn() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // The configured web client id is needed to build the Google sign-in option below.
    String clientId = ApiClient.call(URL, "/v1/config", "GET", null, null, null).getString("googleWebClientId");
    // The nonce from the challenge goes into the credential request and is sent again with the ID
    // token, so both requests must use the same value.
    String nonce = ApiClient.call(URL, "/v1/auth/challenge", "POST", null, new JSONObject(), null).getString("nonce");
    GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(new GetSignInWithGoogleOption.Builder(clientId).setNonce(nonce).build()).build();
    // A one-element array lets the anonymous callback hand the ID token back; it is read right
    // after getCredentialAsync, so this relies on the callback having run by then.
    String[] idToken = new String[1];
    CredentialManager.create(context).getCredentialAsync(context, request, new CancellationSignal(), Runnable::run,
        new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
          @Override public void onResult(GetCredentialResponse response) { idToken[0] = GoogleIdTokenCredential.createFrom(((CustomCredential) response.getCredential()).getData()).getIdToken(); }
          // Any credential error fails the test at once rather than returning a null token.
          @Override public void onError(GetCredentialException error) { throw new AssertionError(error); }
        });
    return ApiClient.call(URL, "/v1/auth/google", "POST", null, new JSONObject().put("idToken", idToken[0]).put("nonce", nonce), null).getString("accessToken");
  }

  static JSONObject vault(String token) throws Exception { return ApiClient.call(URL, "/v1/vault", "GET", token, null, null); }

  /** Puts these entries on the server, encrypted as another device with this passphrase would. */
  static void put(String token, String passphrase, String salt, JSONArray entries) throws Exception {
    // The revision is read just before the PUT and sent with it, so the write targets the revision
    // the server holds at that moment.
    ApiClient.call(URL, "/v1/vault", "PUT", token, VaultCrypto.encrypt(entries, VaultCrypto.derive(passphrase.toCharArray(), salt), salt), vault(token).getLong("revision"));
  }

  /** The notes of the cloud vault, read with this passphrase. */
  static String notes(String token, String passphrase) throws Exception {
    JSONObject vault = vault(token).getJSONObject("vault");
    StringBuilder notes = new StringBuilder();
    // Only the entries that Journal.visible returns are printed, one note per line, each ending
    // with a newline; the tests expect them newest first, for example "note à effacer\nnote
    // d’ici\n".
    for (JSONObject entry : Journal.visible(VaultCrypto.decrypt(vault, VaultCrypto.derive(passphrase.toCharArray(), vault.getString("salt"))))) notes.append(entry.optString("note")).append('\n');
    return notes.toString();
  }
}
