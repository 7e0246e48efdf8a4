// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

public final class GetCredentialResponse {
  private final Credential credential;

  GetCredentialResponse(Credential credential) { this.credential = credential; }

  public Credential getCredential() { return credential; }
}
