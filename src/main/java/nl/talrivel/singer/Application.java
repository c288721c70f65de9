/*
 * Runs one Singer step from the command line, either a tap that writes messages to the output
 * stream or a target that reads them from the input stream. The static main parses the arguments,
 * loads the JSON config, and passes its batch state path to SingerCoreConfig before Spring starts.
 * Spring then calls run, which chooses the mode from the script option. The static commandLine and
 * config fields carry data from main into run, so run only works after main has filled them. Log
 * lines go to System.err, which keeps the output stream for Singer messages only.
 */
package nl.talrivel.singer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Scanner;

import kong.unirest.Unirest;

import nl.talrivel.singer.config.SingerCoreConfig;
import nl.talrivel.singer.tap.State;
import nl.talrivel.singer.tap.Tap;
import nl.talrivel.singer.target.Target;
import nl.talrivel.singer.target.batch.state.CurrentBatchState;

import org.apache.commons.cli.CommandLine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.util.StringUtils;

@SpringBootApplication(scanBasePackages = "nl.talrivel.singer")
public class Application implements CommandLineRunner {

  /**
   * Not required, so these fields stay null when no matching bean exists. run uses tap or target
   * without a null check, so the chosen mode needs its bean.
   */
  @Autowired(required = false)
  private CurrentBatchState currentBatchState;
  @Autowired(required = false)
  private Tap tap;
  @Autowired(required = false)
  private Target target;

  /**
   * Static because main fills them before Spring creates this instance, and run reads them later.
   */
  private static CommandLine commandLine;
  private static Config config;

  static {
    // Both timeouts are in milliseconds, so 900000 is 15 minutes. They are set once, before any
    // request.
    Unirest.config().connectTimeout(900000);
    Unirest.config().socketTimeout(900000);
  }

  /**
   * Used by State to parse its changedSince value.
   */
  public static final DateTimeFormatter ISO_DATE_FORMATTER = DateTimeFormatter
      .ISO_DATE_TIME
      .withZone(ZoneOffset.UTC);

  private static PrintStream out = System.out;
  private static InputStream in = System.in;

  /**
   * Swaps the streams that run uses. It takes effect only if called before run.
   */
  public static void setIn(InputStream in) {
    Application.in = in;
  }

  public static void setOut(PrintStream out) {
    Application.out = out;
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Singer.io standard not a web application and based on System.out and System.err streams")
  public static void main(String[] args) {
    commandLine = new CommandLineParser().getCommandLine(args);
    if (commandLine == null) {
      return;
    }

    Path path = null;
    final String configInput = commandLine.getOptionValue("config");
    if (StringUtils.hasText(configInput)) {
      path = Paths.get(configInput);
    }
    config = new Config(path);
    // Must come before SpringApplication.run, because the dataSource bean reads this static path
    // while the context is being built.
    SingerCoreConfig.setCurrentBatchStatePath(config.getCurrentBatchState());

    try {
      SpringApplication.run(Application.class, args);
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  @Override
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Singer.io standard not a web application and based on System.out and System.err streams")
  public void run(String... args) {
    try {
      // Only "tap", in any letter case, starts the tap. Any other value starts the target. The
      // parser has already ensured script is present.
      if ("tap".equals(commandLine.getOptionValue("script").toLowerCase())) {
        Path path = null;
        final String stateInput = commandLine.getOptionValue("state");
        if (StringUtils.hasText(stateInput)) {
          path = Paths.get(stateInput);
        }
        final State state = new State(path);
        tap.execute(out, currentBatchState, config, state);
      } else {
        // Closing the Scanner also closes the input stream.
        try (Scanner scanner = new Scanner(in, Charset.forName("UTF-8"))) {
          target.execute(scanner, currentBatchState, config);
        }
      }
      // Reached only when no exception occurs; otherwise the error is wrapped and rethrown.
      Unirest.shutDown();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public static void log(String message) {
    // Each line is prefixed with the thread id and a level so concurrent output can be told apart.
    System.err.println("[" + Thread.currentThread().getId() + "] INFO " + message);
  }

  public static void logError(String message) {
    System.err.println("[" + Thread.currentThread().getId() + "] ERROR " + message);
  }

  @SuppressFBWarnings(value = "INFORMATION_EXPOSURE_THROUGH_AN_ERROR_MESSAGE", justification = "Singer.io standard not a web application and based on System.out and System.err streams")
  public static void logException(Exception exception) {
    System.err.println("[" + Thread.currentThread().getId() + "] ERROR " + exception.getMessage());
    exception.printStackTrace(System.err);
  }

}
