package app.branelia.agent;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Watches the server's {@code crash-reports/} directory and uploads NEW crash
 * reports as redacted text.
 *
 * <p>Only {@code .txt} reports, only ones not yet seen since this watcher
 * started (the first poll records what already exists without uploading).
 * Each report is passed through the {@link Redactor} before it is sent;
 * oversized reports are truncated.
 */
public final class CrashReportWatcher {

    /** Upper bound on the bytes read from one report. */
    private static final long MAX_REPORT_BYTES = 512 * 1024;

    private final Path crashDir;
    private final Redactor redactor;
    private final Transport transport;
    /**
     * Names are never removed, so a deleted report recreated under the same name is not sent
     * again.
     */
    private final Set<String> seen = new HashSet<>();
    /**
     * Stays false while the directory is missing, so reports present when it first appears are
     * treated as history.
     */
    private boolean primed = false;

    public CrashReportWatcher(Path serverRoot, Redactor redactor, Transport transport) {
        this.crashDir = serverRoot.resolve("crash-reports");
        this.redactor = redactor;
        this.transport = transport;
    }

    /** Scan once. The first call primes the seen-set; later calls upload new reports. */
    public void poll() {
        if (!Files.isDirectory(crashDir)) return;
        try (Stream<Path> files = Files.list(crashDir)) {
            files.filter(f -> f.getFileName().toString().endsWith(".txt")).forEach(f -> {
                String name = f.getFileName().toString();
                // Recorded before the read, so a report that fails to read is not retried on later
                // polls.
                if (!seen.add(name)) return; // already shipped (or pre-existing history)
                if (!primed) return; // first scan records history without uploading
                try {
                    byte[] raw = Files.readAllBytes(f);
                    // The whole file is still read; only the decoded text is cut. A multi-byte
                    // character split at the cut decodes to a replacement character.
                    String content = new String(raw, 0, (int) Math.min(raw.length, MAX_REPORT_BYTES),
                            StandardCharsets.UTF_8);
                    JsonObject item = new JsonObject();
                    item.addProperty("type", "crash");
                    item.addProperty("content", redactor.redact(content));
                    transport.enqueue(item);
                } catch (IOException ignored) {
                    // Unreadable report: skip silently.
                }
            });
            // Set only after a listing succeeds; a failed listing leaves the watcher unprimed.
            primed = true; // the initial pass only registered existing names
        } catch (IOException ignored) {
            // Listing failed: try again on the next poll.
        }
    }
}
