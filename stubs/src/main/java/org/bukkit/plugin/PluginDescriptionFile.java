// Stand-in for the Bukkit/Paper API: a plug-in's plugin.yml, parsed by SnakeYAML.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile {

  private final Map<String, Object> yaml;

  public PluginDescriptionFile(InputStream stream) { this.yaml = new Yaml().load(stream); }

  /**
   * A missing key gives "null" here, where Bukkit rejects the file.
   */
  public String getName() { return String.valueOf(yaml.get("name")); }

  public String getMain() { return String.valueOf(yaml.get("main")); }

  public String getVersion() { return String.valueOf(yaml.get("version")); }

  @SuppressWarnings("unchecked")
  public Map<String, Map<String, Object>> getCommands() {
    return (Map<String, Map<String, Object>>) yaml.get("commands");
  }
}
