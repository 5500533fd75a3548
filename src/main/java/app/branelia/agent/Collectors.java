package app.branelia.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * Gathers the observed-state payloads the agent sends to BraneLia. Pure data
 * collection — nothing here changes the server.
 */
public final class Collectors {

    private Collectors() {}

    /**
     * Cheap TPS fallback for servers without {@code Bukkit.getTPS()}. Ticks once
     * per server tick and derives an approximate TPS over a rolling window, so
     * we report a real rate instead of a hardcoded 20.0. Only used when the
     * proper API is absent.
     */
    public static final class TickCounter implements Runnable {
        /**
         * Touched only by run(), which is scheduled once per tick; only tps is read from other
         * threads.
         */
        private long ticks = 0;
        private long windowStart = System.nanoTime();
        /**
         * Reports 20.0 until the first 60-second window closes.
         */
        private volatile double tps = 20.0;

        @Override
        public void run() {
            ticks++;
            long now = System.nanoTime();
            double elapsed = (now - windowStart) / 1e9;
            if (elapsed >= 60.0) { // recompute once a minute
                // Example: 1150 ticks over 60.0 s gives 19.17. The cap absorbs scheduling jitter
                // that can push the rate slightly above 20.
                tps = Math.min(20.0, ticks / elapsed);
                ticks = 0;
                windowStart = now;
            }
        }

        public double tps() { return tps; }
    }

    /** Resolve the best available TPS: Paper API, else the tick-counter fallback. */
    public static double currentTps(TickCounter fallback) {
        try {
            // Looked up by reflection so the agent still loads on servers without this method;
            // element 0 is the shortest averaging window.
            double[] tps = (double[]) Bukkit.class.getMethod("getTPS").invoke(null);
            if (tps.length > 0) {
                return Math.min(20.0, tps[0]);
            }
        } catch (ReflectiveOperationException ignored) {
        }
        // Used when the method is missing or returns an empty array.
        return fallback.tps();
    }

    /**
     * Average tick time in MILLISECONDS via the Paper API
     * ({@code Bukkit.getAverageTickTime()}). Returns null on a server without
     * the API so mspt is just omitted.
     */
    public static Double currentMspt() {
        try {
            return (Double) Bukkit.class.getMethod("getAverageTickTime").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    public static JsonObject metricsItem(TickCounter counter) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "metrics");
        // Rounded to 2 decimal places.
        item.addProperty("tps", Math.round(currentTps(counter) * 100.0) / 100.0);

        Double mspt = currentMspt();
        if (mspt != null) {
            item.addProperty("mspt", Math.round(mspt * 100.0) / 100.0);
        }

        item.addProperty("players", Bukkit.getOnlinePlayers().size());
        Runtime rt = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Integer division truncates: 1,610,612,736 bytes in use is reported as 1536.
        item.addProperty("heapUsedMb", (rt.totalMemory() - rt.freeMemory()) / mb);
        item.addProperty("heapMaxMb", rt.maxMemory() / mb);
        return item;
    }

