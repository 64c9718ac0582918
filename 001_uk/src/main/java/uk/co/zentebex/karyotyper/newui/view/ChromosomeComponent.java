package uk.co.zentebex.karyotyper.newui.view;

import dortatia.ui.tool.ShapeTool;
import dortatia.ui.tool.TransformedComponent;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.dnd.Autoscroll;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Observable;
import java.util.Observer;
import java.util.TooManyListenersException;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.kelib.JWlzPolygon;
import uk.co.zentebex.kelib.LabelInfo;
import uk.co.zentebex.mfish.MFISHConfig;

/** 
 * This control will draw all the objects of a certain class into a single chromosome strip
 *
 */
public class ChromosomeComponent extends TransformedComponent implements Observer, Autoscroll {
	private static final String CLASS_NAME =
			ChromosomeComponent.class.getName();
	private static final Logger LOG = 
			Logger.getLogger(CLASS_NAME);

	protected KaryHandle karyHandle;
	protected int chromClass;

	private int interRankPadding = 10; // Padding in between chromosome images
	private int topPadding = 5; // The space between the top and the start of the chromosome images
	private int bottomPadding = 5; // The space between the bottom of the chromosome images and the end
	private int emptyHeight = 20; // The height of the component without any objects in. Used for spacing and drop targets.
	private int labelHeight = 20; // the height of the label
	
	private static final Color kSelectColour = Color.RED;

	// transient members that get updated and edited frequently 
	private transient Dimension preferredDimension = new Dimension();
	private transient int minObjectYPosition = Integer.MAX_VALUE; // The minimum Y position of any object in the class
	private transient int maxObjectHeight = Integer.MIN_VALUE; // The maximum height of any object in the class
	private transient int centromereYPosition = 0; // the vertical position of the centromere line 

	private transient boolean showingMFISH;
	private transient boolean showTints;
	private transient boolean showLabels = false;
	private transient int alignment;
	private transient boolean showCentromereLines;
	private transient AffineTransform scratchTransform = AffineTransform.getTranslateInstance(0.0, 0.0);

	// chromosome component transient members for drop targets 
	private transient Rectangle scratchRectangle = new Rectangle();
	private transient float strokeWidth = 1f;
	private transient Stroke outlineStroke = new BasicStroke(strokeWidth);

	/**
	 * The shape being drawn to show a target drop position. This may be one of:
	 * 1. a single outline around the whole component for when it is empty
	 * 2. An outline around the space where an inserted chromosome would be drawn
	 * 3. An outline around one chromosome showing that it will be replaced by the current chromosome
	 */
	transient Shape dropTargetShape = null;

	private Color tint; // The colour of the highlight 
	private Color colour; // The colour of the label text
	
	public ChromosomeComponent() {
		super();
		karyHandle = null;
		chromClass = 0;
		setBorder(LineBorder.createGrayLineBorder());
		// setTransferHandler installs the drop target that getDropTarget() returns on the next
		// line, so these two calls must stay in this order.
		setTransferHandler(new ChromosomeTransferHandler(this));
		try {
			getDropTarget().addDropTargetListener(new ChromosomeComponentDropTargetListener(this));
		} catch (TooManyListenersException e) {
			e.printStackTrace();
		}
		// Placeholder colour only. setChromosome replaces it with the karyotype background
		// whenever the handle is non-null.
		setBackground(Color.RED);
		autoscrollHelper = new AutoscrollHelper(this);
	}

	/**
	 * Instantiate a ChromosomeComponent at the given chromosome class and display it from the given Karyotype
	 * @param karyHandle
	 * @param chromClass
	 */
	public ChromosomeComponent(KaryHandle karyHandle, int chromClass) {
		this();
		setChromosome(karyHandle, chromClass);
		// Detect drags
		ChromosomeDragClassifyTool dct = 
				new ChromosomeDragClassifyTool(karyHandle);
		// Attached after setChromosome so the drag tool is bound to a component that already has
		// its handle set.
		ShapeTool.attatchToolToComponent(dct, this);
	}

	@Override
	public boolean isOpaque() {
		// return false is faster but the chromosome scroll pane view does not refresh when scrolling so the component
		// needs to repaint the background
		return true;
	}

