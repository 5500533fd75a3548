/*
 * Checks what a server paired at start sends, against one Harness shared by every test. Before the
 * server starts, setup leaves an old crash report, turns BungeeCord on in spigot.yml and sets
 * offline mode and port 25599, so the hello and topology items reflect them. The tests then append
 * to logs/latest.log or join players and wait for the matching forwarded items. The log, the
 * received items and the online players are all shared, so each assertion looks for its own text.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A server paired at start, and what it sends (J2, J4 to J9, J11), with the LogTailer's rules. */
class AgentTest {

  @TempDir static Path dir;
  static Harness h;

  @BeforeAll
  static void start() throws Exception {
    Files.createDirectories(dir.resolve("crash-reports"));
    // This report exists before the start, so the crash test can show that only reports written
    // later are sent.
    Files.writeString(dir.resolve("crash-reports/old.txt"), "old crash");
    Files.writeString(dir.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
    // Offline mode and the port come back in the topology item as onlineMode false and listenPort
    // 25599.
    h = new Harness(dir, "online-mode=false\nserver-port=25599\n", Harness.PAIRED);
    h.item("hello");
  }

  @AfterAll
  static void stop() { h.close(); }

  @Test
  void pairingSavesTheTokensAndEmptiesTheClaimToken() {
    YamlConfiguration config = h.config();
    assertFalse(config.getString("agent-token", "").isEmpty());
    assertFalse(config.getString("action-public-key", "").isEmpty());
    // A default of null means a missing key fails too; pairing must leave the claim token present
    // but empty.
    assertEquals("", config.getString("claim-token", null));
  }

  @Test
  void theFirstBatchStartsWithHelloThenTopology() {
    // Indexes 0 and 1 rely on received keeping arrival order and on nothing being sent before
    // hello.
    JsonObject hello = h.ingest.received.get(0);
    JsonObject topology = h.ingest.received.get(1);
    assertEquals("hello", hello.get("type").getAsString());
    assertEquals("1.21.4", hello.get("mcVersion").getAsString());
    for (String key : new String[] {"software", "javaVersion", "jvmFlags"}) assertTrue(hello.has(key), key);
    assertTrue(hello.get("plugins").toString().contains("\"name\":\"BraneLiaAgent\""));
    assertTrue(hello.get("configHashes").toString().contains("plugins/BraneLiaAgent/config.yml"));
    assertTrue(hello.get("commands").toString().contains("\"name\":\"probe\""));
    // Compared as a whole string, so field order and any extra field matter.
    assertEquals("{\"type\":\"topology\",\"onlineMode\":false,\"listenPort\":25599,\"proxyType\":\"bungeecord\"}",
        topology.toString());
  }

  @Test
  void itemsAreKeptWhileTheBackendIsDownAndSentOnceItIsBack() throws Exception {
    // With the ingest down, the appended warning fails to send; restarting on the same port lets
    // the kept item go out to the Transport's unchanged endpoint.
    h.ingest.stop();
    h.append(Harness.WARN + "written while the backend is down\n");
    h.await("a failed delivery", () -> h.log().contains("BraneLia: cannot reach"));
    h.ingest.start(h.port);
    h.forwarded("written while the backend is down");
  }

  @Test
  void warningsErrorsTheirStackTracesAndBootLinesAreForwarded() throws Exception {
    // Of these lines, the warning, the error, the trace line that follows it and the boot line
    // should be forwarded; the INFO line after the trace shows the trace has ended.
    h.append("[12:00:00] [Server thread/INFO]: routine line\n"
        + Harness.WARN + "disk almost full\n"
        + "[12:00:00] [Server thread/ERROR]: task failed\n"
        + "\tat app.Task.run(Task.java:1)\n"
        + "[12:00:00] [Server thread/INFO]: after the trace\n"
        + "Starting minecraft server version 1.21.4\n");
    // Waiting for the last line means the lines before it have already been read.
    List<String> lines = h.forwarded("Starting minecraft server");
    assertTrue(lines.contains(Harness.WARN + "disk almost full"));
    assertTrue(lines.contains("[12:00:00] [Server thread/ERROR]: task failed"));
    assertTrue(lines.contains("\tat app.Task.run(Task.java:1)"));
    assertFalse(lines.stream().anyMatch(l -> l.contains("routine line") || l.contains("after the trace")));
  }

  @Test
  void aLineSplitAcrossPollsIsForwardedWholeAndATruncatedLogIsReadFromItsStart() throws Exception {
    // The second warning has no newline yet, so it must be held back until the rest arrives.
    h.append(Harness.WARN + "first line\n" + Harness.WARN + "split ");
    h.forwarded("first line");
    h.append("line\n");
    assertTrue(h.forwarded("split").contains(Harness.WARN + "split line"));
    // Emptying the file puts it below the tailer's offset, and the next line must still be read
    // from the start.
    Files.write(dir.resolve("logs/latest.log"), new byte[0]);
    h.append(Harness.WARN + "new log\n");
    h.forwarded("new log");
  }

  @Test
  void onlyCrashReportsWrittenWhileRunningAreSent() throws Exception {
    Files.writeString(dir.resolve("crash-reports/new.txt"), "new crash");
    assertEquals("new crash", h.item("crash").get("content").getAsString());
    assertFalse(h.ingest.received.toString().contains("old crash"));
  }

  @Test
  void metricsComeEveryMinuteOfTicks() throws Exception {
    // The harness ticks faster than real time, so the minute is one of ticks, not of wall-clock
    // time.
    JsonObject metrics = h.item("metrics");
    double tps = metrics.get("tps").getAsDouble();
    assertTrue(tps > 0 && tps <= 20, metrics.toString());
    for (String key : new String[] {"players", "heapUsedMb", "heapMaxMb"}) assertTrue(metrics.has(key), key);
    assertFalse(metrics.has("mspt"));
  }

  @Test
  void inventoryComesEverySixHoursOfTicks() throws Exception {
    // At 20 ticks a second, 432,000 ticks make six hours.
    for (int i = 0; i < 432_000; i++) h.server.getScheduler().tick();
    JsonObject inventory = h.item("inventory");
    // Other is the plug-in Harness packs with version 2.0.
    assertTrue(inventory.get("plugins").toString().contains("\"name\":\"Other\",\"version\":\"2.0\",\"enabled\":true"));
    assertTrue(inventory.get("configHashes").toString().contains("plugins/BraneLiaAgent/config.yml"));
    assertTrue(inventory.get("commands").toString().contains("\"name\":\"probe\""));
  }

  @Test
  void onlinePlayerNamesAreMaskedInForwardedLines() throws Exception {
    // config.yml here holds only endpoint and claim-token, so masking shows that
    // redact-player-names is on by default.
    h.console("join Steve");
    h.append(Harness.WARN + "Steve moved too quickly\n");
    assertTrue(h.forwarded("moved too quickly").contains(Harness.WARN + "[player] moved too quickly"));
  }
}
