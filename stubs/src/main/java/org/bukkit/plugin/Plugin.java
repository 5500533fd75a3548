// Stand-in for the Bukkit/Paper API: a loaded plug-in as other code sees it.
package org.bukkit.plugin;

public interface Plugin {

  String getName();

  PluginDescriptionFile getDescription();

  boolean isEnabled();
}
