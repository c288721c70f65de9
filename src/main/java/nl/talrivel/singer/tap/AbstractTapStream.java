/*
 * Provides shared behaviour for tap streams that read a REST source. printSchema writes a SCHEMA
 * message built from a classpath schema file. record fetches a list of ids, then fetches each id's
 * detail and writes it as a RECORD message. It uses the batch state store to skip ids that already
 * succeeded and to mark each attempt as passed or failed. A per-instance counter limits how many
 * records are written; when the limit stops the loop, limitReached is set so Tap can report it.
 */
package nl.talrivel.singer.tap;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kong.unirest.GetRequest;
import kong.unirest.HttpResponse;
import kong.unirest.JsonNode;
import kong.unirest.Unirest;
import kong.unirest.UnirestParsingException;

import nl.talrivel.singer.Application;
import nl.talrivel.singer.Config;
import nl.talrivel.singer.target.batch.state.BatchState;
import nl.talrivel.singer.target.batch.state.ICurrentBatchState;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTapStream implements ITapStream {

  /**
   * Counts only entries actually printed. The counter is never reset, so it adds up across record
   * calls on the same instance.
   */
  private int numberOfRecordedEntries = 0;

  private Boolean limitReached = false;

  @Override
  public Integer getNumberOfRecordedEntries() {
    return numberOfRecordedEntries;
  }

  public void setNumberOfRecordedEntries(final int numberOfRecordedEntries) {
    this.numberOfRecordedEntries = numberOfRecordedEntries;
  }

  /**
   * Prints the SCHEMA message of a stream.
   *
   * @param out printstream
   * @param stream name of stream
   * @param primaryKey primary key of stream
   */
  protected void printSchema(final PrintStream out, final String stream, final String primaryKey) {
    try {
      final JSONObject record = new JSONObject();
      record.put("type", "SCHEMA");
      record.put("stream", stream);
      final JSONArray primaryKeys = new JSONArray();
      primaryKeys.put(primaryKey);
      record.put("key_properties", primaryKeys);

      final String schemaAsString;
      // The schema comes from the resource "/<stream>.json.schema", which must exist on the
      // classpath.
      try (InputStream schemaAsStream = Tap.class.getResourceAsStream("/" + stream + ".json.schema")) {
        schemaAsString = IOUtils.toString(schemaAsStream, StandardCharsets.UTF_8.name());
      }
      final JSONObject schema = new JSONObject(schemaAsString);
      record.put("schema", schema);
      out.println(record);
    } catch (final IOException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  /**
   * Throws when the response is not successful.
   *
   * @param httpResponse response
   */
  protected void throwExceptionOnHttpError(final HttpResponse<JsonNode> httpResponse) {
    // isSuccess covers the 2xx statuses.
    if (!httpResponse.isSuccess()) {
      String rawBody = "";
      // The raw body is only available when JSON parsing failed; otherwise the message shows an
      // empty body.
      final UnirestParsingException unirestParsingException = httpResponse.getParsingError().orElse(null);
      if (unirestParsingException != null) {
        rawBody = unirestParsingException.getOriginalBody();
      }

      throw new RuntimeException("Received http status " + httpResponse.getStatus() + ", with body: " + rawBody
          + ", and status text: " + httpResponse.getStatusText());
    }
  }

  /**
   * Subclasses can override this limit.
   */
  @Override
  public Integer getMaxRows() {
    return 100;
  }

  /**
   * Prints a RECORD message for every id that is not yet successfully processed.
   *
   * @param out printStream
   * @param currentBatchState tracks which ids are processed
   * @param config connection settings
   * @param state changedSince filter
   * @param path to get
   * @param key to retrieve inside a jsonarray object
   * @param stream name of stream
   */
  public void record(final PrintStream out, final ICurrentBatchState currentBatchState, final Config config,
      final State state, final String path, final String key,
      final String stream) {
    String url = config.getBaseUrl() + path;
    // The ChangedSince value is the LocalDateTime's ISO text, with no zone.
    if (state.getChangedSince() != null) {
      url += "?ChangedSince=" + state.getChangedSince();
    }
    final GetRequest getRequest = Unirest
        .get(url);
    getRequest.basicAuth(config.getUsername(), config.getPassword());
    final HttpResponse<JsonNode> httpResponse = getRequest.asJson();
    throwExceptionOnHttpError(httpResponse);
    final JsonNode body = httpResponse.getBody();
    final kong.unirest.json.JSONArray array = body.getArray();
    // optString gives an empty string when an element lacks the key. Such an element becomes batch
    // id "stream_" and is fetched from path + "/".
    final List<String> ids = IntStream.range(0, array.length())
        .mapToObj(i -> array.getJSONObject(i).optString(key))
        .collect(Collectors.toList());

    for (final String id : ids) {
      final String batchId = getBatchId(stream, id);
      final BatchState currentBatch = currentBatchState.getBatchState(batchId);
      // Only ids recorded without failure are skipped. Ids with no entry or a failed entry are
      // tried again, and skips do not count toward the limit.
      if (currentBatch != null && !currentBatch.isFailed()) {
        Application.log(
            "Skipping id: " + batchId + ", since it is already successfully processed according CurrentBatchState");
      } else {
        // For example, with getMaxRows at 100 and 100 entries printed, the next id that is not
        // skipped sets limitReached and ends the loop. Ids already skipped in this pass are
        // unaffected.
        if (getNumberOfRecordedEntries() < getMaxRows()) {
          try {
            recordEntry(out, config, id, path, stream);
            // If writing the success state throws, the catch block stores the id as failed
            // instead.
            writeCurrentBatchState(currentBatchState, batchId, false);
            Application.log("Processed " + getNumberOfRecordedEntries() + ", id: " + batchId);
          } catch (final Exception e) {
            Application.logError("Error processing " + batchId + ": " + "Exception "
                + StringUtils.left(e.getMessage(), 100));
            Application.logException(e);
            writeCurrentBatchState(currentBatchState, batchId, true);
          }
        } else {
          setLimitReached(true);
          Application.log(String.format("Stopping batch because max rows limit (%s) is reached.", getMaxRows()));
          break;
        }
      }
    }
  }

  private String getBatchId(final String stream, final String id) {
    return String.format("%s_%s", stream, id);
  }

  private void recordEntry(final PrintStream out, final Config config, final String id, final String path,
      final String stream) {
    // The detail URL is the list path plus "/" and the id.
    final GetRequest getRequest = Unirest.get(config.getBaseUrl() + path + "/" + id);
    getRequest.basicAuth(config.getUsername(), config.getPassword());
    final HttpResponse<JsonNode> httpResponse = getRequest.asJson();
    throwExceptionOnHttpError(httpResponse);
    final JSONObject record = new JSONObject();
    record.put("type", "RECORD");
    record.put("stream", stream);
    record.put("time_extracted", Instant.now());
    final JsonNode body = httpResponse.getBody();
    // Copies the response object into an org.json object through its text form so it can be nested
    // in the message.
    record.put("record", new JSONObject(body.getObject().toString()));
    out.println(record);
    // Incremented only after the record is printed, so a failed fetch leaves the count unchanged.
    setNumberOfRecordedEntries(getNumberOfRecordedEntries() + 1);
  }

  private void writeCurrentBatchState(final ICurrentBatchState currentBatchState, final String id,
      final boolean failed) {
    final BatchState batchState = new BatchState();
    batchState.setFailed(failed);
    batchState.setKey(id);
    currentBatchState.writeCurrentBatchState(batchState);
  }

  @Override
  public Boolean isLimitReached() {
    return limitReached;
  }

  public void setLimitReached(final Boolean limitReached) {
    this.limitReached = limitReached;
  }
}
