/*
 * Wraps one user preferences node, chosen by the package of the main application class, behind
 * static getters and setters that pair a key constant with the default returned when that key is
 * absent. The static initializer writes the print-selection flag back so that key exists in the
 * store once the class loads. reset() writes a full set of defaults. displayDialog2() copies every
 * stored key into a Properties, shows it in an editor dialog and writes edited values back. main()
 * builds a small standalone Swing frame that drives reset and the dialog.
 */
package uk.co.zentebex.karyotyper;

import dortatia.ui.PropertyEditorDialog2;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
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

/**
 * This class is used as a wrapper for the application preferences.  You can store
 * values here by calling the put function with the appropriate key. To
 * add some values to this class, add static references to it that 
 * will get/set the values on the preferences instance defined
 * in this class.
 */
public class ApplicationSettings {
	
	/**
	 * The preferences for the application.
	 */
	private static Preferences prefs = Preferences.userNodeForPackage(SmartTypeApplication.class);

	///PRINTING STUFF
	public static final String KEY_SHOW_SELECTION_WHEN_PRINTING = "showSelectionWhenPrinting";
	
	///VIEW OPTIONS
	public static final String KEY_SHOW_CLASS_LABELS = "ViewOptions.ShowClassLabels"; 
	public static final String KEY_SHOW_IDEOGRAMS = "ViewOptions.ShowIdeograms"; 
	public static final String KEY_SHOW_OUTLINES = "ViewOptions.ShowOutlines"; 
	public static final String KEY_SHOW_CROSSES = "ViewOptions.ShowCrosses";
	public static final String KEY_SHOW_CENTROMERES = "ViewOptions.ShowCentromereMarkers";

	///DEFAULTS
	public static final String KEY_CLASSIFIER = "defaultClassifier";	
	public static final String KEY_ALIGNMENT = "defaultAlignment";	
	public static final String KEY_SPECIES = "defaultSpecies";
	public static final String KEY_IDEOGRAM_TYPE = "defaultBandOption";
	public static final String KEY_MFISH_CONFIG = "defaultMFISHConfig";
	
	///TOOL OPTIONS
	public static final String KEY_ERASE_BRUSH_SIZE = "EraseToolBrushSize";
	public static final String KEY_JOIN_BRUSH_SIZE = "JoinToolBrushSize";
	public static final String KEY_OVERLAP_BRUSH_SIZE = "OverlapToolBrushSize";

	///OTHER OPTIONS
	public static final String KEY_CASE_FOLDER_LOCATION = "caseFolderLocation";
	public static final String KEY_CASE_ROOT_LOCATION = "caseRootLocation";
	public static final String KEY_PRINT_TEMPLATE = "printTemplate";
	public static final String KEY_EXPORT_LOCATION = "exportLocation";
	public static final String KEY_IMPORT_LOCATION = "importLocation";
	public static final String KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR = "showToBeUsedByQualifiedOperator";
	public static final String KEY_SHOW_OK_TO_COLLECT_STATS = "showOKToCollectStats";
	public static final String KEY_IS_BRIGHTFIELD = "isBrightfield";
	
	static {
		//load the showSelectionWhenPrinting setting, storing the default if it is unset.
		prefs.putBoolean(KEY_SHOW_SELECTION_WHEN_PRINTING,
				         prefs.getBoolean(KEY_SHOW_SELECTION_WHEN_PRINTING,false));
	}
	
