/*
 * Reads one JSON message per line and passes RECORD messages to the handler registered for their
 * stream. It prints STATE values to standard output. After the input ends, it calls beforeEnd on
 * every handler and then joins the shared executor, so failures from background tasks surface
 * here.
 */
package nl.talrivel.singer.target;

import java.util.Map;
import java.util.Scanner;

import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.json.JSONObject;

public class Target {
	private Map<String, ITargetStream> targetStreams;

	public Target(Map<String, ITargetStream> targetStreams) {
		this.targetStreams = targetStreams;
	}

	public void execute(Scanner scanner, ICurrentBatchState currentBatchState, Config config) throws Exception {
		while (scanner.hasNextLine()) {
			String nextLine = scanner.nextLine();
			// A line that is not a JSON object or has no "type" throws and stops processing.
			JSONObject input = new JSONObject(nextLine);
			String type = input.getString("type");

			if ("RECORD".equals(type)) {
				String stream = input.getString("stream");

				// Records for unregistered streams, or every record when the map is null, are
				// skipped.
				if (targetStreams != null && targetStreams.containsKey(stream)) {
					ITargetStream targetStream = targetStreams.get(stream);
					targetStream.handleStream(currentBatchState, config, input);
				}

			} else if ("STATE".equals(type)) {
				JSONObject value = input.optJSONObject("value");
				// STATE messages whose value is missing or not an object print nothing.
				if (value != null) {
					System.out.println(value);
				}
			}
		}

		if (targetStreams != null) {
			targetStreams.values().forEach(targetStream -> targetStream.beforeEnd(currentBatchState, config));
		}
		
		BlockingThreadExecutor.getInstance().join();
	}

}
