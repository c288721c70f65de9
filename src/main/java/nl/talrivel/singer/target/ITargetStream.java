/*
 * Handler for one stream: Target calls handleStream for each RECORD of that stream, then beforeEnd
 * once after the input ends.
 */
package nl.talrivel.singer.target;

import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.json.JSONObject;

public interface ITargetStream {

	public void handleStream(ICurrentBatchState repository, Config config, JSONObject input);

	public void beforeEnd(ICurrentBatchState repository, Config config);

}
