// Stand-in for the Bukkit/Paper API: a player logging in, with the server's verdict that handlers may change.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerLoginEvent {

  public enum Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST }

  private final Player player;
  private Result result;

  public PlayerLoginEvent(Player player, Result result) {
    this.player = player;
    this.result = result;
  }

  public Player getPlayer() { return player; }

  public Result getResult() { return result; }

  public void allow() { result = Result.ALLOWED; }
}
