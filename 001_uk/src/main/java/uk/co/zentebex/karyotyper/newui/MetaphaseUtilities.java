/*
 * Turns mouse selection on the metaphase image into selection changes in the karyotype state. Both
 * methods apply a KTransformer through the handle; the handle passes its current JKEState to
 * doTransKEState and takes the returned state as the new one. Point selection then reads the
 * updated state to report which kary object lies under the point.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.Point;
import java.awt.Rectangle;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;

public class MetaphaseUtilities
{

   /**
    * @param karyHandle Handle to the karyotype state
    * @param p Point in meta-image coordinates
    * @return Selected karyobject
    */
   public static int doPointSelect(KaryHandle karyHandle, Point p, boolean addToSelection)
   {
      // Returns -1 when the handle, its state or its KE state is missing, or when the hit index
      // falls outside 0 to numSegObjects - 1.
      if (karyHandle != null && karyHandle.getState() != null && karyHandle.getState().getKEState() != null)
      {
         int x = p.x;
         int y = p.y;
         KaryState state = karyHandle.getState();
         JKEState keState = state.getKEState();
         int numSegObjects = keState.getNumSegObjects();
         int objIndex = keState.getHitMetaObject(p);

         if ((objIndex >= 0) && (objIndex < numSegObjects))
         // Hit on an object of valid number
         {
            karyHandle.apply(new KTransformer()
            {
               @Override
               public JKEState doTransKEState(JKEState kes)
               {
                  return kes.repSelectByMetaPoint(x, y, addToSelection);
               }
            });
            // The state is fetched again because the locals still refer to the state from before
            // the selection was applied.
            state = karyHandle.getState();
            keState = state.getKEState();
            return keState.getHitKaryObject(p, false);
         }

      }
      return -1;
   }

   /**
    * Handle an area select.
    */
   public static void doAreaSelect(KaryHandle karyHandle, Rectangle rect, final boolean isShiftDown)
   {
      // A zero width or height is widened to 1, so a click without a drag still selects a 1-by-1
      // area; for example, (10,20,0,0) becomes (10,20,1,1).
      Rectangle r = new Rectangle(rect.x, rect.y, (rect.width == 0) ? 1 : rect.width, (rect.height == 0) ? 1 : rect.height);
      if (karyHandle != null)
      {
         karyHandle.apply(new KTransformer()
         {
            @Override
            public JKEState doTransKEState(JKEState kes)
            {
               return kes.repSelectByMetaRect(r, isShiftDown);
            }
         });
      }
   }

}
