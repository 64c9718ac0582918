/*
 * Keeps the application's user settings in one shared java.util.prefs node and offers typed static
 * getters and setters per key, each getter falling back to a hard-coded default when the key is
 * unset. A static block seeds three colour keys, and reset wipes the node and refills it from the
 * ".default" entries of the SmartTypePreferences resource bundle. That bundle also supplies
 * per-key metadata for the editor dialog. displayDialog2 copies the stored values into a
 * Properties object, shows them with that metadata in PropertyEditorDialog2 and writes edited
 * values back. main opens a small standalone window whose menu drives reset and the dialog.
 */
package uk.co.zentebex.karyotyper;

import dortatia.ui.PropertyEditorDialog2;

import java.awt.Color;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import uk.co.zentebex.karyotyper.newui.SmartTypeApplication;
import uk.co.zentebex.mfish.MFISHConfig;

public class SmartTypePreferences
{
    /**
     * Every method below reads and writes this single node. It is chosen by SmartTypeApplication's
     * package, so any code that asks for the user node of a class in that package sees the same
     * values.
     */
    private static Preferences prefs = Preferences.userNodeForPackage(SmartTypeApplication.class);
    
    //Boolean Preferences
    public static final String KEY_SHOW_SELECTION_WHEN_PRINTING="showSelectionWhenPrinting";
    
    /**
     * These view toggles share the "ViewOptions." prefix. Their getters below all default to true
     * when the key is unset.
     */
    public static final String KEY_SHOW_CLASS_LABELS="ViewOptions.ShowClassLabels";
    public static final String KEY_SHOW_IDEOGRAMS="ViewOptions.ShowIdeograms";
    public static final String KEY_SHOW_OUTLINES="ViewOptions.ShowOutlines";
    public static final String KEY_SHOW_CROSSES="ViewOptions.ShowCrosses";
    public static final String KEY_SHOW_CENTROMERES="ViewOptions.ShowCentromereMarkers";
    public static final String KEY_CLASSIFIER="defaultClassifier";
    public static final String KEY_ALIGNMENT="defaultAlignment";
    public static final String KEY_SPECIES="defaultSpecies";
    public static final String KEY_IDEOGRAM_TYPE="defaultBandOption";
    public static final String KEY_MFISH_CONFIG="defaultMFISHConfig";
    
    public static final String KEY_ERASE_BRUSH_SIZE="EraseToolBrushSize";
    public static final String KEY_JOIN_BRUSH_SIZE="JoinToolBrushSize";
    public static final String KEY_OVERLAP_BRUSH_SIZE="OverlapToolBrushSize";
    public static final String KEY_CASE_FOLDER_LOCATION="caseFolderLocation";
    public static final String KEY_CASE_ROOT_LOCATION="caseRootLocation";
    public static final String KEY_PRINT_TEMPLATE="printTemplate";
    public static final String KEY_EXPORT_LOCATION="exportLocation";
    public static final String KEY_IMPORT_LOCATION="importLocation";    
    public static final String KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR="showToBeUsedByQualifiedOperator";
    public static final String KEY_SHOW_OK_TO_COLLECT_STATS="showOKToCollectStats";
    public static final String KEY_IS_BRIGHTFIELD="isBrightfield";
    public static final String KEY_FORCE_LAYOUT_ON_IMPORT="forceLayoutOnImport";
    
    public static final String KEY_CUT_TOOL_STROKE_COLOR="cutToolStrokeColor";
    public static final String KEY_SELECTION_COLOR="selectionColor";
    public static final String KEY_CENTROMERE_COLOR="centromereColor";
    public static final String KEY_DROP_FILL_COLOR="dropFillColor";
    public static final String KEY_DROP_DRAW_COLOR="dropDrawColor";


    /**
     * Suffixes appended to a preference key to form its metadata key in the resource bundle. For
     * example, "isBrightfield.default" gives the value that reset stores under "isBrightfield".
     */
    public static final String FORMAT= ".format";
    public static final String DESC= ".desc";
    public static final String DEFAULT=".default";
    public static final String TAGS=".tags";
    public static final String READ_ONLY=".readOnly";
    public static final String ALIGNMENT_TAGS="top,centromere,bottom";
    
    // default settings
	static
	{
		// new Color(int) forces alpha to 255, so getRGB gives 0xFF00C800, which is stored as the
		// signed decimal string "-16726016". getColor later parses it back with getInt.
		putIfAbsent(KEY_CUT_TOOL_STROKE_COLOR, Integer.toString(new Color(0x00C800).getRGB()));	
		putIfAbsent(KEY_DROP_FILL_COLOR, Integer.toString(new Color(0x00C800).getRGB()));	
		putIfAbsent(KEY_DROP_DRAW_COLOR, Integer.toString(new Color(0x00C800).getRGB()));	
	}
	

