/*
 * Target stream registered as "items". It keeps the id of each record it is handed, added on the
 * blocking executor, and counts its beforeEnd calls, both in static fields that the test reads
 * after main returns.
 */
package nl.talrivel.singer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.talrivel.singer.target.BlockingThreadExecutor;
import nl.talrivel.singer.target.ITargetStream;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Test target stream that keeps the ids of the "items" records it is handed.
 */
@Component("items")
public class ItemsTargetStream implements ITargetStream {
  /**
   * Copy-on-write list because ids are added from executor threads and read afterwards by the test
   * thread.
   */
  static final List<String> ids = new CopyOnWriteArrayList<>();
  static int beforeEndCalls;

  @Override
  public void handleStream(final ICurrentBatchState repository, final Config config, final JSONObject input) {
    // getString throws when the record has no "id", and the exception is raised inside the task
    // rather than in this call.
    BlockingThreadExecutor.getInstance().execute(() -> ids.add(input.getJSONObject("record").getString("id")));
  }

  @Override
  public void beforeEnd(final ICurrentBatchState repository, final Config config) {
    beforeEndCalls++;
  }
}
