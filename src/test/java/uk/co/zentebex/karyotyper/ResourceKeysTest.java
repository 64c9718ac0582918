package uk.co.zentebex.karyotyper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import uk.co.zentebex.karyotyper.newui.STString;

/**
 * The Strings bundle holds every key the program reads by name. The keys are collected from the
 * program's sources: the commands given to the actions and tools, the literal action names, the
 * KError reports and the Ask messages, outside block comments.
 */
class ResourceKeysTest {

  private static final String[] SOURCES = {"001_uk/src/main/java", "002_karyotyper/src/main/java"};

  /** Each pattern with the form of the key its first group gives. */
  private static final String[][] READS = {
      {"(?:SmartTypeApplicationAction|KaryotypeEditorAction|CaseFolderAction)\\(\"([^\"]+)\"", "action.%s.name"},
      {"Tool\\(karyHandle, \"([^\"]+)\"", "action.%s.name"},
      {"\"(action\\.[\\w-]+\\.name)\"", "%s"},
      {"KError\\.report(?:V|Unexpected)?\\(\\s*\"([^\"]+)\"", "error.%s"},
      {"Ask\\.ask\\([^,]+, \"([^\"]+)\"", "%s"},
  };

  private static Set<String> keysReadByName(int first, int last) throws IOException {
    Set<String> keys = new TreeSet<>();
    for (String root : SOURCES) {
      try (Stream<Path> files = Files.walk(Path.of(root))) {
        for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
          // Block comments hold examples that are not calls.
          String text = Files.readString(file).replaceAll("(?s)/\\*.*?\\*/", "");
          for (int i = first; i <= last; i++) {
            Matcher m = Pattern.compile(READS[i][0]).matcher(text);
            while (m.find()) {
              keys.add(String.format(READS[i][1], m.group(1)));
            }
          }
        }
      }
    }
    return keys;
  }

  private static Set<String> missing(Set<String> keys) {
    Set<String> missing = new TreeSet<>(keys);
    missing.removeIf(STString::containsKey);
    return missing;
  }

  @Test
  void everyActionTheProgramCreatesHasAName() throws IOException {
    Set<String> names = keysReadByName(0, 2);
    assertTrue(names.size() > 70, "actions found in the sources: " + names.size());
    assertEquals(Set.of(), missing(names));
  }

  @Test
  void errorsAndMessagesFindTheirTexts() throws IOException {
    KError.Init(Locale.getDefault());
    assertNotNull(KError.sErrorBundle.getString("error.unexpectedErrorPreamble"));
    Set<String> keys = keysReadByName(3, 4);
    assertTrue(keys.size() > 30, "messages found in the sources: " + keys.size());
    assertEquals(Set.of(), missing(keys));
  }
}
