/*
 * Holds a list of image planes that all share the width and height of the first plane added; the
 * overridden add enforces this, and the array constructor and joinFrames both go through it.
 * Planes can be built from each element of a compound array and written back into a new one,
 * optionally with counterstain planes moved to the front. joinFrames combines several frames plane
 * by plane into one new set.
 */
package uk.co.zentebex.image;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Objects;

import uk.co.zentebex.kelib.JWlzCompoundArray;
import uk.co.zentebex.kelib.JWlzObject;
import uk.co.zentebex.kelib.JWlzObjectType;
import uk.co.zentebex.kelib.JWlzRectangularImage;

public class MultiPlane extends ArrayList<Plane> {
	
	public MultiPlane() {
		super();
	}
	
	public MultiPlane(JWlzCompoundArray wlzArray) {
		super();
		for (int i = 0; i < wlzArray.Size(); i++) {        	
			JWlzObject obj = wlzArray.Elem(i);
			// Each element is wrapped in its own plane and named by its index, so the third
			// element becomes "plane 2".
			JWlzRectangularImage wlzImage = new JWlzRectangularImage(obj);
			Plane plane = new Plane(wlzImage);
			plane.setName("plane " + i);
			add(plane);
		}
	}

	/**
	 * With csFirst, elemIx packs counterstain planes into the lowest slots and keeps list order
	 * within each group, so planes [A, counterstain B, C] are stored as [B, A, C].
	 */
	public JWlzCompoundArray getWlzArray(boolean csFirst) {
    	JWlzCompoundArray wlzArray = new JWlzCompoundArray(size(), JWlzObjectType.WLZ_2D_DOMAINOBJ);
		if (csFirst) {
			// counterstain planes first, then the others
			int elemIx = 0;
			for (int i = 0; i < size(); i++) {
				Plane plane = get(i);
				if (plane.isCounterstain()) {
					wlzArray.SetElem(elemIx++, plane.getWlzImage());
				}
			}
			for (int i = 0; i < size(); i++) {
				Plane plane = get(i);
				if (!plane.isCounterstain()) {
					wlzArray.SetElem(elemIx++, plane.getWlzImage());
				}
			}
		} else {
	    	for (int i = 0; i < size(); i++) {
	    		Plane plane = get(i);
				wlzArray.SetElem(i, plane.getWlzImage());
			}
		}
		return wlzArray;
	}

	@Override
	public boolean add(Plane plane) {
		Objects.requireNonNull(plane, "plane");
		if (!isEmpty()) {
			Plane firstPlane = get(0);
			// Only the first plane is compared, so an empty list accepts a plane of any size and
			// fixes the size for all later ones.
			if ((firstPlane.getWidth() != plane.getWidth()) || (firstPlane.getHeight() != plane.getHeight())) {
				throw new IllegalArgumentException("Incompatible Plane dimensions");
			}
		}
		return super.add(plane);
	}
	
	public int getWidth() {
		return size() > 0 ? get(0).getWidth() : 0;
	}
	
	public int getHeight() {
		return size() > 0 ? get(0).getHeight() : 0;
	}

	/**
	 * The plane count comes from frames[0]; every other frame must have at least that many planes,
	 * or get(i) throws. Plane i of each frame is joined into plane i of the result.
	 */
	public static MultiPlane joinFrames(MultiPlane[] frames, Point[] positions, Rectangle[] rois, boolean brightField) {
		
		// rename this function to "tileFrames(), cos in general it's an n x m array, for any n,m
		
		int depth = frames[0].size();
		MultiPlane newMP = new MultiPlane();
		Plane[] planes = new Plane[frames.length];
		for (int i=0; i<depth; i++) {
			for (int f=0; f<frames.length; f++) planes[f] = frames[f].get(i);
			Plane newPlane = Plane.joinPlanes(planes, positions, rois, brightField);
			newMP.add(newPlane);
		}
		return newMP;
	}
	
    @Override
    public String toString() {
    	int depth = size();
    	int width = depth > 0 ? get(0).getWidth() : 0;
    	int height = depth > 0 ? get(0).getHeight() : 0;
    	return getClass().getName() + "[width=" + width + ", height=" + height + ", depth=" + depth + "]";
    }	
}
