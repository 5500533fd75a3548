/*
 * Checks how Collectors.topologyItem derives proxyType from spigot.yml and config/paper-global.yml
 * in the folder of a fresh StandInServer. Each step rewrites the files and calls it again, so the
 * item reflects the files at the time of the call.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CollectorsTest {

  @TempDir Path dir;

  private static String proxyType() { return Collectors.topologyItem().get("proxyType").getAsString(); }

  @Test
  void proxyTypeComesFromThePaperAndSpigotConfigs() throws Exception {
    // Built only for its effect of pointing the server at dir; with no config files yet, the proxy
    // type is "none".
    new StandInServer(dir.toFile());
    assertEquals("none", proxyType());
    Path paper = Files.createDirectories(dir.resolve("config")).resolve("paper-global.yml");
    Files.writeString(dir.resolve("spigot.yml"), "settings:\n  bungeecord: true\n");
    // The first of Paper's two keys that is present decides, and Velocity wins over BungeeCord.
    Files.writeString(paper, "proxies:\n  velocity:\n    enabled: false\nsettings:\n  velocity-support:\n    enabled: true\n");
    // Paper's proxies.velocity.enabled is present and false, so it decides and velocity-support is
    // ignored; the BungeeCord flag in spigot.yml then gives "bungeecord".
    assertEquals("bungeecord", proxyType());
    Files.writeString(paper, "settings:\n  velocity-support:\n    enabled: true\n");
    // With only velocity-support present and true, Velocity wins even though BungeeCord is still
    // on.
    assertEquals("velocity", proxyType());
    // An unreadable config leaves the proxy type unknown rather than "none".
    Files.writeString(dir.resolve("spigot.yml"), "settings: [\n");
    Files.writeString(paper, "proxies: {}\n");
    // spigot.yml no longer parses and Paper names no proxy, so the field is left out.
    assertFalse(Collectors.topologyItem().has("proxyType"));
  }
}
