// Stand-in for the Bukkit/Paper API: a YAML file, read and written by SnakeYAML, reached by dotted paths.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration {

  private Map<String, Object> root = new LinkedHashMap<>();

  /** An absent file gives an empty configuration. */
  @SuppressWarnings("unchecked")
  public static YamlConfiguration loadConfiguration(File file) {
    YamlConfiguration config = new YamlConfiguration();
    if (!file.isFile()) return config;
    try (Reader in = Files.newBufferedReader(file.toPath())) {
      Object loaded = new Yaml().load(in);
      if (loaded instanceof Map<?, ?> map) config.root = (Map<String, Object>) map;
    } catch (IOException e) {
      // Unlike Bukkit, which logs a failed read and returns an empty configuration, this stub
      // throws.
      throw new UncheckedIOException(e);
    }
    return config;
  }

  public void save(File file) throws IOException {
    DumperOptions options = new DumperOptions();
    options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
    Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
    Files.writeString(file.toPath(), new Yaml(options).dump(root));
  }

  private Object get(String path) {
    Object node = root;
    for (String key : path.split("\\.")) {
      if (!(node instanceof Map<?, ?> map)) return null;
      node = map.get(key);
    }
    return node;
  }

  public boolean contains(String path) { return get(path) != null; }

  public String getString(String path, String def) {
    Object value = get(path);
    return value == null ? def : value.toString();
  }

  public boolean getBoolean(String path, boolean def) {
    return get(path) instanceof Boolean b ? b : def;
  }

  public boolean getBoolean(String path) { return getBoolean(path, false); }

  @SuppressWarnings("unchecked")
  public void set(String path, Object value) {
    String[] keys = path.split("\\.");
    Map<String, Object> node = root;
    for (int i = 0; i < keys.length - 1; i++) {
      node = (Map<String, Object>) node.computeIfAbsent(keys[i], k -> new LinkedHashMap<String, Object>());
    }
    // A null value is kept as a null entry, unlike Bukkit, where setting null removes the key.
    node.put(keys[keys.length - 1], value);
  }
}
