package uk.co.zentebex.mfish;

import java.awt.Color;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

import uk.co.zentebex.util.AbstractPlatformUtils;

/**
 * An M-FISH configuration: the fluors of a labelling protocol, the protocol table handed to the
 * engine, and the colour shown for each chromosome class.
 * <p>
 * Configurations are the files {@code MFISHConfig/<name>.xml} among the program's resources, and a
 * copy travels inside each M-FISH karyotype document. Both have the same form:
 * <pre>
 * &lt;MFISH name="Default"&gt;
 *   &lt;fluor name="Dapi" counterstain="1"/&gt;   counterstain, not an analysis fluor
 *   &lt;fluor name="Fitc"/&gt;                    analysis fluor 1 (in file order)
 *   ...
 *   &lt;protocolTable&gt;1=1 2=2 ... 6=12 ...&lt;/protocolTable&gt;   optional
 *   &lt;colour class="1"&gt;163 170 0&lt;/colour&gt;     table entry 1 (0-255 each); unlisted entries are black
 *   ...
 * &lt;/MFISH&gt;
 * </pre>
 * The protocol table is passed to the engine as it stands: for each class, '=' and the numbers
 * (from 1, in file order) of the analysis fluors that label it.
 */
public class MFISHConfig {
  private static final String CLASS_NAME = MFISHConfig.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME);

  /** Resource folder holding the configuration files. */
  private static final String kConfigFolder = "MFISHConfig";
  private static final String kDefaultConfigName = "Default";

  /** Any fault in a configuration. */
  public static class InvalidConfig extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfig(String message) {
      super(message);
    }

    public InvalidConfig(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** The configuration file is missing or cannot be read. */
  public static class InvalidFileRead extends InvalidConfig {
    private static final long serialVersionUID = 1L;

    public InvalidFileRead(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** The configuration is not well-formed XML, or its elements do not read. */
  public static class InvalidXMLRead extends InvalidConfig {
    private static final long serialVersionUID = 1L;

    public InvalidXMLRead(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /** A fluor of the protocol. */
  public static class MFISHFluor {
    private final String mName;
    private final boolean mIsCounterstain;

    MFISHFluor(String name, boolean isCounterstain) {
      mName = name;
      mIsCounterstain = isCounterstain;
    }

    public String getName() {
      return mName;
    }

    public boolean isCounterstain() {
      return mIsCounterstain;
    }
  }

  private final String mName;
  private final List<MFISHFluor> mFluors = new ArrayList<>();
  private final List<MFISHFluor> mAnalysisFluors = new ArrayList<>();
  private final String mProtocolTable;
  private final Map<Integer, Color> mClassColours = new TreeMap<>();
  private final IndexColorModel mColorModel;

  private MFISHConfig(String name, Element mfishEl) throws InvalidConfig {
    mName = name;
    for (Element fluorEl : mfishEl.getChildren("fluor")) {
      String fluorName = fluorEl.getAttributeValue("name");
      if (fluorName == null) {
        throw new InvalidXMLRead("M-FISH config " + name + ": fluor without a name", null);
      }
      MFISHFluor fluor = new MFISHFluor(fluorName, "1".equals(fluorEl.getAttributeValue("counterstain")));
      mFluors.add(fluor);
      if (!fluor.isCounterstain()) {
        mAnalysisFluors.add(fluor);
      }
    }
    if (mAnalysisFluors.isEmpty()) {
      throw new InvalidConfig("M-FISH config " + name + " has no analysis fluors");
    }
    mProtocolTable = mfishEl.getChild("protocolTable") != null ? mfishEl.getChildTextTrim("protocolTable") : null;

    byte[] r = new byte[256], g = new byte[256], b = new byte[256];
    for (Element colourEl : mfishEl.getChildren("colour")) {
      try {
        int cls = Integer.parseInt(colourEl.getAttributeValue("class", "").trim());
        StringTokenizer toker = new StringTokenizer(colourEl.getTextTrim(), " ");
        Color colour = new Color(Integer.parseInt(toker.nextToken()), Integer.parseInt(toker.nextToken()),
            Integer.parseInt(toker.nextToken()));
        r[cls] = (byte) colour.getRed();
        g[cls] = (byte) colour.getGreen();
        b[cls] = (byte) colour.getBlue();
        mClassColours.put(cls, colour);
      } catch (RuntimeException ex) {
        // bad class number or colour text: not a number, missing, or out of range
        throw new InvalidXMLRead("M-FISH config " + name + ": bad colour " + colourEl.getAttributeValue("class")
            + " '" + colourEl.getTextTrim() + "'", ex);
      }
    }
    mColorModel = new IndexColorModel(8, 256, r, g, b);
  }

  /**
   * Reads the configuration file MFISHConfig/&lt;name&gt;.xml from the program's resources.
   */
  public static MFISHConfig read(String name) throws InvalidConfig {
    String resName = kConfigFolder + "/" + name + ".xml";
    logger.info("reading M-FISH config " + resName);
    try (InputStream is = AbstractPlatformUtils.getSmartTypeResourceAsStream(resName)) {
      if (is == null) {
        throw new InvalidFileRead("no M-FISH config file " + resName, null);
      }
      SAXBuilder builder = new SAXBuilder();
      // do not resolve external entities or DTDs
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      builder.setExpandEntities(false);
      Document doc = builder.build(is);
      return new MFISHConfig(name, doc.getRootElement());
    } catch (JDOMException ex) {
      throw new InvalidXMLRead("M-FISH config " + resName + " is not valid XML: " + ex.getMessage(), ex);
    } catch (IOException ex) {
      throw new InvalidFileRead("cannot read M-FISH config " + resName + ": " + ex.getMessage(), ex);
    }
  }

  /** Reads a configuration written by {@link #addToDocument(Element)}. */
  public static MFISHConfig readXML(Element mfishEl) throws InvalidConfig {
    String name = mfishEl.getAttributeValue("name");
    if (name == null) {
      throw new InvalidXMLRead("M-FISH config in document has no name", null);
    }
    return new MFISHConfig(name, mfishEl);
  }

  public static String getDefaultConfigName() {
    return kDefaultConfigName;
  }

  /** @return the names of the configuration files, sorted, or null when the folder is missing */
  public static Set<String> getAllConfigNames() {
    if (AbstractPlatformUtils.getSmartTypeResource(kConfigFolder) == null) {
      return null;
    }
    Set<String> names = new TreeSet<>();
    for (String file : AbstractPlatformUtils.listSmartTypeResources(kConfigFolder, "*.xml")) {
      names.add(file.substring(0, file.length() - ".xml".length()));
    }
    return names;
  }

  public static boolean configExists(String name) {
    return name != null && !name.isEmpty()
        && AbstractPlatformUtils.getSmartTypeResource(kConfigFolder + "/" + name + ".xml") != null;
  }

  public String getName() {
    return mName;
  }

  /** @return the protocol table, or null when the configuration gives none */
  public String getProtocolTable() {
    return mProtocolTable;
  }

  public int getNumAnalysisFluors() {
    return mAnalysisFluors.size();
  }

  public MFISHFluor getAnalysisFluor(int i) {
    return mAnalysisFluors.get(i);
  }

  /** @return the 256-entry colour table, indexed by class or M-FISH pixel code */
  public IndexColorModel getColorModel() {
    return mColorModel;
  }

  /** Writes this configuration into the given (empty) MFISH element. */
  public void addToDocument(Element mfishEl) {
    mfishEl.setAttribute("name", mName);
    for (MFISHFluor fluor : mFluors) {
      Element fluorEl = new Element("fluor");
      fluorEl.setAttribute("name", fluor.getName());
      if (fluor.isCounterstain()) {
        fluorEl.setAttribute("counterstain", "1");
      }
      mfishEl.addContent(fluorEl);
    }
    if (mProtocolTable != null) {
      mfishEl.addContent(new Element("protocolTable").setText(mProtocolTable));
    }
    for (Map.Entry<Integer, Color> e : mClassColours.entrySet()) {
      Color c = e.getValue();
      Element colourEl = new Element("colour").setAttribute("class", "" + e.getKey());
      mfishEl.addContent(colourEl.setText(c.getRed() + " " + c.getGreen() + " " + c.getBlue()));
    }
  }
}
