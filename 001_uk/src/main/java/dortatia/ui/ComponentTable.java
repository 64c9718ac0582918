/*
 * Shows a grid of arbitrary Swing components inside a scroll pane, with label headers for rows and
 * columns that stay aligned with the cells and can be dragged to reorder rows or columns. The
 * model is the two header lists plus a list of columns, each a list of cells from top to bottom.
 * addCol, removeColumn, moveRow and moveCol edit that model, and rebuild lays it out again in the
 * grid-bag body and the two header panels. Each cell's resize event re-sizes the headers to match
 * the first row and column, while press, drag and release on a header move a floating copy of the
 * label and then reorder the model. getImage paints headers, corner and body into one image.
 */
package dortatia.ui;

import dortatia.ui.tool.TransformedComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

public class ComponentTable extends JScrollPane
        implements ComponentListener, MouseListener, MouseMotionListener {

    private static final long serialVersionUID = 5459921263660706466L;
    /**
     * The header for the columns
     */
    private JPanel columnHeaderPanel;
    /**
     * The header for the rows
     */
    private JPanel rowHeaderPanel;
    /**
     * Panel to hold the table cells
     */
    private JPanel tablePanel;
    /**
     * A pointer to the column headers
     */
    List<JLabel> columnHeaders;
    /**
     * A pointer to the row headers
     */
    List<JLabel> rowHeaders;
    /**
     * The body of the table
     */
    final List<List<JComponent>> cells = new ArrayList<>();
    /**
     * A BevelBorder used for the top left corner
     */
    private BevelBorder bevelBorder = new BevelBorder(BevelBorder.RAISED);

    /**
     * Constructor for application.
     *
     * @param columnHeaders a non null array of JLabels used as the column headers
     * @param rowHeaders    a non null arry of JLabels used as the row headers
     * @param cells         a non null 2-D array of JComponents used as the body
     */
    public ComponentTable(JLabel[] columnHeaders, JLabel[] rowHeaders, JComponent[][] cells) {
        // cells is indexed [column][row], so 3 column headers and 2 row headers need 3 arrays of 2
        // components each; both kinds of mismatch are rejected before anything is stored.
        final int NUM_COLS = columnHeaders.length;
        final int NUM_ROWS = rowHeaders.length;

        if (NUM_COLS != cells.length) {
            throw new IllegalArgumentException("different number of columnHeaders to columns in cells");
        }
        for (int col = 0; col < columnHeaders.length; col++) {
            if (NUM_ROWS != cells[col].length) {
                throw new IllegalArgumentException(
                        "different number of rowHeaders to number of rows in cells[" + col + "]");
            }
        }

        // Our model stores cells in column order
        this.columnHeaders = new ArrayList<>();
        // Row headers must be stored before the addCol calls below, because addCol checks each
        // column's length against rowHeaders.size(); columnHeaders starts empty and is filled by
        // addCol.
        this.rowHeaders = new ArrayList<>(Arrays.asList(rowHeaders));

        for (int col = 0; col < NUM_COLS; col++) {
            addCol(col, columnHeaders[col], cells[col]);
        }

        // Column headers get their listeners inside addCol, so only the row headers are wired
        // here.
        for (JLabel label : rowHeaders) {
            label.addMouseListener(this);
            label.addMouseMotionListener(this);
        }

        // Setup the columnHeaderView with a panel holding the column headers
        // laid out horizontally so that it can be aligned with the tablePanel.
        columnHeaderPanel = new JPanel();
        columnHeaderPanel.setLayout(new BoxLayout(columnHeaderPanel, BoxLayout.X_AXIS));
        this.setColumnHeaderView(columnHeaderPanel);

        // Setup the rowHeaderView with the row header components
        rowHeaderPanel = new JPanel();
        rowHeaderPanel.setLayout(new BoxLayout(rowHeaderPanel, BoxLayout.Y_AXIS));
        this.setRowHeaderView(rowHeaderPanel);

        // Create the top left empty space
        JLabel topLeftCorner = new JLabel("");
        topLeftCorner.setBorder(bevelBorder);
        topLeftCorner.setOpaque(true);
        // An empty opaque label with the raised bevel fills the gap where the two header strips
        // meet.
        this.setCorner(UPPER_LEFT_CORNER, topLeftCorner);

        tablePanel = new JPanel(new GridBagLayout());
        this.setViewportView(tablePanel);

        // rebuild needs the three panels created above and at least one cell, because it reads the
        // first cell for the scroll increments.
        this.rebuild();
    }

    /**
     * Moves one row by taking it out and inserting it at to, in the header list and in every
     * column, so cells stay beside their headers; rows [A, B, C] moved from 0 to 2 become [B, C,
     * A]. A negative index, such as -1 from a failed indexOf, makes it return without change.
     */
    void moveRow(int from, int to) {
        if (from == to) return;
        if (from < 0 || from > rowHeaders.size()) return;
        if (to < 0 || to > rowHeaders.size()) return;
        // else both from and to are both valid once we fail to == to

        rowHeaders.add(to, rowHeaders.remove(from));

        for (int col = 0; col < columnHeaders.size(); col++) {
            List<JComponent> column = cells.get(col);
            column.add(to, column.remove(from));
        }
        this.rebuild();
    }

    /**
     * Moves a whole column, header and cell list together, with the same remove-then-insert rule
     * and index checks as moveRow; columns [R, G, B] moved from 2 to 0 become [B, R, G].
     */
    void moveCol(int from, int to) {
        if (from == to) return;
        if (from < 0 || from > columnHeaders.size()) return;
        if (to < 0 || to > columnHeaders.size()) return;
        // else both from and to are both valid once we fail to == to

        columnHeaders.add(to, columnHeaders.remove(from));
        cells.add(to, cells.remove(from));

        this.rebuild();
    }

    /**
     * Add column to table, must invoke rebuild for changes to be displayed. Can invoke
     * multiple times to add multiple columns without invoking rebuild.
     *
     * @param position     the position to add column at, must be left of column headers right edge
     * @param colHeader    a JLabel to display in the column header
     * @param columnCells  a JComponent per row in new column in top to bottom order
     */
    public void addCol(int position, JLabel colHeader, JComponent[] columnCells) {
        // The check uses the current row count, so every column added later must hold exactly one
        // cell per existing row.
        if (rowHeaders.size() != columnCells.length) {
            throw new IllegalArgumentException("number of column cells being added different from number of rows");
        }
        columnHeaders.add(position, colHeader);
        // Listeners are attached here so that columns added after construction can be dragged as
        // well.
        colHeader.addMouseListener(this);
        colHeader.addMouseMotionListener(this);

        // The cells are copied into a new list held by the table, so later moves reorder this list
        // and not the caller's array.
        ArrayList<JComponent> col = new ArrayList<JComponent>();
        for (JComponent cell : columnCells) {
            col.add(cell);
        }
        cells.add(position, col);
    }

    /**
     * Drops the header and its column of cells from the model; as with addCol, a rebuild is needed
     * before the display changes. A negative position leaves the model untouched.
     */
    public void removeColumn(int position) {
        if (position < 0 || position > columnHeaders.size()) return;
        columnHeaders.remove(position);
        cells.remove(position);
    }

    /**
     * Add column to table, so table must be rebuilt after for new column to show.
     *
     * @param colHeader   the JLabel to display in the column header
     * @param columnCells the column of JComponents to display in the column (one per row)
     */
    public void addCol(JLabel colHeader, JComponent[] columnCells) {
        // Appends after the last column, since size() is a valid insert index.
        addCol(columnHeaders.size(), colHeader, columnCells);
    }

    /**
     * Detaches this table's mouse listeners from every header still in the model, undoing what the
     * constructor and addCol attached.
     */
    public void dispose() {
        for (JLabel label : columnHeaders) {
            label.removeMouseListener(this);
            label.removeMouseMotionListener(this);

        }
        for (JLabel label : rowHeaders) {
            label.removeMouseListener(this);
            label.removeMouseMotionListener(this);
        }
    }

    /**
     * adjust the col header heights to align with top of cell components,
     * and adjust row header widths to align with left left of cell components
     */
    void adjustRowAndColumnHeaders() {

        // adjust columnHeaders heights to line up with top of tablePanel components
        {
            // Labels are read from the panel by index, which matches the header list order because
            // rebuild re-adds them in that order; this pass finds the tallest preferred height so
            // all column headers share it.
            int max = 0;
            for (int col = 0; col < columnHeaders.size(); col++) {
                final Component label = columnHeaderPanel.getComponent(col);
                Dimension labelSize = label.getPreferredSize();
                if (max < labelSize.height) {
                    max = labelSize.height;
                }
            }
            // Each column label takes the current width of its column's first-row cell; setting
            // preferred, minimum and maximum alike stops BoxLayout from stretching or shrinking
            // it. A 64-pixel-wide cell and a tallest label of 18 give a 64 x 18 header.
            for (int col = 0; col < columnHeaders.size(); col++) {
                final Component comp = cells.get(col).get(0);
                final Component label = columnHeaderPanel.getComponent(col);
                final Dimension compSize = comp.getSize();
                final Dimension labelSize = label.getPreferredSize();
                labelSize.width = compSize.width;
                labelSize.height = max;
                label.setPreferredSize(labelSize);
                label.setMinimumSize(labelSize);
                label.setMaximumSize(labelSize);
                label.invalidate();
            }
        }

        // adjust rowHeaders widths to line up with the left of tablePanel components
        {
            // Same scheme for rows: one common width from the widest row label, and each label's
            // height from that row's cell in the first column.
            int max = 0;
            for (int row = 0; row < rowHeaders.size(); row++) {
                final Component label = rowHeaderPanel.getComponent(row);
                Dimension labelSize = label.getPreferredSize();
                if (max < labelSize.width) {
                    max = labelSize.width;
                }
            }
            for (int row = 0; row < rowHeaders.size(); row++) {
                final Component comp = cells.get(0).get(row);
                final Component label = rowHeaderPanel.getComponent(row);
                final Dimension compSize = comp.getSize();
                final Dimension labelSize = label.getPreferredSize();
                labelSize.width = max;
                labelSize.height = compSize.height;
                label.setPreferredSize(labelSize);
                label.setMinimumSize(labelSize);
                label.setMaximumSize(labelSize);
                label.invalidate();
            }
        }
        // Validating the header panels lays out the new fixed sizes at once.
        columnHeaderPanel.validate();
        rowHeaderPanel.validate();
    }

    /**
     * Relayout tablePanel using model
     */
    public void rebuild() {
        // Clearing all three panels first lets every move or column edit be shown simply by
        // re-adding everything in model order.
        tablePanel.removeAll();
        columnHeaderPanel.removeAll();
        rowHeaderPanel.removeAll();

        // Lay out the compontsn in the tablePanel according to model
        GridBagConstraints gridBagConstraint = new GridBagConstraints();
        {
            // gridx is the column and gridy the row, matching the column-major model; gridy goes
            // back to 0 at each new column.
            gridBagConstraint.gridx = 0;
            gridBagConstraint.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraint.fill = GridBagConstraints.BOTH;// Stretch components to width and height of table cell
            for (int col = 0; col < columnHeaders.size(); col++) {
                gridBagConstraint.gridy = 0;
                for (int row = 0; row < rowHeaders.size(); row++) {
                    // Calculate weights
                    final JComponent component = cells.get(col).get(row);
                    tablePanel.add(component, gridBagConstraint);
                    if (gridBagConstraint.gridx == columnHeaders.size() - 1) {
                        gridBagConstraint.weightx = 1;
                    } else {
                        gridBagConstraint.weightx = 0;
                    }

                    gridBagConstraint.gridy++;
                    if (gridBagConstraint.gridy == rowHeaders.size() - 1) {
                        gridBagConstraint.weighty = 1;
                    } else {
                        gridBagConstraint.weighty = 0;
                    }
                    // Removing before adding keeps at most one registration per cell across
                    // repeated rebuilds, so each resize runs adjustRowAndColumnHeaders once.
                    component.removeComponentListener(this);
                    component.addComponentListener(this);
                }
                gridBagConstraint.gridx++;
            }
        }

        // add the headers to their panels
        columnHeaders.forEach(header -> columnHeaderPanel.add(header));
        rowHeaders.forEach(header -> rowHeaderPanel.add(header));

        // fix increment
        final Dimension d = cells.get(0).get(0).getPreferredSize();
        // One scroll step moves by the preferred size of the first cell, for example 32 pixels if
        // that cell prefers 32 x 32; this needs at least one row and one column.
        this.getVerticalScrollBar().setUnitIncrement(d.height);
        this.getHorizontalScrollBar().setUnitIncrement(d.width);
        // Only the body is revalidated here; the header labels are resized when the cells' resize
        // events reach componentResized.
        tablePanel.revalidate();
    }

    @Override
    public void componentResized(ComponentEvent e) {
        // Fires for any registered cell whose size changes, so the headers follow cells that grow
        // or shrink, such as after the demo's scale change.
        adjustRowAndColumnHeaders();
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }

    JLabel draggingLabel = new JLabel();
    private Point start;

    @Override
    public void mouseDragged(MouseEvent e) {
        int dx = 0;
        int dy = 0;
        // Drag events go to the label that was pressed, so its parent tells which header strip is
        // being dragged.
        final JComponent source = (JComponent) e.getSource();
        if (source.getParent() == columnHeaderPanel) {
            // we're dragging in the column header
            dx = e.getX() - start.x;
        } else {
            // row header
            dy = e.getY() - start.y;
        }
        // Only the strip's own axis moves: column labels slide sideways, row labels up and down.
        Point location = draggingLabel.getLocation();
        location.translate(dx, dy);
        draggingLabel.setLocation(location);
        // Resetting start makes each event apply only the movement since the previous one.
        start.setLocation(e.getX(), e.getY());
    }

    @Override
    public void mouseMoved(MouseEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // start is in the pressed label's own coordinates, the same coordinates later drag events
        // use.
        start = e.getPoint();
        assert (e.getSource() instanceof JLabel);
        updateDraggingLabel((JLabel) e.getSource());

        // The copy goes into the same header panel as the pressed label, so it moves in that
        // panel's coordinates.
        final Container parent = ((JComponent) e.getSource()).getParent();
        parent.add(draggingLabel);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        assert (draggingLabel != null);
        final Point dropPoint = e.getPoint();
        assert (e.getSource() instanceof JLabel);
        final JLabel source = (JLabel) e.getSource();
        final Container parent = source.getParent();
        // The floating copy is taken out before the lookup below so that getComponentAt cannot
        // find the copy instead of a header.
        parent.remove(draggingLabel);

        // The drop point arrives relative to the pressed label and must be turned into panel
        // coordinates to find the header under it.
        final Point pointInParent = SwingUtilities.convertPoint(source, dropPoint, parent);
        if (parent == columnHeaderPanel) {
            // dragging a column: only the horizontal drop position matters
            pointInParent.y = 0;
        } else {
            pointInParent.x = 0;
        }
        // If the point is beyond the last header the lookup yields the panel itself or null, whose
        // indexOf is -1, so moveRow or moveCol return without change.
        final Component dest = parent.getComponentAt(pointInParent);
        assert (dest instanceof JLabel);
        // The positions of source and destination in the model lists are passed on; the move
        // methods reorder the model and rebuild.
        if (parent == rowHeaderPanel) {
            int srcIndex = rowHeaders.indexOf(source);
            int dstIndex = rowHeaders.indexOf(dest);
            moveRow(srcIndex, dstIndex);
        } else {
            int srcIndex = columnHeaders.indexOf(source);
            int dstIndex = columnHeaders.indexOf(dest);
            moveCol(srcIndex, dstIndex);
        }
        repaint();
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Renders the table as one RGB image, row header width plus body width across and column
     * header height plus body height down, with each part painted at its full size rather than
     * only the part visible in the scroll pane. 40-pixel row headers, a 300 x 500 body and
     * 20-pixel column headers give a 340 x 520 image.
     */
    public BufferedImage getImage() {
        final Component pane = getViewport().getView();
        final Component rowHeaderView = getRowHeader().getView();
        final Component columnHeaderView = getColumnHeader().getView();
        final Component topLeftCorner = getCorner(UPPER_LEFT_CORNER);

        BufferedImage bi = new BufferedImage(rowHeaderView.getWidth() + pane.getWidth(),
                columnHeaderView.getHeight() + pane.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D gc = null;
        try {
            gc = bi.createGraphics();

            // Fill clipping region with red
            gc.setClip(0, 0, bi.getWidth(), bi.getHeight());
            // Any pixel that none of the four parts paints over stays red.
            gc.setColor(Color.RED);
            gc.fillRect(0, 0, rowHeaderView.getWidth() + pane.getWidth(),
                    columnHeaderView.getHeight() + pane.getHeight());

            // setTransform replaces rather than adds to the transform, so each part is placed by
            // absolute offsets: the corner at the origin, the body below and right of both
            // headers, the row headers below the column header, and the column headers right of
            // the row header.
            gc.setTransform(AffineTransform.getTranslateInstance(0, 0));
            topLeftCorner.paint(gc);

            gc.setTransform(AffineTransform.getTranslateInstance(rowHeaderView.getWidth(), columnHeaderView.getHeight()));
            pane.paint(gc);

            gc.setTransform(AffineTransform.getTranslateInstance(0, columnHeaderView.getHeight()));
            rowHeaderView.paint(gc);

            gc.setTransform(AffineTransform.getTranslateInstance(rowHeaderView.getWidth(), 0));
            columnHeaderView.paint(gc);

        } finally {
            gc.dispose();
        }
        return bi;
    }

    /**
     * Copies text, icon, bounds, sizes and border of the pressed label onto the shared
     * draggingLabel, so the copy starts exactly over the original.
     */
    private JLabel updateDraggingLabel(JLabel src) {
        final JLabel newLabel = new JLabel(src.getText(), src.getIcon(), src.getHorizontalAlignment());

        draggingLabel.setText(src.getText());
        draggingLabel.setIcon(src.getIcon());
        draggingLabel.setBounds(src.getBounds());
        draggingLabel.setPreferredSize(src.getPreferredSize());
        draggingLabel.setMinimumSize(src.getMinimumSize());
        draggingLabel.setMaximumSize(src.getMaximumSize());
        draggingLabel.setBorder(src.getBorder());
        return newLabel;
    }

    public static void main(final String[] args) {
        // Demo: seven coloured columns by 40 rows of cells, an Export button that writes getImage
        // to a PNG file after deleting any existing one, and a slider that rescales every cell.
        SwingUtilities.invokeLater(() -> {
            Border bevelBorder = new BevelBorder(BevelBorder.RAISED);

            final Color[] colors = new Color[]{Color.RED, Color.ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, Color.BLACK, Color.WHITE};
            final String[] colNames = new String[]{"Red", "Orange", "Yellow", "Green", "Blue", "Black", "White"};
            JLabel[] colLabels = new JLabel[colors.length];
            for (int col = 0; col < colors.length; col++) {
                colLabels[col] = new JLabel(colNames[col]);
                colLabels[col].setBorder(bevelBorder);
                colLabels[col].setOpaque(true);
            }
            final int NUM_ROWS = 40;
            JLabel[] rowLabels = new JLabel[NUM_ROWS];
            for (int row = 0; row < NUM_ROWS; row++) {
                rowLabels[row] = new JLabel("" + (row + 3));
                rowLabels[row].setOpaque(true);
            }
            final JComponent[][] cells = new JComponent[colLabels.length][rowLabels.length];
            for (int col = 0; col < colLabels.length; col++) {
                for (int row = 0; row < rowLabels.length; row++) {
                    cells[col][row] = new ColouredStar(colors[col], row + 3);
                }
            }

            final ComponentTable table = new ComponentTable(colLabels, rowLabels, cells);

            JPanel content = new JPanel(new BorderLayout());
            content.add(table, BorderLayout.CENTER);
            JPanel topBar = new JPanel();
            topBar.setLayout(new BoxLayout(topBar, BoxLayout.LINE_AXIS));
            JButton exportButton = new JButton("Export");
            topBar.add(exportButton);

            exportButton.addActionListener((e) -> {
                File file = new File("/Users/sampleuser/Desktop/CompositeView.png");
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    ImageIO.write(table.getImage(), "PNG", file);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            });

            final JSlider scaleSlider = new JSlider(JSlider.HORIZONTAL, 10, 300, 100);
            scaleSlider.setMajorTickSpacing(10);
            scaleSlider.setPaintTicks(true);

            scaleSlider.setPaintLabels(true);
            scaleSlider.setSnapToTicks(true);

            scaleSlider.addChangeListener(e -> {
                JSlider source = (JSlider) e.getSource();
                // The slider runs from 10 to 300, so a value of 150 gives scale 1.5; scaling is
                // applied only once the knob is released, when getValueIsAdjusting is false.
                if (!source.getValueIsAdjusting()) {
                    double scale = (double) source.getValue() / 100.0;
                    for (int col = 0; col < colLabels.length; col++) {
                        for (int row = 0; row < rowLabels.length; row++) {
                            // The cast needs every cell to be a TransformedComponent.
                            TransformedComponent tc = (TransformedComponent) cells[col][row];
                            tc.setScale(scale);
                        }
                    }
                    // rebuild lays the grid out again so the new cell sizes take effect and reach
                    // the headers through resize events.
                    table.rebuild();
                }
            });
            topBar.add(scaleSlider);
            content.add(topBar, BorderLayout.NORTH);
            JFrame frame = new JFrame("Example Table");
            frame.setContentPane(content);
            frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame.pack();
            frame.validate();
            frame.setVisible(true);
        });
    }

}