    public static JsonArray pluginArray() {
        JsonArray arr = new JsonArray();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            JsonObject o = new JsonObject();
            o.addProperty("name", p.getName());
            o.addProperty("version", p.getDescription().getVersion());
            o.addProperty("enabled", p.isEnabled());
            arr.add(o);
        }
        return arr;
    }

    // Cap on the size of the command catalog.
    private static final int MAX_COMMANDS = 400;

    /**
     * Every command declared by every installed plugin, read from each plugin's
     * description via the Bukkit API ({@link Plugin#getDescription()} +
     * {@code getCommands()}). Declared commands only.
     */
    public static JsonArray commandArray() {
        JsonArray arr = new JsonArray();
        for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
            Map<String, Map<String, Object>> declared;
            try {
                declared = p.getDescription().getCommands();
            } catch (Throwable t) {
                // Throwable also catches errors, not just exceptions, thrown while a plugin's
                // description is read.
                continue; // a single bad plugin.yml must not kill collection
            }
            if (declared == null) continue;
            for (Map.Entry<String, Map<String, Object>> e : declared.entrySet()) {
                // At the cap, later entries are skipped rather than breaking the loop; null
                // command names are dropped.
                if (e.getKey() == null || arr.size() >= MAX_COMMANDS) continue;
                JsonObject o = new JsonObject();
                o.addProperty("name", e.getKey());
                o.addProperty("plugin", p.getName());
                Map<String, Object> meta = e.getValue();
                if (meta != null) {
                    addString(o, "description", meta.get("description"));
                    addString(o, "usage", meta.get("usage"));
                    addString(o, "permission", meta.get("permission"));
                    Object aliases = meta.get("aliases");
                    JsonArray aliasArr = new JsonArray();
                    // plugin.yml may give aliases as a list or a single value; both become an
                    // array, and an empty array is omitted.
                    if (aliases instanceof List<?> list) {
                        for (Object a : list) if (a != null) aliasArr.add(String.valueOf(a));
                    } else if (aliases != null) {
                        aliasArr.add(String.valueOf(aliases));
                    }
                    if (aliasArr.size() > 0) o.add("aliases", aliasArr);
                }
                arr.add(o);
            }
        }
        return arr;
    }

    private static void addString(JsonObject o, String key, Object value) {
        if (value == null) return;
        String s = String.valueOf(value).trim();
        if (s.isEmpty()) return;
        // Truncate to 300 characters.
        if (s.length() > 300) s = s.substring(0, 300);
        o.addProperty(key, s);
    }

    /** SHA-256 of each plugin's primary config.yml; never the file contents. */
    public static JsonArray configHashes(Path pluginsDir) {
        JsonArray arr = new JsonArray();
        try (Stream<Path> dirs = Files.list(pluginsDir)) {
            // Only direct subdirectories are checked, one config.yml each. The hash covers the raw
            // bytes, so any whitespace change alters it.
            dirs.filter(Files::isDirectory).forEach(dir -> {
                Path cfg = dir.resolve("config.yml");
                if (Files.isRegularFile(cfg)) {
                    try {
                        MessageDigest md = MessageDigest.getInstance("SHA-256");
                        byte[] hash = md.digest(Files.readAllBytes(cfg));
                        JsonObject o = new JsonObject();
                        // Always reported with forward slashes, regardless of the host's
                        // separator.
                        o.addProperty("path", "plugins/" + dir.getFileName() + "/config.yml");
                        o.addProperty("hash", HexFormat.of().formatHex(hash));
                        arr.add(o);
                    } catch (Exception ignored) {
                        // Unreadable config: skip rather than fail the scan.
                    }
                }
            });
        } catch (IOException ignored) {
            // Missing or unreadable plugins dir: no hashes reported this cycle.
        }
        return arr;
    }

    /**
     * Whether Paper's built-in Velocity forwarding is ENABLED, read via the
     * Paper config API. Returns false when unset/off and null when the config
     * can't be read — unknown, not a confident "off".
     */
    private static Boolean velocityForwarding() {
        try {
            YamlConfiguration cfg = Bukkit.spigot().getPaperConfig();
            // The first key found wins; the second is consulted only when the first is absent.
            if (cfg.contains("proxies.velocity.enabled")) {
                return cfg.getBoolean("proxies.velocity.enabled");
            }
            if (cfg.contains("settings.velocity-support.enabled")) {
                return cfg.getBoolean("settings.velocity-support.enabled");
            }
            return false; // key absent -> forwarding off
        } catch (Throwable t) {
            // Throwable also covers linkage errors on servers where these config accessors don't
            // exist.
            return null;
        }
    }

    /** Whether BungeeCord IP forwarding is enabled (spigot.yml settings.bungeecord). */
    private static Boolean bungeeForwarding() {
        try {
            return Bukkit.spigot().getSpigotConfig().getBoolean("settings.bungeecord");
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Topology facts: online-mode, the listen port, and which proxy-forwarding
     * transport (if any) this backend is configured for.
     */
    public static JsonObject topologyItem() {
        JsonObject item = new JsonObject();
        item.addProperty("type", "topology");
        item.addProperty("onlineMode", Bukkit.getOnlineMode());
        item.addProperty("listenPort", Bukkit.getPort());
        Boolean velocity = velocityForwarding();
        Boolean bungee = bungeeForwarding();
        // Velocity takes precedence when both are on. If one is unreadable and the other is off,
        // proxyType is omitted.
        if (Boolean.TRUE.equals(velocity)) {
            item.addProperty("proxyType", "velocity");
        } else if (Boolean.TRUE.equals(bungee)) {
            item.addProperty("proxyType", "bungeecord");
        } else if (velocity != null && bungee != null) {
            // both readable and both off -> no forwarding; otherwise left unset.
            item.addProperty("proxyType", "none");
        }
        return item;
    }

    /** Build the hello item: server software, versions, JVM flags, plugins, config hashes and commands. */
    public static JsonObject helloItem(Path pluginsDir) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "hello");
        item.addProperty("software", Bukkit.getVersion());
        // Keeps only the text before the first hyphen of the Bukkit version string.
        item.addProperty("mcVersion", Bukkit.getBukkitVersion().split("-")[0]);
        item.addProperty("javaVersion", System.getProperty("java.version"));
        item.addProperty("jvmFlags",
                String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        item.add("plugins", pluginArray());
        item.add("configHashes", configHashes(pluginsDir));
        // Declared command catalog.
        item.add("commands", commandArray());
        return item;
    }
}
