package app.branelia.agent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Byte-offset tailer of logs/latest.log. Keeps the offset on the instance;
 * it is only touched from a single async task.
 * Forwards WARN/ERROR/SEVERE lines and crash-relevant boot lines, with
 * stack-trace continuation lines following an ERROR verbatim.
 */
public final class LogTailer {

  private final Path logFile;
  private final Redactor redactor;
  private final Transport transport;

  /**
   * position is a byte offset into the file. remainder holds the bytes of an unfinished last line,
   * kept undecoded so a UTF-8 character split across reads decodes whole.
   */
  private long position = 0L;
  private boolean inErrorBlock = false;
  private byte[] remainder = new byte[0];

  public LogTailer(Path serverRoot, Redactor redactor, Transport transport) {
    this.logFile = serverRoot.resolve("logs").resolve("latest.log");
    this.redactor = redactor;
    this.transport = transport;
    try {
      // Start at EOF: we only ship what happens while the agent is running.
      if (Files.exists(logFile)) position = Files.size(logFile);
    } catch (IOException ignored) {}
  }

  private static boolean isInteresting(String line) {
    return line.contains("/WARN]")
        || line.contains("/ERROR]")
        || line.contains("/SEVERE]")
        || line.contains("/FATAL]")
        || line.contains("Starting minecraft server")
        || line.contains("This server is running")
        || line.contains("Stopping server")
        || line.startsWith("---- Minecraft Crash Report ----");
  }

  private static boolean isContinuation(String line) {
    return line.startsWith("\tat ")
        || line.startsWith("Caused by:")
        || line.startsWith("\t... ")
        || line.startsWith("    at ")
        || (line.startsWith("java.") && line.contains("Exception"))
        || (!line.isEmpty() && Character.isWhitespace(line.charAt(0)));
  }

  /** Called from an async scheduler task. Reads new bytes, extracts lines. */
  public void poll() {
    try {
      if (!Files.exists(logFile)) return;
      long size = Files.size(logFile);
      // A file smaller than the saved offset is treated as a new file, so the partial line and
      // error-block state are dropped with the offset.
      if (size < position) {
        // Truncated (MC rotated latest.log to a fresh file) — start over.
        position = 0;
        remainder = new byte[0];
        inErrorBlock = false;
      }
      if (size == position) return;

      List<String> selected = new ArrayList<>();
      try (RandomAccessFile raf = new RandomAccessFile(logFile.toFile(), "r")) {
        raf.seek(position);
        // At most 1MB is read per poll. Since position advances only by what was read, the rest is
        // picked up on later polls.
        long toRead = Math.min(size - position, 1024 * 1024); // cap 1MB/poll
        byte[] buf = new byte[(int) toRead];
        raf.readFully(buf);
        position += toRead;

        // Combine any partial line from last poll with the new bytes.
        byte[] data = new byte[remainder.length + buf.length];
        System.arraycopy(remainder, 0, data, 0, remainder.length);
        System.arraycopy(buf, 0, data, remainder.length, buf.length);

        int lineStart = 0;
        for (int i = 0; i < data.length; i++) {
          if (data[i] == '\n') {
            String line = new String(data, lineStart, i - lineStart, StandardCharsets.UTF_8);
            lineStart = i + 1;
            handleLine(line, selected);
          }
        }
        // Bytes after the last newline wait for the next poll. A line is never handled until its
        // newline arrives.
        remainder = Arrays.copyOfRange(data, lineStart, data.length);
      }

      if (!selected.isEmpty()) {
        JsonObject item = new JsonObject();
        item.addProperty("type", "log");
        JsonArray lines = new JsonArray();
        for (String l : selected) lines.add(redactor.redact(l));
        item.add("lines", lines);
        transport.enqueue(item);
      }
    } catch (IOException ignored) {
      // Log file locked/rotated mid-read; retry next poll.
    }
  }

  private void handleLine(String line, List<String> out) {
    if (line.length() > 8192) line = line.substring(0, 8192);
    if (isInteresting(line)) {
      out.add(line);
      // Only ERROR, SEVERE and FATAL lines open a continuation block. A WARN line or a boot line
      // closes any open block.
      inErrorBlock = line.contains("/ERROR]") || line.contains("/SEVERE]") || line.contains("/FATAL]");
    } else if (inErrorBlock && isContinuation(line)) {
      out.add(line);
    } else {
      // The first line that is neither interesting nor a continuation ends the block.
      inErrorBlock = false;
    }
  }
}
