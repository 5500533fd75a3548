// Stand-in for the Bukkit/Paper API: whoever sends a command (here only the console).
package org.bukkit.command;

public interface CommandSender {}
