/*
 * Drives signed actions end to end through one Harness shared by every test: the IngestServer
 * sends an action line, the plug-in verifies and runs it, and act() waits for the action_result
 * whose actionId matches. The server pairs at start with the whitelist on, and start() unpauses
 * the executor, so tests rely on it staying unpaused between them. Because the log and the
 * received items are shared, assertions match on action ids or on specific text rather than on
 * counts of everything.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Signed actions on a paired, whitelisted server (J12 to J18), with ActionExecutor's guards. */
class ActionTest {

  /**
   * The outer object is left open so a test can append fields such as signature, expires_at or id
   * before closing it with "}"; for example RESTART + ",\"id\":900}" is a restart with id 900.
   */
  private static final String RESTART = "{\"class\":\"restart_request\",\"payload\":{\"reason\":\"weekly\"}";

  /**
   * Static, so bukkit.yml, world/ and any backups written by one test stay in place for the tests
   * that run after it.
   */
  @TempDir static Path dir;
  static Harness h;

  @BeforeAll
  static void start() throws Exception {
    // white-list=true gives the exemption test a whitelist refusal to lift, and PAIRED carries the
    // claim token that the IngestServer accepts.
    h = new Harness(dir, "white-list=true\n", Harness.PAIRED);
    // Waiting for hello makes sure pairing has finished before any action is sent.
    h.item("hello");
    h.ingest.send("{\"class\":\"set_paused\",\"payload\":{\"paused\":false}}");
  }

  @AfterAll
  static void stop() { h.close(); }

  private static String status(JsonObject result) { return result.get("status").getAsString(); }

  private static String detail(JsonObject result) { return result.get("detail").getAsString(); }

  /**
   * The path and diff are spliced into the JSON text as they are, so a diff must already have its
   * newlines escaped as \\n.
   */
  private static String edit(String path, String diff) {
    return "{\"class\":\"config_edit\",\"payload\":{\"path\":\"" + path + "\",\"diff\":\"" + diff + "\"}}";
  }

  @Test
  void theExecutorStartsPausedAndSetPausedTogglesIt() throws Exception {
    // Only the log can show the starting state, because start() has already unpaused the executor.
    assertTrue(h.log().contains("action executor loaded, paused until armed from the dashboard"));
    h.ingest.send("{\"class\":\"set_paused\",\"payload\":{\"paused\":true}}");
    // A paused executor still answers, with a detail saying why nothing ran.
    assertEquals("actions are paused on this server", detail(h.act(RESTART + "}")));
    h.ingest.send("{\"class\":\"set_paused\",\"payload\":{\"paused\":false}}");
    // Re-arming puts back the unpaused state that the other tests depend on.
    assertEquals("executed", status(h.act(RESTART + "}")));
  }

  @Test
  void anAllowedCommandRunsOnTheServerThreadAndADeniedOneIsRejected() throws Exception {
    JsonObject ran = h.act("{\"class\":\"command_run\",\"payload\":{\"command\":\"say from the dashboard\"}}");
    assertEquals("executed", status(ran));
    // The thread is named main because await() ticks the scheduler on the test's own thread, so
    // this shows the command ran inside a tick rather than on the socket's thread.
    assertTrue(h.log().contains("[main/INFO]: [Server] from the dashboard"), h.log());
    // The detail names plain "op", so the leading slash, the namespace prefix and the upper case
    // are all removed before the command is checked against the deny list.
    JsonObject denied = h.act("{\"class\":\"command_run\",\"payload\":{\"command\":\"/Minecraft:OP Steve\"}}");
    assertEquals("rejected", status(denied));
    assertEquals("command \"op\" is permanently denied", detail(denied));
  }

  @Test
  void aDeniedTokenAnywhereInTheCommandRejectsIt() throws Exception {
    // The command name "say" is allowed; the refusal comes from a word in the arguments, and it
    // has its own detail.
    JsonObject denied = h.act("{\"class\":\"command_run\",\"payload\":{\"command\":\"say the rcon password\"}}");
    assertEquals("command contains denied token", detail(denied));
  }

