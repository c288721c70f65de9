/*
 * Holds the changedSince filter for a tap run. It is read from a JSON state file and stays null
 * when there is no file, the file is empty, or the key is missing or empty.
 */
package nl.talrivel.singer.tap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;

import nl.talrivel.singer.Application;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class State {

  private LocalDateTime changedSince;

  public State(final LocalDateTime changedSince) {
    this.changedSince = changedSince;
  }

  public State(final Path path) {
    try {
      // A null or absent path is not an error and means no filter.
      if (path == null || !Files.exists(path)) {
        return;
      }
      final String fileAsString = Files.readString(path);
      if (!StringUtils.isEmpty(fileAsString)) {
        final JSONObject json = new JSONObject(fileAsString);
        final String changedSinceAsString = json.optString("changedSince");
        if (!StringUtils.isEmpty(changedSinceAsString)) {
          // Parsed with the shared ISO date-time formatter. The stored value carries no zone.
          changedSince = LocalDateTime.parse(changedSinceAsString, Application.ISO_DATE_FORMATTER);
        }
      }
    } catch (final IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public LocalDateTime getChangedSince() {
    return changedSince;
  }
}
