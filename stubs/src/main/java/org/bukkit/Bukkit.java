// Stand-in for the Bukkit/Paper API: the static entry point, handing each call to the server that installed itself.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

  private static Server server;

  private Bukkit() {}

  /**
   * Unlike Bukkit, which refuses to replace a server once one is set, this stub overwrites it on
   * every call.
   */
  public static void setServer(Server server) { Bukkit.server = server; }

  public static BukkitScheduler getScheduler() { return server.getScheduler(); }

  public static boolean dispatchCommand(CommandSender sender, String commandLine) {
    return server.dispatchCommand(sender, commandLine);
  }

  public static CommandSender getConsoleSender() { return server.getConsoleSender(); }

  public static PluginManager getPluginManager() { return server.getPluginManager(); }

  public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }

  public static Server.Spigot spigot() { return server.spigot(); }

  public static boolean getOnlineMode() { return server.getOnlineMode(); }

  public static int getPort() { return server.getPort(); }

  public static String getVersion() { return server.getVersion(); }

  public static String getBukkitVersion() { return server.getBukkitVersion(); }
}
