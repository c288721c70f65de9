/*
 * Runs every stream in list order, first writing its schema and then its records. It finishes with
 * one STATE message that holds the start time and per-stream statistics.
 */
package nl.talrivel.singer.tap;

import java.io.IOException;
import java.io.PrintStream;
import java.time.Instant;
import java.util.List;

import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.json.JSONObject;

public class Tap {

  private List<ITapStream> streams;

  public Tap(final List<ITapStream> streams) {
    this.streams = streams;
  }

  public void execute(final PrintStream out, final ICurrentBatchState currentBatchState, final Config config,
      final State state) throws IOException, Exception {
    // Taken before any stream runs, so the reported time is not later than the fetching.
    final Instant now = Instant.now();
    // With a null list, only the STATE message is written.
    if (streams != null) {
      streams.forEach(stream -> {
        stream.printSchema(out, config, state);
        stream.record(out, currentBatchState, config, state);
      });
    }
    printState(out, now);
  }

  /**
   * Write State echo to stdout and System.err.
   */
  public void printState(final PrintStream out, final Instant changedSince) throws IOException {
    final JSONObject state = new JSONObject();
    state.put("changedSince", changedSince);
    if (streams != null) {
      // Two streams with the same statistics key write to one entry, and the later stream's count
      // replaces the earlier one.
      streams.forEach(stream -> state.put(stream.getStatisticsKey(), stream.getNumberOfRecordedEntries()));
      // True if at least one stream stopped at its row limit.
      state.put("limitWasReached", streams.stream().anyMatch(stream -> stream.isLimitReached()));
    }
    final JSONObject root = new JSONObject();
    root.put("type", "STATE");
    root.put("value", state);
    out.println(root);
    // Echoed to System.err as well, so it also appears in the log.
    System.err.println(root);
  }
}
