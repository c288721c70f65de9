/*
 * Tap stream for the test's "items" resource. The overrides pass the stream name, key "id" and
 * path "/items" to the inherited helpers, and report maxRows as the row limit.
 */
package nl.talrivel.singer;

import java.io.PrintStream;

import nl.talrivel.singer.tap.AbstractTapStream;
import nl.talrivel.singer.tap.State;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.springframework.stereotype.Component;

/**
 * Test tap stream over the "/items" resource of the test's REST API.
 */
@Component
public class ItemsTapStream extends AbstractTapStream {
  /**
   * Static and writable so a test can lower the limit; 100 is above the three test items, so by
   * default no limit is reached.
   */
  static int maxRows = 100;

  @Override
  public void printSchema(final PrintStream out, final Config config, final State state) {
    printSchema(out, "items", "id");
  }

  @Override
  public void record(final PrintStream out, final ICurrentBatchState currentBatchState, final Config config,
      final State state) {
    record(out, currentBatchState, config, state, "/items", "id", "items");
  }

  @Override
  public String getStatisticsKey() {
    return "items";
  }

  @Override
  public Integer getMaxRows() {
    return maxRows;
  }
}
