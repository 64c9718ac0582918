/*
 * Maps each cursor constant to a custom AWT cursor built from an image resource and a hotspot. The
 * cursor is created on first request and reused from a shared table after that.
 */
package uk.co.zentebex.util;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

public enum DSCursor {
	noop, arrow, ibeam, grabber, zoomin, zoomout, nozoom, scissors, solidcross, pencil, watch, knife,
	addcross, rmvcross, cross, annotsel, autoknife, query, paintbrush, updownarrow, rotate,
	include, exclude, leftrightarrow;

	/**
	 * Indexed by ordinal, so entries must stay in the same order as the constants; pencil, at
	 * ordinal 9, gets (2,15).
	 */
	private static Point[] hotspots = new Point[] {
			new Point(8,8), new Point(3,1), new Point(7,7), new Point(8,8),	// Hot spots for cursors
			new Point(5,5), new Point(5,5), new Point(5,5), new Point(15,0),
			new Point(8,8), new Point(2,15), new Point(5,8), new Point(2,15),
			new Point(7,8), new Point(7,8), new Point(6,6), new Point(2,1),
			new Point(1, 14), new Point(1,1), new Point(8, 8), new Point(8, 8),
			new Point(8, 8), new Point(1,1), new Point(1,1), new Point(8, 8)
	};

	private static Hashtable<DSCursor, Cursor> cursors = new Hashtable<DSCursor, Cursor>();

	public Cursor cursor() {
		Cursor cursor = cursors.get(this);

		if (cursor == null) {
			Toolkit tk = Toolkit.getDefaultToolkit();
			Dimension d = tk.getBestCursorSize(16,16);

			// Asks the toolkit for its best size near 16x16; widths below 24 select the 16-pixel
			// images, otherwise the 32-pixel set.
			String prefix = (d.width < 24) ? "images/cursors/cur16_" : "images/cursors/cur32_";
			String filename = prefix + name() + ".png";

			URL resource = null;
			// Tries .png before .gif; if neither is found, the exception names the .gif path, the
			// last one tried.
			for (String ext : new String[] {".png", ".gif"}) {

				filename = prefix + name() + ext;
				resource = AbstractPlatformUtils.getSmartTypeResource(filename);
				if (resource != null) {
					break;
				}
			}

			if (resource == null) {
				throw new RuntimeException("Resource " + filename + " not found");
			}

			Image image = tk.getImage(resource);
			// Only a created cursor is cached, so a null image means the next call tries loading
			// again.
			if (image != null) {
				cursor = tk.createCustomCursor(image, getHotspot(), name());
				cursors.put(this, cursor);
				return cursor;
			}
			return null;

		} else {
			return cursor;
		}
	}

	public Point getHotspot() {
		return hotspots[ordinal()];
	}
}
