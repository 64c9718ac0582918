package uk.co.zentebex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The parser behind the socket commands. */
class ParsedCommandLineTest {

  @Test
  void splitsArgumentsOptionsAndProperties() {
    ParsedCommandLine pcl = new ParsedCommandLine(
        "import -case=\"My Case\" -Dspecies=human \"a b.tif\" -reverse -Dcomment=\"with spaces\"");
    assertEquals(List.of("import", "a b.tif"), pcl.arguments);
    assertEquals(Map.of("case", "My Case", "reverse", ""), pcl.options);
    assertEquals(List.of("species", "comment"), List.copyOf(pcl.properties.keySet()));
    assertEquals("with spaces", pcl.properties.get("comment"));
  }

  @Test
  void malformedCommandKeepsWhatItCanRead() {
    // A number is no option value, a lone '-' names nothing and an open quote runs to the end.
    ParsedCommandLine pcl = new ParsedCommandLine("port -n=5 - = \"unterminated text");
    assertEquals(List.of("port", String.format("%g", 5.0), "unterminated text"), pcl.arguments);
    assertEquals(Map.of("n", ""), pcl.options);
    assertEquals(Map.of(), pcl.properties);
  }
}
