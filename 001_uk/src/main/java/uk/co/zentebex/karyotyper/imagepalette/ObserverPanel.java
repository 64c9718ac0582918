package uk.co.zentebex.karyotyper.imagepalette;

import java.util.Observer;

import javax.swing.JPanel;

/**
 * Subclasses of ObserverPanel must implement "update(o, arg)" so as to
 * get information from the KaryHandle o.  The argument is something else
 * that you might want to pass
 */

public abstract class ObserverPanel extends JPanel
	implements Observer {
}
