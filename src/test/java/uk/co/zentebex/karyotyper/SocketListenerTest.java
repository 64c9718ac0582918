/*
 * Drives the program's socket listener as an outside client does. Each command is a line written
 * to a fresh loopback connection, and the reply is read until the listener closes it. The listener
 * is started once, on a free port kept in the static port field; every later test reuses it, and
 * the port command can move it. The tests cover help, version, port, imagesense and the property
 * commands, then creating, opening, importing into and listing cases in the fixture's case root.
 * They also cover import property overrides, and quit in a separate JVM.
 */
package uk.co.zentebex.karyotyper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.co.zentebex.karyotyper.newui.CaseFolder;
import uk.co.zentebex.karyotyper.newui.CaseView;
import uk.co.zentebex.karyotyper.newui.KaryotypeEditor;
import uk.co.zentebex.karyotyper.newui.STString;
import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.util.PrivateProperties;

/** The socket commands, sent one a connection to a running listener (on a free port). */
@Timeout(120)
class SocketListenerTest extends ProgramFixture {

  /** The port the listener started here answers on; 0 until it started. */
  private static int port;

  @BeforeEach
  void listen() throws Exception {
    // port is static and starts at 0, so only the first test starts the listener.
    if (port == 0) {
      port = freePort();
      // The port is set in the private properties before the start call.
      PrivateProperties.setProperty("socket.port", String.valueOf(port));
      SocketListener.startSockeListener(SmartTypeApplication.getInstance());
      // Polls with version until a reply comes, so no test sends before the listener accepts.
      waitForListener(port);
    }
  }

  @Test
  void applicationCommandsAnswer() throws Exception {
    String help = send("help");
    for (String command : List.of("help", "version", "quit", "port", "savekaryotype", "imagesense",
        "getproperty", "setproperty", "import", "getcasepath", "newcase", "opencase", "listcase")) {
      // Each command must begin a help line, written as its name followed by " - ".
      assertTrue(help.contains("\n" + command + " - "), command);
    }
    assertTrue(send("help port").contains("port <port-number>"));
    // Replies are "ok: " followed by the result; failures begin "error: ".
    assertEquals("ok: SmartType " + SmartTypeApplication.getInstance().version, send("version"));
    assertTrue(send("nonsense").startsWith("error: "));

    assertEquals("ok: " + port, send("port"));
    int other = freePort();
    // The reply to the move already names the new port.
    assertEquals("ok: " + other, send("port " + other));
    // Later sends, including those of other tests, go to the new port.
    port = other;
    assertEquals("ok: " + other, send("port"));

    // Setting the image sense replies with an empty result, and asking without an argument reports
    // it.
    assertEquals("ok: ", send("imagesense -fluorescence"));
    assertEquals("ok: fluorescence", send("imagesense"));
    // Quotes let the value hold a space.
    assertEquals("ok: ", send("setproperty test.socket \"a value\""));
    assertEquals("ok: a value", send("getproperty test.socket"));
    assertTrue(send("getproperty test.nothing").startsWith("error: "));
  }

