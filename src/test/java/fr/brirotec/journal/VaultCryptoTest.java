package fr.brirotec.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class VaultCryptoTest {
  private final String salt = VaultCrypto.b64(VaultCrypto.random(16));

  @Test public void roundTripWithFreshIv() throws Exception {
    byte[] key = VaultCrypto.derive("une phrase secrète".toCharArray(), salt);
    JSONArray entries = new JSONArray().put(new JSONObject().put("id", "a").put("note", "écrit à la main"));
    JSONObject first = VaultCrypto.encrypt(entries, key, salt), second = VaultCrypto.encrypt(entries, key, salt);
    assertEquals(salt, first.getString("salt"));
    assertNotEquals(first.getString("iv"), second.getString("iv"));
    assertEquals(entries.toString(), VaultCrypto.decrypt(first, VaultCrypto.derive("une phrase secrète".toCharArray(), salt)).toString());
  }

  @Test public void wrongKeyOrSaltRefused() throws Exception {
    JSONObject envelope = VaultCrypto.encrypt(new JSONArray(), VaultCrypto.derive("une phrase secrète".toCharArray(), salt), salt);
    assertThrows(Exception.class, () -> VaultCrypto.decrypt(envelope, VaultCrypto.derive("une autre phrase".toCharArray(), salt)));
    String otherSalt = VaultCrypto.b64(VaultCrypto.random(16));
    assertThrows(Exception.class, () -> VaultCrypto.decrypt(envelope, VaultCrypto.derive("une phrase secrète".toCharArray(), otherSalt)));
  }

  @Test public void notAnEnvelopeRefused() throws Exception {
    JSONObject envelope = VaultCrypto.encrypt(new JSONArray(), VaultCrypto.random(32), salt);
    for (String field : new String[] {"salt", "iv", "data"}) {
      JSONObject broken = new JSONObject(envelope.toString());
      broken.remove(field);
      Exception refused = assertThrows(Exception.class, () -> VaultCrypto.validate(broken));
      assertEquals("Ce fichier n’est pas une sauvegarde chiffrée Petit pas valide.", refused.getMessage());
    }
    assertThrows(Exception.class, () -> VaultCrypto.validate(new JSONObject().put("entries", new JSONArray())));
    assertThrows(Exception.class, () -> VaultCrypto.validate(new JSONObject(envelope.toString()).put("iv", "pas du base64 !")));
  }
}
