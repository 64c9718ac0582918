/*
 * Swing canvas that holds a DrawingRoot of drawable items, paints it through TransformedComponent,
 * and offers its editing commands as Action objects for a Draw menu that is built on first
 * request. Each command that edits the drawing first hands the current root to the shared
 * UndoStack, then changes the root or its selection, then calls update. update enables and renames
 * undo, redo, group and ungroup from the stack and the selection, and repaints. Tool commands
 * attach a ShapeTool to this component, and the tool's completion callback adds a shape, changes
 * the selection or applies an affine transform when the user finishes a gesture. Save and open
 * write and read the whole root with java.beans XML encoding.
 */
package dortatia.ui.tool;

import dortatia.PersistenceDelegatesRegister;
import dortatia.ui.UndoStack;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

@SuppressWarnings("serial")
public class DrawingView extends TransformedComponent {
    
    /**
     * The view and all its nested actions share one logger, looked up under DrawableGroup's class
     * name, so logging configuration for that name controls these messages.
     */
    private static final String CLASS_NAME = DrawableGroup.class.getName();
    final static Logger logger = Logger.getLogger(CLASS_NAME);

    DrawingRoot     drawing;
    /**
     * One undo history for the current root; the open action replaces it with an empty stack
     * whenever a file is loaded.
     */
    UndoStack<DrawingRoot> undoStack = new UndoStack<DrawingRoot>();
    
    private float defaultStrokeWidth = 4;
    private Color drawInProgressColor = Color.RED;
    private boolean isAddToSelectionMode = false;
    /**
     * With the default stroke width of 4 this is (int)(4/2)+1 = 3 pixels, the margin every tool is
     * given for its repaint area.
     */
    private int repaintMargin = (int) (defaultStrokeWidth/2)+1;
    
    private DrawingAction selectAction;
    private DrawingAction deleteAction;

    private DrawingAction moveAction;
    private DrawingAction rotateAction;
    private DrawingAction scaleAction;

    private DrawingAction newRectangleAction;
    private DrawingAction newOvalAction;
    private DrawingAction newPolylineAction;

    private DrawingAction newPencilAction;
    private DrawingAction newBrushAction;
    private DrawingAction newTextAction;

    private DrawingAction undoAction;
    private DrawingAction redoAction;

    private DrawingAction groupAction;
    private DrawingAction ungroupAction;

    private DrawingAction forwardAction;
    private DrawingAction toFrontAction;
    private DrawingAction backwardAction;
    private DrawingAction toBackAction;

    private DrawingAction alignTopAction;
    private DrawingAction alignCenterHorizontallyAction;
    private DrawingAction alignBottomAction;

    private DrawingAction alignLeftAction;
    private DrawingAction alignCenterVerticallyAction;
    private DrawingAction alignRightAction;

    private DrawingAction distributeHorizontalAction;
    private DrawingAction distributeVerticalAction;

    private DrawingAction saveAction;
    private DrawingAction openAction;

    private TranslateTool moveTool;
    private RotateTool    rotateTool;
    private ScaleTool     scaleTool;

    // a dynamic drawing menu
    JMenu drawMenu = null;
    
    /**
     * Fixed point added to the drawing bounds so the preferred size is always measured from (0,0).
     */
    static final Point2D ORIGIN = new Point2D.Double(0, 0);

    
    /**
     * Starts with an empty DrawingRoot, which the delegated constructor then fills with sample
     * circles.
     */
    public DrawingView() {
        this(new DrawingRoot());
    }
    
    /**
     * The order matters: the drawing must be set before createTools builds actions that capture
     * it, and update must come last because it reads undoAction, redoAction, groupAction and
     * ungroupAction.
     */
    public DrawingView(DrawingRoot drawing) {
        this.drawing = drawing;

        // Seeds five overlapping 100x100 circles at offsets 0, 20, 40, 60 and 80, shifting green
        // up and blue down with each one; the last is at (180,180) with color (255,180,120).
        for (int i =0; i<100; i+=20) {
            DrawableShape s = new DrawableShape(new Ellipse2D.Double(100+i, 100+i, 100, 100));
            s.fillColor = new Color(0xff, 100+i, 200-i);
            drawing.add(s);
        }
        // Every action and tool is created here, so no action field is null once this call
        // returns.
        createTools();
        addMouseListener(new MyMouseListener(this));
        update();
    }