	/**
	 * Most keys get the same default their getters use, but the case folder and print template
	 * keys are removed rather than set, so their getters fall back to null and to the caller's
	 * default. The alignment and brightfield keys are not touched here, so they keep any value
	 * already stored.
	 */
	public static void reset(){
		prefs.putBoolean(KEY_SHOW_SELECTION_WHEN_PRINTING,false);
		prefs.putBoolean(KEY_SHOW_CLASS_LABELS,true);
		prefs.putBoolean(KEY_SHOW_IDEOGRAMS,true);
		prefs.putBoolean(KEY_SHOW_OUTLINES,true);
		prefs.putBoolean(KEY_SHOW_CROSSES,true);
		prefs.putBoolean(KEY_SHOW_CENTROMERES,true);
		prefs.put(KEY_CLASSIFIER,"G_Band_28_06_02");
		prefs.put(KEY_SPECIES,"human");
		prefs.put(KEY_IDEOGRAM_TYPE,"G_Band");
		prefs.put(KEY_MFISH_CONFIG,MFISHConfig.getDefaultConfigName());
		
		prefs.putFloat(KEY_ERASE_BRUSH_SIZE,10);
		prefs.putFloat(KEY_JOIN_BRUSH_SIZE,10);
		prefs.putFloat(KEY_OVERLAP_BRUSH_SIZE,10);

		prefs.remove(KEY_CASE_FOLDER_LOCATION);
		// The case root default is a fixed subfolder of the user's home directory, built the same
		// way getCaseRootPath builds its fallback.
		Path path = Paths.get(System.getProperty("user.home")).resolve("SmartType Cases");
		prefs.put(KEY_CASE_ROOT_LOCATION,path.toAbsolutePath().toString());
		prefs.remove(KEY_PRINT_TEMPLATE);
		// Export and import both default to the home directory itself, matching their getters.
		path = Paths.get(System.getProperty("user.home"));
		prefs.put(KEY_EXPORT_LOCATION,path.toAbsolutePath().toString());
		prefs.put(KEY_IMPORT_LOCATION,path.toAbsolutePath().toString());
		prefs.putBoolean(KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR,true);
		prefs.putBoolean(KEY_SHOW_OK_TO_COLLECT_STATS,true);
	}

	/**
	 * Maps the stored boolean to an int. An unset key reads as true and so gives 1; a stored false
	 * gives 0.
	 */
	public static int getImageSense() {
		return prefs.getBoolean(KEY_IS_BRIGHTFIELD,true) ? 1 : 0;
	}
	
	/**
	 * Only 1 stores true. Any other value, such as 0 or 2, stores false, so setImageSense(2)
	 * followed by getImageSense() returns 0.
	 */
	public static void setImageSense(int imageSense) {
		prefs.putBoolean(KEY_IS_BRIGHTFIELD,imageSense == 1);
	}
	
	/**
	 * The default here matches the one the static initializer wrote, so this returns the stored
	 * value once the class has loaded.
	 */
	public static boolean showSelectionWhenPrinting() {
		return prefs.getBoolean(KEY_SHOW_SELECTION_WHEN_PRINTING,false);
	}
	
	/**
	 * Exposes the shared node. Writes made through it are seen by every getter in this class.
	 */
	public static Preferences getPrefs(){
		return prefs;
	}
	
	public static void setShowClassLabels(boolean show){
		prefs.putBoolean(KEY_SHOW_CLASS_LABELS,show);
	}
	public static boolean getShowClassLabels(){
		return prefs.getBoolean(KEY_SHOW_CLASS_LABELS,true);
	}
	
	public static void setShowIdeograms(boolean show){
		prefs.putBoolean(KEY_SHOW_IDEOGRAMS,show);
	}
	public static boolean getShowIdeograms(){
		return prefs.getBoolean(KEY_SHOW_IDEOGRAMS,true);
	}
	
	public static void setShowOutlines(boolean show){
		prefs.putBoolean(KEY_SHOW_OUTLINES,show);
	}
	public static boolean getShowOutlines(){
		return prefs.getBoolean(KEY_SHOW_OUTLINES,true);
	}
	
	public static void setShowCrosses(boolean show){
		prefs.putBoolean(KEY_SHOW_CROSSES,show);
	}
	public static boolean getShowCrosses(){
		return prefs.getBoolean(KEY_SHOW_CROSSES,true);
	}
	
	public static void setShowCentromereMarkers(boolean show){
		prefs.putBoolean(KEY_SHOW_CENTROMERES,show);
	}
	public static boolean getShowCentromereMarkers(){
		return prefs.getBoolean(KEY_SHOW_CENTROMERES,true);
	}
	
	public static void setDefaultClassifier(String value){
		put(KEY_CLASSIFIER,value);
	}
	
	public static String getDefaultClassifier(){
		return get(KEY_CLASSIFIER,"G_Band_28_06_02");
	}
	
