/*
 * Counts and logs the records of the "orders" stream. Each record passed to handleStream bumps a
 * counter and queues a log line on the shared blocking executor, and beforeEnd logs the total.
 */
package nl.talrivel.singer.example;

import java.util.concurrent.atomic.AtomicInteger;

import nl.talrivel.singer.Application;
import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.BlockingThreadExecutor;
import nl.talrivel.singer.target.ITargetStream;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Loads the RECORD messages of the "orders" stream; this example only logs each order.
 */
@Component("orders")
public class OrdersTargetStream implements ITargetStream {

  private final AtomicInteger numberOfRecords = new AtomicInteger();

  @Override
  public void handleStream(final ICurrentBatchState repository, final Config config, final JSONObject input) {
    // Counted on the calling thread before the log task is queued, so the total reflects records
    // received rather than lines already logged.
    numberOfRecords.incrementAndGet();
    final JSONObject order = input.getJSONObject("record");
    BlockingThreadExecutor.getInstance().execute(() -> Application.log("Order " + order));
  }

  @Override
  public void beforeEnd(final ICurrentBatchState repository, final Config config) {
    Application.log("Took " + numberOfRecords.get() + " orders");
  }
}
