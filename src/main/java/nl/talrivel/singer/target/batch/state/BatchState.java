package nl.talrivel.singer.target.batch.state;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

/**
 * Outcome of one processed id, stored under its key.
 */
@Entity
public class BatchState {
	/**
	 * Primary key, so at most one stored outcome per key.
	 */
	@Id
	private String key;

	/**
	 * False until setFailed(true) is called.
	 */
	private boolean failed;

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isFailed() {
		return failed;
	}

	public void setFailed(boolean failed) {
		this.failed = failed;
	}
}