  @Test
  void caseCommandsAnswer() throws Exception {
    // With no case open there is no case path to give.
    assertEquals("error: No case open", send("getcasepath"));
    assertEquals("ok: ", send("newcase Alpha"));
    // newcase writes case.xml under the fixture's temporary case root; a second newcase of the
    // same name is an error.
    assertTrue(Files.isReadable(root.resolve("Alpha").resolve("case.xml")));
    assertTrue(send("newcase Alpha").startsWith("error: "));
    assertEquals("ok: ", send("opencase Alpha"));
    // The case window's state is read on the event thread.
    assertTrue(onEdt(() -> CaseView.getOpenCaseFolderView("Alpha").isShowing()));
    assertEquals("ok: " + root.resolve("Alpha"), send("getcasepath"));

    Path image = drawBars(40, 30, 20);
    Path karyotype = root.resolve("Alpha").resolve("Alpha-00001.kry");
    // The document is named after the case with the counter 00001. allowInteraction=false lets the
    // import run without dialogs.
    assertEquals("ok: " + karyotype, send("import -case=\"Alpha\" -allowInteraction=false \"" + image + "\""));
    assertTrue(Files.size(karyotype) > 0);
    // Without a name, listcase lists the open case, one document per line after "ok: ".
    assertEquals("ok: \nAlpha-00001.kry", send("listcase"));
    assertEquals("ok: \nAlpha-00001.kry", send("listcase Alpha"));
    assertEquals(1, onEdt(() -> CaseView.getOpenCaseFolderView("Alpha").getCaseFolder().getSize()));

    // savekaryotype saves the open karyotype of that name, which the demo refuses.
    KaryotypeEditor editor = KaryotypeEditor.getOpenKaryotypeEditors().get(0);
    assertEquals("Alpha-00001.kry", editor.getTitle());
    // The send runs on another thread because the reply comes only after the refusal dialog is
    // closed here.
    CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> send("savekaryotype Alpha-00001.kry"));
    JDialog refusal = waitForDialog();
    assertEquals(STString.getString("title.error"), refusal.getTitle());
    onEdt(() -> { findButton(refusal, "OK").doClick(); return null; });
    // The refused save still replies "ok: ".
    assertEquals("ok: ", reply.get(30, TimeUnit.SECONDS));
  }

  @Test
  void importTakesTheGivenKaryotypePropertiesOverTheCaseOnes() throws Exception {
    CaseFolder caseFolder = CaseFolder.createNewCase("Beta");
    caseFolder.getCaseProperties().setProperty("Analyst", "Case analyst");
    caseFolder.getCaseProperties().setProperty("Specimen", "Blood");
    caseFolder.saveProperties();
    byte[] caseXml = Files.readAllBytes(root.resolve("Beta").resolve("case.xml"));
    Path image = drawBars(40, 30, 20);
    // -DAnalyst sets that property for this import's karyotype.
    String reply = send("import -case=\"Beta\" -allowInteraction=false -DAnalyst=\"Ann Smith\" \"" + image + "\"");
    assertEquals("ok: " + root.resolve("Beta").resolve("Beta-00001.kry"), reply);

    Properties karyotype = KaryotypeEditor.getOpenKaryotypeEditors().get(0).getKaryHandle().getState().getKaryotypeProperties();
    // Analyst comes from the import option, while Specimen is taken from the case.
    assertEquals("Ann Smith", karyotype.getProperty("Analyst"));
    assertEquals("Blood", karyotype.getProperty("Specimen"));
    assertEquals("Case analyst", caseFolder.getCaseProperties().getProperty("Analyst"));
    // The case's own properties and its case.xml bytes stay as they were.
    assertArrayEquals(caseXml, Files.readAllBytes(root.resolve("Beta").resolve("case.xml")));
  }

  /** quit ends the program: started from main in a child JVM, as its user starts it. */
  @Test
  void quitEndsTheRunningProgram() throws Exception {
    // The start-up notices the user turned off; the demo notice shows all the same.
    ApplicationSettings.setToBeUsedByQualifiedOperator(false);
    ApplicationSettings.setShowOKToCollectStats(false);
    // Flushed so the child JVM, given the same preferences root, reads these settings.
    ApplicationSettings.getPrefs().flush();
    Path home = Files.createDirectories(root.resolve("home").resolve(".SmartType")).getParent();
    int childPort = freePort();
    // The child's home gets its own setup file with another free port, so it does not collide with
    // this JVM's listener.
    Files.writeString(home.resolve(".SmartType").resolve("SmartType_Setup.properties"), "socket.port=" + childPort + "\n");
    // The child runs the main class with the same class path, native library path and preferences
    // root. Its output goes to program.log.
    Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"),
        "-Djava.library.path=" + System.getProperty("java.library.path"),
        "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
        "-Duser.home=" + home, SmartTypeApplication.class.getName())
        .redirectErrorStream(true).redirectOutput(root.resolve("program.log").toFile()).start();
    try {
      waitForListener(childPort);
      assertEquals("ok: SmartType " + SmartTypeApplication.getInstance().version, send(childPort, "version"));
      // The reply is not checked; send gives "" on an IOException.
      send(childPort, "quit"); // the program ends before it replies
      // waitFor returns false if the child is still running after 60 seconds.
      assertTrue(program.waitFor(60, TimeUnit.SECONDS));
      assertEquals(0, program.exitValue());
    } finally {
      // Ends the child even when an assertion failed.
      program.destroyForcibly();
    }
  }

  private static String send(String command) {
    return send(port, command);
  }

  /** One command on one connection; the reply without its last line end ("" if none). */
  private static String send(int toPort, String command) {
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), toPort)) {
      OutputStream out = socket.getOutputStream();
      out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
      out.flush();
      InputStream in = socket.getInputStream();
      // readAllBytes returns only when the listener closes the connection, so each command needs
      // its own socket. \R$ strips one final line break of any kind.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceFirst("\\R$", "");
    } catch (IOException e) {
      // Any IOException, including a refused connection, gives "". waitForListener takes that as
      // not yet listening.
      return "";
    }
  }

  private static void waitForListener(int toPort) throws Exception {
    // Up to 300 tries 100 ms apart, about 30 seconds. On timeout the loop just ends, and the next
    // send returns "".
    for (int i = 0; i < 300 && send(toPort, "version").isEmpty(); i++) {
      Thread.sleep(100);
    }
  }

  private static int freePort() throws IOException {
    // Port 0 lets the system choose a free port, which is released when the socket closes so the
    // listener can bind it.
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }
}
