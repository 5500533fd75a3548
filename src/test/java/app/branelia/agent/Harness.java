package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import standin.IngestServer;
import standin.StandInServer;

/**
 * A server folder with the built plug-in in plugins/, loaded and enabled by the stand-in server, and the
 * ingest stand-in on a free port. The tests drive the server's ticks themselves.
 */
final class Harness implements AutoCloseable {

  /** config.yml of a server that pairs at start; %s is the ingest's address. */
  static final String PAIRED = "endpoint: %s\nclaim-token: claim-1\n";
  static final String WARN = "[12:00:00] [Server thread/WARN]: ";

  /** A second plug-in, for plugin_toggle and the command inventory. */
  public static final class Other extends JavaPlugin {}

  final Path root;
  final IngestServer ingest = new IngestServer("claim-1");
  final int port;
  final StandInServer server;

  Harness(Path root, String serverProperties, String config) throws Exception {
    this.root = root;
    port = ingest.start(0);
    Path plugins = Files.createDirectories(root.resolve("plugins"));
    Path classes = Path.of("target/classes");
    try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(plugins.resolve("BraneLiaAgent.jar")));
         Stream<Path> files = Files.walk(classes)) {
      for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
        jar.putNextEntry(new ZipEntry(classes.relativize(f).toString().replace('\\', '/')));
        Files.copy(f, jar);
      }
    }
    try (ZipOutputStream jar = new ZipOutputStream(Files.newOutputStream(plugins.resolve("Other.jar")))) {
      jar.putNextEntry(new ZipEntry("plugin.yml"));
      jar.write(("name: Other\nmain: " + Other.class.getName() + "\nversion: 2.0\ncommands:\n  probe:\n    aliases: [p]\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    Files.writeString(root.resolve("server.properties"), serverProperties);
    if (config != null) {
      Files.createDirectories(plugins.resolve("BraneLiaAgent"));
      Files.writeString(plugins.resolve("BraneLiaAgent/config.yml"), String.format(config, "http://localhost:" + port));
    }
    server = new StandInServer(root.toFile());
    server.loadPlugins();
  }

  /** Ticks the server, as its thread does but faster, until the condition holds; a minute at most. */
  void await(String what, BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + 60_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue(System.nanoTime() < deadline, "timed out waiting for " + what);
      server.getScheduler().tick();
      Thread.sleep(5);
    }
  }

  /** The first item received that matches, once there is one. */
  JsonObject item(String what, Predicate<JsonObject> match) throws InterruptedException {
    await(what, () -> ingest.received.stream().anyMatch(match));
    return ingest.received.stream().filter(match).findFirst().orElseThrow();
  }

  static Predicate<JsonObject> ofType(String type) {
    return i -> type.equals(i.get("type").getAsString());
  }

  JsonObject item(String type) throws InterruptedException {
    return item(type, ofType(type));
  }

  /** Sends the action line from the ingest stand-in and answers its result. */
  JsonObject act(String line) throws Exception {
    return result(ingest.send(line));
  }

  JsonObject result(JsonObject envelope) throws InterruptedException {
    long id = envelope.get("id").getAsLong();
    return item("the result of action " + id,
        ofType("action_result").and(i -> i.get("actionId").getAsLong() == id && i.has("detail")));
  }

  /** Waits until a forwarded log line contains the text; answers every line forwarded so far. */
  List<String> forwarded(String text) throws InterruptedException {
    Supplier<List<String>> lines = () -> ingest.received.stream().filter(ofType("log"))
        .flatMap(i -> i.getAsJsonArray("lines").asList().stream()).map(JsonElement::getAsString).toList();
    await("a log line with " + text, () -> lines.get().stream().anyMatch(l -> l.contains(text)));
    return lines.get();
  }

  void append(String text) throws IOException {
    Files.writeString(root.resolve("logs/latest.log"), text, StandardOpenOption.APPEND);
  }

  String log() {
    try {
      return Files.readString(root.resolve("logs/latest.log"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  void console(String command) { server.dispatchCommand(server.getConsoleSender(), command); }

  YamlConfiguration config() {
    return YamlConfiguration.loadConfiguration(root.resolve("plugins/BraneLiaAgent/config.yml").toFile());
  }

  static UUID offlineUuid(String name) {
    return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void close() {
    server.shutdown();
    ingest.stop();
  }
}
