// Stand-in for the Bukkit/Paper API: the server's plug-ins and the event handlers they registered.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

  private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
  private final List<Map.Entry<Listener, Method>> handlers = new CopyOnWriteArrayList<>();

  /** Called by the server for each plug-in it loads, in load order. */
  public void addPlugin(Plugin plugin) { plugins.add(plugin); }

  public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

  public Plugin getPlugin(String name) {
    for (Plugin p : plugins) if (p.getName().equals(name)) return p;
    return null;
  }

  public void enablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(true); }

  public void disablePlugin(Plugin plugin) { ((JavaPlugin) plugin).setEnabled(false); }

  public void registerEvents(Listener listener, Plugin plugin) {
    for (Method m : listener.getClass().getMethods()) {
      if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) handlers.add(Map.entry(listener, m));
    }
  }

  /** Hands the event to every registered handler whose parameter type it fits. */
  public void callEvent(Object event) {
    for (Map.Entry<Listener, Method> h : handlers) {
      if (!h.getValue().getParameterTypes()[0].isInstance(event)) continue;
      try {
        h.getValue().invoke(h.getKey(), event);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("event handler " + h.getValue() + " failed", e);
      }
    }
  }
}
