/*
 * Implements batch state storage on the Spring Data repository. Saving stores the state under its
 * id, and looking up an unknown key returns null instead of an empty Optional.
 */
package nl.talrivel.singer.target.batch.state;

public class CurrentBatchState implements ICurrentBatchState {
	private BatchStateRepository batchStateRepository;
	
	public CurrentBatchState(BatchStateRepository batchStateRepository) {
		this.batchStateRepository = batchStateRepository;
	}

	@Override
	public void writeCurrentBatchState(BatchState batchState) {
		batchStateRepository.save(batchState);
	}

	@Override
	public BatchState getBatchState(String key) {
		// Turns an empty Optional into null, so callers must check for null.
		return batchStateRepository.findById(key).orElse(null);
	}

}