    /**
     * A single chooser serves both save and open, so the folder picked in one dialog is where the
     * other starts.
     */
    final JFileChooser fileChooser  = new JFileChooser();
    
    /**
     * Called after every edit, undo, redo and file load so that the menu reflects the new state.
     * Undo and redo get labels such as "Undo delete" from the stack's pending names, or a bare
     * "Undo" or "Redo" when there is no name.
     */
    private void update() {
        undoAction.setEnabled(undoStack.canUndo());
        String s = undoStack.getUndoName();
        s = (s==null ? "Undo" : "Undo "+ s);
        undoAction.putValue(Action.NAME, s);
        
        redoAction.setEnabled(undoStack.canRedo());
        s = undoStack.getRedoName();
        s = (s==null ? "Redo" : "Redo "+ s);
        redoAction.putValue(Action.NAME, s);
        
        // Grouping needs at least two selected items, and ungrouping needs at least one group in
        // the selection.
        DrawableGroup selection = drawing.getSelection();
        groupAction.setEnabled(selection.size() > 1);
        ungroupAction.setEnabled(selection.containsGroup());
        repaint();
    }
    
    // this must be made after the repaint margin is initialized
    private void createTools() {
        
        // Shared completion for the three transform tools stored in moveTool, rotateTool and
        // scaleTool. It does nothing when the gesture produced no shape.
        ShapeToolCompletion transformToolCompletion = new ShapeToolCompletion() {
            @Override
            public void shapeToolCompleted(ShapeTool tool) {
                if (tool == null || tool.getShape() == null) {
                    return;
                }
                assert(tool instanceof TransformTool);
                // The drawing goes to the undo stack before the transform is applied, so the
                // snapshot step comes before the edit.
                undoStack.doNamedAction("Transform Shape", drawing);
                
                AffineTransform at = ((TransformTool)tool).getAffineTransform();
                // Applies the tool's affine transform to each selected item one at a time, not to
                // the selection as a single group.
                for (Drawable d : drawing.getSelection()) {
                    d.transform(at);
                }
                update();
            }
        };
        moveTool = new TranslateTool(transformToolCompletion);
        moveTool.setRepaintMargin(repaintMargin);
        moveTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        
        rotateTool = new RotateTool(transformToolCompletion);
        rotateTool.setRepaintMargin(repaintMargin);
        rotateTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        scaleTool = new ScaleTool(transformToolCompletion);
        scaleTool.setRepaintMargin(repaintMargin);
        scaleTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        // The command strings choose the resource keys, shortcuts and icon file names that
        // DrawingAction looks up. For example, "newPolygon" reads action.newPolygon.name.
        newRectangleAction = new DrawingToolAction("newRectangle", this, new RectangleTool());
        newOvalAction = new DrawingToolAction("newOval", this, new Ellipse2DTool());
        newPolylineAction = new DrawingToolAction("newPolygon", this, new PolyLineTool());

        newPencilAction = new DrawingToolAction("newPencil", this, new PencilTool());
        newBrushAction = new DrawingToolAction("newBrush", this, new BrushTool());
        // The text action uses a RectangleTool, so the user drags out the box that the new
        // DrawableText is placed in.
        newTextAction = new TextToolAction("newText", this, new RectangleTool());

        selectAction = new SelectToolAction("select", this);
        
        // Removes every selected item from the root in one step, after recording the drawing under
        // the action's display name.
        deleteAction = new DrawingAction("delete", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                undoStack.doNamedAction((String) getValue(Action.NAME), drawing);

                drawing.removeAll(drawing.getSelection());
                update();
            }
        };

        // use TranslateTool -- applied to the selection
        moveAction = new TransformToolAction("move", this, new TranslateTool());
        rotateAction = new TransformToolAction("rotate", this, new RotateTool());
        scaleAction = new TransformToolAction("scale", this, new ScaleTool());

