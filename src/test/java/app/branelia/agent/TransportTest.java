/*
 * Recreates a flushNow call that overlaps a scheduled flush, against a local HttpServer whose
 * batch posts block until released. It checks that each item is posted exactly once and in order,
 * so an item in flight is never sent again by the overlapping flush.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class TransportTest {

  private static JsonObject item(String type) {
    JsonObject o = new JsonObject();
    o.addProperty("type", type);
    return o;
  }

  @Test
  void aFlushNowDuringTheScheduledFlushSendsEachItemOnce() throws Exception {
    // A backend with no WebSocket, whose batch posts all wait until released.
    List<String> bodies = new CopyOnWriteArrayList<>();
    CountDownLatch release = new CountDownLatch(1);
    HttpServer backend = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // A thread pool lets a second post be taken while the first is blocked.
    backend.setExecutor(Executors.newCachedThreadPool());
    backend.createContext("/ingest/v1/batch", x -> {
      bodies.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
      x.sendResponseHeaders(200, -1);
      x.close();
    });
    backend.start();
    try (Transport transport = new Transport(Logger.getLogger("test"), "http://localhost:" + backend.getAddress().getPort(), "t")) {
      transport.enqueue(item("first"));
      while (bodies.isEmpty()) Thread.sleep(5); // the scheduled flush, 3 s in, is sending
      Thread now = new Thread(transport::flushNow);
      now.start();
      while (bodies.size() < 2 && now.getState() != Thread.State.BLOCKED) Thread.sleep(5);
      // Enqueued after "first" has left, so it can only go out in a later batch.
      transport.enqueue(item("second"));
      release.countDown();
      now.join();
      // A final flush sends anything left; two bodies exactly means "first" was not posted again.
      transport.flushNow();
      assertEquals(List.of("{\"items\":[{\"type\":\"first\"}]}", "{\"items\":[{\"type\":\"second\"}]}"), bodies);
    } finally {
      // Stopping in finally frees the port even when the assertion fails.
      backend.stop(0);
    }
  }
}
