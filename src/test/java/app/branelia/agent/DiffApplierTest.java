/*
 * Checks DiffApplier.apply on strings: a drifted hunk, a pure addition, and the messages it throws
 * for diffs it refuses.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class DiffApplierTest {

  @Test
  void aHunkThatDriftedIsFoundByTheOffsetSearch() throws Exception {
    assertEquals("new\nx\na\nB\nc\nz\n", DiffApplier.apply("new\nx\na\nb\nc\nz\n", "--- f\n+++ f\n@@ -2,3 +2,3 @@\n a\n-b\n+B\n c\n"));
  }

  @Test
  void aPureAdditionFillsAnEmptyFile() throws Exception {
    // "-0,0" means the hunk removes and keeps no old lines, so it can apply to an empty file.
    assertEquals("a\nb\n", DiffApplier.apply("", "@@ -0,0 +1,2 @@\n+a\n+b\n"));
  }

  @Test
  void hunksOutOfOrderABadHeaderAndNoHunksAreRefused() {
    // The second hunk points above where the first one ended, and the applier reports a context
    // mismatch rather than going back.
    String outOfOrder = "@@ -3,2 +3,2 @@\n c\n-d\n+D\n@@ -1,2 +1,2 @@\n a\n-b\n+B\n";
    assertEquals("context mismatch",
        assertThrows(DiffApplier.DiffException.class, () -> DiffApplier.apply("a\nb\nc\nd\n", outOfOrder)).getMessage());
    assertEquals("bad hunk header: @@ one two @@",
        assertThrows(DiffApplier.DiffException.class, () -> DiffApplier.apply("a\n", "@@ one two @@\n a\n")).getMessage());
    assertEquals("no hunks in diff",
        assertThrows(DiffApplier.DiffException.class, () -> DiffApplier.apply("a\n", "just words\n")).getMessage());
  }
}
