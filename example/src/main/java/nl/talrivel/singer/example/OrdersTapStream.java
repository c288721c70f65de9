/*
 * Tap stream for "orders". Both overrides pass fixed arguments to the inherited helpers: the
 * schema with key property "id", and the records read from "/orders" keyed by "id". The statistics
 * key is also "orders", the same name as the stream.
 */
package nl.talrivel.singer.example;

import java.io.PrintStream;

import nl.talrivel.singer.Config;
import nl.talrivel.singer.tap.AbstractTapStream;
import nl.talrivel.singer.tap.State;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.springframework.stereotype.Component;

/**
 * Reads the orders of the REST API: the list at "/orders", each order at "/orders/{id}".
 */
@Component
public class OrdersTapStream extends AbstractTapStream {

  @Override
  public void printSchema(final PrintStream out, final Config config, final State state) {
    printSchema(out, "orders", "id");
  }

  @Override
  public void record(final PrintStream out, final ICurrentBatchState currentBatchState, final Config config,
      final State state) {
    record(out, currentBatchState, config, state, "/orders", "id", "orders");
  }

  @Override
  public String getStatisticsKey() {
    return "orders";
  }
}
