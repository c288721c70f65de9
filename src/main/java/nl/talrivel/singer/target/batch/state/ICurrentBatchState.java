/*
 * Store for BatchState, written whole and read back by its string key.
 */
package nl.talrivel.singer.target.batch.state;

public interface ICurrentBatchState {
	public void writeCurrentBatchState(BatchState batchState);
	public BatchState getBatchState(String key);
}
