// Stand-in for the Bukkit/Paper API: an online (or logging-in) player.
package org.bukkit.entity;

import java.util.UUID;

public interface Player {

  String getName();

  UUID getUniqueId();
}
