// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. There is no account picker: the stand-in account answers the first
// option of the request at once. See README.md, "stubs/".
package androidx.credentials;

import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.GetCredentialException;

import java.util.concurrent.Executor;

public final class CredentialManager {
  private CredentialManager() {}

  public static CredentialManager create(Context context) { return new CredentialManager(); }

  public void getCredentialAsync(Context context, GetCredentialRequest request, CancellationSignal cancellation,
      Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
    executor.execute(() -> {
      if (cancellation.isCanceled()) return;
      if (request.options.isEmpty()) {
        callback.onError(new GetCredentialException("No credential option in the request."));
      } else {
        callback.onResult(new GetCredentialResponse(request.options.get(0).answer()));
      }
    });
  }
}
