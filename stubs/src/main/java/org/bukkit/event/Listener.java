// Stand-in for the Bukkit/Paper API: marks a class whose @EventHandler methods get events.
package org.bukkit.event;

public interface Listener {}
