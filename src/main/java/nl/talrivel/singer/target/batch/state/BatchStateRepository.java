/*
 * Spring Data repository that stores BatchState entities under a String id.
 */
package nl.talrivel.singer.target.batch.state;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface BatchStateRepository extends CrudRepository<BatchState, String> {
}
