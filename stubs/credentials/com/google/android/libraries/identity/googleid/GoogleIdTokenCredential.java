// Stand-in for Google sign-in (com.google.android.libraries.identity.googleid), which no registry
// reachable here serves: only the members MainActivity calls. See README.md, "stubs/".
package com.google.android.libraries.identity.googleid;

import android.os.Bundle;

import androidx.credentials.CustomCredential;

public final class GoogleIdTokenCredential extends CustomCredential {
  public static final String TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL";
  private static final String ID_TOKEN = "id_token";

  GoogleIdTokenCredential(String idToken) { super(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, bundle(idToken)); }

  private static Bundle bundle(String idToken) {
    Bundle data = new Bundle();
    data.putString(ID_TOKEN, idToken);
    return data;
  }

  public static GoogleIdTokenCredential createFrom(Bundle data) {
    String idToken = data.getString(ID_TOKEN);
    if (idToken == null) throw new IllegalArgumentException("No ID token in this credential.");
    return new GoogleIdTokenCredential(idToken);
  }

  public String getIdToken() { return getData().getString(ID_TOKEN); }
}
