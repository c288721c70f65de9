/*
 * Drives Application.main end to end against an in-process HTTP server that serves a three-item
 * list and single items behind basic auth. Each test writes a config file in a temporary directory
 * that points at the server's port and, optionally, at a batch-state path. It then runs main and
 * parses the captured stdout as one JSON message per line. Static server state steers the runs:
 * failOnce makes chosen item requests fail once, and listQuery keeps the last list query. The last
 * test feeds stdin to the target mode instead of calling the server.
 */
package nl.talrivel.singer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs the program through Application.main against a REST API on 127.0.0.1 that needs basic auth.
 */
@ExtendWith(OutputCaptureExtension.class)
class ApplicationTest {

  private static HttpServer server;
  /**
   * Ids whose next item request answers 500; the id is removed on that hit, so a later request for
   * it succeeds.
   */
  private static final Set<String> failOnce = ConcurrentHashMap.newKeySet();
  /**
   * Query string of the most recent list request, null when it had none; read after a run to see
   * the filter that main sent.
   */
  private static String listQuery;

  @TempDir
  Path dir;

  @BeforeAll
  static void startServer() throws IOException {
    final String auth = "Basic " + Base64.getEncoder().encodeToString("user:secret".getBytes(UTF_8));
    // Port 0 lets the system pick a free port; config reads the bound port back from the server.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/items", exchange -> {
      // Strips the context prefix, so "/items" and "/items/" give an empty id, meaning the list,
      // and "/items/2" gives "2".
      final String id = exchange.getRequestURI().getPath().replaceFirst("^/items/?", "");
      int status = 200;
      String body = "{\"id\":\"" + id + "\",\"name\":\"item " + id + "\"}";
      // List and item requests check the same credentials, so a wrong password fails on the very
      // first call.
      if (!auth.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        status = 401;
        body = "no access";
      } else if (id.isEmpty()) {
        listQuery = exchange.getRequestURI().getQuery();
        body = "[{\"id\":\"1\"},{\"id\":\"2\"},{\"id\":\"3\"}]";
      } else if (failOnce.remove(id)) {
        status = 500;
        body = "broken";
      }
      final byte[] bytes = body.getBytes(UTF_8);
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    server.start();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  private String config(final String password, final String batchState) throws IOException {
    final JSONObject config = new JSONObject().put("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort())
        .put("username", "user").put("password", password);
    if (batchState != null) {
      config.put("currentBatchState", dir.resolve(batchState).toString());
    }
    // Every call overwrites the same config.json, so a test holding two configs must finish with
    // one before writing the next.
    final Path file = dir.resolve("config.json");
    Files.writeString(file, config.toString());
    return file.toString();
  }

  /** Runs main and returns its stdout, each line parsed as a JSON message. */
  private static List<JSONObject> run(final CapturedOutput output, final String... args) {
    // The capture keeps all output of the whole test, so only what follows this offset belongs to
    // this run.
    final int from = output.getOut().length();
    // Hands main the System.out that the capture extension is recording, set again on each run.
    Application.setOut(System.out);
    Application.main(args);
    // Any non-JSON line on stdout makes the JSONObject constructor throw and fails the test.
    return output.getOut().substring(from).lines().map(JSONObject::new).toList();
  }

  private static List<String> recordIds(final List<JSONObject> messages) {
    return messages.stream().filter(message -> "RECORD".equals(message.getString("type")))
        .map(message -> message.getJSONObject("record").getString("id")).toList();
  }

  private static JSONObject stateOf(final List<JSONObject> messages) {
    // Throws on an empty list; the last message must be a STATE.
    final JSONObject last = messages.get(messages.size() - 1);
    assertEquals("STATE", last.getString("type"));
    return last.getJSONObject("value");
  }

  @Test
  void missingOptionPrintsUsageAndStartsNothing(final CapturedOutput output) {
    // Uses the combined stdout and stderr length, so the usage text is found on either stream.
    final int from = output.length();
    Application.main(new String[] {"--config", "config.json"});
    final String printed = output.toString().substring(from);
    assertTrue(printed.contains("Missing required option: script"));
    assertTrue(printed.contains("usage: tap"));
    assertFalse(printed.contains("Starting Application"));
  }

  @Test
  void tapWritesSchemaRecordsAndState(final CapturedOutput output) throws IOException {
    final List<JSONObject> messages = run(output, "--script", "tap", "--config", config("secret", null));

    final JSONObject schema = messages.get(0);
    assertEquals("SCHEMA", schema.getString("type"));
    assertEquals("items", schema.getString("stream"));
    assertEquals("id", schema.getJSONArray("key_properties").getString(0));
    assertEquals("string", schema.getJSONObject("schema").getJSONObject("properties").getJSONObject("name")
        .getString("type"));
    // Five messages: the schema, three records in list order, then the state, so index 2 is the
    // record with id 2.
    assertEquals(List.of("1", "2", "3"), recordIds(messages));
    assertEquals("item 2", messages.get(2).getJSONObject("record").getString("name"));
    assertEquals("items", messages.get(2).getString("stream"));
    final JSONObject state = stateOf(messages);
    assertEquals(5, messages.size());
    assertEquals(3, state.getInt("items"));
    assertFalse(state.getBoolean("limitWasReached"));
    // Throws, failing the test, unless changedSince is a valid instant.
    Instant.parse(state.getString("changedSince"));
  }

  @Test
  void httpErrorOnTheListStopsTheTap() throws IOException {
    final String config = config("wrong", null);
    // The wrong password gets a 401 on the list request; main rethrows it wrapped, and the root
    // cause carries the status.
    final Exception error = assertThrows(RuntimeException.class,
        () -> Application.main(new String[] {"--script", "tap", "--config", config}));
    assertTrue(ExceptionUtils.getRootCause(error).getMessage().startsWith("Received http status 401"));
  }

  @Test
  void batchStateCarriesOverToTheNextRun(final CapturedOutput output) throws IOException {
    // Item 2 fails once, so the first run emits only 1 and 3, and the second run, on the same
    // retry database, emits only 2.
    failOnce.add("2");
    final String config = config("secret", "retry/db");
    assertEquals(List.of("1", "3"), recordIds(run(output, "--script", "tap", "--config", config)));
    assertEquals(List.of("2"), recordIds(run(output, "--script", "tap", "--config", config)));

    // With two rows a run, the first run on a fresh database emits 1 and 2 and sets
    // limitWasReached; the second emits the remaining 3 without the flag.
    ItemsTapStream.maxRows = 2;
    try {
      final String limited = config("secret", "limit/db");
      final List<JSONObject> first = run(output, "--script", "tap", "--config", limited);
      assertEquals(List.of("1", "2"), recordIds(first));
      assertTrue(stateOf(first).getBoolean("limitWasReached"));
      final List<JSONObject> second = run(output, "--script", "tap", "--config", limited);
      assertEquals(List.of("3"), recordIds(second));
      assertFalse(stateOf(second).getBoolean("limitWasReached"));
    } finally {
      // Reset because the field is static and shared by every test in the JVM.
      ItemsTapStream.maxRows = 100;
    }
  }

  @Test
  void stateFileFiltersTheList(final CapturedOutput output) throws IOException {
    final Path state = dir.resolve("state.json");
    // This changedSince of 2020-01-01T00:00:00Z reaches the list request as
    // ChangedSince=2020-01-01T00:00, with seconds and zone left out.
    Files.writeString(state, "{\"changedSince\":\"2020-01-01T00:00:00Z\"}");
    run(output, "--script", "tap", "--config", config("secret", "filter/db"), "--state", state.toString());
    assertEquals("ChangedSince=2020-01-01T00:00", listQuery);
  }

  /** One target run a JVM, as its executor is shut down at the end; the record without an id fails its task. */
  @Test
  void targetHandsRecordsToTheStreamOfThatNameAndFailsWhenAHandlerFails(final CapturedOutput output)
      throws IOException {
    // Four input lines: a good items record, an items record without an id, a record for the
    // stream "other", and a STATE message.
    Application.setIn(new ByteArrayInputStream(String.join("\n",
        "{\"type\":\"RECORD\",\"stream\":\"items\",\"record\":{\"id\":\"7\"}}",
        "{\"type\":\"RECORD\",\"stream\":\"items\",\"record\":{}}",
        "{\"type\":\"RECORD\",\"stream\":\"other\",\"record\":{\"id\":\"8\"}}",
        "{\"type\":\"STATE\",\"value\":{\"items\":1}}").getBytes(UTF_8)));
    final String config = config("secret", null);
    final int from = output.getOut().length();
    final Exception error = assertThrows(RuntimeException.class,
        () -> Application.main(new String[] {"--script", "target", "--config", config}));
    // The id-less record throws inside its executor task, and that failure surfaces from main as
    // the root cause.
    assertTrue(ExceptionUtils.getRootCause(error).getMessage().contains("[\"id\"] not found"));
    final List<JSONObject> echoed = output.getOut().substring(from).lines().map(JSONObject::new).toList();
    // Only id 7 is stored and beforeEnd still ran once; stdout holds just one line, the STATE
    // value echoed as {"items":1}.
    assertEquals(List.of("7"), ItemsTargetStream.ids);
    assertEquals(1, ItemsTargetStream.beforeEndCalls);
    assertEquals(1, echoed.size());
    assertEquals(1, echoed.get(0).getInt("items"));
  }
}
