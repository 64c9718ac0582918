package uk.co.zentebex.karyotyper.newui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Timeout;

import dortatia.ui.tool.TransformedComponent;
import uk.co.zentebex.karyotyper.ProgramFixture;
import uk.co.zentebex.kelib.JKEState;

/**
 * The program's start with a karyotype editor on a drawn metaphase, and the user's hand on it:
 * the editor's actions run as its menus and toolbar run them, and mouse presses, drags and clicks
 * given in the coordinates of the picture a view shows (metaphase pixels or karyotype layout).
 */
@Timeout(120)
abstract class EditorFixture extends ProgramFixture {

  /** A light picture to draw dark objects on, as a bright-field camera sees chromosomes. */
  static BufferedImage canvas(int w, int h) {
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(200, 200, 200));
    g.fillRect(0, 0, w, h);
    g.dispose();
    return image;
  }

  /**
   * Four bars 6 wide from y = 10 (60, 50, 40, 30 high) at x = 10, 30, 50, 70; a ring at
   * (100, 10) 24 square with a 10 square hole; two 12 squares at (140, 10) and (158, 10) joined by
   * a 2 pixel neck; two crosses of 6 wide strokes centred at (50, 115) and (130, 115).
   */
  static BufferedImage drawing() {
    BufferedImage image = canvas(200, 150);
    Graphics2D g = image.createGraphics();
    g.setColor(new Color(40, 40, 40));
    for (int k = 0; k < 4; k++) {
      g.fillRect(10 + 20 * k, 10, 6, 60 - 10 * k);
    }
    g.fillRect(100, 10, 24, 24);
    g.fillRect(140, 10, 12, 12);
    g.fillRect(158, 10, 12, 12);
    g.fillRect(152, 15, 6, 2);
    g.setStroke(new BasicStroke(6));
    for (int cx : new int[] {50, 130}) {
      g.drawLine(cx - 25, 90, cx + 25, 140);
      g.drawLine(cx - 25, 140, cx + 25, 90);
    }
    g.setColor(new Color(200, 200, 200));
    g.fillRect(107, 17, 10, 10);
    g.dispose();
    return image;
  }

  /** The picture imported into a new case as the case window imports one, its editor shown. */
  KaryotypeEditor importShown(String caseName, BufferedImage image) throws Exception {
    Path file = root.resolve(caseName + ".png");
    ImageIO.write(image, "png", file.toFile());
    CaseFolder caseFolder = CaseFolder.createNewCase(caseName);
    Path document = caseFolder.createUniquePath(null);
    return show(onEdt(() -> CaseView.importFramesIntoDocument(document, new Path[] {file},
        caseFolder.getCaseProperties(), false)));
  }

  static KaryotypeEditor show(KaryotypeEditor editor) throws Exception {
    onEdt(() -> {
      editor.setSize(1000, 700);
      editor.setVisible(true);
      editor.validate();
      return null;
    });
    return editor;
  }

  /** Runs the action as a menu item or tool button does. */
  static void run(SmartTypeApplicationAction action) throws Exception {
    onEdt(() -> {
      choose(action).run();
      return null;
    });
  }

  /** The choice of the action in a menu, to be run on the event thread. */
  static Runnable choose(SmartTypeApplicationAction action) {
    return () -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, action.getCommand()));
  }

  static JKEState kes(KaryotypeEditor editor) {
    return editor.getKaryHandle().getKEState();
  }

  /** Index of the object at a metaphase point, -1 for none. */
  static int at(KaryotypeEditor editor, int x, int y) {
    return kes(editor).getHitMetaObject(new Point(x, y));
  }

  /** A press at the first point, drags through the others and a release at the last. */
  static void drag(TransformedComponent view, int... xy) throws Exception {
    mouse(view, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], 1);
    for (int i = 2; i < xy.length; i += 2) {
      mouse(view, MouseEvent.MOUSE_DRAGGED, xy[i], xy[i + 1], 1);
    }
    mouse(view, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 1);
  }

  /** A click at each point, the last one a double click (how a polygon is finished). */
  static void polygon(TransformedComponent view, int... xy) throws Exception {
    for (int i = 0; i < xy.length; i += 2) {
      mouse(view, MouseEvent.MOUSE_PRESSED, xy[i], xy[i + 1], 1);
      mouse(view, MouseEvent.MOUSE_RELEASED, xy[i], xy[i + 1], 1);
    }
    mouse(view, MouseEvent.MOUSE_PRESSED, xy[xy.length - 2], xy[xy.length - 1], 2);
    mouse(view, MouseEvent.MOUSE_RELEASED, xy[xy.length - 2], xy[xy.length - 1], 2);
  }

  static void click(TransformedComponent view, int x, int y) throws Exception {
    mouse(view, MouseEvent.MOUSE_PRESSED, x, y, 1);
    mouse(view, MouseEvent.MOUSE_RELEASED, x, y, 1);
  }

  /** One mouse event at a point of the picture the view shows, delivered as the toolkit does. */
  static void mouse(TransformedComponent view, int id, int x, int y, int clicks) throws Exception {
    onEdt(() -> {
      Point p = new Point();
      view.transform(new Point(x, y), p);
      int mods = id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
      int button = id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED ? MouseEvent.NOBUTTON : MouseEvent.BUTTON1;
      view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), mods, p.x, p.y, clicks, false, button));
      return null;
    });
  }

  /** The components under c that pass the test, in the order they were added. */
  static <T extends Component> List<T> find(Container c, Class<T> type, Predicate<T> test) {
    return findAll(c, type).stream().filter(test).collect(Collectors.toList());
  }

  /** What the view draws, at its size on the screen. */
  static BufferedImage paint(JComponent view) throws Exception {
    return onEdt(() -> {
      BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      view.paint(g);
      g.dispose();
      return image;
    });
  }

  /** A drag by the real mouse from one point of the screen to another. */
  static void robotDrag(Point from, Point to) throws Exception {
    Robot robot = new Robot();
    robot.setAutoDelay(20);
    robot.waitForIdle();
    robot.mouseMove(from.x, from.y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int step = 1; step <= 20; step++) {
      robot.mouseMove(from.x + (to.x - from.x) * step / 20, from.y + (to.y - from.y) * step / 20);
    }
    robot.mouseMove(to.x + 1, to.y);
    robot.mouseMove(to.x, to.y);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    onEdt(() -> null);
  }

  /** A point of the view, in the coordinates of the picture it shows, on the screen. */
  static Point onScreen(TransformedComponent view, int x, int y) throws Exception {
    return onEdt(() -> {
      Point p = new Point();
      view.transform(new Point(x, y), p);
      SwingUtilities.convertPointToScreen(p, view);
      return p;
    });
  }
}
