// Stand-in for the Bukkit/Paper API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {

  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private File jar;
  private Logger logger;
  private YamlConfiguration config;
  private boolean enabled;

  /** Called once by the server after it has made the main class, before anything else. */
  public final void init(Server server, PluginDescriptionFile description, File dataFolder, File jar) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.jar = jar;
    this.logger = Logger.getLogger(description.getName());
  }

  public void onEnable() {}

  public void onDisable() {}

  /** Flips isEnabled, then runs onEnable or onDisable; the same state again does nothing. */
  public final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (enabled) onEnable(); else onDisable();
  }

  /** Copies config.yml out of the plug-in's jar unless the data folder has one already. */
  public void saveDefaultConfig() {
    File target = new File(dataFolder, "config.yml");
    if (target.exists()) return;
    try (JarFile file = new JarFile(jar)) {
      ZipEntry entry = file.getEntry("config.yml");
      if (entry == null) return;
      Files.createDirectories(dataFolder.toPath());
      try (InputStream in = file.getInputStream(entry)) { Files.copy(in, target.toPath()); }
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save " + target, e);
    }
  }

  public YamlConfiguration getConfig() {
    if (config == null) config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    return config;
  }

  public void saveConfig() {
    try {
      getConfig().save(new File(dataFolder, "config.yml"));
    } catch (IOException e) {
      logger.log(Level.SEVERE, "Could not save config.yml", e);
    }
  }

  public Logger getLogger() { return logger; }

  public Server getServer() { return server; }

  public File getDataFolder() { return dataFolder; }

  @Override public String getName() { return description.getName(); }

  @Override public PluginDescriptionFile getDescription() { return description; }

  @Override public boolean isEnabled() { return enabled; }
}
