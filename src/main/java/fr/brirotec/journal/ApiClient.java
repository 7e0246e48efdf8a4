/*
 * Sends JSON requests over HTTPS to a server whose base address must be a bare scheme and
 * authority, and returns each reply as a JSONObject. validateBase normalises that base, and call
 * re-checks it on every request before appending the path and query. call can add a bearer token,
 * an If-Match version and a JSON body, reads at most 7 MiB of reply, and throws ApiException for
 * any status outside 200–299 once the body has parsed.
 */
package fr.brirotec.journal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Appels HTTPS vers le serveur et contrôle de son adresse. */
public final class ApiClient {
  public static String validateBase(String value) throws Exception {
    URI uri = new URI(value.trim());
    if (!"https".equals(uri.getScheme()) || uri.getHost() == null
        || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null
        || (uri.getPath() != null && !uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
      throw new Exception("Indique une adresse HTTPS, sans chemin ni identifiant.");
    }
    return uri.getScheme() + "://" + uri.getRawAuthority();
  }

  public static JSONObject call(String rawBase, String pathAndQuery, String method, String token,
      JSONObject body, Long etag) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URI(validateBase(rawBase) + pathAndQuery).toURL().openConnection();
    // Redirects are not followed, so a 3xx reply is handled like any other non-2xx status and ends
    // in an exception.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(20_000);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    if (token != null) {
      connection.setRequestProperty("Authorization", "Bearer " + token);
    }
    // The version number is sent as its decimal text, so the server can refuse the request when
    // its copy has changed.
    if (etag != null) {
      connection.setRequestProperty("If-Match", String.valueOf(etag));
    }
    try {
      if (body != null) {
        byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        // The declared length is the UTF-8 byte count, not the character count, so accented text
        // is sized correctly.
        connection.setFixedLengthStreamingMode(data.length);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream stream = connection.getOutputStream()) {
          stream.write(data);
        }
      }
      int status = connection.getResponseCode();
      // For status 400 and above the error stream is read; when it is null the buffer stays empty,
      // the parse below fails, and the caller gets the generic IOException instead of an
      // ApiException.
      InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      if (source != null) {
        try (InputStream input = source) {
          byte[] chunk = new byte[8192];
          int read;
          while ((read = input.read(chunk)) != -1) {
            // The check runs before each write, so the buffer never exceeds 7 MiB (7,340,032
            // bytes).
            if (buffer.size() + read > 7 * 1024 * 1024) {
              throw new IOException("Réponse du serveur trop volumineuse.");
            }
            buffer.write(chunk, 0, read);
          }
        }
      }
      JSONObject json;
      try {
        // The body is parsed even for error statuses so that the server's "error" field can become
        // the message; any non-JSON body, including an empty one, gives the generic IOException
        // whatever the status.
        json = new JSONObject(buffer.toString(StandardCharsets.UTF_8.name()));
      } catch (Exception e) {
        throw new IOException("Le serveur n’a pas renvoyé une réponse Petit pas valide.");
      }
      if (status < 200 || status >= 300) {
        // Without an "error" field the message carries the code, e.g. 409 gives "Erreur du serveur
        // (409).".
        throw new ApiException(status, json.optString("error", "Erreur du serveur (" + status + ")."));
      }
      return json;
    } finally {
      connection.disconnect();
    }
  }

  /** Erreur HTTP renvoyée par le serveur. */
  public static class ApiException extends IOException {
    /**
     * HTTP status outside 200–299 that produced this error.
     */
    public final int status;
    ApiException(int status, String message) { super(message); this.status = status; }
  }
}
