/*
 * Buffers serialized JSON items in a byte-capped queue and sends them in batches of up to 200 from
 * a single daemon thread every three seconds, trying the WebSocket first and HTTP POST only when
 * that fails. The same WebSocket carries inbound action frames to the handler set by
 * setActionHandler. The queue and its byte count are guarded by the instance monitor, flushes by
 * flushLock, and the socket lives in an AtomicReference that listener callbacks clear. Close must
 * be the last call, since it flushes once and then stops the thread.
 */
package app.branelia.agent;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

/**
 * Outbound transport: buffers serialized items and flushes to the ingest
 * endpoint every few seconds. Prefers a persistent WebSocket; falls back to
 * HTTPS POST /ingest/v1/batch on any WebSocket failure. Periodic flushes run
 * on this executor thread; other callers mostly just enqueue.
 */
public final class Transport implements AutoCloseable {

  @Override
  public void close() {
    // The monitor is reentrant, so flushSafely takes flushLock again here without blocking;
    // holding it first makes this flush wait for any scheduled one in progress.
    synchronized (flushLock) {
      consecutiveFailures = 0; // so the backoff cannot skip the last shot
      flushSafely(); // last shot at anything buffered
    }
    // Set only after the final flush, since flush returns at once when closed is true.
    closed = true;
    var ws = socket.getAndSet(null);
    if (ws != null) {
      // Waits up to three seconds for the close handshake and aborts the socket if it fails or
      // times out.
      try { ws.sendClose(WebSocket.NORMAL_CLOSURE, "shutdown").get(3, TimeUnit.SECONDS); } catch (Exception ignored) { ws.abort(); }
    }
    executor.shutdown();
  }

  private static final long MAX_BUFFER_BYTES = 5L * 1024 * 1024; // drop OLDEST past 5MB
  private static final int FLUSH_INTERVAL_SECONDS = 3;
  private static final int MAX_ITEMS_PER_FLUSH = 200;

