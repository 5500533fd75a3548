// Stand-in for the Minecraft server that loads the plug-in (a game server is not rebuilt here): it loads
// plugins/*.jar, ticks 20 times a second, logs to the console and logs/latest.log, and takes a few
// console commands. It claims to be Minecraft 1.21.4.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {

  /** The server's own console lines; a plug-in's logger is named after the plug-in. */
  private static final Logger LOG = Logger.getLogger("");

  /** The record's components are named as Player's getters, so they are its implementation. */
  public record OnlinePlayer(String getName, UUID getUniqueId) implements Player {}

  private final File root;
  private final Properties properties = new Properties();
  private final PluginManager pluginManager = new PluginManager();
  private final BukkitScheduler scheduler = new BukkitScheduler();
  private final Map<String, Player> players = new ConcurrentHashMap<>();
  private final CommandSender console = new CommandSender() {};

  /** Reads server.properties, starts a fresh logs/latest.log and installs itself as Bukkit's server. */
  public StandInServer(File root) throws IOException {
    this.root = root.toPath().toAbsolutePath().normalize().toFile();
    File propertiesFile = new File(this.root, "server.properties");
    if (propertiesFile.isFile()) {
      try (Reader in = Files.newBufferedReader(propertiesFile.toPath())) { properties.load(in); }
    }
    Path log = this.root.toPath().resolve("logs/latest.log");
    Files.createDirectories(log.getParent());
    Files.write(log, new byte[0]);
    // Opened for appending, so lines that others append to the file are not written over.
    OutputStream file = new FileOutputStream(log.toFile(), true);
    for (Handler h : LOG.getHandlers()) LOG.removeHandler(h);
    LOG.addHandler(new Handler() {
      @Override public synchronized void publish(LogRecord r) {
        if (!isLoggable(r)) return;
        String level = r.getLevel() == Level.SEVERE ? "ERROR" : r.getLevel() == Level.WARNING ? "WARN" : "INFO";
        String name = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
        StringWriter text = new StringWriter();
        text.write(String.format("[%tT] [%s/%s]: %s%s%n", new Date(r.getMillis()),
            Thread.currentThread().getName(), level, name, r.getMessage()));
        if (r.getThrown() != null) r.getThrown().printStackTrace(new PrintWriter(text));
        System.out.print(text);
        try {
          file.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
          reportError(null, e, 0);
        }
      }

      @Override public void flush() {}

      @Override public void close() {}
    });
    Bukkit.setServer(this);
  }

  /** Loads each plugins/*.jar in name order, then enables them in that order. */
  public void loadPlugins() {
    File[] jars = new File(root, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
    if (jars == null) jars = new File[0];
    Arrays.sort(jars);
    for (File jar : jars) {
      try (JarFile file = new JarFile(jar)) {
        PluginDescriptionFile description = new PluginDescriptionFile(file.getInputStream(file.getEntry("plugin.yml")));
        // Each plug-in gets a class loader of its own; the server's classes (API, Gson) come from its parent.
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(jar.getParentFile(), description.getName()), jar);
        pluginManager.addPlugin(plugin);
      } catch (Exception e) {
        LOG.log(Level.SEVERE, "Could not load " + jar, e);
      }
    }
    for (Plugin plugin : pluginManager.getPlugins()) {
      try {
        pluginManager.enablePlugin(plugin);
      } catch (Throwable t) {
        LOG.log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
      }
    }
  }

  /** Disables every plug-in, the last loaded first. */
  public void shutdown() {
    Plugin[] plugins = pluginManager.getPlugins();
    for (int i = plugins.length - 1; i >= 0; i--) pluginManager.disablePlugin(plugins[i]);
  }

  @Override
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String[] words = commandLine.trim().split("\\s+", 2);
    String argument = words.length > 1 ? words[1] : "";
    switch (words[0].toLowerCase()) {
      case "say" -> LOG.info("[Server] " + argument);
      case "list" -> LOG.info("There are " + players.size() + " of a max of " + maxPlayers()
          + " players online: " + String.join(", ", players.keySet()));
      case "join" -> join(argument);
      case "quit" -> LOG.info(argument + (players.remove(argument) != null ? " left the game" : " is not online"));
      case "stop" -> {
        LOG.info("Stopping server");
        System.exit(0); // the shutdown hook disables the plug-ins
      }
      default -> {
        LOG.info("Unknown command: " + words[0]);
        return false;
      }
    }
    return true;
  }

  /** Logs a player in with the offline-mode UUID; the login handlers may change the verdict. */
  private void join(String name) {
    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    PlayerLoginEvent.Result result = Boolean.parseBoolean(properties.getProperty("white-list"))
        ? PlayerLoginEvent.Result.KICK_WHITELIST
        : players.size() >= maxPlayers() ? PlayerLoginEvent.Result.KICK_FULL : PlayerLoginEvent.Result.ALLOWED;
    PlayerLoginEvent event = new PlayerLoginEvent(new OnlinePlayer(name, id), result);
    pluginManager.callEvent(event);
    if (event.getResult() == PlayerLoginEvent.Result.ALLOWED) {
      players.put(name, event.getPlayer());
      LOG.info(name + " joined the game");
    } else {
      LOG.info(name + " was refused: " + event.getResult());
    }
  }

  private int maxPlayers() { return Integer.parseInt(properties.getProperty("max-players", "20")); }

  @Override public File getWorldContainer() { return root; }

  @Override public PluginManager getPluginManager() { return pluginManager; }

  @Override public BukkitScheduler getScheduler() { return scheduler; }

  @Override public CommandSender getConsoleSender() { return console; }

  @Override public Collection<? extends Player> getOnlinePlayers() { return players.values(); }

  @Override public Spigot spigot() { return new Spigot(root); }

  @Override public boolean getOnlineMode() { return Boolean.parseBoolean(properties.getProperty("online-mode", "true")); }

  @Override public int getPort() { return Integer.parseInt(properties.getProperty("server-port", "25565")); }

  @Override public String getVersion() { return "StandIn (MC: 1.21.4)"; }

  @Override public String getBukkitVersion() { return "1.21.4-R0.1-SNAPSHOT"; }

  /** Usage: StandInServer [server folder]; console commands come from standard input. */
  public static void main(String[] args) throws Exception {
    StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."));
    LOG.info("Stand-in server for Minecraft 1.21.4 in " + server.root
        + "; commands: say <text>, list, join <name>, quit <name>, stop");
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown, "Server Shutdown Thread"));
    // Plug-ins load and enable on the server thread, as console commands run there too.
    server.scheduler.runTask(null, server::loadPlugins);
    new Thread(() -> {
      while (true) {
        long next = System.nanoTime() + 50_000_000L;
        server.scheduler.tick();
        try {
          Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000L));
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "Server thread").start();
    // The end of standard input leaves the server running, so it can run in the background.
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; (line = in.readLine()) != null; ) {
      String command = line.trim();
      if (!command.isEmpty()) server.scheduler.runTask(null, () -> server.dispatchCommand(server.console, command));
    }
  }
}