  @Test
  void configEditPatchesWithABackupAndRestoreBringsTheFileBack() throws Exception {
    Path file = dir.resolve("bukkit.yml");
    Files.writeString(file, "a: 1\nb: 2\nc: 3\n");
    JsonObject result = h.act(edit("bukkit.yml", "@@ -1,2 +1,2 @@\\n a: 1\\n-b: 2\\n+b: 3\\n"));
    assertEquals("executed", status(result));
    assertEquals("a: 1\nb: 3\nc: 3\n", Files.readString(file));
    // The backup path comes in a separate item that carries the same actionId, not in the result,
    // and it is relative to the server folder.
    String backup = h.item("the backup note", i -> i.has("backupPath") && i.get("actionId").equals(result.get("actionId")))
        .get("backupPath").getAsString();
    assertEquals("a: 1\nb: 2\nc: 3\n", Files.readString(dir.resolve(backup)));
    // restore_backup is sent without a diff, and the detail names the backup that was put back.
    JsonObject restored = h.act("{\"class\":\"config_edit\",\"payload\":{\"path\":\"bukkit.yml\",\"restore_backup\":true}}");
    assertEquals("restored backup " + backup, detail(restored));
    assertEquals("a: 1\nb: 2\nc: 3\n", Files.readString(file));
  }

  @Test
  void configEditRefusesEscapingOrProtectedPathsAndADiffThatDoesNotMatch() throws Exception {
    // The mixed case and the world/ prefix check that protection ignores both case and directory;
    // whitelist.json passes the path checks and reaches the diff step.
    String[] files = {"OPS.JSON", "world/Banned-IPs.json", "whitelist.json"};
    Files.createDirectories(dir.resolve("world"));
    for (String name : files) Files.writeString(dir.resolve(name), "[]\n");
    String diff = "@@ -1 +1 @@\\n-[]\\n+[1]\\n";
    // All six are sent before any result is awaited; each result is then picked out by its own id.
    JsonObject[] sent = {h.ingest.send(edit("OPS.JSON", diff)), h.ingest.send(edit("world/Banned-IPs.json", diff)),
        h.ingest.send(edit("/etc/hosts", diff)), h.ingest.send(edit("../whitelist.json", diff)),
        h.ingest.send(edit("whitelist.json", "@@ -1 +1 @@\\n-{}\\n+[1]\\n")), h.ingest.send(edit("./server.properties", diff))};
    assertEquals("path targets a protected file", detail(h.result(sent[0])));
    assertEquals("path targets a protected file", detail(h.result(sent[1])));
    assertEquals("path must be relative with no traversal", detail(h.result(sent[2])));
    assertEquals("path must be relative with no traversal", detail(h.result(sent[3])));
    // The leading ./ is normalised away, so this counts as the protected server.properties rather
    // than as traversal.
    assertEquals("path targets a protected file", detail(h.result(sent[5])));
    // The whitelist diff expects "{}" where the file holds "[]", so the patch fails instead of
    // being refused.
    JsonObject mismatch = h.result(sent[4]);
    assertEquals("failed", status(mismatch));
    assertTrue(detail(mismatch).startsWith("Exception: diff did not apply"), detail(mismatch));
    // No target changed, whether the edit was refused or failed.
    for (String name : files) assertEquals("[]\n", Files.readString(dir.resolve(name)), name);
    try (var names = Files.list(dir)) {
      // A failed patch leaves no backup behind; backups are named after the file plus
      // ".branelia-bak-".
      assertFalse(names.anyMatch(f -> f.getFileName().toString().startsWith("whitelist.json.branelia-bak-")));
    }
  }

  @Test
  void pluginToggleSwitchesAnotherPluginButNeverTheAgent() throws Exception {
    // Other is the second plug-in that Harness packs into plugins/.
    Plugin other = Bukkit.getPluginManager().getPlugin("Other");
    String toggle = "{\"class\":\"plugin_toggle\",\"payload\":{\"plugin\":\"%s\",\"enable\":%s}}";
    assertEquals("disabled Other", detail(h.act(String.format(toggle, "Other", false))));
    assertFalse(other.isEnabled());
    assertEquals("enabled Other", detail(h.act(String.format(toggle, "Other", true))));
    assertTrue(other.isEnabled());
    assertEquals("plugin not found: Nope", detail(h.act(String.format(toggle, "Nope", true))));
    // The agent refuses to disable itself and stays enabled.
    JsonObject self = h.act(String.format(toggle, "BraneLiaAgent", false));
    assertEquals("rejected", status(self));
    assertTrue(Bukkit.getPluginManager().getPlugin("BraneLiaAgent").isEnabled());
  }

