// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

import android.os.Bundle;

/** A credential whose content is a bundle that its own library reads. */
public class CustomCredential extends Credential {
  private final Bundle data;

  public CustomCredential(String type, Bundle data) {
    super(type);
    this.data = data;
  }

  public Bundle getData() { return data; }
}
