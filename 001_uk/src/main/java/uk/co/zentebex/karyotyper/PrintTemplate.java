package uk.co.zentebex.karyotyper;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import uk.co.zentebex.util.AbstractPlatformUtils;

/**
 * Deals with parsing a print template (currently in XML).
 *
 */
public class PrintTemplate {
    private static final String CLASS_NAME = PrintTemplate.class.getName();
    static final Logger logger = Logger.getLogger(CLASS_NAME);
    public static final String PRINT_TEMPLATE_LOCATION = "printTemplates";
    private static final String PRINT_TEMPLATE_PREFERENCE_KEY = "printTemplate";
    /**
     * Documents are parsed with external entities and external DTD loading switched off.
     */
    Document jdomDocument = null;
    URL url;

    public PrintTemplate(URL url) throws JDOMException, IOException {
        this.url = url;
        SAXBuilder jdomBuilder = new SAXBuilder();
        // Do not resolve external entities or DTDs
        jdomBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        jdomBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        jdomBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        jdomDocument = jdomBuilder.build(url);
    }

    /**
     * 'getPrintTemplate' parses and returns the print template named printTemplateName
     *
     * @param printTemplateName file name of the template
     * @return the parsed template, or null if none could be loaded
     */
    public static PrintTemplate getPrintTemplate(String printTemplateName) {

        // Return null if no name submitted
        if (printTemplateName == null) return null;

        // The name is resolved inside the printTemplates resource folder.
        URL printTemplateURL = AbstractPlatformUtils.getSmartTypeResource(PRINT_TEMPLATE_LOCATION + "/" + printTemplateName);

        try {

            return new PrintTemplate(printTemplateURL);

        } catch (JDOMException | IOException e) {

            // Parse and I/O failures are reported to the user, and callers get null instead of an
            // exception.
            KError.report("printError", e);

            return null;

        }

    }

    /**
     * Get base URL for template.
     * @return the URL of the base of the print template.
     */
    public URL getPrintTemplateBaseURL() {
        try {

            // An opaque URI has a null path, so the URL is returned unchanged in that case. For a
            // file path such as .../printTemplates/a.xml, resolving "." gives .../printTemplates/.
            URI uri = url.toURI();
            if (uri.getPath() != null) {
                if (uri.getPath().endsWith("/")) {
                    return uri.resolve("..").toURL();
                } else {
                    return uri.resolve(".").toURL();
                }
            }
            return url;
        } catch (Throwable ex) {
            logger.log(Level.SEVERE, "Caught {0} {1}", new Object[]{ex.getMessage(), ex.getClass().getName()});
        }

        return null;
    }

    /**
     * Choose print template from any available default
     *
     * @param parent parent component for dialog
     * @return selected template filename.
     */
    public static String choosePrintTemplate(Component parent) {

        String[] templateNames = (AbstractPlatformUtils.listSmartTypeResources(PRINT_TEMPLATE_LOCATION, "*.xml").toArray(new String[0]));

        // The first listed template is the fallback default, so the listing must not be empty.
        String printTemplateName = ApplicationSettings.getPrintTemplateName(templateNames[0]);

        printTemplateName = (String) JOptionPane.showInputDialog(parent,
                "Choose print template:", "Print Template", JOptionPane.PLAIN_MESSAGE, null, templateNames,
                printTemplateName);

        // A null result means the dialog was cancelled, and the stored preference is left as it
        // was.
        if (printTemplateName != null) {
            ApplicationSettings.setPrintTemplateName(printTemplateName);
        }

        return printTemplateName;
    }

    /**
     * Returns pages in template.
     * @return pages in template.
     */
    public List<Element> getPages() {
        return jdomDocument.getRootElement().getChildren("page_layout");
    }

    /**
     * Returns name of template.
     * @return name of template.
     */
    public String getName() {

        return jdomDocument.getRootElement().getAttributeValue("name", "");
    }

    /**
     * Returns version of template.
     * @return version of template.
     */
    public int getVersion() {
        // A missing version attribute reads as 0. A non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(jdomDocument.getRootElement().getAttributeValue("version", "0"));
    }

    /**
     * Reads x, y, width and height, each of which must be present. A value ending in "%" is a
     * percentage of the enclosing bounds, which must then be non-null. Only x and y are offset by
     * the bounds origin. With bounds x=10 and width=800, x="25%" gives 25*800/100+10 = 210.
     * Integer division truncates. A non-null result is filled in and returned.
     */
    public static Rectangle getBoxBoundsFromElement(Element element, Rectangle bounds, Rectangle result) {
        String ERROR_RELATIVE_NO_BOUNDS = "Relative measurement specified when no enclosing bounds available";

        if (result == null) {

            result = (bounds == null) ? new Rectangle() : new Rectangle(bounds);
        }

        // Get x attribute
        String value = element.getAttributeValue("x");

        if (value.endsWith("%")) {
            // Relative attribute
            if (bounds == null) throw new IllegalArgumentException(ERROR_RELATIVE_NO_BOUNDS);
            value = value.substring(0, value.length() - 1);
            result.x = Integer.parseInt(value) * bounds.width / 100;
        } else {
            result.x = Integer.parseInt(value);
        }
        if (bounds != null) result.x = result.x + bounds.x;

        // Get y attribute
        value = element.getAttributeValue("y");

        if (value.endsWith("%")) {
            // Relative attribute
            if (bounds == null) throw new IllegalArgumentException(ERROR_RELATIVE_NO_BOUNDS);
            value = value.substring(0, value.length() - 1);
            result.y = Integer.parseInt(value) * bounds.height / 100;
        } else {
            result.y = Integer.parseInt(value);
        }
        if (bounds != null) result.y = result.y + bounds.y;

        // Get width attribute
        value = element.getAttributeValue("width");

        if (value.endsWith("%")) {
            // Relative attribute
            if (bounds == null) throw new IllegalArgumentException(ERROR_RELATIVE_NO_BOUNDS);
            value = value.substring(0, value.length() - 1);
            result.width = Integer.parseInt(value) * bounds.width / 100;
        } else {
            result.width = Integer.parseInt(value);
        }

        // Get height attribute
        value = element.getAttributeValue("height");

        if (value.endsWith("%")) {
            // Relative attribute
            if (bounds == null) throw new IllegalArgumentException(ERROR_RELATIVE_NO_BOUNDS);
            value = value.substring(0, value.length() - 1);
            result.height = Integer.parseInt(value) * bounds.height / 100;
        } else {
            result.height = Integer.parseInt(value);
        }

        return result;
    }

    /**
     * Substitutes all occurrences of ${...} in text with the equivalent value from variables. If no
     * value exists in the variable properties then an empty string is inserted.
     *
     * @param text the text with variables to be expanded
     * @param variables the variable values
     * @return the text with variables expanded. Variables that could not be expanded are removed.
     */
    public static String variableSubstitute(String text, Properties variables) {
        // Replace each known variable with its value.
        for (Object key : variables.keySet()) {
            // Make regular expression from variable.
            String regexp = "\\$\\{" + Pattern.quote(String.valueOf(key)) + "\\}";
            text = text.replaceAll(regexp, Matcher.quoteReplacement(variables.getProperty((String) key)));
        }
        // Strip out any variable names that could not be expanded (no corresponding value)
        String regexp = "\\$\\{([^\\}]*)\\}";
        // Runs after all known variables are replaced, so only unmatched ${...} remain. With a=1,
        // "${a}-${b}" becomes "1-".
        text = text.replaceAll(regexp, "");

        return text;
    }
}
