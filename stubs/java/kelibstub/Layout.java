package kelibstub;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.zentebex.kelib.JKEState;

/**
 * Stand-in for the karyotype layout of KELib (the vendor's native engine, not available): a grid
 * of class cells, the normal classes in four rows, then a row of marker classes, then a row of
 * the unclassified objects (and every object that is not a chromosome). In a cell the upright
 * objects stand side by side in rank order, aligned on the row's top, centromere line or bottom.
 */
final class Layout {
  static final int PAD = 4;
  static final int GAP = 10;
  static final int MIN_HEIGHT = 20;
  static final int MIN_CELL = 30;
  static final int LABEL = 14;
  static final int IDEOGRAM = 12;

  /** Karyotype rectangle of each object, by index. */
  final Rectangle[] locs;
  /** Cell of each class, ideogram and label space included. */
  final Map<Integer, Rectangle> cells = new HashMap<>();
  final Map<Integer, Integer> lines = new HashMap<>();
  final Map<Integer, Rectangle> ideograms = new HashMap<>();
  final Dimension size = new Dimension();

  Layout(EngineState s) {
    List<Obj> objs = s.objs;
    locs = new Rectangle[objs.size()];
    int n = s.doc.classNames.length, perRow = (n + 3) / 4;
    List<List<Integer>> rows = new ArrayList<>();
    for (int c = 1; c <= n; c++) {
      if ((c - 1) % perRow == 0) {
        rows.add(new ArrayList<>());
      }
      rows.get(rows.size() - 1).add(c);
    }
    List<Integer> markerRow = new ArrayList<>();
    for (int c = -1; c >= -s.markers.length; c--) {
      markerRow.add(c);
    }
    rows.add(markerRow);
    rows.add(List.of(0));
    for (List<Integer> row : rows) {
      row.forEach(c -> cells.put(c, null));
    }
    boolean labels = s.params[JKEState.kClassLabelsFlag] != 0, ideo = s.params[JKEState.kIdeogramsFlag] != 0;
    int align = s.params[JKEState.kAlignment];
    int y = PAD;
    for (List<Integer> row : rows) {
      int maxH = MIN_HEIGHT;
      for (int i = 0; i < objs.size(); i++) {
        if (row.contains(cell(objs.get(i)))) {
          maxH = Math.max(maxH, objs.get(i).upright(false).h);
        }
      }
      int line = y + maxH / 2, x = PAD;
      for (int c : row) {
        int cellX = x;
        if (ideo) {
          ideograms.put(c, new Rectangle(x + PAD, y, IDEOGRAM, maxH));
          x += PAD + IDEOGRAM;
        }
        for (int i = 0; i < objs.size(); i++) {
          Obj o = objs.get(i);
          if (cell(o) == c) {
            Upright u = o.upright(false);
            int top = align == JKEState.kAlignByTop ? y
                : align == JKEState.kAlignByBottom ? y + maxH - u.h : line - u.h / 2;
            x += PAD;
            locs[i] = new Rectangle(x + o.mx(), top + o.my(), u.w, u.h);
            x += u.w;
          }
        }
        int cellW = Math.max(x + PAD - cellX, MIN_CELL);
        cells.put(c, new Rectangle(cellX, y, cellW, maxH + (labels ? LABEL : 0)));
        lines.put(c, line);
        x = cellX + cellW + GAP;
      }
      size.width = Math.max(size.width, x);
      y += maxH + (labels ? LABEL : 0) + GAP;
    }
    size.height = y;
  }

  /** The cell an object stands in: its class for a chromosome, else the unclassified row. */
  private int cell(Obj o) {
    return o.type() == JKEState.kChromosome && cells.containsKey(o.cls()) ? o.cls() : 0;
  }
}
