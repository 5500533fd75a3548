package app.branelia.agent;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * The players the dashboard marks exempt (its synthetic probe accounts). Their
 * login is let through when the whitelist or a full server is all that
 * refuses it.
 */
public final class Exemptions implements Listener {

    private final Logger log;
    /**
     * Replaced whole from the socket's thread and read on the server thread, so an unmodifiable set
     * behind a volatile reference is enough.
     */
    private volatile Set<UUID> exempt = Set.of();

    public Exemptions(BraneLiaAgent plugin) {
        this.log = plugin.getLogger();
    }

    /** Replaces the exempt set with the payload's {"uuids": ["<player uuid>", ...]}. */
    public void apply(JsonObject payload) {
        Set<UUID> uuids = new HashSet<>();
        for (JsonElement e : payload.getAsJsonArray("uuids")) uuids.add(UUID.fromString(e.getAsString()));
        exempt = Set.copyOf(uuids);
        log.info("BraneLia: " + uuids.size() + " player(s) exempt from the whitelist and the player limit");
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        PlayerLoginEvent.Result result = event.getResult();
        // A ban or any other refusal stands.
        if ((result == PlayerLoginEvent.Result.KICK_WHITELIST || result == PlayerLoginEvent.Result.KICK_FULL)
                && exempt.contains(event.getPlayer().getUniqueId())) {
            event.allow();
        }
    }
}