	public static void setDefaultAlignment(int value){
		prefs.putInt(KEY_ALIGNMENT,value);
	}
	
	/**
	 * The key has no built-in default, so the caller supplies one. Neither reset() nor the
	 * dialog's reset path writes it.
	 */
	public static int getDefaultAlignment(int defaultValue){
		return prefs.getInt(KEY_ALIGNMENT,defaultValue);
	}
	
	public static void setSpecies(String species){
		put(KEY_SPECIES,species);
	}
	
	/**
	 * The stored name is checked with Species.exists, and an unknown name yields "human". The
	 * stored value itself is left unchanged.
	 */
	public static String getSpecies(){
		String species = get(KEY_SPECIES,"human");
		if(!Species.exists(species))
			species = "human";
		return species;
	}
	
	public static void setIdeogramType(String ideoType){
		put(KEY_IDEOGRAM_TYPE,ideoType);
	}
	
	public static String getIdeogramType(){
		return get(KEY_IDEOGRAM_TYPE,"G_Band");
	}
	
	public static void setMFISHConfig(String config){
		put(KEY_MFISH_CONFIG,config);
	}

	/**
	 * The fallback is fetched from MFISHConfig on every call, so it follows whatever that method
	 * returns at the time.
	 */
	public static String getMFISHConfig(){
		return get(KEY_MFISH_CONFIG,MFISHConfig.getDefaultConfigName());
	}
	
	/**
	 * All three brush sizes default to 10.0f, the same value reset() stores.
	 */
	public static float getEraseBrushSize(){
		return prefs.getFloat(KEY_ERASE_BRUSH_SIZE, 10.0f);
	}
	
	public static void setEraseBrushSize(float brushSize){
		prefs.putFloat(KEY_ERASE_BRUSH_SIZE, brushSize);
	}
	
	public static float getJoinBrushSize(){
		return prefs.getFloat(KEY_JOIN_BRUSH_SIZE, 10.0f);
	}
	
	public static void setJoinBrushSize(float brushSize){
		prefs.putFloat(KEY_JOIN_BRUSH_SIZE, brushSize);
	}
	
	public static float getOverlapBrushSize(){
		return prefs.getFloat(KEY_OVERLAP_BRUSH_SIZE, 10.0f);
	}
	
	public static void setOverlapBrushSize(float brushSize){
		prefs.putFloat(KEY_OVERLAP_BRUSH_SIZE, brushSize);
	}
	
	/**
	 * Returns null when the key is unset, which is the state reset() leaves it in.
	 */
	public static String getCaseFileChooserPath(){
		return get(KEY_CASE_FOLDER_LOCATION,null);
	}
	public static void setCaseFileChooserPath(String path){
		put(KEY_CASE_FOLDER_LOCATION,path);
	}
	
	/**
	 * The fallback is recomputed from the user.home system property on each call.
	 */
	public static String getCaseRootPath(){
		Path path = Paths.get(System.getProperty("user.home")).resolve("SmartType Cases");
		return get(KEY_CASE_ROOT_LOCATION,path.toAbsolutePath().toString());
	}
	public static void setCaseRootPath(String path){
		put(KEY_CASE_ROOT_LOCATION,path);
	}
	
	/**
	 * The default comes from the caller. Because reset() removes this key, the caller's default
	 * applies after a reset.
	 */
	public static String getPrintTemplateName(String defaultName){
		return get(KEY_PRINT_TEMPLATE,defaultName);
	}
	public static void setPrintTemplateName(String path){
		put(KEY_PRINT_TEMPLATE,path);
	}
	
	public static String getExportLocation(){
		Path path = Paths.get(System.getProperty("user.home"));
		return get(KEY_EXPORT_LOCATION,path.toAbsolutePath().toString());
	}
	public static void setExportLocation(String path){
		put(KEY_EXPORT_LOCATION,path);
	}
	
	public static String getImportLocation(){
		Path path = Paths.get(System.getProperty("user.home"));
		return get(KEY_IMPORT_LOCATION,path.toAbsolutePath().toString());
	}
	public static void setImportLocation(String path){
		put(KEY_IMPORT_LOCATION,path);
	}
	
