// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials.exceptions;

public class GetCredentialException extends Exception {
  public GetCredentialException(String message) { super(message); }
}
