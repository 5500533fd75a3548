package app.branelia.agent;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Receives an action envelope from the uplink and acts on it inside a small,
 * hard-coded set of action classes.
 *
 * Fail-closed order, every time: dedupe -> signature -> expiry -> (pause state)
 * -> action class. Nothing executes before all of those pass.
 *
 * Supported actions: command_run, config_edit, plugin_toggle, restart_request.
 * There is no generic script or shell path.
 */
public final class ActionExecutor {

    /** Commands the agent will NEVER run, regardless of what is signed. */
    private static final Set<String> COMMAND_DENYLIST = new HashSet<>(Arrays.asList(
            "op", "deop", "stop", "restart", "ban-ip", "banip", "pardon-ip",
            "reload", "rl", "execute"));
    /** Substrings that mark a command as dangerous. */
    private static final String[] DENY_SUBSTRINGS = {
            "server.properties", "rcon", "ops.json", "sudo", "..", "`", "$("};

    /**
     * The agent plugin; it owns the scheduled tasks and supplies the logger.
     */
    private final BraneLiaAgent plugin;
    private final Logger log;
    private final ActionVerifier verifier;
    private final Path serverRoot;
    private final Transport transport;
    /**
     * Ids of actions that executed successfully; guarded by its own monitor because handle may run
     * on several threads.
     */
    private final Set<Long> handled = new HashSet<>();
    /**
     * Starts true, so no action runs until setPaused(false) is called.
     */
    private volatile boolean paused = true;

