// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

/** A credential handed back by the credential manager, known by its type. */
public abstract class Credential {
  private final String type;

  protected Credential(String type) { this.type = type; }

  public String getType() { return type; }
}
