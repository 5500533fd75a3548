package app.branelia.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal, dependency-free applier for standard unified diffs produced by
 * `diff -u`. Hunk context is matched with a \u00b1200-line offset search so
 * slight drift in the file does not hard-fail the apply; if no hunk can be
 * located the whole apply fails (never guesses).
 */
public final class DiffApplier {

  public static final class DiffException extends Exception {
    public DiffException(String m) { super(m); }
  }

  private DiffApplier() {}

  /**
   * Hunks are applied in diff order and srcIdx only moves forward. The output is the untouched
   * source up to each hunk, then the hunk's context and added lines, then whatever source remains.
   */
  public static String apply(String original, String unifiedDiff) throws DiffException {
    List<String> src = splitLines(original);
    List<String> out = new ArrayList<>();
    // Trailing empty strings are dropped, so the newline that ends the diff adds no blank body line
    // that locate would then require as a blank source line after the last hunk.
    String[] diffLines = unifiedDiff.split("\n");

    int srcIdx = 0; // 0-based cursor into src
    int i = 0;
    boolean sawHunk = false;
    while (i < diffLines.length) {
      String line = diffLines[i];
      if (line.startsWith("---") || line.startsWith("+++")) { i++; continue; }
      if (!line.startsWith("@@")) { i++; continue; }
      sawHunk = true;
      int[] hunk = parseHunkHeader(line); // {oldStart, oldCount}
      int hunkStart = hunk[0] - 1;        // 0-based expected start in src
      // A header like "@@ -0,0 +1,3 @@" (insert into an empty file) gives oldStart 0, which would
      // be -1 here without the clamp.
      if (hunkStart < 0) hunkStart = 0;

      // Gather the hunk body (context ' ', delete '-', add '+').
      List<String> body = new ArrayList<>();
      i++;
      // The body ends at the next "@@", or at a "---" line directly followed by "+++" (the next
      // file's header). A lone "---" line is kept, because it can be a deleted line whose content
      // starts with "--".
      while (i < diffLines.length
          && !diffLines[i].startsWith("@@")
          && !(diffLines[i].startsWith("---") && i + 1 < diffLines.length && diffLines[i + 1].startsWith("+++"))) {
        body.add(diffLines[i]);
        i++;
      }

      // Find where this hunk's context currently matches in src, searching ±200.
      int matchAt = locate(src, body, hunkStart);
      if (matchAt < 0) throw new DiffException("hunk context did not match around line " + hunk[0]);

      // Copy untouched source up to the hunk.
      while (srcIdx < matchAt) out.add(src.get(srcIdx++));

      for (String b : body) {
        // An empty body line consumes a source line only if that line is also empty. Otherwise it
        // is skipped without failing.
        if (b.isEmpty()) {
          // a blank context line
          if (srcIdx < src.size() && src.get(srcIdx).isEmpty()) out.add(src.get(srcIdx++));
          continue;
        }
        char tag = b.charAt(0);
        String content = b.substring(1);
        switch (tag) {
          case ' ' -> {
            if (srcIdx < src.size() && src.get(srcIdx).equals(content)) out.add(src.get(srcIdx++));
            else throw new DiffException("context mismatch");
          }
          case '-' -> {
            if (srcIdx < src.size() && src.get(srcIdx).equals(content)) srcIdx++;
            else throw new DiffException("removed line mismatch");
          }
          case '+' -> out.add(content);
          case '\\' -> { /* "\ No newline at end of file" */ }
          default -> throw new DiffException("bad diff line: " + b);
        }
      }
    }
    if (!sawHunk) throw new DiffException("no hunks in diff");
    while (srcIdx < src.size()) out.add(src.get(srcIdx++)); // trailing source
    return String.join("\n", out);
  }

  /** Locate the run of context+deleted lines in src near expectedStart (0-based). */
  private static int locate(List<String> src, List<String> body, int expectedStart) {
    // Extract the source-side lines this hunk expects (context + deletes).
    List<String> anchor = new ArrayList<>();
    for (String b : body) {
      if (b.isEmpty()) { anchor.add(""); continue; }
      char t = b.charAt(0);
      if (t == ' ' || t == '-') anchor.add(b.substring(1));
    }
    // A pure-addition hunk has no anchor, so it is inserted at the expected start, clamped to the
    // end of src.
    if (anchor.isEmpty()) return Math.min(expectedStart, src.size());
    // Candidates are tried at offset 0, then +1, -1, +2, -2 and so on up to ±200. The nearest
    // match wins, and on equal distance the later position wins.
    for (int offset = 0; offset <= 200; offset++) {
      for (int cand : new int[] { expectedStart + offset, expectedStart - offset }) {
        if (cand < 0 || cand + anchor.size() > src.size()) continue;
        boolean ok = true;
        for (int k = 0; k < anchor.size(); k++) {
          if (!src.get(cand + k).equals(anchor.get(k))) { ok = false; break; }
        }
        if (ok) return cand;
      }
    }
    return -1;
  }

  /** Parse "@@ -a,b +c,d @@" -> {a, b} (the old-file range). */
  private static int[] parseHunkHeader(String header) throws DiffException {
    try {
      int minus = header.indexOf('-');
      // The range is read between the first '-' and the following space. "@@ -12,5 +12,7 @@" gives
      // "12,5", so {12, 5}; "@@ -3 +3 @@" gives {3, 1}.
      String seg = header.substring(minus + 1, header.indexOf(' ', minus)).trim(); // "a,b" or "a"
      String[] parts = seg.split(",");
      int start = Integer.parseInt(parts[0]);
      int len = parts.length > 1 ? Integer.parseInt(parts[1]) : 1;
      return new int[] { start, len };
    } catch (Exception e) {
      throw new DiffException("bad hunk header: " + header);
    }
  }

  /**
   * Every '\n' ends a line and the text after the last one is always added. "a\nb\n" becomes ["a",
   * "b", ""], so the join in apply restores the trailing newline.
   */
  private static List<String> splitLines(String s) {
    List<String> lines = new ArrayList<>();
    int start = 0;
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '\n') { lines.add(s.substring(start, i)); start = i + 1; }
    }
    lines.add(s.substring(start));
    return lines;
  }
}
