/*
 * Calls Exemptions.onLogin directly on login events built with a chosen result, then reads back
 * the result it leaves. Harness is used only so the plug-in is loaded for the constructor; a null
 * config means no config.yml is written.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerLoginEvent.Result;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class ExemptionsTest {

  @TempDir Path dir;

  private static Result login(Exemptions exemptions, String name, Result result) {
    // The offline UUID of the name, so "Probe" matches the UUID in the exempt list.
    PlayerLoginEvent event = new PlayerLoginEvent(new StandInServer.OnlinePlayer(name, Harness.offlineUuid(name)), result);
    exemptions.onLogin(event);
    return event.getResult();
  }

  @Test
  void onlyAWhitelistOrFullServerRefusalOfAnExemptPlayerIsLifted() throws Exception {
    try (Harness h = new Harness(dir, "", null)) {
      Exemptions exemptions = new Exemptions((BraneLiaAgent) Bukkit.getPluginManager().getPlugin("BraneLiaAgent"));
      exemptions.apply(JsonParser.parseString("{\"uuids\":[\"" + Harness.offlineUuid("Probe") + "\"]}").getAsJsonObject());
      // A whitelist refusal of an exempt player is turned into ALLOWED.
      assertEquals(Result.ALLOWED, login(exemptions, "Probe", Result.KICK_WHITELIST));
      // A ban stands even for an exempt player.
      assertEquals(Result.KICK_BANNED, login(exemptions, "Probe", Result.KICK_BANNED));
      // Steve is not exempt, so the full-server refusal stands.
      assertEquals(Result.KICK_FULL, login(exemptions, "Steve", Result.KICK_FULL));
    }
  }
}
