/*
 * Holds the connection settings and the batch state path. They come either from three direct
 * values or from a JSON file whose keys match the field names.
 */
package nl.talrivel.singer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Config {

  private String baseUrl;

  private String username;

  private String password;

  private String currentBatchState;

  /**
   * Leaves currentBatchState null.
   */
  public Config(final String baseUrl, final String username, final String password) {
    this.baseUrl = baseUrl;
    this.username = username;
    this.password = password;
  }

  public Config(final Path path) {
    try {
      // A missing or absent file is not an error: every field stays null.
      if (path == null || !Files.exists(path)) {
        return;
      }
      final String fileAsString = Files.readString(path);
      // An empty file also leaves all fields null. Text that is not valid JSON makes the
      // JSONObject constructor throw.
      if (!StringUtils.isEmpty(fileAsString)) {

        final JSONObject config = new JSONObject(fileAsString);
        // optString returns an empty string for an absent key. A file without currentBatchState
        // therefore gives an empty path, and SingerCoreConfig treats an empty path as an in-memory
        // database.
        this.baseUrl = config.optString("baseUrl");
        this.username = config.optString("username");
        this.password = config.optString("password");
        this.currentBatchState = config.optString("currentBatchState");
      }
    } catch (final IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public String getBaseUrl() {
    return baseUrl;
  }

  public String getUsername() {
    return username;
  }

  public String getPassword() {
    return password;
  }

  public String getCurrentBatchState() {
    return currentBatchState;
  }

  public void setCurrentBatchState(String currentBatchState) {
    this.currentBatchState = currentBatchState;
  }
}
