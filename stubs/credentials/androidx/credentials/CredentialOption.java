// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

/** One kind of credential that a request asks for. */
public abstract class CredentialOption {
  /** The credential that the stand-in account answers this option with. */
  protected abstract Credential answer();
}
