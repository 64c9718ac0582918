package uk.co.zentebex.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;

/** A MultiPlane together with the frame sources it was built from.
 */

public class SourcedMultiPlane {

	private MultiPlane
		mMultiPlane;

	private ArrayList<FrameSource>
		mSources;

	public SourcedMultiPlane (MultiPlane mp)
	{
		mMultiPlane = mp;
		mSources = new ArrayList<FrameSource>();
	}

	public SourcedMultiPlane (MultiPlane mp, FrameSource fs)
	{
		mMultiPlane = mp;
		mSources = new ArrayList<FrameSource>();
		addSource (fs);
	}
	
	public void addSource (FrameSource fs)
	{
		// Null sources are ignored, so the list never holds null.
		if (fs != null)
			mSources.add (fs);
	}

	void setMultiPlane (MultiPlane mp)
	{
		mMultiPlane = mp;
	}

	public MultiPlane getMultiPlane ()
	{
		return mMultiPlane;
	}

	public int getNumSources()
	{
		return mSources.size();
	}
	
	// If there is at least one source, return the first as the most 'important'.
	public FrameSource getSource1()
	{
		// Throws IndexOutOfBoundsException when there are no sources.
		return mSources.get (0);
	}

	
	public FrameSource getSource (int index)
	{
		return mSources.get (index);
	}
	
	// Return the array of sources or null.
	public FrameSource[] getSources()
	{
		// Gives null rather than an empty array when there are no sources.
		return mSources.size()>0?mSources.toArray (new FrameSource[0]):null;
	}

	
	public static SourcedMultiPlane joinFrames (SourcedMultiPlane[] frames, Point[] positions,
												Rectangle[] rois, boolean brightField)
	{
		assert frames != null;
		assert frames.length >= 1;

		MultiPlane[] mpframes = new MultiPlane[frames.length];		
		for (int i = 0; i < frames.length; ++i) {
			mpframes[i] = frames[i].getMultiPlane();
		}
		MultiPlane mp = MultiPlane.joinFrames (mpframes, positions, rois, brightField);
		SourcedMultiPlane newSMP = new SourcedMultiPlane (mp);

		// Merge the sources from the frames.
		for (int i = 0; i < frames.length; ++i) {
			for (int srcindex = 0; srcindex < frames[i].getNumSources(); ++srcindex) {
				newSMP.addSource (frames[i].getSource (srcindex));
			}
		}
		return newSMP;
	}
}