    /**
     * Writes back the existing value, using the given value only as the fallback. A stored setting
     * is kept, an absent one is created, and a put happens either way.
     */
    static void putIfAbsent(String key, String value)
    {
    	prefs.put(key, prefs.get(key, value));
    }
    
    private SmartTypePreferences()
    {        
    }
    
    /**
     * Only keys actually present in the node appear. Settings that were never written, and so are
     * served from getter defaults, are missing from the result.
     */
    public static Properties getAsProperties() throws BackingStoreException
    {
        Properties props = new Properties();
        for(String key : prefs.keys())
            props.put(key, prefs.get(key, "Undefined"));
        return props;
    }
    
    /**
     * Reads the bundle by base name for the default locale and copies every key, including the
     * .format, .desc, .default, .tags and .readOnly entries. ResourceBundle.getBundle throws
     * MissingResourceException if no such bundle is found.
     */
    public static Properties getMetaProperties()
    {
        Properties properties = new Properties();
        

        ResourceBundle resBundle = ResourceBundle.getBundle("SmartTypePreferences");
        Enumeration<String> keys = resBundle.getKeys();
        while (keys.hasMoreElements()) 
        {
            String key = keys.nextElement();
            properties.put(key, resBundle.getString(key));
        }

        return properties;
    }
    
	public static Color getColor(String key) 
	{
		// An unset key yields 0, which becomes opaque black below, because hasalpha=false forces
		// alpha to 255.
		int argb = prefs.getInt(key, 0x0);
		// The unsigned shift keeps the top byte as 0..255. A signed shift would give -1 for the
		// negative values that opaque colours store.
		int alpha = argb >>> 24;
		// A stored alpha of 0 is treated as "no alpha", so the colour comes back fully opaque
		// rather than transparent. For example, -16726016 has alpha 255 and gives opaque green.
		return new Color(argb, alpha > 0);
	}
    
    public static void setColor(String key, Color col)
	{
    	// getRGB includes the alpha byte, so a translucent colour survives the round trip through
    	// getColor unless its alpha is 0.
    	prefs.putInt(key, col.getRGB());
	}
	        
    /**
     * Keys that have no ".default" entry in the bundle stay absent after reset, so their getters
     * fall back to their hard-coded defaults. The static-block colour seeds are not re-added
     * unless the bundle defines them.
     */
    public static void reset() throws BackingStoreException
    {
    	// This assumes that it is OK to clear all preferences for the application.
		prefs.clear();
		
    	//populate with default values
        Properties metaProps = getMetaProperties();
        Set<Object> keyset = metaProps.keySet();
        keyset.forEach(key -> 
	    	{
	    		if(key.toString().endsWith(DEFAULT))
	    		{
	    			String s = key.toString();
		    		// lastIndexOf strips only the trailing suffix, so
		    		// "ViewOptions.ShowIdeograms.default" becomes "ViewOptions.ShowIdeograms".
		    		String propName = s.substring(0, s.lastIndexOf(SmartTypePreferences.DEFAULT));
		    		String propDefValue = metaProps.getProperty(s);
		    		prefs.put(propName, propDefValue);
	    		}
	    	}
	    );

    }
    
    public static int getImageSense()
    {
        // Maps the brightfield flag to 1 (true, also the default when unset) or 0.
        return prefs.getBoolean(KEY_IS_BRIGHTFIELD, true)==true?1:0;
    }
    
    public static void setImageSense(int imageSense)
    {
        // Only 1 is stored as true; any other integer, such as 2 or -1, is stored as false.
        prefs.putBoolean(KEY_IS_BRIGHTFIELD,imageSense==1);
    }
    
    public static boolean showSelectionWhenPrinting()
    {
        return prefs.getBoolean(KEY_SHOW_SELECTION_WHEN_PRINTING, false);
    }
    
    /**
     * Writes made through the returned node are seen by every getter in this class.
     */
    public static Preferences getPrefs() 
    {
        return prefs;
    }

    //*********** Application View Settings
    
