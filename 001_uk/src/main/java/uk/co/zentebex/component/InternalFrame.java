/*
 * Wraps a Swing JInternalFrame behind a narrower API and keeps track of what it attaches to the
 * frame. It records listeners added through the wrapper and the desktop the frame joins. dispose()
 * uses these to detach the listeners, remove the frame from that desktop and restore its original
 * content pane. Most methods forward to the wrapped frame, and after dispose() the frame reference
 * is null, so any of them then throws NullPointerException.
 */
package uk.co.zentebex.component;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameListener;

public class InternalFrame
{
  private static final String CLASS_NAME = InternalFrame.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);
  
  /**
   * The internalFrame being managed.
   */
  private JInternalFrame mFrame;
  private JDesktopPane mDesktopContainer;
  /**
   * Copies of the listeners registered through this wrapper, kept only so dispose() can remove
   * them.
   */
  private ArrayList<InternalFrameListener> mListeners;
  private ArrayList<MouseListener> mMouseListeners;
  /**
   * The content pane the frame was created with, put back by dispose().
   */
  private Container mDefaultFrameContent;
  private Dimension mCurSize;

  /**
   * Creates an InternalFrame.
   * 
   * @param title The title of the frame.
   * @param resizable True if it can be resized.
   * @param closable True if it can be closed.
   * @param maximisable True if it can be maximised.
   */
  public InternalFrame( String title, boolean resizable, boolean closable, boolean maximisable  )
  {
    mFrame = new JInternalFrame(title,resizable,closable,maximisable);
    // The icon is loaded eagerly, so a missing image resource makes the constructor throw.
    mFrame.setFrameIcon(createImageIcon("images/SmartType16.gif"));
    mListeners = new ArrayList<InternalFrameListener>();
    mMouseListeners = new ArrayList<MouseListener>();
    mDefaultFrameContent = mFrame.getContentPane();
  }

  /** Returns an ImageIcon, or throws a RuntimeException if the resource is not found. */
  private ImageIcon createImageIcon( String imageName )
  {
    // Looks the image up through the context class loader, so the path is relative to the
    // classpath root, not to this package.
    URL lImageURL = Thread.currentThread().getContextClassLoader().getResource(imageName);
    if( lImageURL == null )
      throw new RuntimeException( "Resource " + imageName + " not found");
    return new ImageIcon(lImageURL);
  }
  
  public void addToDesktop(JDesktopPane desktop)
  {
    desktop.add(mFrame);
    // Remembered so dispose() knows which desktop to remove the frame from. Only the most recent
    // desktop is kept.
    mDesktopContainer = desktop;
  }
  
  public boolean isVisible()
  {
    return mFrame.isVisible();
  }
  
  public void setVisible(boolean visible)
  {
    mFrame.setVisible(visible);
  }
  
  public void setSize(Dimension size)
  {
    mFrame.getSize(mCurSize);
    if(!size.equals(mCurSize))
    {
      mFrame.setSize(size);
    }
  }

  public void setLocation(Point location)
  { 
    mFrame.setLocation(location);
  }
  
  public Rectangle getBounds()
  {
    return mFrame.getBounds();
  }
  
  public void toFront()
  {
    mFrame.toFront();
  }
  
  public void setSelected(boolean selected)
  {
    try
    {
      // A veto from a VetoableChangeListener is swallowed, leaving the selection unchanged with no
      // signal to the caller.
      mFrame.setSelected(selected);
    }
    catch (PropertyVetoException e1)
    { 
    }
  }
  
  public boolean isSelected()
  {
    return mFrame.isSelected();
  }

  public void setTitle(String title)
  {
    // Skips setTitle and repaint when the title is unchanged.
    if (!mFrame.getTitle().equals(title))
    {
      mFrame.setTitle(title);
      mFrame.repaint();
    }
  }
  
  public void addInternalFrameListener(InternalFrameListener listener)
  {
    mFrame.addInternalFrameListener(listener);
    mListeners.add(listener);
  }
  
  public void addMouseListener(MouseListener listener)
  {
    mFrame.addMouseListener(listener);
    mMouseListeners.add(listener);
  }

  public void setDefaultCloseOperation(int operation)
  {
    mFrame.setDefaultCloseOperation(operation);
  }
  
  public void validate()
  {
    mFrame.validate();
  }
  
  public void pack()
  {
    mFrame.pack();
  }
  
  /**
   * Identity comparison, letting callers map a JInternalFrame taken from an event back to its
   * wrapper.
   */
  public boolean isThisFrame(JInternalFrame frame)
  {
    return mFrame == frame;
  }
  
  public Container getTopLevelAncestor()
  {
    return mFrame.getTopLevelAncestor();
  }
  
  /**
   * Reverses what the constructor did.
   */
  public void dispose()
  {
    logger.info("InternalFrame.dispose");
    // Only listeners added through this wrapper are removed. Ones added directly to the Swing
    // frame stay attached.
    for (InternalFrameListener listener : mListeners)
    {
      mFrame.removeInternalFrameListener(listener);
    }
    
    for (MouseListener listener : mMouseListeners)
    {
      mFrame.removeMouseListener(listener);
    }
    
    if(mDesktopContainer != null)
    {
      // Removes the frame by index when the desktop reports it as a child, and otherwise falls
      // back to removal by reference.
      int frameindex = mDesktopContainer.getIndexOf(mFrame);
      if (frameindex >= 0)
      {
        mDesktopContainer.remove(frameindex);
      }
      else
      {
        mDesktopContainer.remove(mFrame);
      }
    }
    
    mFrame.dispose();
    // The original content pane is put back after the frame is disposed, before the reference is
    // dropped.
    mFrame.setContentPane(mDefaultFrameContent);
    mFrame = null;
  }
  
  protected JInternalFrame getSwingFrame()
  {
    return mFrame;
  }
}
