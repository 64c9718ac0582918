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
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;

/**
 * This class is responsible for handling shape manipulation with ShapeTools as well as the GUI needed to manipulate
 * them.  This implementation uses Java 2D drawing.
 * <p></p>
 * An overlay has a root Drawing and DrawingState.  Any number of JComponents can be overlaid by the Drawable, but
 * they must be taken to have references to the same Drawing.
 * <p></p>
 * DrawingOverlay simply tracks registered components and attaches ShapeTools to them, leaving the work to the
 * ShapeTools themselves.
 *
 */
public class DrawingOverlay {
	private static final String CLASS_NAME = DrawableGroup.class.getName();
	final static Logger logger = Logger.getLogger(CLASS_NAME);
	private Set<JComponent> components = new HashSet<>();
	private DrawingState drawingState = new DrawingState();
	UndoStack<DrawingState> undoStack = new UndoStack<>();
	private boolean isAddToSelectionMode = false;
	private MyMouseListener mouseListener = new MyMouseListener(this);
	private int repaintMargin = (int) (drawingState.strokeWidth / 2.0F) + 1;
	// DrawingActions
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
	private DrawingAction newAutoLabelAction;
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
	// Tools
	private TranslateTool moveTool;
	private RotateTool rotateTool;
	private ScaleTool scaleTool;
	// Menus
	JMenu drawMenu = null;
	JPopupMenu drawPopupMenu = null;
	// Constants
	static final Point2D ORIGIN = new Point2D.Double(0, 0);
	// Persistence
	final JFileChooser fileChooser = new JFileChooser();

	/**
	 * Constructs a new DrawingOverlay with a default (in-memory) DrawingRoot
	 */
	public DrawingOverlay() {
		this(new DrawingRoot());
	}

	/**
	 * Constructs a new DrawingOverlay which tracts all Drawables in the specified DrawingRoot
	 *
	 * @param drawing
	 */
	public DrawingOverlay(DrawingRoot drawing) {
		drawingState.drawing = drawing;
		// Add test components
		for (int i = 0; i < 100; i += 20) {
			DrawableShape s = new DrawableShape(new Ellipse2D.Double(100 + i, 100 + i, 100, 100));
			s.fillColor = new Color(255, 100 + i, 200 - i);
			drawingState.drawing.add(s);
		}
		createTools();
		update();
	}

	/**
	 * Draws the overlay (and any active tools) on the Graphics2D instance of the current rendered component (if any)
	 *
	 * @param g
	 */
	public void draw(Graphics2D g) {
		drawingState.drawing.draw(g);
		// Draw any active tools
		for (JComponent component : components) {
			ShapeTool tool = ShapeTool.getShapeToolFromComponent(component);
			if (tool != null) {
				tool.draw(g);
			}
		}
	}

	/**
	 * Registers a component which will be tracked by the overlay (for repainting as well as tool attachment)
	 *
	 * @param component
	 */
	public void registerComponent(JComponent component) {
		components.add(component);
		component.addMouseListener(mouseListener);
	}

	/**
	 * Removes the specified component from tracking
	 *
	 * @param component
	 */
	public void unregisterComponent(JComponent component) {
		components.remove(component);
		component.removeMouseListener(mouseListener);
	}

	/**
	 * Updates GUI elements and repaints overlayed components
	 */
	private void update() {
		undoAction.setEnabled(undoStack.canUndo());
		String s = undoStack.getUndoName();
		s = s == null ? "Undo" : "Undo " + s;
		undoAction.putValue(Action.NAME, s);
		redoAction.setEnabled(undoStack.canRedo());
		s = undoStack.getRedoName();
		s = s == null ? "Redo" : "Redo " + s;
		redoAction.putValue(Action.NAME, s);
		DrawableGroup selection = drawingState.drawing.getSelection();
		groupAction.setEnabled(selection.size() > 1);
		ungroupAction.setEnabled(selection.containsGroup());
		// Repaint attatched components
		for (JComponent component : components) {
			component.repaint();
		}
	}

