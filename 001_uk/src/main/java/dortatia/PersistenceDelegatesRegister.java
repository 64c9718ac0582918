package dortatia;

import java.awt.Polygon;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.Statement;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.util.logging.Logger;

/** Helper class needed to register some persistence delegates required
 * to correctly save objects that do not have public constructors and
 * fields
 *
 */
public class PersistenceDelegatesRegister {
    private static final String CLASS_NAME = "dortatia.PersistenceDelegatesRegister";
    static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
    static boolean registered = false;

    /** Registers all persistence delegates to be used together with an XMLEncoder
     * to properly save and restore objects that do not store "enough" information
     * in fields
     * @param encoder the encoder to register the delegates with
     */
    public static void registerAllPersistenceDelegates(Encoder encoder) {
        LOGGER.entering(CLASS_NAME, "registerAllPersistenceDelegates");

        // Rectangle2D.Double is recreated through its (x, y, width, height) constructor.
        encoder.setPersistenceDelegate(Rectangle2D.Double.class, new DefaultPersistenceDelegate(new String[] {
                    "x", "y", "width", "height"
                }) {

            @Override
            protected boolean mutatesTo(Object oldInstance, Object newInstance) {
                // Only an equal instance counts as already matching, so any Rectangle2D.Double
                // whose values differ is written out through the four-argument constructor.
                return super.mutatesTo(oldInstance, newInstance) && oldInstance.equals(newInstance);
            }
        });
        encoder.setPersistenceDelegate(Polygon.class, new DefaultPersistenceDelegate() {

            protected Expression instantiate(Object oldInstance, Encoder out) {
                Polygon poly = (Polygon) oldInstance;
                // The polygon is recreated through the Polygon(int[], int[], int) constructor,
                // because its point arrays and count are public fields rather than bean
                // properties.
                return new Expression(poly, poly.getClass(), "new", new Object[]{poly.xpoints, poly.ypoints, poly.npoints});
            }
        });
        encoder.setPersistenceDelegate(Path2D.Double.class, new DefaultPersistenceDelegate() {

            protected void initialize(
                    Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
                Path2D.Double path = (Path2D.Double) oldInstance;
                // The winding rule is written first, before the segments are replayed onto the new
                // path.
                out.writeStatement(new Statement(oldInstance, "setWindingRule", new Object[]{path.getWindingRule()}));
                // Six slots hold the largest segment, a cubic with three points.
                double coords[] = new double[6];
                double last_moveto[] = new double[]{0, 0};
                // A null transform returns the coordinates as stored.
                PathIterator i = path.getPathIterator(null);
                while (!i.isDone()) {
                    String method = null;
                    Object[] args = null;
                    int segType = i.currentSegment(coords);
                    switch (segType) {
                        case PathIterator.SEG_CLOSE:
                            method = "closePath";
                            args = null;
                            break;
                        case PathIterator.SEG_CUBICTO:
                            method = "curveTo";
                            args = new Object[]{coords[0], coords[1],
                                        coords[2], coords[3],
                                        coords[4], coords[5]};
                            break;
                        case PathIterator.SEG_LINETO:
                            method = "lineTo";
                            args = new Object[]{coords[0], coords[1]};
                            break;
                        case PathIterator.SEG_MOVETO:
                            method = "moveTo";
                            last_moveto[0] = coords[0];
                            last_moveto[1] = coords[1];
                            args = new Object[]{coords[0], coords[1]};
                            break;
                        case PathIterator.SEG_QUADTO:
                            method = "quadTo";
                            args = new Object[]{coords[0], coords[1],
                                        coords[2], coords[3]};
                            break;
                        default:
                            System.out.printf("Unknown path segment type %s\n", segType);

                    }
                    // Each segment becomes one call on the new instance, in path order, so
                    // replaying the statements rebuilds the same segment sequence.
                    out.writeStatement(new Statement(oldInstance, method, args));
                    i.next();
                }
            }
        });
    }

    /** Calls {@link #registerAllPersistenceDelegates(Encoder)} once, on a throwaway encoder.
     */
    public static void registerAllPersistenceDelegates() {
        LOGGER.entering(CLASS_NAME, "registerAllPersistenceDelegates");
        // Only the first call registers; later calls return at once.
        if (registered == true) {
            return;
        }
        registered = true;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // This encoder exists only to receive the delegates; no object is written to it.
        XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(bos));
        registerAllPersistenceDelegates(encoder);

    }
}