	/**
	 * Get the value of the 'show this case is to be used by a qualified operator' message preference.
	 * If the value is not set, true is returned.
	 */
	public static boolean getShowToBeUsedByQualifiedOperator(){
		return prefs.getBoolean(KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR,true);
	}
	public static void setToBeUsedByQualifiedOperator(boolean show){
		prefs.putBoolean(KEY_SHOW_TO_BE_USED_BY_QUALIFIED_OPERATOR, show);
	}

	/**
	 * Get the value of the 'show this case is OK to collect statistics' message preference.
	 * If the value is not set, true is returned.
	 */
	public static boolean getShowOKToCollectStats(){
		return prefs.getBoolean(KEY_SHOW_OK_TO_COLLECT_STATS,true);
	}
	public static void setShowOKToCollectStats(boolean ok){
		prefs.putBoolean(KEY_SHOW_OK_TO_COLLECT_STATS, ok);
	}
	
	/**
	 * put and get pass straight to the preferences node. Preferences.put throws
	 * NullPointerException for a null key or value, so setting any string option to null fails
	 * there.
	 */
	public static void put(String key, String value){
		prefs.put(key, value);
	}
	
	public static String get(String key, String defaultValue){
		return prefs.get(key, defaultValue);
	}
	
	/**
	 * Every member is static, so the class is never instantiated.
	 */
	private ApplicationSettings(){
	}
	
	/**
	 * Builds a snapshot of every key currently stored and lets the user edit them as plain
	 * strings. After setVisible returns, the values are written back only if the dialog reports a
	 * change.
	 */
	public static void displayDialog2(JFrame frame) {
		Properties props = new Properties();
		try {
			// keys() can throw BackingStoreException, which the catch below handles. A key with no
			// value is shown as "Undefined".
			for (String key : prefs.keys())
				props.put(key,prefs.get(key,"Undefined"));

			PropertyEditorDialog2 dialog = new PropertyEditorDialog2(frame, "Application Properties", props, null, null, true, true);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.pack();
			dialog.setVisible(true);
			
			props.list(System.out);
			
			// Only keys already in the node are written back, so a key added in the dialog is not
			// stored. Values are saved as strings, and getBoolean parses only "true" or "false"
			// ignoring case. For example, typing "yes" for a view option makes its getter return
			// its default. A key missing from props gives null, which prefs.put rejects, so the
			// loop ends in the catch with the remaining keys unwritten.
			if(dialog.isPropertiesModified()) {
				for (String key : prefs.keys())
					prefs.put(key,props.getProperty(key));
			}
		} catch (Exception ex) {
			// Any failure is only printed, and the method returns normally.
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs a settings editor without the main application. All Swing construction happens on the
	 * event dispatch thread through invokeLater.
	 */
	public static void main(String[] args) throws BackingStoreException {
		
		SwingUtilities.invokeLater(() -> {
				
			JFrame frame = new JFrame("SmartType Application Settings");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			JMenuBar menubar = new JMenuBar();
			JMenu file = new JMenu("File");
			JMenuItem menuItem = new JMenuItem("Quit");
			menuItem.addActionListener((ev) -> {
				System.exit(0);
			});
			file.add(menuItem);
			menuItem = new JMenuItem("Reset Settings");
			menuItem.addActionListener((ev) -> {
				try {
					// clear() first removes every key, including the alignment and brightfield
					// keys that reset() does not write. After this action those keys read as their
					// getters' defaults.
					prefs.clear();
					reset();
				} catch(Exception e) {
					e.printStackTrace();
				}
			});
			file.add(menuItem);
			menuItem = new JMenuItem("Edit Settings...");
			menuItem.addActionListener((ev) -> {
				displayDialog2(frame);
			});
			file.add(menuItem);
			menubar.add(file);
			frame.setJMenuBar(menubar);
			frame.pack();
			// setBounds after pack replaces the packed size with a fixed 300 by 80 window at
			// 100,100.
			frame.setBounds(100,100,300,80);
			frame.setVisible(true);
		});
		
	}
	
}