    public static void setShowClassLabels(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_CLASS_LABELS, show);
    }
    
    public static boolean getShowClassLabels()
    {
        return prefs.getBoolean(KEY_SHOW_CLASS_LABELS, true);
    }
    
    public static void setShowIdeograms(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_IDEOGRAMS, show);
    }
    
    public static boolean getShowIdeograms()
    {
        return prefs.getBoolean(KEY_SHOW_IDEOGRAMS, true);
    }
    
    public static void setShowOutlines(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_OUTLINES, show);
    }
    
    public static boolean getShowOutlines()
    {
        return prefs.getBoolean(KEY_SHOW_OUTLINES, true);
    }
    
    public static void setShowCrosses(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_CROSSES, show);
    }
    
    public static boolean getShowCrosses()
    {
        return prefs.getBoolean(KEY_SHOW_CROSSES, true);
    }
    
    public static void setShowCentromereMarkers(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_CENTROMERES, show);
    }
    
    public static boolean getShowCentromereMarkers()
    {
        return prefs.getBoolean(KEY_SHOW_CENTROMERES, true);
    }
    
    public static void setDefaultClassifier(String value)
    {
    	put(KEY_CLASSIFIER, value);
    }
    
    public static String getDefaultClassifier()
    {
        // Falls back to the fixed classifier name when the key is unset.
        return get(KEY_CLASSIFIER, "G_Band_28_06_02");
    }
    public static void setDefaultAlignment(int value)
    {
    	prefs.putInt(KEY_ALIGNMENT, value);
    }
    
    public static int getDefaultAlignment(int defaultValue)
    {
        // The caller supplies the fallback, so different callers may see different values while
        // the key is unset.
        return prefs.getInt(KEY_ALIGNMENT, defaultValue);
    }

    public static void setSpecies(String species)
    {
    	put(KEY_SPECIES, species);
    }
    
    public static String getSpecies()
    {
    	// Falls back to "human" both when the key is unset and when the stored name is not
    	// recognised by Species.exists. The stored value itself is left unchanged.
    	String species = get(KEY_SPECIES, "human");
        if(!Species.exists(species))
        	species = "human";
        return species;
    }
    
    public static void setIdeogramType(String ideoType)
    {
        put(KEY_IDEOGRAM_TYPE,ideoType);
    }
    
    public static String getIdeogramType()
    {
    	return get(KEY_IDEOGRAM_TYPE, "G_Band");
    }
    public static void setMFISHConfig(String config)
    {
        put(KEY_MFISH_CONFIG, config);
    }
    
    public static String getMFISHConfig()
    {
    	// The fallback is fetched from MFISHConfig on each call while the key is unset.
    	return get(KEY_MFISH_CONFIG, 
    			MFISHConfig.getDefaultConfigName());
    }
    
    
    public static float getEraseBrushSize()
    {
    	// Brush sizes default to 10 when unset. putFloat stores the number as a string that
    	// getFloat parses back.
    	return prefs.getFloat(KEY_ERASE_BRUSH_SIZE, 10f); 
    }
    
    public static void setEraseBrushSize(float brushSize)
    {
    	prefs.putFloat(KEY_ERASE_BRUSH_SIZE, brushSize);
    }
    
    public static float getJoinBrushSize()
    {
    	return prefs.getFloat(KEY_JOIN_BRUSH_SIZE, 10f); 
    }
    
    public static void setJoinBrushSize(float brushSize)
    {
    	prefs.putFloat(KEY_JOIN_BRUSH_SIZE, brushSize);
    }
    
    public static float getOverlapBrushSize()
    {
    	return prefs.getFloat(KEY_OVERLAP_BRUSH_SIZE, 10f); 
    }
    
    public static void setOverlapBrushSize(float brushSize)
    {
    	prefs.putFloat(KEY_OVERLAP_BRUSH_SIZE, brushSize);
    }

    
    public static String getCaseFileChooserPath()
    {
    	// Returns null until a path has been set, so callers must handle null.
    	return get(KEY_CASE_FOLDER_LOCATION, null);
    }
    
    public static void setCaseFileChooserPath(String path)
    {
    	put(KEY_CASE_FOLDER_LOCATION, path);
    }
    
    public static String getCaseRootPath()
    {
        // The fallback folder "SmartType Cases" under the user's home directory is computed on
        // each call and is not stored.
        Path path  =  Paths.get(System.getProperty("user.home")).resolve("SmartType Cases");
    	return get(KEY_CASE_ROOT_LOCATION, path.toAbsolutePath().toString());
    }
    
    public static void setCaseRootPath(String path)
    {
    	put(KEY_CASE_ROOT_LOCATION, path);
    }
    
    public static String getPrintTemplateName(String defaultName)
    {
        return get(KEY_PRINT_TEMPLATE, defaultName);
    }
    
    public static void setPrintTemplateName(String path)
    {
        put(KEY_PRINT_TEMPLATE, path);
    }

    public static String getExportLocation()
    {
    	// Export and import locations default to the user's home directory until they are set.
    	Path path  =  Paths.get(System.getProperty("user.home"));
        return get(KEY_EXPORT_LOCATION, path.toAbsolutePath().toString());
    }
    
    public static void setExportLocation(String path)
    {
    	put(KEY_EXPORT_LOCATION, path);
    }
    
    public static String getImportLocation()
    {
    	Path path  =  Paths.get(System.getProperty("user.home"));
    	return get(KEY_IMPORT_LOCATION, path.toAbsolutePath().toString());
    }
    
    public static void setImportLocation(String path)
    {
    	put(KEY_IMPORT_LOCATION, path);
    }
     
    public static boolean getShowToBeUsedByQualifiedOperator()
    {
    	return prefs.getBoolean(KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR, true);
    }
    
    public static void setToBeUsedByQualifiedOperator(boolean show)
    {
    	prefs.putBoolean(KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR, show);
    }
    
    public static boolean getShowOKToCollectStats()
    {
    	return prefs.getBoolean(KEY_SHOW_OK_TO_COLLECT_STATS, true);
    }
    
    public static void setShowOKToCollectStats(boolean ok)
    {
    	prefs.putBoolean(KEY_SHOW_OK_TO_COLLECT_STATS, ok);
    }
    
    public static boolean getForceLayoutOnImport()
    {
    	return prefs.getBoolean(KEY_FORCE_LAYOUT_ON_IMPORT, false);
    }
    
    public static void setForceLayoutOnImport(boolean ok)
    {
    	prefs.putBoolean(KEY_FORCE_LAYOUT_ON_IMPORT, ok);
    }
    
    

    public static void put(String key, String value)
    {
       // Preferences.put throws NullPointerException for a null key or value, so clearing a path
       // by passing null fails here.
       prefs.put(key, value);
    }
    
    public static String get(String key, String defaultValue)
    {
    	return prefs.get(key, defaultValue);
    }
    
    static public void displayDialog2(JFrame frame)
    {
    	try
    	{
	        // Snapshot of the stored values. The dialog edits this copy, not the node.
	        Properties props = getAsProperties();
	        Properties metaProps = getMetaProperties();

    		// Prints the centromere colour before and after editing; it is null when that key has
    		// never been stored.
    		String cc = props.getProperty(KEY_CENTROMERE_COLOR);
    		System.out.printf("]]] centromereColor=%s%n", cc);
	        PropertyEditorDialog2 dialog = new PropertyEditorDialog2(frame, "Application Properties", props, 
	            metaProps,
	            null,
	            true, true);
	        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	        dialog.pack();
	        // The write-back below runs right after setVisible returns, so it sees the edits only
	        // if that call blocks until the dialog closes.
	        dialog.setVisible(true);
	        
    		props.list(System.out);
    		cc = props.getProperty(KEY_CENTROMERE_COLOR);
    		System.out.printf("]]] centromereColor=%s%n", cc);
	        
	        // write edited values back to the stored preferences
	        if(dialog.isPropertiesModified())
	        {
	        	// Iterates the node's existing keys only, so properties added in the dialog are
	        	// never stored. A key missing from props gives null, which put rejects with
	        	// NullPointerException, ending the loop in the catch below. flush pushes each
	        	// value to the backing store.
	        	for(String key : prefs.keys())
			        {
			            String value= props.getProperty(key);
			            prefs.put(key, value);              
			            prefs.flush();
			        }
	        }
    	}
        catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
	
	public static void main(String[] args) throws BackingStoreException
	{
		// Builds the window on the Swing event thread. Its menu offers Quit, Reset Settings and
		// Edit Settings, which call reset and displayDialog2.
		SwingUtilities.invokeLater(
	            () -> 
	            {
	            	JFrame frame = new JFrame("SmartType Application Settings");
	            	frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	                
	            	JMenuBar menubar = new JMenuBar();
	            	
	                JMenu file;
	                
	                file = new JMenu ("File");

	                JMenuItem menuItem = new JMenuItem ("Quit");
	                menuItem.addActionListener(ev -> System.exit(0));
	                file.add (menuItem);

	                menuItem = new JMenuItem ("Reset Settings");
	                menuItem.addActionListener(ev -> 
	                {
	                	try
	                	{
	                		// reset failures are printed and the window stays open.
	                		SmartTypePreferences.reset();
	                	}
	                	catch(Exception ex)
	                	{
	                		ex.printStackTrace();
	                	}
	                });
	                file.add (menuItem);

	      
	                menuItem = new JMenuItem ("Edit Settings...");
	                menuItem.addActionListener(ev -> displayDialog2(frame));
	                file.add (menuItem);

                
	                menubar.add (file);	 
	                
	                frame.setJMenuBar(menubar);
	                
	                frame.pack();
	                // setBounds after pack overrides the packed size, fixing the window at 300×80
	                // pixels at (100, 100).
	                frame.setBounds(100, 100, 300, 80);
	                frame.setVisible(true);
	            }
	        );
	}
    
}
