package dortatia;

import java.awt.Color;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.Statement;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import dortatia.ui.tool.Drawable;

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

    /** Registers the delegates for every encoder. An encoder keeps the delegates set on it to itself, so
     * they are made once on a throwaway encoder and put in the bean descriptor of each class, where an
     * encoder looks for a delegate of its own.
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
        for (Class<?> type : new Class<?>[] {Rectangle2D.Double.class, Polygon.class, Path2D.Double.class}) {
            try {
                Introspector.getBeanInfo(type).getBeanDescriptor().setValue("persistenceDelegate", encoder.getPersistenceDelegate(type));
            } catch (IntrospectionException e) {
                LOGGER.log(Level.WARNING, "No bean descriptor for " + type.getName(), e);
            }
        }

    }

    /** The elements, attributes, methods and properties that an encoder with these delegates writes for a drawing. */
    static final Set<String> DRAWING_ELEMENTS = Set.of("java", "object", "void", "array", "null", "string",
            "boolean", "byte", "char", "short", "int", "long", "float", "double");
    static final Set<String> DRAWING_ATTRIBUTES = Set.of("version", "class", "id", "idref", "index", "length", "method", "property");
    static final Set<String> DRAWING_METHODS = Set.of("add", "moveTo", "lineTo", "quadTo", "curveTo", "closePath");
    static final Set<String> DRAWING_PROPERTIES = Set.of("shape", "clip", "fillColor", "strokeColor", "windingRule");

    /** Opens a drawing saved by an encoder with these delegates. The file is checked first: it may only
     * create drawables, shapes and colours, and call the methods and set the properties such a drawing holds,
     * so a file from elsewhere cannot make the decoder create other objects or run other code.
     * @param file the drawing file
     * @return a decoder reading the checked contents of the file
     * @throws IOException if the file cannot be read or holds anything else
     */
    public static XMLDecoder createDrawingDecoder(File file) throws IOException {
        byte[] xml = Files.readAllBytes(file.toPath());
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.newSAXParser().parse(new ByteArrayInputStream(xml), new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                    if (!DRAWING_ELEMENTS.contains(qName)) {
                        throw new SAXException("not a drawing: <" + qName + ">");
                    }
                    for (int i = 0; i < attributes.getLength(); i++) {
                        String name = attributes.getQName(i), value = attributes.getValue(i);
                        if (!DRAWING_ATTRIBUTES.contains(name)
                                || name.equals("method") && !DRAWING_METHODS.contains(value)
                                || name.equals("property") && !DRAWING_PROPERTIES.contains(value)
                                || name.equals("class") && !isDrawingClass(qName, value)) {
                            throw new SAXException("not a drawing: <" + qName + " " + name + "=\"" + value + "\">");
                        }
                    }
                }
            });
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        return new XMLDecoder(new ByteArrayInputStream(xml));
    }

    /** A drawable of the drawing package, a shape or a colour; the decoder itself on the root; a number type for arrays. */
    static boolean isDrawingClass(String element, String name) {
        if (element.equals("java")) {
            return name.equals(XMLDecoder.class.getName());
        }
        if (element.equals("array") && Set.of("int", "double", "float").contains(name)) {
            return true;
        }
        try {
            Class<?> type = Class.forName(name, false, PersistenceDelegatesRegister.class.getClassLoader());
            return Drawable.class.isAssignableFrom(type) && type.getPackage() == Drawable.class.getPackage()
                    || Shape.class.isAssignableFrom(type) && type.getName().startsWith("java.awt.")
                    || type == Color.class;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
