/*
 * When the window is closing, calls close on the given CompositeView, then does the default
 * WindowAdapter handling.
 */
package uk.co.zentebex.karyotyper.newui.view;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
     * Close the CompositeView properly.
     *
     */
 class MyWindowAdapter2 extends WindowAdapter {

        CompositeView compositeView;

        MyWindowAdapter2(CompositeView cv) {
            compositeView = cv;
        }

        @Override
        public void windowClosing(WindowEvent we) {
            compositeView.close();
            super.windowClosing(we);
        }
    }
