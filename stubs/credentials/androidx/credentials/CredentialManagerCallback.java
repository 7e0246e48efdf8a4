// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

public interface CredentialManagerCallback<R, E extends Throwable> {
  void onResult(R result);
  void onError(E error);
}
