// Stand-in for the device's Android KeyStore, which Robolectric lacks: a provider named
// AndroidKeyStore that keeps AES keys by alias in memory, for the Robolectric runs (tests and the
// start) only. It has just what SecureStore calls. See README.md, "stubs/".
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the Android KeyStore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /**
   * Offers the provider as a new device would, with no key yet. Providers are JVM-wide, so one that
   * an earlier run registered is removed first.
   */
  public static void install() {
    Security.removeProvider("AndroidKeyStore");
    KEYS.clear();
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(java.io.InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(java.io.OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  /** Takes the alias and the key size from the KeyGenParameterSpec, and keeps the new key under the alias. */
  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size;

    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
      if (!(spec instanceof KeyGenParameterSpec keyGen)) throw new IllegalArgumentException("A KeyGenParameterSpec is needed.");
      alias = keyGen.getKeystoreAlias();
      size = keyGen.getKeySize();
    }
    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec is needed."); }
    @Override protected void engineInit(int keySize, SecureRandom random) { throw new UnsupportedOperationException("A KeyGenParameterSpec is needed."); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(size);
        SecretKey key = generator.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception exception) {
        throw new IllegalStateException(exception);
      }
    }
  }
}