	/**
	 *  
	 * @param karyHandle The Karyotype from which to display the chromosome
	 * @param chromClass The chromosome class of the chromosome that will be shown
	 */
	public void setChromosome(KaryHandle karyHandle, int chromClass) {
		// Stop observing the previous karyotype before switching, otherwise its changes would keep
		// triggering update() here.
		if (this.karyHandle != null) {
			this.karyHandle.deleteObserver(this);
		}
		this.karyHandle = karyHandle;
		this.chromClass = chromClass;
		if (karyHandle != null) {
			this.karyHandle.addObserver(this);
			KaryState state = karyHandle.getState();
			SmartTypeApplication app = SmartTypeApplication.getInstance();
			// modulus when getting tint and colour so we don't get an out of bounds error
			int index = Math.abs(chromClass % app.tints.length);
			this.tint = app.tints[index];
			this.colour = app.colours[index];
			setBackground(state.getRenderDesc().getKaryBackground());
			this.showingMFISH = state.getViewOptions().showMFISH();
			this.showTints = state.getViewOptions().showTints();
			// layout parameter 2 is the alignment
			this.alignment = state.getKEState().getKaryotypeLayoutParam(JKEState.kAlignment);
			// alignment 1 aligns by centromere
			this.showCentromereLines = 
					state.getViewOptions().showCentromereMarkers() && (this.alignment == JKEState.kAlignByCentromere);
			// Recalculate objects and sizes
			recalculateLayout(); 
			recalculatePreferredSize();
		}
	}

	/**
	 * LabelHeight refers to the height of the label for this chromosome.
	 * Should it be displayed?
	 * @return
	 */
	public boolean isShowLabels() {
		return showLabels;
	}

	/**
	 * Should the label for this chromosome be displayed?
	 * @param showLabels
	 */
	public void setShowLabels(boolean showLabels) {
		this.showLabels = showLabels;
		// Label height changes the preferred height, so the layout is rebuilt.
		update(null, null);
	}



	/** 
	 * This method recalculates the box size of the chromosome, as well as the x and y position of every single chromosome image
	 * making up this chromosome component. 
	 */
	private void recalculateLayout() {
		// Any layout change invalidates the cached strip image.
		bufferImageSR = null;
		if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null)
			return;
		KaryState state = karyHandle.getState();
		assert karyHandle.countObservers() > 0;
		JKEState keState = state.getKEState();

		// Reset the previous layout information
		preferredDimension.setSize(0, emptyHeight);
		minObjectYPosition = Integer.MAX_VALUE;
		// Starting at emptyHeight means bottom alignment and the strip height never go below 20
		// px, even for short or absent objects.
		maxObjectHeight = emptyHeight;
		centromereYPosition = 0;
		Rectangle rect = null;
		int maxObjectBottom = Integer.MIN_VALUE; // lowest object edge in karyotype space

		int numObjects = keState.getNumSegObjects();
		for (int i = 0; i < numObjects; i++) {
			int chromClass = keState.getNthObjectClass(i);
			int imageType = keState.getNthImageType(i);
			// image type 0 is the normal image
			if ((chromClass == this.chromClass) && (imageType == JKEState.kChromosome)) {
				// Expand the current size to fit the object
				rect = keState.getNthImageKaryLoc(i);
				// if the y position is above the current minimum it becomes the new minimum
				if (rect.y < minObjectYPosition) {
					minObjectYPosition = rect.y;
				}
				// if the object height is above the current maximum it becomes the new maximum
				if (rect.height > maxObjectHeight) {
					maxObjectHeight = rect.height;
				}

				// add the right amount of space and the object width
				preferredDimension.width += interRankPadding + rect.width;
				if (rect.height > preferredDimension.height) {
					preferredDimension.height = rect.height;
				}
				if (rect.y + rect.height > maxObjectBottom) {
					maxObjectBottom = rect.y + rect.height;
				}
			}
		}
		// centromere alignment offsets each image from the topmost object, so the strip must reach the lowest edge
		if (alignment == JKEState.kAlignByCentromere && rect != null && maxObjectBottom - minObjectYPosition > preferredDimension.height) {
			preferredDimension.height = maxObjectBottom - minObjectYPosition;
		}
		// add on the padding for the spaces where there are no objects
		preferredDimension.width += interRankPadding;
		if (showLabels) {
			preferredDimension.height += labelHeight; 
		}
		preferredDimension.height += topPadding + bottomPadding;

