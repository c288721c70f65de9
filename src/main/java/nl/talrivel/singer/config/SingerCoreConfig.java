package nl.talrivel.singer.config;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import nl.talrivel.singer.tap.ITapStream;
import nl.talrivel.singer.tap.Tap;
import nl.talrivel.singer.target.ITargetStream;
import nl.talrivel.singer.target.Target;
import nl.talrivel.singer.target.batch.state.BatchStateRepository;
import nl.talrivel.singer.target.batch.state.CurrentBatchState;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Tap Or Target application helper config.
 */
@Configuration
public class SingerCoreConfig {

  /**
   * @param currentBatchState file path of the batch state database, or empty for an in-memory database
   */
  public static void setCurrentBatchStatePath(final String currentBatchState) {
    // Static because it is set from main before Spring creates the beans that read it.
    currentBatchStatePath = currentBatchState;
  }

  @Bean
  public DataSource dataSource() {
    final DriverManagerDataSource dataSource = new DriverManagerDataSource();
    dataSource.setDriverClassName("org.hsqldb.jdbc.JDBCDriver");
    // Both null and empty select the in-memory database, so batch state is lost when the process
    // exits.
    if (StringUtils.isEmpty(currentBatchStatePath)) {
      dataSource.setUrl("jdbc:hsqldb:mem:InMemoryDatabase");
    } else {
      // The path is passed to HSQLDB as is, so state written in one run is seen by the next run
      // that uses the same path.
      dataSource.setUrl("jdbc:hsqldb:file:" + currentBatchStatePath);
    }

    return dataSource;
  }

  @Bean
  public JdbcTemplate jdbcTemplate(final DataSource dataSource) {
    return new JdbcTemplate(dataSource);
  }

  /**
   * @return batch state tracker backed by the repository.
   */
  @Bean
  public CurrentBatchState currentBatchState(final BatchStateRepository repository) {
    return new CurrentBatchState(repository);
  }

  /**
   * @return Tap implementation that extracts data.
   */
  @Bean
  public Tap tap(final List<ITapStream> streams) {
    // Spring injects every ITapStream bean, and they run in list order.
    return new Tap(streams);
  }

  /**
   * @return Target implementation that loads data.
   */
  @Bean
  public Target target(final Map<String, ITargetStream> targetStreams) {
    // Target streams are keyed by bean name.
    return new Target(targetStreams);
  }

  private static String currentBatchStatePath;
}
