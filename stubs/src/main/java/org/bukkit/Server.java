// Stand-in for the Bukkit/Paper API: what a running server offers its plug-ins.
package org.bukkit;

import java.io.File;
import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

  File getWorldContainer();

  PluginManager getPluginManager();

  BukkitScheduler getScheduler();

  boolean dispatchCommand(CommandSender sender, String commandLine);

  CommandSender getConsoleSender();

  Collection<? extends Player> getOnlinePlayers();

  Spigot spigot();

  boolean getOnlineMode();

  int getPort();

  String getVersion();

  String getBukkitVersion();

  /** The server's own settings files, read from its folder when asked for. */
  class Spigot {
    private final File serverRoot;

    public Spigot(File serverRoot) { this.serverRoot = serverRoot; }

    public YamlConfiguration getSpigotConfig() {
      return YamlConfiguration.loadConfiguration(new File(serverRoot, "spigot.yml"));
    }

    public YamlConfiguration getPaperConfig() {
      return YamlConfiguration.loadConfiguration(new File(serverRoot, "config/paper-global.yml"));
    }
  }
}
