package nl.talrivel.singer.target.batch.state;

import java.util.Optional;

public class CurrentBatchState implements ICurrentBatchState {
	private BatchStateRepository customerRepository;
	
	public CurrentBatchState(BatchStateRepository customerRepository) {
		this.customerRepository = customerRepository;
	}

	@Override
	public void writeCurrentBatchState(BatchState batchState) {
		// Saving an existing key overwrites the stored state.
		customerRepository.save(batchState);
	}

	@Override
	public BatchState getBatchState(String key) {
		Optional<BatchState> findById = customerRepository.findById(key);
		// Returns null rather than an empty Optional when no state exists for the key.
		return findById.orElse(null);
	}

}
