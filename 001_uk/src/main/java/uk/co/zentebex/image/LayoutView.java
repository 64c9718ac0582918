package uk.co.zentebex.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import uk.co.zentebex.kelib.JKELib;
import uk.co.zentebex.kelib.JWlzRectangularImage;

/**
 * Displays the layout of one or more images,
 * allows the user to move them around,
 * and provides automatic alignment functionality.
 * */
public class LayoutView extends JComponent implements 
MouseMotionListener, MouseListener
{
  private static final String CLASS_NAME =
    LayoutView.class.getName();
  
  private static final Logger logger =
    Logger.getLogger(CLASS_NAME);
  
  // Display scale factor
  private static final float kMag = 0.5f;
  
  // Multiplier from total size of frames
  // to size of preferred component in layout
  private static final float kOversizeField = 1.5f;
  
  private static final int kCornerSize = 5;  // Size of ROI corner markings
  
  private ImageLayout mDialog;  // Dialog box where layout is running
  private ArrayList<LayoutImage> mImages;  // Images and sources
  private Image dbImage;  // Double buffering
  private int currentSelection;  // Index of the selected image
  private int mode;  // Current mode
  private Point mouseLocn;  // Initial drag cursor locn
  private Rectangle roiRect;  // Cursor dragged rectangle
  private Dimension preferredSize;  // Size of component
  private static final int MODE_SELECT = 1;  // Select and move (default)
  private static final int MODE_ROI = 2;  // Modify region of interest
  private JProgressBar mProgressBar;  // For autoAlign()
  
  // Inner class to store the displayed frame and its frame source
  // for a single selection dragging in the display
  private class LayoutImage
  {
    private final MultiPlane mMultiPlane;  // Actual image
    private FrameSource mFrameSource;  // Position and ROI in actual frame
    private final Image mImage;  // AWT displayable image of ROI
    private boolean mIsVisible;  // Set false to delete
    private Rectangle mROI;  // Current region of interest
    private Image mROIImageCache;  // AWT image of ROI with mag factor
    
    /**
     * Construct a layout image from a MultiPlane,
     * source specifying the disposition of its frame,
     * and an AWT Image representing the initially selected frame.
     * */
    public LayoutImage(MultiPlane multiPlane, FrameSource fs,
        Image image, Rectangle roi)
    {
      mMultiPlane = multiPlane;
      mFrameSource = fs;
      mImage = image;
      mROI = roi;
      mROIImageCache = null;  // Created on demand
      mIsVisible = true;
    }
    
    public MultiPlane getMultiPlane()
    {
      return(mMultiPlane);
    }
    
    FrameSource getFrameSource()
    {
      return(mFrameSource);
    }
    
    /**
     * The cached image is the ROI only, scaled by kMag. Example: a 200x100 ROI gives a 100x50
     * image.
     */
    public Image getROIImage()
    {
      if (mROIImageCache == null)
      {
        mROIImageCache = createImage(
          Math.round(mROI.width * kMag), Math.round(mROI.height * kMag));
        Graphics gr = mROIImageCache.getGraphics();
        gr.drawImage(mImage, 0, 0,
          Math.round(mROI.width * kMag), Math.round(mROI.height * kMag),
          mROI.x, mROI.y, mROI.x + mROI.width, mROI.y + mROI.height, null);
      }
      return(mROIImageCache);
    }
    
    void setROI(Rectangle roi)
    {
      mROI = roi;
      mROIImageCache = null;
    }
    
    /**
     * Get rectangle describing where the frame sits in
     * the coordinate system of the layout view.
     * */
    Rectangle getFrame()
    {
      // Calculate bounds of frame on screen
      Point origin = getBaseOrigin();
      return(
        new Rectangle(origin.x, origin.y,
          mMultiPlane.getWidth(), mMultiPlane.getHeight()));
    }
    
    /**
     * Get the offset, in the coordinate system of the layout view,
     * which corresponds to the offset of the frame within
     * its image source.
     * Construct the vector used when interacting with
     * the layout view.
     * */
    Point getBaseOrigin()
    {
      // Calculate screen location of frame
      Point origin = new Point(mFrameSource.getPosition());
      // A frame source's position is where the top-left of its ROI sits in layout coordinates.
      // Subtracting the ROI offset gives where the whole frame's corner would sit. Example:
      // position (300, 200) with ROI at (40, 10) gives base origin (260, 190).
      Rectangle roi = mFrameSource.getRegionOfInterest();
      origin.translate(-roi.x, -roi.y);
      return(origin);
    }
    
    /**
     * This is the inverse of getBaseOrigin. The ROI offset is added back, so the stored position
     * still refers to the ROI corner.
     */
    void setBaseOrigin(Point origin)
    {
      Rectangle roi = mFrameSource.getRegionOfInterest();
      mFrameSource.setPosition(
        new Point(origin.x + roi.x, origin.y + roi.y));
    }
    
    Point getROIOrigin()
    {
      return(mFrameSource.getPosition());
    }
    
    /**
     * Get the ROI.
     * */
    Rectangle getROI()
    {
      return(mROI);
    }
    
    Image getImage()
    {
      return(mImage);
    }
    
    boolean isVisible()
    {
      return(mIsVisible);
    }
    
    void hide()
    {
      mIsVisible = false;
    }
  }  // private class layoutImage
  
  /**
   * Construct a layout display for the images given.
   * <p>
   * Layout of the source image sources will be updated.
   * This layout should then be used by the caller.
   * */
  public LayoutView(ImageLayout dialog,
      SourcedMultiPlane multiPlanes[], Image previews[], boolean resetPositions)
    throws LayoutException
  {
    mDialog = dialog;
    mode = MODE_SELECT;  // By default, move the frame around
    
    // Scratch used to set initial frame positions
    Point position = new Point(0, 0);
    
    // Initialise frame source once for each frame
    for (int i = 0; i < multiPlanes.length; i++)
    {
      MultiPlane mp = multiPlanes[i].getMultiPlane();
      // Each layout entry drives exactly one frame source. Any other count is rejected before any
      // position is changed.
      if (multiPlanes[i].getNumSources() != 1)
      {
        logger.severe("LayoutView: cannot layout frames with "
          + multiPlanes[i].getNumSources() + " frame source(s).");
        throw new LayoutException("layout.inconsistentSizes");
      }
      FrameSource fs = multiPlanes[i].getSource1();
      // When positions are reset, each frame starts a third of the previous frame's size further
      // down and right. Example: after a 600x300 frame at (0, 0), the next starts at (200, 100).
      if (resetPositions)
      {
        fs.setPosition(position);
        Rectangle roi =
          new Rectangle(0, 0, mp.getWidth(), mp.getHeight());
        fs.setRegionOfInterest(roi);
      }
      else
      {
        // Frame is fixed where it is, get location
        position = fs.getPosition();
        Rectangle roi = fs.getRegionOfInterest();
      }
      // Calculate next initial position
      position = new Point(
        position.x + mp.getWidth() / 3,
        position.y + mp.getHeight() / 3);
    }
    
    // Construct a layout image for each multiPlane
    //  and source.
    mImages = new ArrayList<LayoutImage>();
    // Only sources with a matching preview get a layout image. Extra sources are positioned but
    // never shown or returned.
    for (int i = 0; i < Math.min(multiPlanes.length, previews.length);
        i++)
    {
      MultiPlane mp = multiPlanes[i].getMultiPlane();
      FrameSource fs = multiPlanes[i].getSource1();
      mImages.add(new LayoutImage(
        mp, fs, previews[i], fs.getRegionOfInterest()));
    }
    // The last entry is painted on top. With no images the value is -1, meaning nothing is
    // selected.
    currentSelection = mImages.size() - 1;  // Top image is current sel.
    
    // Determine size of component
    preferredSize = new Dimension(0, 0);
    checkSize();
    
    addMouseMotionListener(this);
    addMouseListener(this);
  }
  
  /**
   * Report the preferred size, from layout of frames.
   * */
  @Override
  public Dimension getPreferredSize()
  {
    return(preferredSize);
  }
  
  /**
   * Return the minimum size, based on the size of the images.
   * */
  @Override
  public Dimension getMinimumSize()
  {
    return(preferredSize);
  }
  
  /**
   * Overrides base class method to return
   * the complete view size.
   * */
  @Override
  public Dimension getSize(Dimension rv)
  {
    if (rv == null)
    {
      rv = new Dimension();
    }
    rv.width = preferredSize.width;
    rv.height = preferredSize.height;
    
    return(rv);
  }
  
  /**
   * Select mode allows frames to be moved around.
   * alt is the opposite of this mode.
   * */
  public void setModeSelect()
  {
    mode = MODE_SELECT;
  }
  
  /**
   * Select modes allow the region of interest to be defined.
   * */
  public void setModeRegionOfInterest()
  {
    mode = MODE_ROI;
  }
  
  /**
   * Returns a layout view image managed by this layout view.
   * */
  private LayoutImage getLayoutImage(int i)
  {
    return(mImages.get(i));
  }
  
  /**
   * Calculate the number of visible frames currently in view.
   * */
  private int visibleFrames()
  {
    // number of visible frames
    int numVis = 0;
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage limage = getLayoutImage(i);
      if (limage.isVisible())
      {
        numVis++;
      }
    }
    return(numVis);
  }
  
  /**
   * Get the current selection after any adjustments
   * made during layout.
   * */
  public SourcedMultiPlane[] getFrames()
  {
    // "array" of result of frames
    SourcedMultiPlane result[] = new SourcedMultiPlane[visibleFrames()];
    int index = 0;
    
    // Update all source images
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage lImage = getLayoutImage(i);
      if (lImage.isVisible())
      {
        result[index++] =
          new SourcedMultiPlane(
            lImage.getMultiPlane(), lImage.getFrameSource());
      }
    }
    return(result);
  }
  
  /**
   * Hide the current frame in the user interface.
   * It will not be visible in the result. Always keeps
   * at least one frame visible.
   * */
  public void hideFrame()
  {
    // The last visible frame cannot be hidden, so getFrames never returns an empty array through
    // this path.
    if (currentSelection < 0 || visibleFrames() <= 1)
    {
      // Do nothing if no frame selected, or last frame is visible
      return;
    }
    
    LayoutImage selImage = getLayoutImage(currentSelection);
    if (!selImage.isVisible())
    {
      return;
    }
    
    selImage.hide();
    
    // Hide this frame, but if still visible select another entry
    while (currentSelection > 0)
    {
      currentSelection--;
      selImage = getLayoutImage(currentSelection);
      if (selImage.isVisible())
      {
        break;
      }
    }
    if (!selImage.isVisible())
    {
      while (currentSelection < mImages.size() - 1)
      {
        currentSelection++;
        selImage = getLayoutImage(currentSelection);
        if (selImage.isVisible())
        {
          break;
        }
      }
    }
    assert(selImage.isVisible());  // Would only be false if all were invisible
    
    // Update display
    redrawBuffer(false);
    repaint();
  }
  
  /**
   * Sends the current selection to the top,
   * so it is painted over all the others.
   * */
  public void sendToFront()
  {
    if (currentSelection < 0 || currentSelection == mImages.size() - 1)
    {
      return;  // Already the top item
    }
    
    // The index is evaluated before the removal, so it names the slot past the end once the list
    // has shrunk. With 4 images it evaluates to 3, the removal leaves 3, and the add appends. The
    // moved image therefore becomes the last entry, which is painted on top.
    mImages.add(mImages.size() - 1, mImages.remove(currentSelection));
    currentSelection = mImages.size() - 1;
    // Update display
    redrawBuffer(false);
    repaint();
  }
  
  /**
   * Sends the current selection to the bottom of
   * all the others.
   * */
  public void sendToBack()
  {
    if (currentSelection <= 0)
    {
      return;  // Already the bottom item
    }
    mImages.add(0, mImages.remove(currentSelection));
    currentSelection = 0;
    
    // Update display
    redrawBuffer(false);
    repaint();
  }
  
  /**
   * Take frames and move them around until
   * they are tiled nicely.
   * */
  public void tileFrames()
  {
    // Scratch used to set initial frame positions
    Point position = new Point(0, 0);
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage image = getLayoutImage(i);
      if (!image.isVisible())
      {
        // Tiling stacks frames vertically, each placed below the previous ROI's height.
        continue;  // Skip invisible images
      }
      // Update positioning
      Point framePos = new Point(position.x, position.y);
      FrameSource fs = image.getFrameSource();
      fs.setPosition(framePos);
      // Next tile
      Rectangle roi = fs.getRegionOfInterest();
      position = new Point(0, position.y + roi.height);
    }
    if (!checkSize())  // Changes preferred size
    {
      // Nothing else has forced redraw
      redrawBuffer(false);
      repaint();
    }
  }
  
  /**
   * Stores indices to two frames for use in auto align.
   * Mostly used to return two frames from a function.
   * */
  private class AlignPair
  {
    public int refIndex;
    public int alignIndex;
    public AlignPair()
    {
      refIndex = 0;
      alignIndex = 0;
    }
  }
  
  /**
   * Find the intersection area between two frames.
   * */
  private int getIntersectArea(LayoutImage image1, LayoutImage image2)
  {
    Rectangle r1 = image1.getFrame();
    Rectangle r2 = image2.getFrame();
    Rectangle intersect = r1.intersection(r2);
    return(intersect.width * intersect.height);
  }
  
  /**
   * Calculate a pair of frames that should
   * be used as reference and target for automatic alignment.
   * The reference frame is an aligned frame with greatest
   * intersection area with an unaligned frame.
   * Returns null and does nothing if there are no pairs to align.
   * */
  private AlignPair getLargestOverlapPair(boolean isAligned[])
  {
    // The nearest frames to be aligned
    AlignPair rval = new AlignPair();
    
    // Largest intersection area so far
    int maxArea = 0;
    
    boolean found = false;
    
    for (int refIndex = 0; refIndex < mImages.size(); refIndex++)
    {
      if (isAligned[refIndex])
      {
        LayoutImage refImage = getLayoutImage(refIndex);
        if (!refImage.isVisible())
        {
          continue;
        }
        
        // Found a reference image, try all the others
        for (int alignIndex = 0; alignIndex < mImages.size(); alignIndex++)
        {
          if (isAligned[alignIndex])
          {
            continue;
          }
          LayoutImage alignImage = getLayoutImage(alignIndex);
          if (!alignImage.isVisible())
          {
            continue;
          }
          
          int area = getIntersectArea(refImage, alignImage);
          if (area > maxArea)
          {
            maxArea = area;
            rval.refIndex = refIndex;
            rval.alignIndex = alignIndex;
            found = true;
          } 
        }
      }
    }
    // Only a positive overlap counts, because maxArea starts at 0. An unaligned frame that touches
    // no aligned frame is never chosen.
    return(found ? rval : null);
  }
  
  /**
   * Call this before autoregistering.
   * The calculates the frame to align other frames to.
   * It fixes other frames relative to this one,
   * and decides which are to be aligned first.
   * */
  private int getAlignBaseIndex()
  {
    // The base is the lower index of the most-overlapping visible pair. When no two visible frames
    // overlap, the result is 0.
    int maxArea = 0;
    int baseIndex = 0;
    
    // For each pair of frames calculate the area
    // of their intersection, remembering the largest
    // non-zero intersection.
    for (int i1 = 0; i1 < mImages.size() - 1; i1++)
    {
      LayoutImage image1 = getLayoutImage(i1);
      if (!image1.isVisible())
      {
        continue;  // Skip this image
      }
      for (int i2 = i1 + 1; i2 < mImages.size(); i2++)
      {
        LayoutImage image2 = getLayoutImage(i2);
        if (!image2.isVisible())
        {
          continue;
        }
        
        int area = getIntersectArea(image1, image2);
        if (area > maxArea)
        {
          maxArea = area;
          baseIndex = i1;
        }
      }
    }
    return(baseIndex);
  }
  
  /**
   * Align the frames with respect to one another
   * by automatic registration. Update the frame sources.
   * */
  public void autoRegister()
  {
    // Automatically align everything
    int visFrames = visibleFrames();
    if (visFrames < 2)
    {
      return;
    }
    final int mainFrameIx = getAlignBaseIndex();
    logger.info("align to frame index " + mainFrameIx);
    
    // Keep track of which frames are to be aligned.
    // The main reference frame is initially aligned,
    // but it doesn't change.
    final boolean alignedFrameSet[] = new boolean[mImages.size()];
    for (int i = 0; i < alignedFrameSet.length; i++)
    {
      // Initially no frame is aligned
      alignedFrameSet[i] = false;
    }
    // Base frame is aligned already
    alignedFrameSet[mainFrameIx] = true;
    
    // Do all the real work in a separate thread
    mProgressBar = mDialog.addProgressBar("autoAlignProgress", true);
    // The dialog takes no input until completeAutoAlign, so the frames are not dragged, hidden,
    // reordered, registered again or joined by OK while the thread reads and moves them.
    mDialog.setEnabled(false);
    // Registration runs off the event thread. The display is refreshed only through invokeLater,
    // so completeAutoAlign runs on the AWT thread.
    new Thread()
    {
      @Override
      public void run()
      {
        try
        {
          // Each pass aligns exactly one frame. The loop can also end early when no unaligned
          // visible frame overlaps an aligned one, and such frames keep their positions.
          int nToBeAlignedFrames = visFrames - 1;
          while (nToBeAlignedFrames > 0)
          {
            // Try to register the main frame with it, then register
            // each other frame with this one sequentially
            // Start with largest overlapping pair
            AlignPair alignPair =
              getLargestOverlapPair(alignedFrameSet);
            if (alignPair == null)
            {
              break;  // Aren't any more frame pairs to align
            }
            LayoutImage refImage = getLayoutImage(alignPair.refIndex);
            LayoutImage alignImage = getLayoutImage(alignPair.alignIndex);
          
            Point refOffset = refImage.getBaseOrigin();
          
            // Offset of the align frame from the reference frame
            Point alignFrameOffsetFromRef =
              new Point(alignImage.getBaseOrigin());
            alignFrameOffsetFromRef.translate(-refOffset.x, -refOffset.y);
          
            // Rectangular images are assumed!!!
            // WARNING: only uses first frame of reference and target images
            // to register
            JWlzRectangularImage refFrameWlzIm = refImage.getMultiPlane().get(0).getWlzImage();
            JWlzRectangularImage alignFrameWlzIm = alignImage.getMultiPlane().get(0).getWlzImage();
          
            // Find the displacement of the second frame relative to the
            // first one
            logger.info("AutoRegister: Reference frame "
              + alignPair.refIndex + " target frame " + alignPair.alignIndex);
          
            // Point has offset of target frame relative to reference image
            Point alignFrameNewPos = JKELib.autoRegisterImages(
              refFrameWlzIm, alignFrameWlzIm, alignFrameOffsetFromRef, true);
            // The library result is relative to the reference frame, so it is moved back into layout
            // coordinates. Example: a result of (290, 12) with reference base (100, 50) gives a new
            // base origin of (390, 62).
            alignFrameNewPos.translate(refOffset.x, refOffset.y);
            // Update the frame to match the calculated offset
            alignImage.setBaseOrigin(alignFrameNewPos);  // Changes frame source
            alignedFrameSet[alignPair.alignIndex] = true;  // Newly aligned
            nToBeAlignedFrames--;
          }
        }
        finally
        {
          // Let the AWT thread know we're finished, also when registration failed, so that the
          // dialog is usable again
          SwingUtilities.invokeLater(new Runnable()
            {
              @Override
              public void run()
              {
                completeAutoAlign();
              }
            });
        }
      }
    }.start();
  }
  
  /**
   * Called once automatic registration is complete.
   * Must be run in the AWT thread.
   * Tidies up and redisplays the frames.
   * */
  private void completeAutoAlign()
  {
    mDialog.setEnabled(true);
    // When the component is no longer shown, the progress bar is left in place and nothing is
    // redrawn.
    if (!isVisible())
    {
      return;  // In case we actually cancelled
    }
    
    mDialog.removeProgressBar(mProgressBar);
    
    // Redisplay the image set
    redrawBuffer(false);
    repaint();
  }
  
  /**
   * Makes the selection at the image nearest
   * the screen location specified.
   * */
  public void selectAt(Point screenLoc)
  {
    // Converts the display point to unscaled layout coordinates, the same space as frame
    // positions.
    Point position = new Point(
      Math.round(screenLoc.x / kMag),
      Math.round(screenLoc.y / kMag));
    
    int bestAlternative = -1;  // Default nothing else inside
    
    // The search runs from the last (topmost painted) image down, so a hit on the top image wins.
    // Edges count as inside.
    for (int i = mImages.size() - 1; i >= 0; i--)
    {
      LayoutImage image = getLayoutImage(i);
      if (!image.isVisible())
      {
        continue;  // Invisible
      }
      
      FrameSource fs = image.getFrameSource();
      Point pos = fs.getPosition();
      Rectangle roi = fs.getRegionOfInterest();
      
      // Only the selected image region does anything
      if (position.x >= pos.x
        && position.x <= pos.x + roi.width
        && position.y >= pos.y
        && position.y <= pos.y + roi.height)
      {
        if (currentSelection != i)
        {
          currentSelection = i;
          // Update display
          redrawBuffer(false);
          repaint();
        }
        return;
      }
      // A hit inside a frame's full extent, but outside its ROI, is used only when no ROI is hit.
      // The topmost such frame is chosen.
      if (bestAlternative < 0
        && position.x >= pos.x - roi.x
        && position.x <= pos.x - roi.x + image.getMultiPlane().getWidth()
        && position.y >= pos.y - roi.y
        && position.y <= pos.y - roi.y + image.getMultiPlane().getHeight())
      {
        bestAlternative = i;
      }
    }
    
    // Didn't land on a region of interest, check bestAlternative value
    if (bestAlternative >= 0)
    {
      if (bestAlternative != currentSelection)
      {
        currentSelection = bestAlternative;
        redrawBuffer(false);
        repaint();
      }
      return;
    }
    
    // Nothing was selected
    if (currentSelection >= 0)
    {
      // Update display
      currentSelection = -1;  // No ROI selection
      redrawBuffer(false);
      repaint();
    }
  }
  
  Rectangle scaleRect(Rectangle r, float mag)
  {
    return(new Rectangle(
      Math.round(r.x * mag), Math.round(r.y * mag),
      Math.round(r.width * mag), Math.round(r.height * mag)));
  }
  
  @Override
  public void mouseDragged(MouseEvent e)
  {
    if (currentSelection < 0)
    {
      return;  // User needs to select something
    }
    
    Point newLocn = e.getPoint();  // Locn relative to component
    
    // Get actual location in scale
    newLocn.x = Math.round(newLocn.x / kMag);
    newLocn.y = Math.round(newLocn.y / kMag);
    
    Graphics g = getGraphics();
    LayoutImage selImage = getLayoutImage(currentSelection);
    FrameSource selFS = selImage.getFrameSource();
    
    if (mode == MODE_SELECT && !e.isAltDown())
    {
      // Drag the image around
      Rectangle totalSize = calcTotalFramesSize();
    
      // Adjust the location of the current frame
      Point framePos = selFS.getPosition();
      framePos.x += newLocn.x - mouseLocn.x;
      framePos.y += newLocn.y - mouseLocn.y;
      
      // Remember the cursor position for the next drag
      mouseLocn = newLocn;
      
      // Keep the selection on screen
      if (framePos.x < 0)
      {
        framePos.x = 0;
      }
      if (framePos.y < 0)
      {
        framePos.y = 0;
      }
      
      // If keeping selection on screen has extended the
      // total size then update
      totalSize = totalSize.union(calcTotalFramesSize());
      
      // Double buffer and repaint
      redrawBuffer(true);
      
      // Recalculate the scaled rect to repaint
      totalSize = scaleRect(totalSize, kMag);
      // The region is scaled to display pixels and widened by 2 on each side, so outlines drawn on
      // the edge are repainted too.
      totalSize.grow(2, 2);  // Add a bit of redraw margin
      paintImmediately(totalSize);
    }
    else
    {
      // Drag out a region of interest
      
      // Xor previous rect
      g.setXORMode(Color.red);
      if (roiRect != null)
      {
        int midx = (roiRect.x + roiRect.width) / 2 + 1;
        int midy = (roiRect.y + roiRect.height) / 2 + 1;
        g.drawRect(
          Math.round(roiRect.x * kMag),
          Math.round(roiRect.y * kMag), 
          Math.round(roiRect.width * kMag),
          Math.round(roiRect.height * kMag));
      }
      // Xor the new one
      roiRect = new Rectangle(
        mouseLocn.x, mouseLocn.y,
        newLocn.x - mouseLocn.x, newLocn.y - mouseLocn.y);
      // Dragging up or left gives negative sizes. These are normalised so the rectangle's origin
      // is its top-left corner and its size is positive.
      if (roiRect.width < 0)
      {
        roiRect.x += roiRect.width;
        roiRect.width = - roiRect.width;
      }
      if (roiRect.height < 0)
      {
        roiRect.y += roiRect.height;
        roiRect.height = - roiRect.height;
      }
      g.drawRect(
          Math.round(roiRect.x * kMag),
          Math.round(roiRect.y * kMag), 
          Math.round(roiRect.width * kMag),
          Math.round(roiRect.height * kMag));
    }
    g.dispose();
  }
  
  /**
   * Draw a bracket oriented by the positive
   * increments xline and yline
   * x, y  |--
   *       |
   * */
  private void drawChevron(Graphics g, int x, int y, int xline, int yline)
  {
    // Horizontal line
    g.drawLine(x, y, x + xline, y);
    // Vertical line
    g.drawLine(x, y, x, y + yline);
  }
  
  /**
   * Draw the corners of a rectangle. This is an outsize selection box.
   * It is easier to distinguish when the background is filled,
   * because the eye can focus on the edges and corners.
   * */
  private void drawCornerRect(Graphics g,
      int x, int y, int width, int height)
  {
    // Upper left and right
    drawChevron(g, x, y, kCornerSize, kCornerSize);
    drawChevron(g, x + width, y, - kCornerSize, kCornerSize);
    // Lower left and right
    drawChevron(g, x, y + height, kCornerSize, - kCornerSize);
    drawChevron(g, x + width, y + height, - kCornerSize, - kCornerSize);
  }
  
  @Override
  public void mouseMoved(MouseEvent e)
  {
    // Not used
  }

  @Override
  public void mouseClicked(MouseEvent e)
  {
    // Not used
  }

  @Override
  public void mousePressed(MouseEvent e)
  {
    mouseLocn = e.getPoint();  // Position rel. to container
    
    //Adjust to scaled location
    mouseLocn.x = Math.round(mouseLocn.x / kMag);
    mouseLocn.y = Math.round(mouseLocn.y / kMag);
    
    if (mode == MODE_SELECT && !e.isAltDown())
    {
      // The raw component point is passed because selectAt does its own scaling.
      selectAt(e.getPoint());
      return;
    }
  }

  @Override
  public void mouseReleased(MouseEvent e)
  {
    if (currentSelection < 0)
    {
      return;
    }
    
    if (mode == MODE_SELECT && !e.isAltDown())
    {
      if (!checkSize())
      {
        // Ensure double buffer and blit
        redrawBuffer(false);
        repaint();
      }
    }
    else
    {
      // The region of interest has been modified
      if (roiRect == null)
      {
        // Just clicked somewhere, select that frame
        selectAt(e.getPoint());
        return;
      }
      LayoutImage selImage = getLayoutImage(currentSelection);
      FrameSource selFS = selImage.getFrameSource();
      
      // Calculate location of viewport and adjust region of interest.
      // The position of the frame source is adjusted in place.
      Point offset = selFS.getPosition();
      Rectangle currentRoi = selFS.getRegionOfInterest();
      offset.x -= currentRoi.x;
      offset.y -= currentRoi.y;
      // Subtracting the frame's base origin turns the dragged rectangle from layout coordinates
      // into the frame's own pixel coordinates. Example: base (260, 190) and a drag starting at
      // (300, 220) give an ROI starting at (40, 30).
      roiRect.x -= offset.x;
      roiRect.y -= offset.y;
      int frameWidth = selImage.getMultiPlane().getWidth();
      int frameHeight = selImage.getMultiPlane().getHeight();
      
      // Ignore ROI that is entirely off image
      if (roiRect.x > frameWidth
        || roiRect.y > frameHeight
        || roiRect.x + roiRect.width < 0
        || roiRect.y + roiRect.height < 0)
      {
        // ROI doesn't intersect the image!
        // Restore the position, then just redraw and get out
        offset.x += currentRoi.x;
        offset.y += currentRoi.y;
        redrawBuffer(false);
        // Display previous rectangle as before
        roiRect = null;
        repaint();
        return;
      }
      
      // Truncate ROI at frame bounds
      if (roiRect.x < 0)
      {
        roiRect.width += roiRect.x;  // Reflects change
        roiRect.x = 0;
      }
      if (roiRect.y < 0)
      {
        roiRect.height += roiRect.y;
        roiRect.y = 0;
      }
      if (roiRect.x + roiRect.width > frameWidth)
      {
        roiRect.width = frameWidth - roiRect.x;
      }
      if (roiRect.y + roiRect.height > frameHeight)
      {
        roiRect.height = frameHeight - roiRect.y;
      }
      
      // Alter position so frame is anchored at correct location
      offset.x += roiRect.x;
      offset.y += roiRect.y;
      
      // Update both layout image and frame source once
      // ROI and frame are both adjusted
      selImage.setROI(roiRect);
      selFS.setRegionOfInterest(roiRect);
      // Double buffer and repaint
      redrawBuffer(false);
      // The rectangle is cleared so the next drag does not XOR-erase a rectangle that is no longer
      // drawn.
      roiRect = null;
      repaint();
    }
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
    // Not used
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    // Not used
  }
  
  /**
   * Returns the rectangle bounding all the frames
   * in the display.
   * */
  private Rectangle calcTotalFramesSize()
  {
    // FIXME would be nice to cache the total
    // size and update only when changed
    Rectangle totRect = null;
    
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage image = getLayoutImage(i);
      if (!image.isVisible())
      {
        continue;  // Invisible
      }
      
      FrameSource fs = image.getFrameSource();
      Point offset = fs.getPosition();
      Rectangle roi =
        new Rectangle(fs.getRegionOfInterest());
      // Move both the offset and ROI parts by difference
      roi.translate(offset.x - roi.x, offset.y - roi.y);
      if (totRect == null)
      {
        totRect = new Rectangle(roi);
      }
      else
      {
        totRect = totRect.union(roi);
      }
    }
    return(totRect);
  }
  
  /**
   * Returns true if the preferred size has changed,
   * false otherwise.
   * */
  private boolean checkSize()
  {
    // Is the layout still meeting our desired window size?
    Rectangle totRect = calcTotalFramesSize();
    
    // Allow a bit of clearance round the frames
    int newWidth = Math.round(
      (totRect.x + totRect.width) * kMag * kOversizeField);
    int newHeight = Math.round(
      (totRect.y + totRect.height) * kMag * kOversizeField);
    boolean sizeChanged = false;
    // The preferred size only grows and never shrinks after frames are moved back.
    if (newWidth > preferredSize.width)
    {
      preferredSize.width = newWidth;
      sizeChanged = true;
    }
    if (newHeight > preferredSize.height)
    {
      preferredSize.height = newHeight;
      sizeChanged = true;
    }
    if (sizeChanged)
    {
      revalidate();  // Prompts getPreferredSize() to be called
      // The buffer is dropped when the size changes, so the next paint recreates it at the new
      // size. This is why callers skip redrawBuffer when this returns true.
      dbImage = null;  // Invalidate the double buffer
    }
    return(sizeChanged);
  }
  
  private void prepareDoubleBuffer()
  {
    dbImage = createImage(preferredSize.width, preferredSize.height);
    redrawBuffer(false);
  }
  
  /**
   * Updates the double buffered image based on the set of frames
   * currently in view.
   * */
  private void redrawBuffer(boolean isDragging)
  {
    // Set up a double-buffered drawing mechanism
    Graphics g = dbImage.getGraphics();
    g.clearRect(0, 0, preferredSize.width, preferredSize.height);
    
    // Reference rectangles
    g.setColor(Color.lightGray);
    // The grey full-frame outlines are drawn in a separate first pass, so every image is painted
    // over all of them.
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage image = getLayoutImage(i);
      if (!image.isVisible())
      {
        continue;
      }
      Point origin = image.getBaseOrigin();
      g.drawRect(
        Math.round(origin.x * kMag), Math.round(origin.y * kMag),
        Math.round(image.getMultiPlane().getWidth() * kMag),
        Math.round(image.getMultiPlane().getHeight() * kMag));
    }
    
    // Draw the image frames
    for (int i = 0; i < mImages.size(); i++)
    {
      LayoutImage image = getLayoutImage(i);
      if (!image.isVisible())
      {
        continue;  // Invisible
      }
      
      FrameSource fs = image.getFrameSource();
      Point pos = image.getROIOrigin();
      // The position is always the position of the ROI
      // which may or may not effectively be the frame origin.
      pos = fs.getPosition();
      // Only the frame being dragged is requested at 70% opacity.
      if (isDragging && currentSelection == i)
      {
        // Ghosted image
        Graphics2D g2 = (Graphics2D) g;
        g2.setComposite(
          AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f));
      }
      g.drawImage(image.getROIImage(),
        Math.round(pos.x * kMag), Math.round(pos.y * kMag), null);
      ((Graphics2D) g).setComposite(AlphaComposite.SrcOver);
      
      // The selected frame also gets red corner marks around its full frame extent, as well as its
      // ROI.
      if (currentSelection == i)
      {
        // Currently selected frame
        g.setColor(Color.red);
        // Base cross hair
        Point baseOrigin = image.getBaseOrigin();
        drawCornerRect(g,
          Math.round(baseOrigin.x * kMag), Math.round(baseOrigin.y * kMag),
          Math.round(image.getMultiPlane().getWidth() * kMag),
          Math.round(image.getMultiPlane().getHeight() * kMag));
      }
      else
      {
        g.setColor(Color.blue);
      }
        
      // Draw frame ROI
      Rectangle roi = fs.getRegionOfInterest();
      drawCornerRect(g, Math.round(pos.x * kMag), Math.round(pos.y * kMag),
        Math.round(roi.width * kMag), Math.round(roi.height * kMag));
    }
    g.dispose();
  }
  
  /**
   * Draw the double-buffered image, or create it.
   * */
  @Override
  public void paintComponent(Graphics g)
  {
    super.paintComponent(g);
    if (dbImage == null)
    {
      prepareDoubleBuffer();
    }
    g.drawImage(dbImage, 0, 0, null);
    
    // Draw the GUI
    g.setColor(Color.lightGray);
    
    // Draw a rectangle around the total size
    Rectangle r = calcTotalFramesSize();
    // The grey outline marks the bounds of all visible ROIs in display pixels.
    g.drawRect(
      Math.round(r.x * kMag),
      Math.round(r.y * kMag),
      Math.round(r.width * kMag),
      Math.round(r.height * kMag));
  }
}