    public ActionExecutor(BraneLiaAgent plugin, ActionVerifier verifier,
                          Path serverRoot, Transport transport) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.verifier = verifier;
        this.serverRoot = serverRoot;
        this.transport = transport;
    }

    /** Flip the agent-side pause flag. Actions stay paused by default. */
    public void setPaused(boolean p) { this.paused = p; }

    /** Entry point: handles one action envelope and reports its result. */
    public synchronized void handle(JsonObject envelope, String signature) {
        long id;
        // Without a readable numeric id there is nothing to report against, so the frame is
        // dropped with no result frame.
        try { id = envelope.get("id").getAsLong(); } catch (Exception e) { return; }

        // Only ids that executed are ever added, so an id that was rejected or failed can be sent
        // again and retried; a repeat of an executed id gets no second result. handle is
        // synchronized, so a copy arriving on another thread waits and then sees the mark.
        synchronized (handled) {
            if (handled.contains(id)) return; // duplicate frame -> ignore entirely
        }
        // A missing verifier rejects everything rather than skipping the check.
        if (verifier == null || !verifier.verify(envelope, signature)) {
            report(id, "rejected", "signature verification failed");
            return;
        }
        // Read only after the signature passes, so the expiry compared here is a signed field;
        // both sides are epoch milliseconds.
        long expiresAt = envelope.get("expires_at").getAsLong();
        if (System.currentTimeMillis() > expiresAt) {
            report(id, "rejected", "action expired");
            return;
        }
        // Checked after signature and expiry, so a paused server still reports bad or stale
        // actions with their real reason.
        if (paused) {
            report(id, "rejected", "actions are paused on this server");
            return;
        }

        String actionClass = envelope.get("class").getAsString();
        JsonObject payload = envelope.getAsJsonObject("payload");
        try {
            String detail;
            switch (actionClass) {
                case "command_run" -> detail = runCommand(payload);
                case "config_edit" -> detail = editConfig(id, payload);
                case "plugin_toggle" -> detail = togglePlugin(payload);
                case "restart_request" -> detail = requestRestart(payload);
                // Unknown classes are reported but not marked handled.
                default -> { report(id, "rejected", "unknown action class"); return; }
            }
            // Marked before the report is queued, so a duplicate arriving right after success is
            // already ignored.
            markHandled(id);
            report(id, "executed", detail);
        } catch (GuardException g) {
            report(id, "rejected", g.getMessage());
        } catch (Exception e) {
            report(id, "failed", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void markHandled(long id) {
        synchronized (handled) { handled.add(id); }
    }

    /** A deliberate, safety-rule rejection (denylist / path guard). */
    private static final class GuardException extends Exception {
        GuardException(String m) { super(m); }
    }

    /** Dispatch a checked console command on the server thread. */
    private String runCommand(JsonObject payload) throws Exception {
        String command = payload.get("command").getAsString().trim();
        String lower = command.toLowerCase();
        // Example: "/Minecraft:OP Steve" becomes token "minecraft:op", then "op" after the
        // namespace strip. With no colon, indexOf is -1 and the whole token is kept.
        String firstToken = lower.replaceFirst("^/", "").split("\\s+")[0];
        // Strip a namespace prefix such as "minecraft:" so it can't bypass the denylist.
        firstToken = firstToken.substring(firstToken.indexOf(':') + 1);
        if (COMMAND_DENYLIST.contains(firstToken)) {
            throw new GuardException("command \"" + firstToken + "\" is permanently denied");
        }
        // Matched against the whole lowercased command, so a denied token anywhere in the
        // arguments also rejects it.
        for (String bad : DENY_SUBSTRINGS) {
            if (lower.contains(bad)) throw new GuardException("command contains denied token");
        }
        // Keeps the sender's original case; only one leading slash is removed.
        final String toRun = command.replaceFirst("^/", "");
        CompletableFuture<Boolean> fut = new CompletableFuture<>();
        // Bukkit requires command dispatch on the main server thread, so it is queued there and
        // this thread waits for the outcome.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                boolean done = Bukkit.dispatchCommand(Bukkit.getConsoleSender(), toRun);
                fut.complete(done);
            } catch (Throwable t) {
                fut.completeExceptionally(t);
            }
        });
        // Must not be called from the server thread: the queued task could not run until this
        // returns, so it would always time out. A timeout does not cancel the queued task.
        boolean ok = fut.get(10, TimeUnit.SECONDS);
        return "dispatched console command (result=" + ok + ")";
    }

    /**
     * Patch a config file (or restore its newest backup). Always backs up first,
     * rejects path escapes, and never touches protected files. A backup-not
     * written / diff-not-applied result reports failed so the fix is not marked
     * applied.
     */
    private String editConfig(long id, JsonObject payload) throws Exception {
        // Backslashes become slashes first so the traversal check below also sees Windows-style
        // separators.
        String rel = payload.get("path").getAsString().replace('\\', '/');
        // The plain ".." substring test also rejects harmless names such as "a..b.yml".
        if (rel.startsWith("/") || rel.contains("..") || rel.contains("\0")) {
            throw new GuardException("path must be relative with no traversal");
        }
        // Normalized first, so "./server.properties" is matched as the file it names.
        String lowerRel = Path.of(rel).normalize().toString().toLowerCase();
        // server.properties is matched only as the whole path; the two JSON names match at any
        // depth and also any name that ends with them.
        if (lowerRel.equalsIgnoreCase("server.properties")
                || lowerRel.endsWith("ops.json") || lowerRel.endsWith("banned-ips.json")) {
            throw new GuardException("path targets a protected file");
        }
        // Second guard on the resolved path; Path.startsWith compares whole name elements, not
        // characters.
        Path target = serverRoot.resolve(rel).normalize();
        if (!target.startsWith(serverRoot)) throw new GuardException("path escapes server root");

        // An absent flag means a normal diff edit.
        boolean restore = payload.has("restore_backup") && payload.get("restore_backup").getAsBoolean();
        if (restore) {
            // Restoring overwrites the target without first backing up its current contents, and
            // does not require the target to exist.
            Path backup = newestBackup(target);
            if (backup == null) throw new Exception("no backup to restore");
            Files.copy(backup, target, StandardCopyOption.REPLACE_EXISTING);
            return "restored backup " + backup.getFileName();
        }

        // Edits only patch existing files; this path never creates a new one.
        if (!Files.isRegularFile(target)) throw new Exception("target file does not exist");
        String original = Files.readString(target, StandardCharsets.UTF_8);

        // The suffix is epoch milliseconds. Without REPLACE_EXISTING, two edits of one file in the
        // same millisecond make the copy throw, so the second reports failed.
        Path backup = target.resolveSibling(target.getFileName() + ".branelia-bak-" + Instant.now().toEpochMilli());
        // The backup is written before the diff is attempted; COPY_ATTRIBUTES keeps the original
        // file's attributes on the copy.
        Files.copy(target, backup, StandardCopyOption.COPY_ATTRIBUTES);

        String diff = payload.get("diff").getAsString();
        String patched;
        try {
            patched = DiffApplier.apply(original, diff);
        } catch (DiffApplier.DiffException de) {
            // A failed diff leaves the target untouched, and removing its backup keeps it from
            // becoming the newest restore point.
            Files.deleteIfExists(backup);
            throw new Exception("diff did not apply: " + de.getMessage());
        }
        // If this write throws, the backup stays on disk and the action reports failed.
        Files.writeString(target, patched, StandardCharsets.UTF_8);
        // Send the backup name in a separate result frame.
        transport.enqueue(backupNote(id, backup.getFileName().toString()));
        return "applied diff (backup " + backup.getFileName() + ")";
    }

    private Path newestBackup(Path target) throws Exception {
        Path dir = target.getParent();
        String prefix = target.getFileName() + ".branelia-bak-";
        try (Stream<Path> files = Files.list(dir)) {
            // Names are compared as strings, which orders the millisecond suffixes correctly only
            // while they all have the same number of digits.
            return files
                    .filter(f -> f.getFileName().toString().startsWith(prefix))
                    .max((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
                    .orElse(null);
        }
    }

    private JsonObject backupNote(long actionId, String backupName) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "action_result");
        o.addProperty("actionId", actionId);
        o.addProperty("status", "executed");
        o.addProperty("backupPath", backupName);
        return o;
    }

    /** Enable/disable a named plugin (Bukkit API). Never touches the BraneLia agent. */
    private String togglePlugin(JsonObject payload) throws Exception {
        String name = payload.get("plugin").getAsString();
        boolean enable = payload.get("enable").getAsBoolean();
        // Case-insensitive substring, so any plugin whose name contains "branelia" is refused.
        if (name.toLowerCase().contains("branelia")) {
            throw new GuardException("cannot toggle the BraneLia agent");
        }
        CompletableFuture<String> fut = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                Plugin target = Bukkit.getPluginManager().getPlugin(name);
                // A missing plugin completes normally, so the action is reported "executed" with
                // this text as detail.
                if (target == null) { fut.complete("plugin not found: " + name); return; }
                if (enable) Bukkit.getPluginManager().enablePlugin(target);
                else Bukkit.getPluginManager().disablePlugin(target);
                fut.complete((enable ? "enabled " : "disabled ") + name);
            } catch (Throwable t) {
                fut.completeExceptionally(t);
            }
        });
        // Same 10-second limit and server-thread rule as runCommand.
        return fut.get(10, TimeUnit.SECONDS);
    }

    /**
     * Restart is acknowledged and logged, never executed: BraneLia never issues
     * a console stop.
     */
    private String requestRestart(JsonObject payload) {
        String reason = payload.has("reason") ? payload.get("reason").getAsString() : "BraneLia action";
        log.warning("BraneLia restart requested: " + reason + " (no console stop is ever issued)");
        return "restart requested (reason: " + reason + ")";
    }

    private void report(long id, String status, String detail) {
        JsonObject o = new JsonObject();
        o.addProperty("type", "action_result");
        o.addProperty("actionId", id);
        o.addProperty("status", status);
        // A null detail leaves the "detail" key out of the frame.
        if (detail != null) o.addProperty("detail", detail);
        transport.enqueue(o);
    }
}
