package fr.brirotec.journal;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Chiffrement du coffre : clé dérivée de la phrase secrète, notes chiffrées en AES-256-GCM. */
public final class VaultCrypto {
  /**
   * Changing the iteration count changes every derived key, so existing vaults would no longer
   * open.
   */
  private static final int ITERATIONS = 310_000;
  private static final SecureRandom RANDOM = new SecureRandom();

  private VaultCrypto() {}

  public static String b64(byte[] value) { return Base64.getEncoder().encodeToString(value); }
  public static byte[] decode(String value) { return Base64.getDecoder().decode(value); }

  public static byte[] random(int size) {
    byte[] value = new byte[size];
    RANDOM.nextBytes(value);
    return value;
  }

  /** PBKDF2 with HMAC-SHA256 over the passphrase and the Base64 salt gives a 256-bit key. */
  public static byte[] derive(char[] passphrase, String salt) throws Exception {
    PBEKeySpec spec = new PBEKeySpec(passphrase, decode(salt), ITERATIONS, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    } finally {
      spec.clearPassword();
    }
  }

  /** Each encryption draws a fresh 12-byte IV. The envelope carries the salt, the IV and the ciphertext. */
  public static JSONObject encrypt(JSONArray entries, byte[] key, String salt) throws Exception {
    byte[] iv = random(12);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
    byte[] data = cipher.doFinal(entries.toString().getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("version", 1).put("salt", salt).put("iv", b64(iv)).put("data", b64(data));
  }

  /** The GCM tag makes a wrong key or an altered envelope throw. */
  public static JSONArray decrypt(JSONObject envelope, byte[] key) throws Exception {
    validate(envelope);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, decode(envelope.getString("iv"))));
    return new JSONArray(new String(cipher.doFinal(decode(envelope.getString("data"))), StandardCharsets.UTF_8));
  }

  /** Throws unless the object has the shape of an envelope made by encrypt. */
  public static void validate(JSONObject envelope) throws Exception {
    try {
      if (envelope.getInt("version") == 1 && decode(envelope.getString("salt")).length >= 16
          && decode(envelope.getString("iv")).length == 12 && decode(envelope.getString("data")).length >= 16) {
        return;
      }
    } catch (Exception ignored) {
      // A missing field or bad Base64 is reported like any other invalid file.
    }
    throw new Exception("Ce fichier n’est pas une sauvegarde chiffrée Petit pas valide.");
  }
}
