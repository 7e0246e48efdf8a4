/*
 * Turns a release description into an update offer only when its version code is strictly higher
 * than the installed one and its name and download path match the expected patterns.
 */
package fr.brirotec.journal;

import org.json.JSONObject;

final class AppUpdate {
  final String version;
  final String path;

  private AppUpdate(String version, String path) {
    this.version = version;
    this.path = path;
  }

  /**
   * Returns null when any check fails; a missing versionCode reads as 0 and so is never newer.
   */
  static AppUpdate newer(JSONObject release, long installedVersion) {
    long offeredVersion = release.optLong("versionCode", 0);
    String version = release.optString("versionName", "");
    String path = release.optString("downloadPath", "");
    if (offeredVersion <= installedVersion || !version.matches("[0-9]+(?:\\.[0-9]+){1,3}(?:-native)?")
        || !path.matches("/downloads/Petit-pas-[0-9.]+-native\\.apk")) {
      return null;
    }
    return new AppUpdate(version, path);
  }
}