		// centromere line position relative to the topmost object
		if (chromClass > 0) {
			rect = keState.getNthClassCentromereLine(chromClass);
			// Stored relative to the topmost object, because centromere-aligned images are drawn
			// with their top offset from minObjectYPosition.
			centromereYPosition = rect.y - minObjectYPosition;
		}
	}

	@Override
	public Dimension getUntransformedPreferredSize() {
		return preferredDimension;
	}

	private boolean displaySelection = true;

	/**
	 * Is the selection drawn?
	 * If false then drawing will be faster. The selection is not drawn for the 
	 * chromosome component when drag and drop is being handled.
	 * 
	 * @param b
	 */
	void setDisplaySelection(boolean b) {
		if (displaySelection != b) {
			// buffered image may no longer be valid
			bufferImageSR = null;
			displaySelection = b;
		}
	}
	boolean isDisplaySelection() {
		return displaySelection;
	}

	// should the drawing be buffered?
	private final boolean useBuffering = true;
	/**
	 * A soft reference lets the collector drop the cached strip under memory pressure. The next
	 * paint then redraws into a new buffer.
	 */
	private SoftReference<BufferedImage> bufferImageSR = null;

	@Override
	protected void paintTransformedComponent(Graphics2D g2) {
		// default drawing
		super.paintTransformedComponent(g2);
		// Do the Paint
		Graphics2D bg = g2;
		assert (karyHandle != null && karyHandle.getState() != null && karyHandle.getState().getKEState() != null);

		boolean redrawRequired = true;
		BufferedImage bufferImage = null;
		if (bufferImageSR != null) {
			bufferImage = bufferImageSR.get();
		}
		// A buffer drawn before the table resized this cell (its row grew or shrank) is drawn again.
		if (bufferImage != null && (bufferImage.getWidth() != getTransformedWidth() || bufferImage.getHeight() != getTransformedHeight())) {
			bufferImage = null;
		}

		if (bufferImage != null) {
			redrawRequired = false;
		}
		else {
			if (useBuffering) {
				assert redrawRequired;
				try {
					// allocate a buffered image
					int w = getTransformedWidth();
					int h = getTransformedHeight();
					assert(w > 0 && w <= 10000);
					assert(h > 0 && h <= 10000);
					bufferImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					bufferImageSR = new SoftReference<BufferedImage>(bufferImage);
				} catch (OutOfMemoryError e) {
					LOG.warning("Insufficient memory to allocate BufferedImage");
				}
			}
		}

		if (bufferImage != null) {
			bg = (Graphics2D) bufferImage.getGraphics();
		}
		if (redrawRequired) {
			if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null)
				return;
			final KaryState state = karyHandle.getState();
			JKEState keState = state.getKEState();

			// Fill the view with the background colour
			bg.setColor(getBackground());
			// The buffer is TYPE_INT_RGB with no alpha, so the whole area must be filled before
			// the images are drawn.
			bg.fillRect(0, 0, getTransformedWidth(), getTransformedHeight());

			bg.setStroke(outlineStroke);
			int x = 0; // start drawing chromosomes from x = 0
			int y; // calculate y as we draw
			int lastRank = -1; // used to assert that the rank is always incrementing
			int numObjects = keState.getNumSegObjects();
			for (int i = 0; i < numObjects; i++) {
				//Skip this object if we are not interested in this class or it is not a normal image
				if ((keState.getNthObjectClass(i) != chromClass) ||
						(keState.getNthImageType(i) != JKEState.kChromosome)) {
					continue;
				}

				// check that the object ranks are always going upwards
				int chromRank = keState.getNthObjectRank(i);
				assert (chromRank >= lastRank);
				lastRank = chromRank;


				// The object may either be constructed by applying a heatmap to
				// a monochrome image, or it may be an RGB image
				Image jimage = state.getNthImage(i, this, showingMFISH, true);

				if (jimage != null) {
					Rectangle karyBounds = keState.getNthImageKaryLoc(i);
					x += this.interRankPadding; // pad each chromosome image out by this amount of pixels
					y = this.topPadding; // start drawing image with padding from the top
					// If alignment is by centromere (1) shift the image up or down so the centromeres match
					if (alignment == JKEState.kAlignByCentromere) {
						// Centromere alignment keeps each object's vertical offset from the
						// topmost object in karyotype space.
						y += karyBounds.y - this.minObjectYPosition;
					} 
					// If alignment is by bottom (2) push the images down to the bottom of the box 
					else if (alignment == JKEState.kAlignByBottom) {
						// Bottom alignment. For example, with a tallest height of 80 and an image
						// 60 high, y = 5 + 20 = 25.
						y += this.maxObjectHeight - karyBounds.height;
					}

					// The image is drawn onto the component at X, Y y offset
					// The polygon is also currently drawn in karyotype space rather than fullsize space so it must similarly be translated
					JWlzPolygon boundary = keState.getNthUprightBoundary(i);
					Path2D.Float path = boundary.toPath2D();
					// The boundary is in the object's own coordinates. It is translated to the
					// image's drawn origin so the tint and the selection outline line up with the
					// pixels.
					scratchTransform.setToTranslation(x, y);
					path.transform(scratchTransform);

					bg.drawImage(jimage, x, y, null);
					// inner highlight
					if (showTints) {
						bg.setColor(tint);
						bg.fill(path);
					}
					// outer edge
					if (keState.getNthIsSelected(i)  && displaySelection) {
						bg.setColor(kSelectColour); //Set selected objects to selection colour
						bg.draw(path);
					}
					
					// Move the X position on the width of the image
					// ready for the next object
					x += karyBounds.width;
				}
			}

			// Draw centromere line on middle alignment
			if (this.showCentromereLines && (this.chromClass > 0)) {
				bg.setColor(Color.gray);
				// Runs from the first gap to the right edge of the last image drawn, one pixel
				// high.
				bg.fillRect(interRankPadding, centromereYPosition + topPadding, x - interRankPadding, 1);
			}
			if (showLabels) {
				LabelInfo label = keState.getNthClassLabel(this.chromClass);
				if ((label != null) && (label.getText() != null)) {
					// don't draw the label if it is empty or null
					String labeltext = label.getText().trim();
					if (labeltext.length() > 0) {
						try {
							MFISHConfig mfc = state.getMFISHConfig();
							if (showingMFISH && (chromClass  != 0) && (mfc != null)) {
								bg.setColor(state.getMFISHRenderer().LookupColorByClass(chromClass, mfc));
							}
							else {
								bg.setColor(colour);
							}
							// Baseline 10 px into the label band at the bottom. The text starts at
							// the horizontal centre.
							Point labelPosition = new Point(getTransformedWidth() / 2, getTransformedHeight() - labelHeight + 10);
							bg.drawString(labeltext, labelPosition.x, labelPosition.y);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}

		if (bufferImage != null) {
			// The tool overlay and the drop highlight below are painted on g2, after the buffer,
			// so they are never cached. Changing them does not force the chromosomes to be
			// redrawn.
			g2.drawImage(bufferImage, 0, 0, null);
		}

		// allow draw operation to be filtered through tools
		ShapeTool tool = ShapeTool.getShapeToolFromComponent(this);
		if (tool != null) {
			tool.draw(g2);
		}

		// paint drop target hover
		if (dropTargetShape != null) {
			g2.setColor(new Color(100, 150, 200, 70));
			g2.fill(dropTargetShape);
			g2.setColor(new Color(100, 150, 200, 255));
			g2.draw(dropTargetShape);
		}
	}

	/**
	 * Set the shape that indicates the drop target location
	 */
	void setDropTargetShape(Shape shape) {
		int slop;
		// After pass 1 repaints the old shape's area and assigns the new shape, pass 2 repaints
		// the new shape's area. Assigning the same shape again is harmless.
		for(int pass = 1;pass <=2;pass++) {
			// the first pass repaints the area of the previous shape,
			// the second pass repaints the area of the new shape
			if(dropTargetShape != null) {
				Rectangle bounds = dropTargetShape.getBounds();
				// Grows the repaint area to cover the outline stroke. With strokeWidth 1, (int)1/2
				// + 1 gives 1 px of slop.
				slop = (int) strokeWidth / 2 + 1;
				bounds.grow(slop, slop);
				repaint(bounds);
			}
			dropTargetShape = shape;
		}
	}

	/**
	 * A null hitShape means nothing was hit. index is -1 until hitTest fills it in.
	 */
	class HitResult {
		/**
		 * Either the chromosome being hit or the chromosome after to which an insert will be made.
		 */
		public int chromClass;
		public int chromRank;
		/**
		 * true if a swap, otherwise false if an insert
		 */
		public boolean swap;
		/**
		 * The shape that was hit on, either the edge of a chromosome image or the edge of a
		 * gap into which a new chromosome would be inserted.
		 */
		public Shape hitShape;
		public int index;
		HitResult() {
			this(-1, -1, false, null);
		}
		HitResult(int chromClass, int chromRank, boolean swap, Rectangle bounds) {
			this.chromClass = chromClass;
			this.chromRank = chromRank;
			this.swap = swap;
			this.hitShape = bounds;
			this.index = -1;
		}
	}

	/**
	 * Map a drop point considered local to this ChromosomeComponent into a
	 * HitResult, identifying which, if any, chromosome gap or chromosome
	 * the point falls on.
	 * @param dropPoint
	 */
	HitResult hitTest(Point dropPoint) {

		// dropPoint must be in untransformed layout coordinates, the same space paint lays out in.
		if (dropPoint == null || karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null)
			return null;

		HitResult hit = new HitResult(this.chromClass, 1, false, null);

		KaryState state = karyHandle.getState();
		JKEState keState = state.getKEState();

		// This scratch rectangle will hold the bounds of each gap and image as they are iterated down the layout.
		scratchRectangle.setBounds(0, topPadding, 0, getTransformedHeight() - (topPadding + bottomPadding));
		if (showLabels) {
			scratchRectangle.height -= labelHeight; 
		}

		// Step along for each object. At each step along by the padding and test for an insert.
		// then step along the thickness of the object and test for swap
		int numObjects = keState.getNumSegObjects();
		for (int i = 0; i < numObjects; i++) {
			// record the object index we are going to test
			hit.index = i;
			int objClass = keState.getNthObjectClass(i);
			int imageType = keState.getNthImageType(i);
			int objRank = keState.getNthObjectRank(i);
			if ((objClass == this.chromClass) && (imageType == JKEState.kChromosome)) {

				hit.chromRank = objRank;

				scratchRectangle.x += scratchRectangle.width;
				scratchRectangle.width = interRankPadding;
				if (scratchRectangle.contains(dropPoint)) {
					// This is an insert of the previously noted class 
					// at the previously noted rank
					hit.swap = false;
					hit.hitShape = new Rectangle(scratchRectangle);
					break;
				}

				// step over the object being considered
				Rectangle r = keState.getNthImageKaryLoc(i);
				scratchRectangle.x += scratchRectangle.width;
				scratchRectangle.width = r.width;
				if (scratchRectangle.contains(dropPoint)) {
					// The drop point is on the object itself, so this is a swap
					hit.swap = true;
					hit.hitShape = new Rectangle(scratchRectangle);
					break;
				}
			}
		}
		
		if(hit.hitShape == null) {
			// Test for one more possible insert
			scratchRectangle.x += scratchRectangle.width;
			scratchRectangle.width = interRankPadding;
			if (scratchRectangle.contains(dropPoint)) {
				// This is an insert of the previously noted object type 
				// at the next rank
				hit.hitShape = new Rectangle(scratchRectangle);
				hit.swap = false;
				hit.chromRank = hit.chromRank + 1;
			}
		}

		// Points beyond the trailing gap, or outside the vertical band, give null rather than a
		// miss result.
		return hit.hitShape == null ? null : hit;
	}

	/**
	 * Select any objects falling on the given rectangle, currently using a 
	 * view space rectangle (which includes zoom and pan transforms).
	 * @param rectRaw
	 * @param addToSelection
	 */
	void sweepSelect(Rectangle rectRaw, boolean addToSelection) {
		// karyotype handle is null if this is 'the assoc chromosome strip'
		if (rectRaw == null || karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null)  {
			setDropTargetShape(null);
			return;
		}
		Dimension preferredSize = getUntransformedPreferredSize();
		// Reuse a rectangle to minimise object construction
		scratchRectangle.setBounds(0, topPadding, 0, preferredSize.height - topPadding - bottomPadding);

		final Rectangle rect = rectRaw;

		// The transformer mutates the shared scratchRectangle, so it relies on being applied once
		// per call.
		karyHandle.apply(new KTransformer() {
			@Override
			public JKEState doTransKEState(JKEState kes) {
				if (!addToSelection) {
					// remove selection of all objects
					kes = kes.repSelectNone();
				}
				// Select objects that fall within or intersect the rect
				int numObjects = kes.getNumSegObjects();
				for (int i = 0; i < numObjects; i++) {
					//Skip this object if we are not interested in this class or it is not a normal image
					if ((kes.getNthObjectClass(i) != chromClass) ||
							(kes.getNthImageType(i) != JKEState.kChromosome)) {
						continue;
					}

					// hit test just on image not the gap
					scratchRectangle.x += scratchRectangle.width;
					scratchRectangle.width = interRankPadding;
					// Get image for pixel bounds
					Rectangle r = kes.getNthImageKaryLoc(i);
					scratchRectangle.x += scratchRectangle.width;
					scratchRectangle.width = r.width;

					if (scratchRectangle.intersects(rect)) {
						// Selects through a point 2 px inside the top-left of the object's
						// karyotype location.
						kes = kes.repSelectByKaryPoint(r.x + 2, r.y + 2, false, true);
					}
				}
				return kes;
			}
		});
		

	}


	/**
	 * Highlight a target location for dropping chromosomes upon
	 * @param dropPoint
	 */
	void highlightDropLocation(Point dropPoint) {

		if (dropPoint == null || karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null) {
			setDropTargetShape(null);
			return;
		}

		// set the shape that reflects the drop target position
		// which might be a swap shape or an insert shape,
		// depending on where in the component is hit.
		HitResult hit = this.hitTest(dropPoint);
		setDropTargetShape(hit != null ? hit.hitShape : null);
	}


	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.setBounds(100, 100, 450, 300);

		JPanel panel = new JPanel();
		frame.setContentPane(panel);
		panel.setBorder(new EmptyBorder(5,5,5,5));
		panel.setLayout(new BorderLayout(0, 0));

		ChromosomeComponent chromosomeComponent = new ChromosomeComponent();
		panel.add(chromosomeComponent, BorderLayout.CENTER);

		JSpinner spinner = new JSpinner();
		panel.add(spinner, BorderLayout.NORTH);
		frame.setVisible(true);
	}


	@Override
	public void setScale(double scale) {
		super.setScale(scale);
		update(null, null);
	}

	@Override
	public void update(Observable o, Object arg) {
		LOG.entering(CLASS_NAME, "update", o);
		LOG.finest(String.format("update(Observable=%s Arg=%s)", o ,arg));
		if (karyHandle == null || karyHandle.getState() == null || karyHandle.getState().getKEState() == null)
			return;
		KaryState state = karyHandle.getState();
		JKEState keState = state.getKEState();
		// update MFISH mode
		this.showingMFISH = state.getViewOptions().showMFISH();
		this.showTints = state.getViewOptions().showTints();

		// layout parameter 2 is the alignment; alignment 1 aligns by centromere
		this.alignment = keState.getKaryotypeLayoutParam(JKEState.kAlignment);
		this.showCentromereLines = 
				state.getViewOptions().showCentromereMarkers() && (this.alignment == JKEState.kAlignByCentromere);

		recalculateLayout();
		recalculatePreferredSize();
		// Request that parent lays out again.
		revalidate();
		// Any pending drop highlight may no longer match the new layout, so it is cleared.
		setDropTargetShape(null);
	}

	private AutoscrollHelper autoscrollHelper;
	@Override
	public void autoscroll(
			Point cursorLoc) {
		if(autoscrollHelper != null) {
			autoscrollHelper.autoscroll(cursorLoc);
		}
	}
	@Override
	public Insets getAutoscrollInsets() {
		// autoscrollHelper is always set in the no-argument constructor, which every constructor
		// runs.
		return autoscrollHelper.getAutoscrollInsets();
	}
}