  private final Gson gson = new Gson();
  private final Logger log;
  private final String baseUrl;     // no trailing slash
  private final String agentToken;
  private final HttpClient http;
  private final ScheduledExecutorService executor =
      Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "BraneLia-Transport");
        t.setDaemon(true);
        return t;
      });

  private final ArrayDeque<String> queue = new ArrayDeque<>(); // JSON item strings
  /**
   * Sum of the UTF-8 byte lengths of every string in queue, kept in step by enqueue and flush
   * under the instance monitor.
   */
  private long queuedBytes = 0;
  private final AtomicReference<WebSocket> socket = new AtomicReference<>();
  private int consecutiveFailures = 0;
  // One flush at a time: two that overlap would send the same batch and each remove it.
  private final Object flushLock = new Object();
  private volatile boolean closed = false;
  private volatile java.util.function.BiConsumer<JsonObject, String> actionHandler;

  /**
   * One-time claim-token -> agent-token exchange (POST /ingest/v1/pair). Returns
   * the permanent agent token and, if the backend sent one, the action
   * verifying key.
   */
  public static record PairResult(String agentToken, String actionPublicKey) {}

  /**
   * A missing agentToken in the reply makes get return null and the call throw, which the caller
   * treats like any other pairing failure.
   */
  public static PairResult pair(String baseUrl, String claimToken) throws Exception {
    HttpClient client = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10)).build();
    JsonObject body = new JsonObject();
    body.addProperty("claimToken", claimToken);
    HttpRequest req = HttpRequest.newBuilder()
        .uri(URI.create(baseUrl.replaceAll("/+$", "") + "/ingest/v1/pair"))
        .timeout(Duration.ofSeconds(15))
        .header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        .build();
    HttpResponse<String> res = client.send(req, HttpResponse.BodyHandlers.ofString());
    if (res.statusCode() != 200) {
      throw new IllegalStateException("Pairing failed (HTTP " + res.statusCode() + "): " + res.body());
    }
    JsonObject json = new Gson().fromJson(res.body(), JsonObject.class);
    String pubKey = json.has("actionPublicKey") && !json.get("actionPublicKey").isJsonNull()
        ? json.get("actionPublicKey").getAsString() : null;
    return new PairResult(json.get("agentToken").getAsString(), pubKey);
  }

  public Transport(Logger log, String baseUrl, String agentToken) {
    this.log = log;
    this.baseUrl = baseUrl.replaceAll("/+$", "");
    this.agentToken = agentToken;
    this.http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
        .connectTimeout(Duration.ofSeconds(10)).build();
    // Fixed delay rather than fixed rate, so a flush stalled on network timeouts pushes the next
    // one back instead of stacking extra runs.
    executor.scheduleWithFixedDelay(this::flushSafely,
        FLUSH_INTERVAL_SECONDS, FLUSH_INTERVAL_SECONDS, TimeUnit.SECONDS);
  }

  public void setActionHandler(java.util.function.BiConsumer<JsonObject, String> handler) {
    this.actionHandler = handler;
  }

  /** Backend -> agent frames: {type:"action", envelope:{...}, signature:"<b64>"}. */
  private void dispatchInbound(String msg) {
    java.util.function.BiConsumer<JsonObject, String> handler = this.actionHandler;
    if (handler == null) return;
    try {
      JsonObject obj = new Gson().fromJson(msg, JsonObject.class);
      if (obj == null || !obj.has("type")) return;
      if ("action".equals(obj.get("type").getAsString())) {
        // Pass the envelope and its signature to the action handler.
        JsonObject envelope = obj.getAsJsonObject("envelope");
        // A frame missing envelope or signature throws here and is dropped by the catch below, as
        // is any exception from the handler.
        String signature = obj.get("signature").getAsString();
        handler.accept(envelope, signature);
      }
    } catch (Exception ignored) {}
  }

  /** Enqueue a fully-built JSON item. Called from any thread. */
  public synchronized void enqueue(JsonObject item) {
    String json = gson.toJson(item);
    long size = json.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    // Evicts the oldest items until the new one fits; for example, with 4.9 MB queued a 0.2 MB
    // item pushes out old entries until the total is at most 5 MB.
    while (queuedBytes + size > MAX_BUFFER_BYTES && !queue.isEmpty()) {
      String dropped = queue.pollFirst();
      queuedBytes -= dropped.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
    }
    // An item whose own size exceeds the cap is not queued.
    if (size <= MAX_BUFFER_BYTES) {
      queue.addLast(json);
      queuedBytes += size;
    }
  }

  /** Makes an immediate attempt at delivering the buffer. */
  public void flushNow() { flushSafely(); }

  /**
   * flushLock serializes the scheduled flush, flushNow and close, so the same batch is never sent
   * twice concurrently.
   */
  private void flushSafely() {
    synchronized (flushLock) {
      try { flush(); } catch (Exception e) { log.fine("BraneLia flush error: " + e.getMessage()); }
    }
  }

  /**
   * Written only by the HTTP path, so it reflects the last HTTP attempt; the failure warning uses
   * it to spot 401 and 403.
   */
  private volatile int lastHttpStatus = 0;

  private void flush() {
    if (closed) return;
    // Randomized exponential backoff after repeated failures (odds capped at 1 in 60 per cycle).
    if (consecutiveFailures > 0) {
      // The chance to try is 1 in backoffCycles: after 1 failure 2, after 3 failures 8, and from 6
      // on min(64, 60) = 60, so about one attempt per three minutes at the three-second interval.
      long backoffCycles = Math.min(1L << Math.min(consecutiveFailures, 6), 60L);
      if (ThreadLocalRandom.current().nextLong(backoffCycles) != 0) return;
    }
    String payload;
    java.util.List<String> batch = new java.util.ArrayList<>();
    // The monitor is held only while building the batch, so enqueue callers never wait on network
    // I/O.
    synchronized (this) {
      if (queue.isEmpty()) return;
      JsonArray items = new JsonArray();
      int n = 0;
      // Takes at most the 200 oldest items.
      for (Iterator<String> it = queue.iterator(); it.hasNext() && n < MAX_ITEMS_PER_FLUSH; n++) {
        batch.add(it.next());
        items.add(gson.fromJson(batch.get(n), JsonObject.class));
      }
      JsonObject envelope = new JsonObject();
      envelope.add("items", items);
      payload = envelope.toString();
    }

    // HTTP is tried only when the WebSocket connect or send fails.
    boolean ok = sendOverWebSocket(payload) || sendOverHttp(payload);
    if (ok) {
      synchronized (this) {
        // Removes the batch's items from the head, skipping any that enqueue evicted meanwhile, so
        // newer unsent items stay.
        for (int i = 0; i < batch.size() && !queue.isEmpty(); i++) {
          // Compares references, which works because batch holds the very strings from the queue;
          // e.g. batch [a,b,c] with a evicted leaves b at the head, so i=0 is skipped and b and c
          // are removed.
          if (queue.peekFirst() != batch.get(i)) continue;
          String sent = queue.pollFirst();
          queuedBytes -= sent.getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        }
      }
      consecutiveFailures = 0;
    } else {
      consecutiveFailures++;
      if (consecutiveFailures == 1 || consecutiveFailures % 10 == 0) {
        if (lastHttpStatus == 401 || lastHttpStatus == 403) {
          log.warning("BraneLia: the backend rejected this server's credential (HTTP " + lastHttpStatus
              + "). If this server was removed and re-added in the dashboard, set a fresh claim-token in plugins/BraneLiaAgent/config.yml and restart.");
        } else {
          log.warning("BraneLia: cannot reach " + baseUrl + " (attempt " + consecutiveFailures + "), buffering");
        }
      }
    }
  }

  private boolean sendOverWebSocket(String payload) {
    try {
      WebSocket ws = socket.get();
      // Connects lazily when nothing is cached or the cached socket can no longer send.
      if (ws == null || ws.isOutputClosed()) {
        ws = connect();
        if (ws == null) return false;
      }
      ws.sendText(payload, true).get(15, TimeUnit.SECONDS);
      return true;
    } catch (Exception e) {
      // Drops and aborts the socket so the next flush reconnects rather than reusing a broken one.
      WebSocket ws = socket.getAndSet(null);
      if (ws != null) ws.abort();
      return false;
    }
  }

  private WebSocket connect() {
    try {
      String wsUrl = baseUrl.replaceFirst("^http", "ws") + "/ingest/v1/ws";
      WebSocket ws = http.newWebSocketBuilder()
          .header("Authorization", "Bearer " + agentToken)
          .connectTimeout(Duration.ofSeconds(10))
          .buildAsync(URI.create(wsUrl), new WebSocket.Listener() {
            private final StringBuilder buf = new StringBuilder();
            @Override public java.util.concurrent.CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
              buf.append(data);
              if (last) { String msg = buf.toString(); buf.setLength(0); dispatchInbound(msg); }
              // The listener receives further messages only after request is called, so skipping
              // this would stop inbound dispatch.
              webSocket.request(1);
              return null;
            }
            // Drop the cached socket.
            @Override public void onError(WebSocket webSocket, Throwable error) { socket.compareAndSet(webSocket, null); }
            // compareAndSet clears the cache only if it still holds this socket, so a stale
            // socket's callback cannot drop a newer connection.
            @Override public java.util.concurrent.CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) { socket.compareAndSet(webSocket, null); return null; }
          })
          .get(12, TimeUnit.SECONDS);
      socket.set(ws);
      return ws;
    } catch (Exception e) {
      return null;
    }
  }

  private boolean sendOverHttp(String payload) {
    try {
      HttpRequest req = HttpRequest.newBuilder()
          .uri(URI.create(baseUrl + "/ingest/v1/batch"))
          .timeout(Duration.ofSeconds(20))
          .header("Content-Type", "application/json")
          .header("Authorization", "Bearer " + agentToken)
          .POST(HttpRequest.BodyPublishers.ofString(payload))
          .build();
      HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString());
      lastHttpStatus = res.statusCode();
      return res.statusCode() >= 200 && res.statusCode() < 300;
    } catch (Exception e) {
      // Reset on a transport error so an earlier 401 or 403 is not reported for an unreachable
      // host.
      lastHttpStatus = 0;
      return false;
    }
  }
}