	/**
	 * Creates all the instances of Actions, Tools and ToolActions used by the overlay and sets up their interactions
	 */
	private void createTools() {
		// Completion for the translate, rotate and scale tools
		ShapeToolCompletion transformToolCompletion = new ShapeToolCompletion() {
			@Override
			public void shapeToolCompleted(ShapeTool tool) {
				if (tool != null && tool.getShape() != null) {
					// Since the completion is assicated with a transform tool do a sanity check on the tool
					assert (tool instanceof TransformTool);
					// Prepare for undo
					undoStack.doNamedAction("Transform Shape", drawingState);
					// Apply transform to selected Objects
					AffineTransform at = ((TransformTool) tool).getAffineTransform();
					for (Drawable d : drawingState.drawing.getSelection()) {
						d.transform(at);
					}
					update();
				}
			}
		};
		// Transform Tools (move, rotate, scale)
		moveTool = new TranslateTool(transformToolCompletion);
		moveTool.setRepaintMargin(repaintMargin);
		moveTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		rotateTool = new RotateTool(transformToolCompletion);
		rotateTool.setRepaintMargin(repaintMargin);
		rotateTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		scaleTool = new ScaleTool(transformToolCompletion);
		scaleTool.setRepaintMargin(repaintMargin);
		scaleTool.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Drawing Actions
		newRectangleAction = new DrawingToolAction("newRectangle", this, new RectangleTool());
		newOvalAction = new DrawingToolAction("newOval", this, new Ellipse2DTool());
		newPolylineAction = new DrawingToolAction("newPolygon", this, new PolyLineTool());
		newPencilAction = new DrawingToolAction("newPencil", this, new PencilTool());
		newBrushAction = new DrawingToolAction("newBrush", this, new BrushTool());
		newTextAction = new TextToolAction("newText", this);
		newAutoLabelAction = new TextToolAction("newAutoLabel", this);
		// Selection action
		selectAction = new SelectToolAction("select", this);
		// Delete Action
		deleteAction = new DrawingAction("delete", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
				drawingState.drawing.removeAll(drawingState.drawing.getSelection());
				update();
			}
		};
		// Transform Actions
		moveAction = new TransformToolAction("move", this, new TranslateTool());
		rotateAction = new TransformToolAction("rotate", this, new RotateTool());
		scaleAction = new TransformToolAction("scale", this, new ScaleTool());
		// Undo/Redo Actions
		undoAction = new DrawingAction("undo", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				drawingState = undoStack.undo(drawingState);
				update();
			}
		};
		redoAction = new DrawingAction("redo", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				drawingState = undoStack.redo(drawingState);
				update();
			}
		};
		// Group/Ungroup Actions
		groupAction = new DrawingAction("group", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Replace the selected items on the root Drawing by a group of them
				DrawableGroup selection = drawingState.drawing.getSelection();
				if (selection.size() > 1) {
					undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
					drawingState.drawing.removeAll(selection);
					drawingState.drawing.add(selection);
					update();
				}
			}
		};
		ungroupAction = new DrawingAction("ungroup", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Find gruoup objects in selection and insert their contained objects directly in the drawing
				DrawableGroup selection = drawingState.drawing.getSelection();
				if (selection.containsGroup()) {
					undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
					for (Drawable item : selection) {
						if (item instanceof DrawableGroup) {
							// Remove the group from the drawing
							drawingState.drawing.remove(item);
							// Add all (direct) children of the group to the drawing
							for (Drawable groupItem : ((DrawableGroup) item)) {
								drawingState.drawing.add(groupItem);
							}
						}
					}
				}
				update();
			}
		};
		// Z Order/Arrangement Action
		class ArrangeAction extends DrawingAction {
			public static final String TO_FRONT = "toFront";
			public static final String FORWARD = "forward";
			public static final String BACKWARD = "backward";
			public static final String TO_BACK = "toBack";

			ArrangeAction(String command, DrawingOverlay overlay) {
				super(command, overlay);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				DrawableGroup selection = drawingState.drawing.getSelection();
				if (!selection.isEmpty()) {
					// Shapes in the selection don't know thier index in the parent so we need to take care to
					// preserve this!
					undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
					for (Drawable item : selection) {
						// These will be used to slice up the parent drawing and each takes a different approach
						int from = 0;
						int to = 0;
						// This is used to rotate the sub-list in the parent drawing
						int dist = 0;
						int index = drawingState.drawing.indexOf(item);
						switch (getValue(Action.ACTION_COMMAND_KEY).toString()) {
							case ArrangeAction.TO_FRONT:
								// This item is simply moved to the end of the parent drawing
								from = index;
								to = drawingState.drawing.size();
								dist = -1;
								break;
							case ArrangeAction.FORWARD:
								// This item is swapped with the item after it, if possible
								from = drawingState.drawing.indexOf(item);
								to = Math.min(from + 2, drawingState.drawing.size());
								dist = 1;
								break;
							case ArrangeAction.BACKWARD:
								// This item is swapped with the item before it, if possible
								from = Math.max(0, index - 1);
								to = Math.min(index + 1, drawingState.drawing.size());
								dist = -1;
								break;
							case ArrangeAction.TO_BACK:
								// This item is simply moved to the beginning of the drawing
								from = 0;
								to = drawingState.drawing.indexOf(item) + 1;
								dist = 1;
								break;
						}
						logger.info(String.format("command: '%s' to=%d, from=%d dist=%d", getValue(Action.ACTION_COMMAND_KEY), from, to, dist));
						// Isolate the sub-list within the parent drawing and rotate it
						Collections.rotate(drawingState.drawing.subList(from, to), dist);
					}
				}
				update();
			}
		}
		forwardAction = new ArrangeAction(ArrangeAction.FORWARD, this);
		toFrontAction = new ArrangeAction(ArrangeAction.TO_FRONT, this);
		backwardAction = new ArrangeAction(ArrangeAction.BACKWARD, this);
		toBackAction = new ArrangeAction(ArrangeAction.TO_BACK, this);
		// Distribute/Alignment Actions
		class AlignAction extends DrawingAction {
			public static final String TOP = "alignTop";
			public static final String HORIZONTAL_CENTER = "alignHorizontalCenter";
			public static final String BOTTOM = "alignBottom";
			public static final String LEFT = "alignLeft";
			public static final String VERTICAL_CENTER = "alignVerticalCenter";
			public static final String RIGHT = "alignRight";
			public static final String HORIZONTAL_DISTRIBUTE = "distributeHorizontal";
			public static final String VERTICAL_DISTRIBUTE = "distributeVertical";

			AlignAction(String command, DrawingOverlay overlay) {
				super(command, overlay);
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				String command = getValue(Action.ACTION_COMMAND_KEY).toString();
				// Compare Drawable bounds to align/distribute
				DrawableGroup selection = drawingState.drawing.getSelection();
				if (!selection.isEmpty()) {
					undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
					// These values will be needed to align things
					double minX = Double.POSITIVE_INFINITY;
					double minY = Double.POSITIVE_INFINITY;
					double maxX = Double.NEGATIVE_INFINITY;
					double maxY = Double.NEGATIVE_INFINITY;
					double sumWidths = 0;
					double sumHeights = 0;
					for (Drawable item : selection) {
						minX = Math.min(minX, item.getBounds().getMinX());
						minY = Math.min(minY, item.getBounds().getMinY());
						maxX = Math.max(maxX, item.getBounds().getMaxX());
						maxY = Math.max(maxY, item.getBounds().getMaxY());
						sumWidths += item.getBounds().getWidth();
						sumHeights += item.getBounds().getHeight();
					}
					double totalWidth = maxX - minX;
					double totalHeight = maxY - minY;
					double averageHGap = (totalWidth - sumWidths) / (selection.size() - 1);
					double averageVGap = (totalHeight - sumHeights) / (selection.size() - 1);
					// Compare objects by their x value
					Comparator<Drawable> byLeftEdge = new Comparator<Drawable>() {
						@Override
						public int compare(Drawable d1, Drawable d2) {
							return (d1.getBounds().getMinX() < d2.getBounds().getMinX() ? -1 : (d1.getBounds().getMinX() > d2.getBounds().getMinX() ? 1 : 0));
						}
					};
					// Compare objects by their y value
					Comparator<Drawable> byTopEdge = new Comparator<Drawable>() {
						@Override
						public int compare(Drawable d1, Drawable d2) {
							return (d1.getBounds().getMinY() < d2.getBounds().getMinY() ? -1 : (d1.getBounds().getMinY() > d2.getBounds().getMinY() ? 1 : 0));
						}
					};
					if (command.equals(AlignAction.HORIZONTAL_DISTRIBUTE)) {
						Collections.sort(selection, byLeftEdge);
					} else if (command.equals(AlignAction.VERTICAL_DISTRIBUTE)) {
						Collections.sort(selection, byTopEdge);
					}
					// These vaules are used to move Drawables for distribution
					double nextX = minX;
					double nextY = minY;
					for (Drawable item : selection) {
						double diff = 0;
						switch (command) {
							case AlignAction.TOP:
								diff = item.getBounds().getMinY() - minY;
								item.transform(AffineTransform.getTranslateInstance(0, -diff));
								break;
							case AlignAction.HORIZONTAL_CENTER:
								diff = item.getBounds().getCenterY() - (minY + maxY) / 2.0f;
								item.transform(AffineTransform.getTranslateInstance(0, -diff));
								break;
							case AlignAction.BOTTOM:
								diff = item.getBounds().getMaxY() - maxY;
								item.transform(AffineTransform.getTranslateInstance(0, -diff));
								break;
							case AlignAction.LEFT:
								diff = item.getBounds().getMinX() - minX;
								item.transform(AffineTransform.getTranslateInstance(-diff, 0));
								break;
							case AlignAction.VERTICAL_CENTER:
								diff = item.getBounds().getCenterX() - (minX + maxX) / 2.0f;
								item.transform(AffineTransform.getTranslateInstance(-diff, 0));
								break;
							case AlignAction.RIGHT:
								diff = item.getBounds().getMaxX() - maxX;
								item.transform(AffineTransform.getTranslateInstance(-diff, 0));
								break;
							case AlignAction.HORIZONTAL_DISTRIBUTE:
								diff = nextX - item.getBounds().getMinX();
								item.transform(AffineTransform.getTranslateInstance(diff, 0));
								// Advance by width of item
								nextX += item.getBounds().getWidth() + averageHGap;
								break;
							case AlignAction.VERTICAL_DISTRIBUTE:
								diff = nextY - item.getBounds().getMinY();
								item.transform(AffineTransform.getTranslateInstance(0, diff));
								// Advance by height of item
								nextY += item.getBounds().getHeight() + averageVGap;
								break;
						}
					}
				}
				update();
			}
		}
		alignTopAction = new AlignAction(AlignAction.TOP, this);
		alignCenterHorizontallyAction = new AlignAction(AlignAction.HORIZONTAL_CENTER, this);
		alignBottomAction = new AlignAction(AlignAction.BOTTOM, this);
		alignLeftAction = new AlignAction(AlignAction.LEFT, this);
		alignCenterVerticallyAction = new AlignAction(AlignAction.VERTICAL_CENTER, this);
		alignRightAction = new AlignAction(AlignAction.RIGHT, this);
		distributeHorizontalAction = new AlignAction(AlignAction.HORIZONTAL_DISTRIBUTE, this);
		distributeVerticalAction = new AlignAction(AlignAction.VERTICAL_DISTRIBUTE, this);
		// Persistence Actions
		saveAction = new DrawingAction("save", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Find first component (if any) for fileChooser parent
				JComponent component = null;
				for (JComponent c : overlay.components) {
					component = c;
					break;
				}
				if (fileChooser.showSaveDialog(component) == JFileChooser.APPROVE_OPTION) {
					try (XMLEncoder enc = new XMLEncoder(
							new BufferedOutputStream(
									new FileOutputStream(fileChooser.getSelectedFile())))) {
						PersistenceDelegatesRegister.registerAllPersistenceDelegates(enc);
						enc.writeObject(drawingState.drawing);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(component, "Could not save drawing: " + e1.getMessage(), "Save", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
		openAction = new DrawingAction("open", this) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Find first component (if any) for fileChooser parent
				JComponent component = null;
				for (JComponent c : overlay.components) {
					component = c;
					break;
				}
				if (fileChooser.showOpenDialog(component) == JFileChooser.APPROVE_OPTION) {
					try (XMLDecoder decoder = PersistenceDelegatesRegister.createDrawingDecoder(fileChooser.getSelectedFile())) {
						drawingState.drawing = (DrawingRoot) decoder.readObject();
						undoStack.clear();
						update();
					} catch (IOException e1) {
						e1.printStackTrace();
						JOptionPane.showMessageDialog(component, "Could not open drawing: " + e1.getMessage(), "Open", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		};
	}

	public Dimension getDimension() {
		Rectangle2D bounds = drawingState.drawing.getBounds();
		bounds.add(ORIGIN);
		return new Dimension((int) bounds.getWidth(), (int) bounds.getHeight());
	}

	public JPopupMenu getDrawingPopupMenu() {
		if (drawPopupMenu == null) {
			drawPopupMenu = new JPopupMenu("Draw");
			drawPopupMenu.add(new JRadioButtonMenuItem(selectAction));
			drawPopupMenu.add(new JMenuItem(deleteAction));
			drawPopupMenu.add(new JRadioButtonMenuItem(moveAction));
			drawPopupMenu.add(new JRadioButtonMenuItem(scaleAction));
			drawPopupMenu.add(new JRadioButtonMenuItem(rotateAction));
			drawPopupMenu.add(new JRadioButtonMenuItem(groupAction));
			drawPopupMenu.add(new JRadioButtonMenuItem(ungroupAction));

			JMenu mnNew = new JMenu("New");
			mnNew.add(new JRadioButtonMenuItem(newRectangleAction));
			mnNew.add(new JRadioButtonMenuItem(newOvalAction));
			mnNew.add(new JRadioButtonMenuItem(newPolylineAction));
			mnNew.add(new JRadioButtonMenuItem(newPencilAction));
			mnNew.add(new JRadioButtonMenuItem(newBrushAction));
			mnNew.add(new JRadioButtonMenuItem(newTextAction));
			mnNew.add(new JRadioButtonMenuItem(newAutoLabelAction));
			drawPopupMenu.add(mnNew);

			JMenu mnArrange = new JMenu("Arrange");
			mnArrange.add(new JMenuItem(toBackAction));
			mnArrange.add(new JMenuItem(backwardAction));
			mnArrange.add(new JMenuItem(forwardAction));
			mnArrange.add(new JMenuItem(toFrontAction));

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

			drawPopupMenu.add(mnArrange);

			drawPopupMenu.add(new JMenuItem(undoAction));
			drawPopupMenu.add(new JMenuItem(redoAction));
			drawPopupMenu.add(new JMenuItem(saveAction));
			drawPopupMenu.add(new JMenuItem(openAction));
		}
		return drawPopupMenu;
	}

	public JMenu getDrawingMenu() {
		if (drawMenu == null) {
			drawMenu = new JMenu("Draw");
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
			mnNew.add(new JRadioButtonMenuItem(newAutoLabelAction));
			drawMenu.add(mnNew);

			JMenu mnArrange = new JMenu("Arrange");
			mnArrange.add(new JMenuItem(toBackAction));
			mnArrange.add(new JMenuItem(backwardAction));
			mnArrange.add(new JMenuItem(forwardAction));
			mnArrange.add(new JMenuItem(toFrontAction));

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

			drawMenu.add(new JMenuItem(undoAction));
			drawMenu.add(new JMenuItem(redoAction));
			drawMenu.add(new JMenuItem(saveAction));
			drawMenu.add(new JMenuItem(openAction));
		}
		return drawMenu;
	}

	class MyMouseListener extends MouseAdapter {
		DrawingOverlay overlay;

		public MyMouseListener(DrawingOverlay overlay) {
			this.overlay = overlay;
		}

		@Override
		public void mousePressed(MouseEvent e) {
			System.out.printf("mousePressed\n");
			if (overlay == null) {
				return; // Cannot paint yet.
			}
			Point p = new Point(e.getX(), e.getY());
			Rectangle r = new Rectangle(p);
			r.grow(5, 5);
			JComponent component = (JComponent) e.getComponent();
			isAddToSelectionMode = e.isShiftDown();
		}
	}

	/**
	 * Controls manipulation of the Drawing
	 */
	class DrawingAction extends AbstractAction {
		DrawingOverlay overlay;
		String packageName = getClass().getPackage().getName();
		ResourceBundle strings = ResourceBundle.getBundle(packageName + ".Strings");
		ResourceBundle shortCuts = ResourceBundle.getBundle(packageName + ".ShortCuts");

		public DrawingAction(String command, DrawingOverlay overlay) {
			putValue(Action.ACTION_COMMAND_KEY, command);
			putValue(Action.SELECTED_KEY, false);
			// Set name
			String key = "action." + command + ".name";
			String value = command;
			if (strings.containsKey(key)) {
				value = strings.getString(key);
				if (value.trim().isEmpty()) {
					value = command;
				}
			}
			putValue(Action.NAME, value);
			// Set description
			key = "action." + command + ".desc";
			value = key;
			if (strings.containsKey(key)) {
				value = strings.getString(key);
				if (value.trim().isEmpty()) {
					value = key;
				}
			}
			putValue(Action.SHORT_DESCRIPTION, value);
			// Set short cut
			if (shortCuts.containsKey(command)) {
				value = shortCuts.getString(command);
				if (!value.trim().isEmpty()) {
					putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(value));
				}
			}
			URL imgURL = getClass().getResource("small_icon." + command + ".png");
			if (imgURL != null) {
				ImageIcon icon = new ImageIcon(imgURL, command);
				if (icon != null) {
					putValue(Action.SMALL_ICON, icon);
				}
			}
			imgURL = getClass().getResource("icon." + command + ".png");
			if (imgURL != null) {
				ImageIcon icon = new ImageIcon(imgURL, command);
				if (icon != null) {
					putValue(LARGE_ICON_KEY, icon);
				}
			}
			this.overlay = overlay;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Do nothing
		}

		public boolean isSelected() {
			Object obj = getValue(Action.SELECTED_KEY);
			return obj != null && obj instanceof Boolean ? (Boolean) obj : false;
		}
	}

	/**
	 * Tool based action which attaches its tool to all registered components and adds the drawn shape to the
	 * drawing when the tool completes
	 */
	class DrawingToolAction extends DrawingAction {
		ShapeTool tool;

		public DrawingToolAction(String command, DrawingOverlay overlay, ShapeTool tool) {
			super(command, overlay);
			this.tool = tool;
			if (tool != null) {
				tool.setRepaintMargin(repaintMargin);
				tool.setCompletion(new ShapeToolCompletion() {
					@Override
					public void shapeToolCompleted(ShapeTool shapeTool) {
						if (shapeTool != null && shapeTool.getShape() != null) {
							// Prepare for undo
							undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
							DrawableShape newDrawable = new DrawableShape(shapeTool.getShape());
							drawingState.drawing.add(newDrawable);
							// Deselect all selected items
							drawingState.drawing.setSelected(false);
							// Select the new item
							newDrawable.setSelected(true);
							newDrawable.fillColor = Color.LIGHT_GRAY;
							// Make sure all UI elements are up-to-date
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
			// Attach the tool to all components
			for (JComponent component : overlay.components) {
				ShapeTool.attatchToolToComponent(tool, component);
			}
		}
	}

	/**
	 * Implements the selection tool
	 */
	class SelectToolAction extends DrawingAction {
		ShapeTool tool = new RectangleTool();

		public SelectToolAction(String command, DrawingOverlay overlay) {
			super(command, overlay);
			tool.setRepaintMargin(repaintMargin);
			tool.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
			tool.setCompletion(new ShapeToolCompletion() {
				@Override
				public void shapeToolCompleted(ShapeTool shapeTool) {
					logger.info("shapeToolCompleted\n");
					// Update Drawable selection
					if (!isAddToSelectionMode) {
						drawingState.drawing.setSelected(false);
					}
					if (shapeTool.getShape() != null) {
						logger.info(String.format("checking shape %s\n", shapeTool.getShape().getBounds2D()));
						Rectangle2D r = shapeTool.getShape().getBounds2D();
						if (r.isEmpty()) {
							r.setRect(r.getX(), r.getY(), 0.1, 0.1);
						}
						drawingState.drawing.selectByRectangle(r, isAddToSelectionMode);
					}
					update();
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			logger.info(String.format("Action: %s", getValue(Action.NAME)));
			super.actionPerformed(e);
			// Attatch the selection tool to all components
			for (JComponent component : overlay.components) {
				ShapeTool.attatchToolToComponent(tool, component);
			}
		}
	}

	/**
	 * Implements the add text tool
	 */
	class TextToolAction extends DrawingAction {
		ShapeTool tool;
		String text;
		String[] labels = {"1", "1", "2", "2", "3", "3", "4", "4", "5", "5", "6", "6", "7", "7", "8", "8", "9", "9", "10", "10", "11", "11", "12", "12", "13", "13", "14", "14", "15", "15", "16", "16", "17", "17", "18", "18", "19", "19", "20", "20", "21", "21", "22", "22", "X", "X", "Y", "+"};

		public TextToolAction(String command, DrawingOverlay overlay) {
			super(command, overlay);
			// Create the point tool and set its completion
			tool = new PointTool();
			tool.setRepaintMargin(repaintMargin);
			tool.setCompletion(new ShapeToolCompletion() {
				@Override
				public void shapeToolCompleted(ShapeTool shapeTool) {
					if (shapeTool != null && shapeTool.getShape() != null) {
						// Prepare for undo
						undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
						// Entered text is kept; otherwise the next auto label is used
						if (!"newText".equals(getValue(Action.ACTION_COMMAND_KEY))) {
							if (drawingState.nextAutoLabelIndex >= labels.length) {
								drawingState.nextAutoLabelIndex = labels.length - 1;
							}
							text = labels[drawingState.nextAutoLabelIndex];
							drawingState.nextAutoLabelIndex++;
						}
						Rectangle2D bounds = new Rectangle2D.Double(shapeTool.getShape().getBounds2D().getMinX(), shapeTool.getShape().getBounds2D().getMinY(), 20.0, 20.0);
						DrawableText newDrawable = new DrawableText(text, bounds);
						drawingState.drawing.add(newDrawable);
						// Deselect all selected items
						drawingState.drawing.setSelected(false);
						// Select the new item
						newDrawable.setSelected(true);
						newDrawable.fillColor = Color.LIGHT_GRAY;
						// Make sure all UI elements are up-to-date
						update();
					}
				}
			});
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			logger.info(String.format("Action: %s", getValue(Action.NAME)));
			super.actionPerformed(e);
			if ("newText".equals(getValue(Action.ACTION_COMMAND_KEY))) {
				// Text entry
				text = JOptionPane.showInputDialog(null, "Text");
			} else {
				text = "?";
			}
			if (text != null && !text.trim().isEmpty()) {
				// Attatch the PointTool to all components
				for (JComponent component : overlay.components) {
					ShapeTool.attatchToolToComponent(tool, component);
				}
			}
		}
	}

	/**
	 * Tool action which attaches a transform tool to all registered components and applies its transform to the
	 * selection when the tool completes
	 */
	class TransformToolAction extends DrawingAction {
		TransformTool tool;

		public TransformToolAction(String command, DrawingOverlay overlay, TransformTool tool) {
			super(command, overlay);
			this.tool = tool;
			if (tool != null) {
				tool.setRepaintMargin(repaintMargin);
				tool.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				tool.setCompletion(new ShapeToolCompletion() {
					@Override
					public void shapeToolCompleted(ShapeTool shapeTool) {
						if (shapeTool.getShape() != null && shapeTool instanceof TransformTool) {
							// Prepare for undo
							undoStack.doNamedAction((String) getValue(Action.NAME), drawingState);
							drawingState.drawing.getSelection().transform(((TransformTool) shapeTool).getAffineTransform());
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
			// Attatch the tool for all components
			for (JComponent component : overlay.components) {
				ShapeTool.attatchToolToComponent(tool, component);
			}
			DrawableGroup selection = drawingState.drawing.getSelection();
			if (selection != null) {
				tool.setShapeToTransform(selection.getShape());
			}
		}
	}
}
