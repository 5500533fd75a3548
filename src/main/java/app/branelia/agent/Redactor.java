package app.branelia.agent;

import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Masks the names of online players in text before it leaves the server
 * (log lines, crash reports), when the owner asks for it with
 * redact-player-names.
 */
public final class Redactor {

  private static final String MASK = "[player]";

  private final boolean redactNames;

  public Redactor(boolean redactNames) {
    this.redactNames = redactNames;
  }

  /** Called from async tasks; reads the online players at the time of the call. */
  public String redact(String text) {
    if (!redactNames) return text;
    for (Player p : Bukkit.getOnlinePlayers()) {
      // Whole words only, so a name inside a longer word is kept; quoted, so a name is never a pattern.
      text = text.replaceAll("\\b" + Pattern.quote(p.getName()) + "\\b", MASK);
    }
    return text;
  }
}
