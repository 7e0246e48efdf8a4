// Stand-in for androidx.credentials (Google sign-in), which no registry reachable here serves: only
// the members MainActivity calls. See README.md, "stubs/".
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
  final List<CredentialOption> options;

  private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

  public static final class Builder {
    private final List<CredentialOption> options = new ArrayList<>();

    public Builder addCredentialOption(CredentialOption option) {
      options.add(option);
      return this;
    }

    public GetCredentialRequest build() { return new GetCredentialRequest(new ArrayList<>(options)); }
  }
}