        // undo returns the root to show and the field is replaced with it. Code that kept a
        // reference to the old root no longer sees the view's drawing.
        undoAction = new DrawingAction("undo", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                drawing = undoStack.undo(drawing);
                update();
            }
        };

        redoAction = new DrawingAction("redo", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                drawing = undoStack.redo(drawing);
                update();
            }
        };

        // Grouping is guarded a second time here because the action can run even if update has not
        // yet disabled it.
        groupAction = new DrawingAction("group", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DrawableGroup selection = drawing.getSelection();
                if (selection.size() > 1) {
                    undoStack.doNamedAction((String) getValue(Action.NAME), drawing);

                    // The selected items are removed and the selection group itself is added back
                    // as a single child at the end of the root list.
                    drawing.removeAll(selection);
                    drawing.add(selection);
                    update();
                    
                }
            }
        };

        // Each selected group is removed and its children are appended to the end of the root, so
        // they end up above the other items in list order. Selected items that are not groups are
        // left where they are.
        ungroupAction = new DrawingAction("ungroup", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                DrawableGroup selection = drawing.getSelection();
                if (selection.containsGroup()) {
                    undoStack.doNamedAction((String) getValue(Action.NAME), drawing);

                    for (Drawable item : selection) {
                        if (item instanceof DrawableGroup) {
                            drawing.remove(item);
                            for (Drawable groupItem : (DrawableGroup) item) {
                                drawing.add(groupItem);
                            }
                        }
                    }
                }
                // update runs even when nothing was ungrouped, which refreshes the enabled state
                // of the actions.
                update();
            }
        };


        // Changes the stacking order by rotating a slice of the root list, which is treated as a
        // List. The subList view writes through, so rotating it reorders the drawing itself. The
        // end of the list is treated as the front.
        class ArrangeAction extends DrawingAction {
            public static final String TO_FRONT = "toFront";
            public static final String FORWARD = "forward";
            public static final String BACKWARD = "backward";
            public static final String TO_BACK = "toBack";

            ArrangeAction(String command, JComponent component) {
                super(command, component);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each selected item is moved in turn, and its index is looked up again on every
                // pass, so earlier moves affect later ones.
                DrawableGroup selection = drawing.getSelection();

                if (!selection.isEmpty()) {
                    undoStack.doNamedAction((String) getValue(Action.NAME), drawing);
                    for (Drawable item : selection) {
                        int from, to, dist;
                        from = to = dist = 0;
                        int index = drawing.indexOf(item);
                        switch(getValue(Action.ACTION_COMMAND_KEY).toString()) {
                            // Example: in [A,B,C,D] with B at index 1, the slice [B,C,D] rotated
                            // by -1 becomes [C,D,B], so B ends up last.
                            case TO_FRONT:
                                from = index;           // start at index
                                to = drawing.size();    // go to the end of the list
                                dist = -1;              // shift everything down by one move the item to the front
                                break;
                            // The slice holds the item and the item after it, and rotating by 1
                            // swaps them. For the last item the slice has one element and nothing
                            // changes.
                            case FORWARD:
                                from = drawing.indexOf(item);
                                to = Math.min(from+2, drawing.size());
                                dist = 1;
                                break;
                            // The slice holds the item before and the item itself, and rotating by
                            // -1 swaps them. At index 0 the slice is just the item, so it stays
                            // put.
                            case BACKWARD:
                                from = Math.max(0, index-1);
                                to = Math.min(index+1, drawing.size());
                                dist = -1;
                                break;
                            // The slice runs from 0 through the item, and rotating by 1 moves the
                            // item to index 0. For example, [A,B,C] with C becomes [C,A,B].
                            case TO_BACK:
                                from = 0;
                                to = drawing.indexOf(item)+1;
                                dist = 1;
                                break;
                        }
                        logger.info(String.format("command: '%s' to=%d, from=%d dist=%d", getValue(Action.ACTION_COMMAND_KEY), to, from, dist));
                        // The from, to and dist values come from the command. If the command
                        // matches no case, all three stay 0, the slice is empty and the rotation
                        // does nothing.
                        Collections.rotate(drawing.subList(from, to), dist);
                    }
                }
                update();
            }
        };

        forwardAction = new ArrangeAction(ArrangeAction.FORWARD, this);
        toFrontAction = new ArrangeAction(ArrangeAction.TO_FRONT, this);
        backwardAction = new ArrangeAction(ArrangeAction.BACKWARD, this);
        toBackAction = new ArrangeAction(ArrangeAction.TO_BACK, this);

        // Lines up or spreads the selected items using the bounding box of the whole selection.
        // All moves are pure translations built with AffineTransform.
        class AlignAction extends DrawingAction {
            public static final String TOP = "alignTop";
            public static final String HORIZONTAL_CENTER = "alignHorizontalCenter";
            public static final String BOTTOM = "alignBottom";
            
            public static final String LEFT = "alignLeft";
            public static final String VERTICAL_CENTER = "alignVerticalCenter";
            public static final String RIGHT = "alignRight";
            
            public static final String HORIZONTAL_DISTRIBUTE = "distributeHorizontal";
            public static final String VERTICAL_DISTRIBUTE = "distributeVertical";

            AlignAction(String command, JComponent component) {
                super(command, component);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                String command = getValue(Action.ACTION_COMMAND_KEY).toString();
                DrawableGroup selection = drawing.getSelection();

                if (!selection.isEmpty()) {
                    undoStack.doNamedAction((String) getValue(Action.NAME), drawing);
                    
                    // A single pass gathers the union bounds and the summed item widths and
                    // heights that the distribute commands need.
                    double minX, minY, maxX, maxY, sumWidths, sumHeights, totalWidth, totalHeight, averageHGap, averageVGap;
                    
                    minX = minY = Double.POSITIVE_INFINITY;
                    maxX = maxY = Double.NEGATIVE_INFINITY;
                    sumWidths = sumHeights = 0.0;
                    
                    for (Drawable item : selection) {
                        minX = Math.min(minX, item.getBounds().getMinX());
                        minY= Math.min(minY, item.getBounds().getMinY());
                        
                        maxX = Math.max(maxX, item.getBounds().getMaxX());
                        maxY = Math.max(maxY, item.getBounds().getMaxY());
                        
                        sumWidths += item.getBounds().getWidth();
                        sumHeights += item.getBounds().getHeight();
                    }
                    // For distribution, the space not taken up by the items is split evenly among
                    // the gaps between them. Example: widths 10, 20 and 10 spanning 0 to 100 give
                    // (100-40)/2 = 30.
                    totalWidth = maxX - minX;
                    totalHeight = maxY - minY;
                    averageHGap = (totalWidth-sumWidths)/(selection.size()-1);
                    averageVGap = (totalHeight-sumHeights)/(selection.size()-1);
                    
                    // The sort orders are used only for distributing, so the items are laid out in
                    // their current left-to-right or top-to-bottom order.
                    Comparator<Drawable> byLeftEdge = new Comparator<Drawable>() {
                            @Override
                            public int compare(Drawable d1, Drawable d2) {
                                return d1.getBounds().getMinX() < d2.getBounds().getMinX() ? -1 :
                                       d1.getBounds().getMinX() > d2.getBounds().getMinX() ? 1   : 0 ;
                            }
                        };
                        
                    Comparator<Drawable> byTopEdge = new Comparator<Drawable>() {
                        @Override
                        public int compare(Drawable d1, Drawable d2) {
                            return d1.getBounds().getMinY() < d2.getBounds().getMinY() ? -1 :
                                   d1.getBounds().getMinY() > d2.getBounds().getMinY() ? 1   : 0 ;
                        }
                    };
                            
                    // Sorting reorders the selection list in place before it is placed.
                    if (command.equals(HORIZONTAL_DISTRIBUTE)) {
                        Collections.sort(selection, byLeftEdge);
                    }
                    else if (command.equals(VERTICAL_DISTRIBUTE)) {
                        Collections.sort(selection, byTopEdge);
                    }
                    // nextX and nextY are where the next item's left or top edge will go, starting
                    // from the selection's minimum edge.
                    double nextX = minX, nextY = minY;
                    
                    for (Drawable item : selection) {
                        double diff = 0;
                        switch(command) {
                            // Moves each item so that its top edge meets the highest top edge. For
                            // example, an item with top edge 30 in a selection whose top edge is
                            // 10 moves by -20.
                            case TOP:
                                diff = item.getBounds().getMinY() - minY;
                                item.transform(AffineTransform.getTranslateInstance(0, -diff));
                                break;
                            // Centers each item vertically on the middle line of the selection.
                            // With minY 0 and maxY 100 the line is at 50, so an item centered at
                            // 30 moves down by 20.
                            case HORIZONTAL_CENTER:
                                diff = item.getBounds().getCenterY() - (minY + maxY) / 2.0;
                                item.transform(AffineTransform.getTranslateInstance(0, -diff));
                                break;
                            case BOTTOM:
                                diff = item.getBounds().getMaxY() - maxY;
                                item.transform(AffineTransform.getTranslateInstance(0, -diff));
                                break;
                                
                            // LEFT, VERTICAL_CENTER and RIGHT are the same as the three cases
                            // above, applied to x instead of y.
                            case LEFT:
                                diff = item.getBounds().getMinX() - minX;
                                item.transform(AffineTransform.getTranslateInstance(-diff, 0));
                                break;
                            case VERTICAL_CENTER:
                                diff = item.getBounds().getCenterX() - (minX + maxX) / 2.0;
                                item.transform(AffineTransform.getTranslateInstance(-diff, 0));
                                break;
                            case RIGHT:
                                diff = item.getBounds().getMaxX() - maxX;
                                item.transform(AffineTransform.getTranslateInstance(-diff, 0.0));
                                break;

                            // Continuing the example of widths 10, 20 and 10 with a gap of 30: the
                            // items go to x = 0, 40 and 90, and the last one ends at 100.
                            case HORIZONTAL_DISTRIBUTE:
                                diff = nextX - item.getBounds().getMinX();
                                item.transform(AffineTransform.getTranslateInstance(diff, 0));
                                
                                // The width is read after the move. For a translation it is the
                                // same as before, so the running position grows by width plus gap.
                                nextX += item.getBounds().getWidth() + averageHGap;
                                break;
                            case VERTICAL_DISTRIBUTE:
                                diff = nextY - item.getBounds().getMinY();
                                item.transform(AffineTransform.getTranslateInstance(0, diff));
                                
                                nextY += item.getBounds().getHeight() + averageVGap;
                                break;
                        }
                    }
                }
                update();
            }
        };
        
        alignTopAction = new AlignAction(AlignAction.TOP, this);
        alignCenterHorizontallyAction = new AlignAction(AlignAction.HORIZONTAL_CENTER, this);
        alignBottomAction = new AlignAction(AlignAction.BOTTOM, this);
        alignLeftAction = new AlignAction(AlignAction.LEFT, this);
        alignCenterVerticallyAction = new AlignAction(AlignAction.VERTICAL_CENTER, this);
        alignRightAction = new AlignAction(AlignAction.RIGHT, this);
        distributeHorizontalAction = new AlignAction(AlignAction.HORIZONTAL_DISTRIBUTE, this);
        distributeVerticalAction = new AlignAction(AlignAction.VERTICAL_DISTRIBUTE, this);

        // Only a FileNotFoundException is reported to the user. The try-with-resources block
        // closes the encoder, which flushes the buffered stream to the file.
        saveAction = new DrawingAction("save", this) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(fileChooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
                    try (XMLEncoder enc = new XMLEncoder( new BufferedOutputStream(new FileOutputStream(fileChooser.getSelectedFile())))) {
                        // The persistence delegates must be registered before writeObject so the
                        // custom drawing types are encoded with them.
                        PersistenceDelegatesRegister.registerAllPersistenceDelegates(enc);
                        enc.writeObject(drawing);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(component, "Could not save drawing: " + e1.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
        
        // This action is built with a null component, so its dialogs have no parent window.
        openAction = new DrawingAction("open", null) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if(fileChooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
                    try (XMLDecoder decoder = PersistenceDelegatesRegister.createDrawingDecoder(fileChooser.getSelectedFile())) {
                        drawing = (DrawingRoot) decoder.readObject();
                        // A new root has no history, so the old undo stack is dropped and undo
                        // cannot bring back a drawing from a different file.
                        undoStack = new UndoStack<DrawingRoot>();
                        update();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        JOptionPane.showMessageDialog(component, "Could not open drawing: " + e1.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        };
    }

    
    @Override
    public Dimension getUntransformedPreferredSize() {
        // Null while the superclass constructor runs, before the drawing is set.
        if (drawing == null) return null;
        // Adding ORIGIN stretches the bounds back to (0,0). Content spanning 100..200 on both axes
        // gives a preferred size of 200x200, not 100x100.
        Rectangle2D bounds = drawing.getBounds();
        bounds.add(ORIGIN); 

        return new Dimension((int)bounds.getWidth(),(int)bounds.getHeight());
    }

    @Override
    protected void paintTransformedComponent(Graphics2D g) {
        logger.fine("paint");
        super.paintTransformedComponent(g);

        // The drawing is painted first and the active tool after it, so the tool's in-progress
        // shape appears above the items.
        drawing.draw(g);
        ShapeTool currentTool = ShapeTool.getShapeToolFromComponent(this);
        if (currentTool != null) {
            currentTool.draw(g);
        }
    }
    
    
    /**
     * Builds the menu once and returns the same instance afterwards. The items share the action
     * objects, so later setEnabled and NAME changes made in update show up in the menu.
     */
    public JMenu getDrawingMenu() {
        if (drawMenu == null) {
            drawMenu = new JMenu("Draw");
            
            // Radio-button items follow the action's SELECTED_KEY, which DrawingAction sets to
            // false at construction.
            drawMenu.add(new JRadioButtonMenuItem(selectAction));
            drawMenu.add(new JMenuItem(deleteAction));
            
            drawMenu.add(new JRadioButtonMenuItem(moveAction));
            drawMenu.add(new JRadioButtonMenuItem(scaleAction));
            drawMenu.add(new JRadioButtonMenuItem(rotateAction));
            
            drawMenu.add(new JRadioButtonMenuItem(groupAction));
            drawMenu.add(new JRadioButtonMenuItem(ungroupAction));
            
            JMenu mnNew = new JMenu("New");
            mnNew.add(new JRadioButtonMenuItem(newRectangleAction));
            mnNew.add(new JRadioButtonMenuItem(newOvalAction));
            mnNew.add(new JRadioButtonMenuItem(newPolylineAction));
            
            mnNew.add(new JRadioButtonMenuItem(newPencilAction));
            mnNew.add(new JRadioButtonMenuItem(newBrushAction));
            mnNew.add(new JRadioButtonMenuItem(newTextAction));
            
            drawMenu.add(mnNew);
            
                // The Arrange submenu lists the stacking commands from back to front and holds the
                // two alignment submenus.
                JMenu mnArrange = new JMenu("Arrange");
                mnArrange.add(new JMenuItem(toBackAction));
                mnArrange.add(new JMenuItem(backwardAction));
                mnArrange.add(new JMenuItem(forwardAction));
                mnArrange.add(new JMenuItem(toFrontAction));
                {
                    JMenu mnAlignVertically = new JMenu("Align Vetically");
                    mnAlignVertically.add(new JMenuItem(alignLeftAction));
                    mnAlignVertically.add(new JMenuItem(alignCenterVerticallyAction));
                    mnAlignVertically.add(new JMenuItem(alignRightAction));
                    mnAlignVertically.add(new JMenuItem(distributeVerticalAction));
                    mnArrange.add(mnAlignVertically);

                    JMenu mnAlignHorizontally = new JMenu("Align Horizontally");
                    mnAlignHorizontally.add(new JMenuItem(alignTopAction));
                    mnAlignHorizontally.add(new JMenuItem(alignCenterHorizontallyAction));
                    mnAlignHorizontally.add(new JMenuItem(alignBottomAction));
                    mnAlignHorizontally.add(new JMenuItem(distributeHorizontalAction));
                    mnArrange.add(mnAlignHorizontally);
                    
                    drawMenu.add(mnArrange);
                }
                
            drawMenu.add(new JMenuItem(undoAction));
            drawMenu.add(new JMenuItem(redoAction));

            drawMenu.add(new JMenuItem(saveAction));
            drawMenu.add(new JMenuItem(openAction));
        }
        
        return drawMenu;
    }
    
    
    /**
     * Records on each press whether Shift is held. The selection tool's completion reads this flag
     * to decide whether to add to the current selection.
     */
    class MyMouseListener extends MouseAdapter {
        DrawingView view;

        public MyMouseListener(DrawingView view) {
            this.view = view;
        }

        @Override 
        public void mousePressed(MouseEvent e) {
            System.out.printf("mousePressed\n");
            if (view == null) {
                return;
            }
            
            Point p = new Point(e.getX(), e.getY());
            Rectangle r  = new Rectangle(p);
            r.grow(5, 5);
            JComponent component = (JComponent) e.getComponent();
           
            // Shift held means the next selection rectangle adds to the existing selection instead
            // of replacing it.
            isAddToSelectionMode = e.isShiftDown();
        }
    }

    /**
     * Base action that reads its display name, tooltip, accelerator and icons from resources named
     * after its command string, and keeps the component that tools are attached to.
     */
    class DrawingAction extends AbstractAction {
        JComponent component;
        
        /**
         * The bundles are loaded from the package of the runtime class. The anonymous and local
         * subclasses here share this package, so they all read dortatia.ui.tool.Strings and
         * ShortCuts. ResourceBundle.getBundle throws MissingResourceException if a bundle cannot
         * be found.
         */
        String packageName = this.getClass().getPackage().getName();   // assume all resources will be in the same package
        ResourceBundle strings = ResourceBundle.getBundle(packageName+".Strings");
        ResourceBundle shortCuts = ResourceBundle.getBundle(packageName+".ShortCuts");

        public DrawingAction(String command, JComponent component) {
            putValue(ACTION_COMMAND_KEY, command);
            putValue(Action.SELECTED_KEY, false);
            // For the command "undo" the key is action.undo.name. A missing or blank entry falls
            // back to the raw command string.
            String key = "action."+command+".name";
            String value = command;
            if(strings.containsKey(key)) {
                value = strings.getString(key);
                if (value.trim().isEmpty()) {
                    value = command;
                }
            }
            putValue(NAME, value);

            // The tooltip falls back to the key itself, not to the command, so an untranslated
            // entry shows as action.<command>.desc.
            key = "action."+command+".desc";
            value = key;
            if(strings.containsKey(key)) {
                value = strings.getString(key);
                if (value.trim().isEmpty()) {
                    value = key;
                }
            }
            putValue(SHORT_DESCRIPTION, value);
            
            // Shortcut entries are keyed by the bare command. Their text is parsed by
            // KeyStroke.getKeyStroke, which returns null for a string it cannot parse.
            if (shortCuts.containsKey(command)) {
                value = shortCuts.getString(command);
                if (!value.trim().isEmpty()) {
                    putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(value));
                }
            }
            
            // Icons are looked up relative to the runtime class's package, as
            // small_icon.<command>.png for menus and icon.<command>.png for the large icon.
            URL imgURL = getClass().getResource("small_icon."+command+".png");
            if (imgURL != null) {
                ImageIcon icon = new ImageIcon(imgURL, command);
                if (icon != null) {
                    putValue(SMALL_ICON, icon);
                }
            }
            imgURL = getClass().getResource("icon."+command+".png");
            if (imgURL != null) {
                ImageIcon icon = new ImageIcon(imgURL, command);
                if (icon != null) {
                    putValue(Action.LARGE_ICON_KEY, icon);
                }
            }
            this.component = component;
        }

      
        @Override
        public void actionPerformed(ActionEvent e) {
        }
        
        /**
         * True only when SELECTED_KEY holds Boolean.TRUE; null or any other type counts as not
         * selected.
         */
        public boolean isSelected() {
            Object obj = getValue(Action.SELECTED_KEY);
            return obj != null && (obj instanceof Boolean) && (Boolean) obj;
        }
    }

    
    /**
     * Activating the action attaches its shape tool to the view. When the user finishes drawing,
     * the tool's shape is added to the root as a new DrawableShape.
     */
    class DrawingToolAction extends DrawingAction {

        ShapeTool tool;
       
        public DrawingToolAction(String command, JComponent component, ShapeTool tool) {
            super(command, component);
            this.tool = tool;
            if (tool != null) {
                tool.setRepaintMargin(repaintMargin);
                // The callback records undo under this action's display name, then appends the
                // shape and makes it the only selected item.
                tool.setCompletion(new ShapeToolCompletion() {

                    @Override
                    public void shapeToolCompleted(ShapeTool shapeTool) {
                        if (shapeTool != null && shapeTool.getShape() != null) {
                            undoStack.doNamedAction((String)getValue(Action.NAME), drawing);
                            
                            DrawableShape newDrawable = new DrawableShape(shapeTool.getShape());
                            drawing.add(newDrawable);
                            // All items are deselected before the new one is selected, so the new
                            // item is the only one selected.
                            drawing.setSelected(false);
                            newDrawable.setSelected(true);
                            newDrawable.fillColor = Color.LIGHT_GRAY;

                            update();
                        }
                    }
                });
            }
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info(String.format("Action: %s", getValue(Action.NAME)));
            super.actionPerformed(e);
            // The tool is attached to the component this action was built with, which is this view
            // for every action created in createTools.
            ShapeTool.attatchToolToComponent(tool, component);
        }
    }

    /**
     * Rubber-band selection: a RectangleTool drag is turned into a hit rectangle, and the items it
     * touches are selected. Selecting does not go through the undo stack.
     */
    class SelectToolAction extends DrawingAction {
        ShapeTool tool = new RectangleTool();
        public SelectToolAction(String command, JComponent component) {
            super(command, component);
            tool.setRepaintMargin(repaintMargin);
            tool.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

            tool.setCompletion(new ShapeToolCompletion() {
                @Override
                public void shapeToolCompleted(ShapeTool shapeTool) {
                    logger.info("shapeToolCompleted\n");
                    // The selection is cleared before the hit test unless Shift was held on the
                    // last press.
                    if (!isAddToSelectionMode) { 
                        drawing.setSelected(false);
                    }
                    if (shapeTool.getShape() != null) {
                        logger.info(String.format("checking shape %s\n", shapeTool.getShape().getBounds2D()));
                        
                        Rectangle2D r = shapeTool.getShape().getBounds2D();
                        // A click without a drag gives an empty rectangle. Growing it to 0.1 by
                        // 0.1 still lets a click select the item under that point.
                        if (r.isEmpty()) {
                            // set the height and width to a tiny bit to select anything on the point 
                            r.setRect(r.getX(), r.getY(), 0.1, 0.1);
                        }
                        drawing.selectByRectangle(r, isAddToSelectionMode);
                    }
                    update();
                }
            });
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info(String.format("Action: %s", getValue(Action.NAME)));
            super.actionPerformed(e);
            ShapeTool.attatchToolToComponent(tool, component);
        }
    }

    /**
     * Works like DrawingToolAction, but the dragged rectangle's bounds become the frame of a new
     * DrawableText holding fixed placeholder text. If the tool passed in is null, the field keeps
     * its own RectangleTool, which has no completion set.
     */
    class TextToolAction extends DrawingAction {
        ShapeTool tool = new RectangleTool();
        public TextToolAction(String command, JComponent component, ShapeTool tool) {
            super(command, component);
            if (tool != null) {
                this.tool = tool;
                tool.setRepaintMargin(repaintMargin);
                // The new text item is added last in the root and becomes the only selected item.
                tool.setCompletion(new ShapeToolCompletion() {

                    @Override
                    public void shapeToolCompleted(ShapeTool shapeTool) {
                        if (shapeTool != null && shapeTool.getShape() != null) {
                            undoStack.doNamedAction((String)getValue(Action.NAME), drawing);
                            String text = "Some great default text to illustrate DrawableText";
                            
                            DrawableText newDrawable = new DrawableText(text, shapeTool.getShape().getBounds2D());
                            drawing.add(newDrawable);
                            drawing.setSelected(false);
                            newDrawable.setSelected(true);
                            newDrawable.fillColor = Color.LIGHT_GRAY;

                            update();
                        }
                    }
                });
            }
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info(String.format("Action: %s", getValue(Action.NAME)));
            super.actionPerformed(e);
            ShapeTool.attatchToolToComponent(tool, component);
        }
    }

    /**
     * Attaches a transform tool set up with the selection's current shape. On completion the
     * tool's transform is applied to the whole selection group in one call.
     */
    class TransformToolAction extends DrawingAction {
        TransformTool tool;
        public TransformToolAction(String command, JComponent component, TransformTool tool) {
            super(command, component);
            this.tool = tool;
            if (tool != null) {
                tool.setRepaintMargin(repaintMargin);
                tool.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));

                tool.setCompletion(new ShapeToolCompletion() {

                    @Override
                    public void shapeToolCompleted(ShapeTool shapeTool) {
                        // The callback checks the type before casting, so a completion from a tool
                        // that is not a TransformTool only refreshes the view.
                        if (shapeTool.getShape() != null && shapeTool instanceof TransformTool) {
                            undoStack.doNamedAction((String)getValue(Action.NAME), drawing);
                            drawing.getSelection().transform(((TransformTool)shapeTool).getAffineTransform());
                        }
                        update();
                    }
                });
            }
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            logger.info(String.format("Action: %s", getValue(Action.NAME)));
            super.actionPerformed(e);
            ShapeTool.attatchToolToComponent(tool, component);

            // The tool gets the selection's shape when it is activated. A later change to the
            // selection is not seen until the action is chosen again.
            DrawableGroup selection = drawing.getSelection();
            if (selection != null) {
                tool.setShapeToTransform(selection.getShape());
            }
        }
    }
}
