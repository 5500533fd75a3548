/*
 * Bukkit plugin entry point that, when enabled, pairs with the backend if a claim token is
 * configured, then wires a Transport to the log tailer, crash report watcher and tick counter that
 * feed it. Transport is built first because the collectors take it, and the action handler is set
 * before the first items are queued. With an action public key it also routes inbound actions by
 * class to a signature check, the executor or Exemptions. The scheduled tasks keep collecting
 * until onDisable queues a shutdown item and closes the transport.
 */
package app.branelia.agent;

import com.google.gson.JsonObject;

import java.nio.file.Path;

import org.bukkit.plugin.java.JavaPlugin;

public final class BraneLiaAgent extends JavaPlugin {

  /**
   * Stays null when onEnable returns early for lack of an agent token, which is why onDisable
   * checks it.
   */
  private Transport transport;
  private LogTailer tailer;
  private CrashReportWatcher crashWatcher;
  private Collectors.TickCounter tickCounter;
  private ActionExecutor executor;

  @Override
  public void onEnable() {
    saveDefaultConfig();

    String endpoint = getConfig().getString("endpoint", "https://ingest.example");
    String agentToken = getConfig().getString("agent-token", "");
    String claimToken = getConfig().getString("claim-token", "");
    boolean redactNames = getConfig().getBoolean("redact-player-names", true);
    String actionPublicKey = getConfig().getString("action-public-key", "");

    // One-time pairing: exchange the claim token for a permanent agent token.
    if (claimToken != null && !claimToken.isEmpty()) {
      try {
        Transport.PairResult pr = Transport.pair(endpoint, claimToken);
        agentToken = pr.agentToken();
        // A missing key is stored as an empty string, so armed below comes out false and the
        // server runs observe-only.
        actionPublicKey = pr.actionPublicKey() != null ? pr.actionPublicKey() : "";
        getConfig().set("agent-token", agentToken);
        getConfig().set("action-public-key", actionPublicKey);
        // Cleared and saved so a restart does not try to pair again with the spent token.
        getConfig().set("claim-token", ""); // consumed
        saveConfig();
        getLogger().info("Paired with BraneLia. This server is now connected.");
      } catch (Exception e) {
        getLogger().severe("BraneLia pairing failed: " + e.getMessage());
        getLogger().severe("Generate a fresh claim token in the dashboard and try again.");
      }
    }

    // Reached with the config value when pairing failed or was skipped; returning here leaves
    // every field null and schedules nothing.
    if (agentToken == null || agentToken.isEmpty()) {
      getLogger().warning("BraneLia is not paired. Set claim-token in plugins/BraneLiaAgent/config.yml (from your dashboard at " + endpoint + ") and restart.");
      return;
    }
    boolean armed = actionPublicKey != null && !actionPublicKey.isEmpty();

    Path serverRoot = getServer().getWorldContainer().toPath();
    Redactor redactor = new Redactor(redactNames);
    transport = new Transport(getLogger(), endpoint, agentToken);
    tailer = new LogTailer(serverRoot, redactor, transport);
    crashWatcher = new CrashReportWatcher(serverRoot, redactor, transport);
    tickCounter = new Collectors.TickCounter();

    // Action executor + inbound WebSocket dispatch, built only when an action
    // public key is present; pausing is a runtime toggle (set_paused) driven
    // from the dashboard.
    if (armed) {
      try {
        ActionVerifier verifier = new ActionVerifier(actionPublicKey);
        executor = new ActionExecutor(this, verifier, serverRoot, transport);
        Exemptions exemptions = new Exemptions(this);
        getServer().getPluginManager().registerEvents(exemptions, this);
        // Routes by the action's class: set_paused -> pauses/resumes the executor
        // (signature-gated); synth_exempt -> Exemptions (signature-gated);
        // everything else -> ActionExecutor.
        transport.setActionHandler((envelope, signature) -> {
          // A frame without a class becomes the empty string and falls through to executor.handle.
          String cls = envelope.has("class") ? envelope.get("class").getAsString() : "";
          if ("set_paused".equals(cls)) {
            // These two classes never reach the executor, so the signature is checked here; an
            // envelope that fails verification is ignored without a log line.
            if (verifier.verify(envelope, signature)) {
              // A payload missing paused throws, and Transport's inbound dispatch swallows that
              // exception.
              boolean paused = envelope.getAsJsonObject("payload").get("paused").getAsBoolean();
              executor.setPaused(paused);
            }
          } else if ("synth_exempt".equals(cls)) {
            if (verifier.verify(envelope, signature)) exemptions.apply(envelope.getAsJsonObject("payload"));
          } else {
            executor.handle(envelope, signature);
          }
        });
      } catch (Exception e) {
        getLogger().severe("BraneLia action executor failed to init: " + e.getMessage());
      }
    }

    transport.enqueue(Collectors.helloItem(getDataFolder().toPath().getParent()));
    transport.enqueue(Collectors.topologyItem());

    // Tick monitor on the main thread (TPS must be measured there).
    getServer().getScheduler().runTaskTimer(this, tickCounter, 1L, 1L);

    // Everything else runs async so file I/O / serialization never lag the game.
    getServer().getScheduler().runTaskTimerAsynchronously(this, tailer::poll, 40L, 40L);
    getServer().getScheduler().runTaskTimerAsynchronously(this, crashWatcher::poll, 100L, 600L);

    // Every 1200 ticks (one minute at 20 TPS) the metrics are read on the main thread, and only
    // the enqueue moves to an async task.
    getServer().getScheduler().runTaskTimer(this, () -> {
      JsonObject metrics = Collectors.metricsItem(tickCounter);
      getServer().getScheduler().runTaskAsynchronously(this, () -> transport.enqueue(metrics));
    }, 1200L, 1200L);

    getServer().getScheduler().runTaskTimer(this, () -> {
      JsonObject inv = new JsonObject();
      inv.addProperty("type", "inventory");
      inv.add("plugins", Collectors.pluginArray());
      inv.add("configHashes", Collectors.configHashes(getDataFolder().toPath().getParent()));
      inv.add("commands", Collectors.commandArray());
      getServer().getScheduler().runTaskAsynchronously(this, () -> transport.enqueue(inv));
    }, 432000L, 432000L); // every 6h

    getLogger().info("BraneLia agent active" + (executor == null ? " (observe-only)" : " (action executor loaded, paused until armed from the dashboard)") + ". Dashboard: " + endpoint);
  }

  @Override
  public void onDisable() {
    if (transport != null) {
      JsonObject bye = new JsonObject();
      bye.addProperty("type", "shutdown");
      // Queued before close so that close's final flush can still send it.
      transport.enqueue(bye);
      transport.close();
    }
  }
}
