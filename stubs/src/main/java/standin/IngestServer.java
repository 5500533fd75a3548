// Stand-in for the dashboard's ingest server (not had here): pairs one agent with a claim token, prints
// every item the agent sends, and signs and sends the actions typed on its standard input.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.UnauthorizedResponse;
import io.javalin.websocket.WsContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class IngestServer {

  private static final String SERVER_ID = "server-1";

  private final String claimToken;
  private final KeyPair keys;
  private volatile String agentToken; // null until the claim token is used
  private final Set<WsContext> sockets = ConcurrentHashMap.newKeySet();
  private final AtomicLong nextId = new AtomicLong();
  /** Every item received, in order. */
  public final List<JsonObject> received = new CopyOnWriteArrayList<>();
  private Javalin app;

  public IngestServer(String claimToken) throws GeneralSecurityException {
    this.claimToken = claimToken;
    this.keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
  }

  /** Serves the three endpoints on the port (0: any free one) and answers the port taken. */
  public int start(int port) {
    app = Javalin.create()
        .post("/ingest/v1/pair", this::pair)
        .post("/ingest/v1/batch", ctx -> {
          authorize(ctx.header("Authorization"));
          take(ctx.body());
        })
        .wsBeforeUpgrade("/ingest/v1/ws", ctx -> authorize(ctx.header("Authorization")))
        .ws("/ingest/v1/ws", ws -> {
          ws.onConnect(sockets::add);
          ws.onMessage(ctx -> take(ctx.message()));
          ws.onClose(sockets::remove);
          ws.onError(sockets::remove);
        })
        .start(port);
    return app.port();
  }

  public void stop() { app.stop(); }

  private synchronized void pair(Context ctx) {
    JsonElement claim = JsonParser.parseString(ctx.body()).getAsJsonObject().get("claimToken");
    if (agentToken != null || claim == null || !claimToken.equals(claim.getAsString())) {
      ctx.status(403).result("claim token is wrong or already used");
      return;
    }
    agentToken = UUID.randomUUID().toString();
    // The plug-in takes the raw 32-byte key: the X.509 encoding without its 12-byte prefix.
    byte[] encoded = keys.getPublic().getEncoded();
    JsonObject answer = new JsonObject();
    answer.addProperty("agentToken", agentToken);
    answer.addProperty("actionPublicKey",
        Base64.getEncoder().encodeToString(Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length)));
    ctx.contentType("application/json").result(answer.toString());
  }

  private void authorize(String header) {
    if (agentToken == null || !("Bearer " + agentToken).equals(header)) throw new UnauthorizedResponse();
  }

  private void take(String batch) {
    for (JsonElement item : JsonParser.parseString(batch).getAsJsonObject().getAsJsonArray("items")) {
      System.out.println(item);
      received.add(item.getAsJsonObject());
    }
  }

  /**
   * Sends one action line, {"class": ..., "payload": {...}}, to every connected agent, with id,
   * expires_at and server_id filled and signed; an id, expires_at or signature on the line is used as
   * given. Answers the envelope sent.
   */
  public JsonObject send(String line) throws GeneralSecurityException {
    JsonObject action = JsonParser.parseString(line).getAsJsonObject();
    JsonObject envelope = new JsonObject();
    envelope.add("class", action.get("class"));
    envelope.add("payload", action.has("payload") ? action.get("payload") : new JsonObject());
    envelope.add("id", action.has("id") ? action.get("id") : new JsonPrimitive(nextId.incrementAndGet()));
    envelope.add("expires_at", action.has("expires_at") ? action.get("expires_at")
        : new JsonPrimitive(System.currentTimeMillis() + 60_000));
    envelope.addProperty("server_id", SERVER_ID);
    JsonObject frame = new JsonObject();
    frame.addProperty("type", "action");
    frame.add("envelope", envelope);
    frame.addProperty("signature", action.has("signature") ? action.get("signature").getAsString() : sign(envelope));
    sockets.forEach(ws -> ws.send(frame.toString()));
    System.err.println("action " + envelope.get("id") + " sent to " + sockets.size() + " agent(s)");
    return envelope;
  }

  /** Ed25519 over the envelope's JSON with keys sorted at every level and no whitespace. */
  private String sign(JsonObject envelope) throws GeneralSecurityException {
    Signature signature = Signature.getInstance("Ed25519");
    signature.initSign(keys.getPrivate());
    signature.update(sorted(envelope).toString().getBytes(StandardCharsets.UTF_8));
    return Base64.getEncoder().encodeToString(signature.sign());
  }

  private static JsonElement sorted(JsonElement element) {
    if (element.isJsonObject()) {
      JsonObject out = new JsonObject();
      new TreeMap<>(element.getAsJsonObject().asMap()).forEach((k, v) -> out.add(k, sorted(v)));
      return out;
    }
    if (element.isJsonArray()) {
      JsonArray out = new JsonArray();
      element.getAsJsonArray().forEach(v -> out.add(sorted(v)));
      return out;
    }
    return element;
  }

  /** Usage: IngestServer PORT CLAIM_TOKEN; each line on standard input is an action to send. */
  public static void main(String[] args) throws Exception {
    IngestServer ingest = new IngestServer(args[1]);
    ingest.start(Integer.parseInt(args[0]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      if (line.isBlank()) continue;
      try {
        ingest.send(line);
      } catch (Exception e) {
        System.err.println("not sent: " + e);
      }
    }
  }
}
