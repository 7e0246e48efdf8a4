// Stand-in for Google sign-in (com.google.android.libraries.identity.googleid), which no registry
// reachable here serves: only the members MainActivity calls. It answers as if the user picked the
// stand-in account, with an unsigned ID token that carries the requested client id and nonce.
// See README.md, "stubs/".
package com.google.android.libraries.identity.googleid;

import android.util.Base64;

import androidx.credentials.Credential;
import androidx.credentials.CredentialOption;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class GetSignInWithGoogleOption extends CredentialOption {
  /** The one account of the stand-in, as the server knows it. */
  private static final String STAND_IN_ACCOUNT = "stand-in-account";
  private final String serverClientId;
  private final String nonce;

  private GetSignInWithGoogleOption(String serverClientId, String nonce) {
    this.serverClientId = serverClientId;
    this.nonce = nonce;
  }

  /** The token is header.payload.signature in Base64url, with an empty signature. */
  @Override protected Credential answer() {
    try {
      JSONObject payload = new JSONObject().put("sub", STAND_IN_ACCOUNT).put("aud", serverClientId).put("nonce", nonce);
      return new GoogleIdTokenCredential(part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part(payload.toString()) + ".");
    } catch (JSONException exception) {
      throw new IllegalStateException(exception);
    }
  }

  private static String part(String json) {
    return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  public static final class Builder {
    private final String serverClientId;
    private String nonce;

    public Builder(String serverClientId) { this.serverClientId = serverClientId; }

    public Builder setNonce(String nonce) {
      this.nonce = nonce;
      return this;
    }

    public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(serverClientId, nonce); }
  }
}
