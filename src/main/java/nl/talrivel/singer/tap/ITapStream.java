/*
 * Defines what Tap needs from each stream: the two message-writing steps, called in that order,
 * and the counters and limit flag it adds to the STATE message.
 */
package nl.talrivel.singer.tap;

import java.io.PrintStream;

import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

public interface ITapStream {

  void printSchema(PrintStream out, Config config, State state);

  void record(PrintStream out, ICurrentBatchState currentBatchState, Config config, State state);

  /**
   * @return key used in statistics output
   */
  String getStatisticsKey();

  Integer getNumberOfRecordedEntries();

  Integer getMaxRows();

  Boolean isLimitReached();
}
