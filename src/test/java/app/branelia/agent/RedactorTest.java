/*
 * Masks the online player Steve in a line with redaction on, and leaves it untouched with
 * redaction off.
 */
package app.branelia.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class RedactorTest {

  @TempDir Path dir;

  @Test
  void onlineNamesAreMaskedAsWholeWordsOnlyWhenAskedFor() throws Exception {
    StandInServer server = new StandInServer(dir.toFile());
    server.dispatchCommand(server.getConsoleSender(), "join Steve");
    String line = "Steve hit Steven and Alex";
    // Steven is kept by the word boundaries, and Alex is not online.
    assertEquals("[player] hit Steven and Alex", new Redactor(true).redact(line));
    assertEquals(line, new Redactor(false).redact(line));
  }
}
