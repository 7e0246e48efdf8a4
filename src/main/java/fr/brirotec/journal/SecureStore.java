/*
 * Keeps small settings in private shared preferences, either as plain text or encrypted with
 * AES-GCM under a 256-bit key held in the Android KeyStore, and stores a JSON envelope in a
 * private file written atomically. putSecret and getSecret share that key, created on first use
 * under a fixed alias; getSecret expects the "iv:ciphertext" form that putSecret writes. Every
 * preference write uses commit and throws when it reports failure.
 */
package fr.brirotec.journal;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Stockage local : petits secrets chiffrés par une clé Android KeyStore, coffre dans un fichier privé. */
public final class SecureStore {
  /**
   * A different alias would generate a new key, and secrets already stored could then no longer be
   * decrypted.
   */
  private static final String ALIAS = "brirotec-local-wrap-v2";
  private final SharedPreferences prefs;
  private final AtomicFile file;

  public SecureStore(Context context) {
    prefs = context.getSharedPreferences("brirotec-native", Context.MODE_PRIVATE);
    file = new AtomicFile(new File(context.getFilesDir(), "vault.enc.json"));
  }

  /**
   * Returns the existing KeyStore entry or, on first use, generates it; the key material never
   * leaves the KeyStore.
   */
  private SecretKey wrappingKey() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  /** Conserve une valeur chiffrée par une clé du trousseau Android. */
  public void putSecret(String key, String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, wrappingKey());
    // The IV is chosen by the cipher at init since none is supplied, so each call stores its own
    // IV beside the ciphertext.
    String stored = VaultCrypto.b64(cipher.getIV()) + ":" + VaultCrypto.b64(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    if (!prefs.edit().putString(key, stored).commit()) {
      throw new IOException("Échec de la sauvegarde sécurisée.");
    }
  }

  public String getSecret(String key) throws Exception {
    String stored = prefs.getString(key, null);
    if (stored == null) return null;
    // The limit of 2 splits only at the first colon; doFinal below throws when the authentication
    // tag does not match, e.g. after the key changed or the value was altered.
    String[] parts = stored.split(":", 2);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, wrappingKey(), new GCMParameterSpec(128, VaultCrypto.decode(parts[0])));
    return new String(cipher.doFinal(VaultCrypto.decode(parts[1])), StandardCharsets.UTF_8);
  }

  public void forget(String key) {
    if (!prefs.edit().remove(key).commit()) {
      throw new IllegalStateException("Impossible d’oublier la clé sur cet appareil.");
    }
  }

  public String get(String key, String fallback) { return prefs.getString(key, fallback); }
  public void put(String key, String value) {
    if (!prefs.edit().putString(key, value).commit()) {
      throw new IllegalStateException("Échec de la sauvegarde locale.");
    }
  }

  /**
   * Returns null when no file exists; the parsed envelope is returned only if VaultCrypto.validate
   * completes without throwing.
   */
  public JSONObject load() throws Exception {
    if (!file.getBaseFile().exists()) return null;
    JSONObject envelope = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
    VaultCrypto.validate(envelope);
    return envelope;
  }

  /**
   * startWrite and finishWrite replace the file as a whole; on any failure failWrite discards the
   * partial write, the previous file stays in place, and the original exception is rethrown.
   */
  public void save(JSONObject envelope) throws Exception {
    FileOutputStream stream = null;
    try {
      stream = file.startWrite();
      stream.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
      file.finishWrite(stream);
    } catch (Exception e) {
      if (stream != null) file.failWrite(stream);
      throw e;
    }
  }
}