  @Test
  void aRestartRequestIsLoggedButNoStopIsIssued() throws Exception {
    assertEquals("executed", status(h.act(RESTART + "}")));
    assertTrue(h.log().contains("/WARN]: [BraneLiaAgent] BraneLia restart requested: weekly"));
    // Any restart sent by any test appears in the shared log, so this also shows that none of them
    // stopped the server.
    assertFalse(h.log().contains("Stopping server"));
  }

  @Test
  void anExemptPlayerPassesTheWhitelistAndOthersStillDoNot() throws Exception {
    // offlineUuid derives the UUID an offline-mode server gives a name, so it matches the one that
    // joins as Probe.
    h.ingest.send("{\"class\":\"synth_exempt\",\"payload\":{\"uuids\":[\"" + Harness.offlineUuid("Probe") + "\"]}}");
    // The exemption is applied when the payload arrives, so the test polls the log line that
    // apply() writes.
    h.await("the exemption", () -> h.log().contains("1 player(s) exempt"));
    h.console("join Probe");
    h.console("join Steve");
    // Steve is still refused by the whitelist, so Probe is the only player online.
    assertEquals(List.of("Probe"), Bukkit.getOnlinePlayers().stream().map(p -> p.getName()).toList());
  }

  @Test
  void oneActionDeliveredOnTwoThreadsAtOnceRunsOnce() throws Exception {
    // id 901 is used by no other test, and the envelope expires one minute after it is built.
    JsonObject envelope = JsonParser.parseString("{\"server_id\":\"s\",\"id\":901,\"class\":\"command_run\",\"expires_at\":"
        + (System.currentTimeMillis() + 60_000) + ",\"payload\":{\"command\":\"say only once\"}}").getAsJsonObject();
    // Signed with ActionVerifierTest's key, which this separate executor trusts in place of the
    // paired one.
    String signature = ActionVerifierTest.sign(envelope);
    try (Transport transport = new Transport(Logger.getLogger("test"), "http://localhost:" + h.port, "none")) {
      ActionExecutor executor = new ActionExecutor(
          (BraneLiaAgent) Bukkit.getPluginManager().getPlugin("BraneLiaAgent"), ActionVerifierTest.verifier(), dir, transport);
      // A new executor starts paused, like the plug-in's own.
      executor.setPaused(false);
      List<Thread> threads = List.of(new Thread(() -> executor.handle(envelope, signature)),
          new Thread(() -> executor.handle(envelope, signature)));
      threads.forEach(Thread::start);
      // No tick runs until both are parked: waiting for the server thread, or for the other one.
      while (threads.stream().anyMatch(t -> t.getState() == Thread.State.RUNNABLE)) Thread.sleep(5);
      // await() ticks the server so the queued command can run and both handle() calls can return.
      h.await("both deliveries", () -> threads.stream().noneMatch(Thread::isAlive));
    }
    // With limit -1 a trailing empty piece is kept, so pieces minus one is the number of matches;
    // one "[Server] only once" gives two pieces, so one run.
    assertEquals(1, h.log().split("\\[Server\\] only once", -1).length - 1, h.log());
  }

  @Test
  void badExpiredUnknownRepeatedAndIdlessActionsAreNotRun() throws Exception {
    assertEquals("signature verification failed", detail(h.act(RESTART + ",\"signature\":\"AAAA\"}")));
    // An expires_at of 1 ms after the epoch has long passed.
    assertEquals("action expired", detail(h.act(RESTART + ",\"expires_at\":1}")));
    assertEquals("unknown action class", detail(h.act("{\"class\":\"wipe_world\",\"payload\":{}}")));
    // The number of result items so far, so the next sends can be shown to add exactly two.
    long results = h.ingest.received.stream().filter(i -> i.has("actionId")).count();
    // The first delivery of id 900 runs and yields one result.
    assertEquals("executed", status(h.act(RESTART + ",\"id\":900}")));
    // The same id again, and then a null id, are sent without waiting for results.
    h.ingest.send(RESTART + ",\"id\":900}");
    h.ingest.send(RESTART + ",\"id\":null}");
    // Serves as a marker: once its result is in, the total rises by two (this one and id 900), so
    // the repeated and the id-less sends produced no result.
    h.act(RESTART + "}");
    assertEquals(results + 2, h.ingest.received.stream().filter(i -> i.has("actionId")).count());
  }
}
