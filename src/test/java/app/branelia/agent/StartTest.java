/*
 * Each test builds its own Harness in a fresh folder and closes it with try-with-resources, so
 * starts are independent of each other.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts that end unpaired, observe-only, or stopped (J1, J2 refused, J3, J5 refused credential, J10, J12 bad key). */
class StartTest {

  @TempDir Path dir;

  private static long count(String text, String part) {
    return text.lines().filter(l -> l.contains(part)).count();
  }

  @Test
  void firstStartWritesTheConfigWarnsOnceAndSchedulesNothing() throws Exception {
    try (Harness h = new Harness(dir, "", null)) {
      YamlConfiguration config = h.config();
      for (String key : new String[] {"endpoint", "claim-token", "agent-token", "action-public-key", "redact-player-names"}) {
        assertTrue(config.contains(key), key);
      }
      // Many ticks still yield one warning and nothing received, so an unpaired start schedules no
      // repeating work.
      for (int i = 0; i < 1300; i++) h.server.getScheduler().tick();
      // Shut down first so that any shutdown lines count in the checks below.
      h.server.shutdown();
      assertEquals(1, count(h.log(), "BraneLia is not paired. Set claim-token in plugins/BraneLiaAgent/config.yml"));
      // The unpaired warning is the only line the plug-in logs at all.
      assertEquals(1, count(h.log(), "[BraneLiaAgent]"), h.log());
      assertTrue(h.ingest.received.isEmpty());
    }
  }

  @Test
  void aWrongClaimTokenLeavesTheServerUnpaired() throws Exception {
    try (Harness h = new Harness(dir, "", "endpoint: %s\nclaim-token: wrong\n")) {
      // The IngestServer accepts only claim-1, so "wrong" is answered with 403 and no agent token
      // is saved.
      assertTrue(h.log().contains("BraneLia pairing failed: Pairing failed (HTTP 403)"), h.log());
      assertTrue(h.log().contains("BraneLia is not paired"));
      assertEquals("", h.config().getString("agent-token", ""));
    }
  }

  @Test
  void aRefusedCredentialIsReportedAndABadKeyLeavesTheAgentObserveOnly() throws Exception {
    // An agent token the backend does not know is refused later, at delivery; a key that does not
    // parse stops only the executor.
    try (Harness h = new Harness(dir, "", "endpoint: %s\nagent-token: unknown\naction-public-key: not-a-key\n")) {
      assertTrue(h.log().contains("BraneLia action executor failed to init"), h.log());
      assertTrue(h.log().contains("BraneLia agent active (observe-only)"));
      // The 401 warning comes from a delivery attempt, so ticks must run before it appears.
      h.await("the credential warning", () -> h.log().contains("rejected this server's credential (HTTP 401)"));
    }
  }

  @Test
  void shutdownSendsALastItem() throws Exception {
    try (Harness h = new Harness(dir, "", Harness.PAIRED)) {
      h.item("hello");
      h.server.shutdown();
      // The shutdown item must still be delivered after the server has stopped.
      h.item("shutdown");
    }
  }
}
