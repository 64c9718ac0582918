/*
 * Builds the karyotyper options dialog, in which each setting is a ListOption whose choices come
 * from an OptionSet, and applies the chosen values to an open document or to application defaults.
 * openOptions creates the ideogram, alignment, image sense, classifier, MFISH and species options.
 * Each one takes its starting value from the document state when a KaryHandle is given and from
 * ApplicationSettings otherwise. With a handle, the ideogram, alignment, classifier and MFISH
 * options change the document through KaryHandle.apply with a KTransformer and a localised label;
 * without one they store a default instead. The image sense and species options store only
 * defaults. The species option holds the classifier and ideogram options and rebuilds their choice
 * lists whenever the selected species changes.
 */
package uk.co.zentebex.karyotyper;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.jdom2.JDOMException;

import uk.co.zentebex.karyotyper.state.KTransformer;
import uk.co.zentebex.karyotyper.state.KaryHandle;
import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.kelib.JKEState;
import uk.co.zentebex.mfish.MFISHConfig;
import uk.co.zentebex.options.ListOption;
import uk.co.zentebex.options.OptionSet;
import uk.co.zentebex.options.OptionsDialog;
import uk.co.zentebex.options.OptionsList;

/** KaryOptions defines options dialog & allows options to be set.
 */
public class KaryOptions {
	
	private static final String CLASS_NAME = KaryOptions.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Indexes into kAlignOptions, so the array entries must stay in this order: top at 0,
	 * centromere at 1, bottom at 2.
	 */
	private static final int kTopAlignOptIndex = 0;
	private static final int kCentromereAlignOptIndex = 1;
	private static final int kBottomAlignOptIndex = 2;
	private static final String[] kAlignOptions = { 
		"top", // kTopAlignOptIndex
		"centromere", // kCentromereAlignOptIndex
		"bottom", // kBottomAlignOptIndex
	};
	/**
	 * Indexes into kImageSenseOptions: fluorescence is the low-background sense and brightfield
	 * the high-background sense. The same two ints are what gets stored as the default image
	 * sense.
	 */
	public static final int kBackgroundLoOptIndex = 0;
	public static final int kBackgroundHiOptIndex = 1;	
	public static final String kImageSenseOptions[] = { 
		"fluorescence", "brightfield" // kBackgroundLoOptIndex, kBackgroundHiOptIndex
	};
	public static final int kDefaultAnalysisImageSense = kBackgroundHiOptIndex;
	
	/**
	 * Always the first entry in the classifier list. Choosing it while a document is open also
	 * unclassifies everything in the document.
	 */
	public static final String kNoClassifier = "None";
	
	public static final int kDefaultBrushSize = 16;
	
	/** the Options for ideogram types. */
	private static class IdeoTypeOptions extends OptionSet {
		
		IdeoTypeOptions(){
			// This options list not mutually exclusive, but items
			// are to be sorted because they are built from a
			// directory list.
			super(false,true);
		}

		/**
		 * Fills the list with the human ideogram types. A missing or unreadable species directory
		 * leaves the list empty, so opening the dialog does not fail.
		 */
		protected void addAllOptions(){			
			try {
				String[] ideoTypes = Species.getIdeogramTypes("human");
				for (int i=0; i<ideoTypes.length; i++){
					addOption(ideoTypes[i]);
				}
			} catch(FileNotFoundException e){
				// do nothing
			} catch(IOException | JDOMException e){
				// ignored, the list stays empty
			}
		}
		
		/** refresh Options from given Species directory. */ 
		void updateAllOptions(String speciesName) {			
			// Clears first so that types from the previously selected species do not remain; a
			// null array from Species adds nothing.
			clear();
			try {
				String[] ideoTypes = Species.getIdeogramTypes(speciesName);				
				if (ideoTypes!=null){
					for (int i=0; i<ideoTypes.length; i++){
						addOption(ideoTypes[i]);
					}
				}
			} catch(FileNotFoundException e){
				// do nothing
			} catch(IOException | JDOMException e){
				// ignored, the list stays empty
			}
		}
		
	}

	/** the Option for ideogram types. */
	private static class IdeogramChoiceOption extends ListOption {
		
		private KaryHandle mKH;
		private ResourceBundle mResourceBundle;
		
		IdeogramChoiceOption(KaryHandle kh, ResourceBundle resb){
			super("ideogramschoice",null, initialSelection(kh), new IdeoTypeOptions(), true, null);
			mKH = kh;
			mResourceBundle = resb;
		}

	    /** Get the default ideogram type. */
	    private static String getDefaultTypeForSpecies(Species species) {
	    	// Uses the species' own default type. If the species reports none, the result is an
	    	// empty string; only a failed read falls back to the application default ideogram
	    	// type.
	    	try {
	    		String typename = species.getDefaultIdeogramType();
	    		return (typename!=null)? typename : "";
	    	}
	    	catch (FileNotFoundException e) {
	    		// continue to use general default.
	    	} catch(IOException | JDOMException e) {
				// continue to use general default.
			}
	    	return KaryOptions.getDefaultIdeogramType();
	    }

		/**
		 * Keeps the document's ideogram type when its species (human if unset) has ideograms of
		 * that type, and otherwise uses that species' default. With no handle or no state, it uses
		 * the application default.
		 */
		private static String initialSelection(KaryHandle kh){
			if (kh != null && kh.getState() != null){
				Species species = kh.getState().getSpecies();
				if (species == null){
					species = Species.getSpecies("human");
				}
				String typename = kh.getState().getIdeogramType();
				if (species.hasIdeograms(typename)){
					return typename;
				}
				return getDefaultTypeForSpecies(species);
			} else {
				return KaryOptions.getDefaultIdeogramType();
			}
		}
		
		/**
		 * With a handle, a selection the species has no ideograms for is replaced by the species
		 * default before the document's type is changed. Without a handle, the selection becomes
		 * the application default without this check.
		 */
		public void setOption(){
			logger.info("ideogram set option");
			String optStr = getJComboBoxSelectedItemString();
			if (optStr != null){
				logger.info(optStr);
				Species species = null;
				if (mKH != null){
					if (mKH.getState() != null){
						species = mKH.getState().getSpecies();
					}
					if (species == null){
						species = Species.getSpecies("human");
					}
					final String typename = 
						(species.hasIdeograms(optStr))? optStr : getDefaultTypeForSpecies(species);
					// typename is final so the anonymous transformer can capture it; the resource
					// string labels the change being applied.
					mKH.apply(new KTransformer(){
						public KaryState doTransState(KaryState ks){
							return ks.repIdeogramType(typename);
						}
					},mResourceBundle.getString("ideogramchoice"));	
				} else {
					KaryOptions.setDefaultIdeogramType(optStr);
				}						
			}
		}
		
		/**
		 * Called by the species option: it rebuilds the choice list for the new species, then
		 * tells the ListOption that its OptionSet has changed.
		 */
		public void speciesChanged(String species){
			IdeoTypeOptions ideoOptions = (IdeoTypeOptions)getOptionSet();
			ideoOptions.updateAllOptions(species);
			optionsChanged(ideoOptions);
		}
		
	}
	
	/** the Options for alignment choice. */
	private static class AlignOptions extends OptionSet {
		
		AlignOptions(){
			super(false,true);
		}

		protected void addAllOptions(){			
			for (int i=0; i<kAlignOptions.length; i++){
				addOption(kAlignOptions[i]);
			}
		}
		
	}

		
	/** the Option for alignment choice. */
	private static class AlignChoiceOption extends ListOption {
		
		private KaryHandle mKH;
		private ResourceBundle mResourceBundle;
		
		AlignChoiceOption(KaryHandle kh, ResourceBundle resb){
			super("alignchoice",null, kAlignOptions[initialSelection(kh)], new AlignOptions(), true, null);
			mKH = kh;
			mResourceBundle = resb;
		}

		/**
		 * The returned int is used directly as an index into kAlignOptions, so it must be 0, 1 or
		 * 2. With a handle, it reads the state's alignment layout parameter. Otherwise it asks
		 * ApplicationSettings for the default alignment, passing centromere alignment.
		 */
		private static int initialSelection(KaryHandle kh){
			// layout parameter 2 is the alignment, 1 is centromere alignment
			return (kh!=null)? 
					kh.getState().getKEState().getKaryotypeLayoutParam(JKEState.kAlignment) :
						ApplicationSettings.getDefaultAlignment(JKEState.kAlignByCentromere);
		}
		
		private static boolean isTopAlignOption(String valStr){
			return valStr.equals(kAlignOptions[kTopAlignOptIndex]);
		}
		
		private static boolean isBottomAlignOption(String valStr){
			return valStr.equals(kAlignOptions[kBottomAlignOptIndex]);
		}
		
		public void setOption(){
			logger.info("align set option");
			String optStr = getJComboBoxSelectedItemString();
			if (optStr != null){
				logger.info(optStr);
				// Any string other than top or bottom maps to centromere alignment; for example,
				// "centromere" yields kAlignByCentromere.
				final int newAlignment = 
					isTopAlignOption(optStr)? JKEState.kAlignByTop :
						(isBottomAlignOption(optStr)? JKEState.kAlignByBottom : JKEState.kAlignByCentromere);
				// With a document, its alignment layout parameter is replaced; otherwise only the
				// application default alignment changes.
				if (mKH != null){
					mKH.apply(new KTransformer(){
						public JKEState doTransKEState(JKEState kes){
							return kes.repKarotypeLayoutConfigParam(JKEState.kAlignment, newAlignment);
						}
					},mResourceBundle.getString("alignchoice"));			
				} else {
					ApplicationSettings.setDefaultAlignment(newAlignment);		
				}
			}
		}
		
	}	

	/** the Options for image sense option. */
	private static class ImageSenseOptions extends OptionSet {
		
		ImageSenseOptions(){
			super(false,true);
		}

		protected void addAllOptions(){			
			for (int i=0; i<kImageSenseOptions.length; i++){
				addOption(kImageSenseOptions[i]);			
			}
		}
		
	}

	/** the Option for image sense choice. */
	private static class ImageSenseChoiceOption extends ListOption {
		
		private KaryHandle mKH;
		
		ImageSenseChoiceOption(KaryHandle kh){
			// only enable this option in default options dialog.
			super("imagesensechoice",null, kImageSenseOptions[initialSelection(kh)], 
					new ImageSenseOptions(), kh==null,"imageSenseTT");
		}

		/**
		 * Without a handle, uses the saved default sense. With one, a state sense of 1 selects
		 * brightfield (index 1) and any other value selects fluorescence (index 0). Both branches
		 * assign, so the starting kDefaultAnalysisImageSense never survives.
		 */
		private static int initialSelection(KaryHandle kh){
			int senseOption = kDefaultAnalysisImageSense;
			if (kh==null){
				senseOption = getDefaultAnalysisImageSenseOption();	
			} else {
				switch (kh.getState().getKEState().getAnalysisImageSense()){
					case 1 :
						senseOption = kBackgroundHiOptIndex;
						break;
					default :
						senseOption = kBackgroundLoOptIndex;
						break;
				}	
			}
			return senseOption;
		}
		
		private static boolean isBackgroundLoOption(String valStr){
			return valStr.equals(kImageSenseOptions[kBackgroundLoOptIndex]);
		}
		
		/**
		 * Only the application default is updated; the open document's own image sense is left as
		 * it is.
		 */
		public void setOption(){
			logger.info("image sense set option");
			String optStr = getJComboBoxSelectedItemString();
			if (optStr != null){
				logger.info(optStr);
				int newSense = (isBackgroundLoOption(optStr))? kBackgroundLoOptIndex : kBackgroundHiOptIndex;
				setDefaultAnalysisImageSenseOption(newSense);
			}
		}
		
	}
	
	/** the Options for classifier name option. */
	private static class ClassifierOptions extends OptionSet {
		
		ClassifierOptions(){
			super(true,false);
		}

		/**
		 * Left empty: the list is filled only when updateAllOptions runs for a species name.
		 */
		protected void addAllOptions(){			
			// options are filled by updateAllOptions
		}
		
		/** refresh Options from given Species directory. */ 
		void updateAllOptions(String speciesName) {			
			// Rebuilds the list with kNoClassifier first and then the species' classifiers. If
			// none are found, only the None entry remains and an error is logged.
			clear();
			addOption(kNoClassifier);
			String[] classifiers = Species.listClassifiers(speciesName);				
			if (classifiers!=null){
				for (int i=0; i<classifiers.length; i++){
					addOption(classifiers[i]);
				}
			} else {
				logger.severe("Classifiers not found");
			}
		}
		
	}
	
	/** the Option for classifier name choice. */
	private static class ClassifierChoiceOption extends ListOption {
		
		private KaryHandle mKH;
		private ResourceBundle mResourceBundle;
		
		ClassifierChoiceOption(KaryHandle kh, ResourceBundle resb){
			super("classifierChoice",null, 
					initialSelection(kh), new ClassifierOptions(), true, null);
			mKH = kh;
			mResourceBundle = resb;
		}

		private static String initialSelection(KaryHandle kh){
			return (kh!=null)? 
					kh.getState().getClassifier() : 
						getDefaultClassifier();
		}
		
		/**
		 * The choice is always saved as the default first. With a document, None unclassifies
		 * everything in the KE state and records the classifier name in a single apply. Any other
		 * name is applied only when it differs, ignoring case, from the document's current
		 * classifier, so choosing the same one again adds no change.
		 */
		public void setOption(){
			logger.info("classifier name set option");
			String classifierName = getJComboBoxSelectedItemString();
			if (classifierName!=null){
				logger.info(classifierName);
				setDefaultClassifier(classifierName);
				if (mKH != null){
					if (kNoClassifier.equals(classifierName)){
						mKH.apply(new KTransformer(){
							public JKEState doTransKEState(JKEState kes){
								return kes.repUnClassifyAll();
							}
							public KaryState doTransState(KaryState ks){
								return ks.repClassifier(classifierName);
							}
						},mResourceBundle.getString("classifierChoice"));
					} else if (!classifierName.equalsIgnoreCase(
							mKH.getState().getClassifier())){
						mKH.apply(new KTransformer(){
							public KaryState doTransState(KaryState ks){
								return ks.repClassifier(classifierName);
							}
						},mResourceBundle.getString("classifierChoice"));			
					}
				}
			}
		}
		
		public void speciesChanged(String species){
			ClassifierOptions classifierOptions = 
				(ClassifierOptions)getOptionSet();
			classifierOptions.updateAllOptions(species);
			optionsChanged(classifierOptions);
		}
		
	}
	
	/** the Options for selecting MFISH configuration. */
	private static class MFISHOptions extends OptionSet {
		
		private KaryHandle mKH;
		private ResourceBundle mResBundle;
		private boolean mHasDocumentConfigOption;
		
		/**
		 * The fields are set before addAllOptions is called here, because building the document
		 * entry needs the handle and the resource bundle.
		 */
		MFISHOptions(KaryHandle kh, ResourceBundle resBundle){
			super(true,false);
			mKH = kh;
			mResBundle = resBundle;
			mHasDocumentConfigOption = false;
			addAllOptions();
		}

		/**
		 * The document's own config, when present, is added before the named configs, so it
		 * becomes entry 0. Its label is the config name plus a localised suffix, so it is not
		 * itself a config name.
		 */
		protected void addAllOptions(){
			if (mKH != null){
				KaryState ks = mKH.getState();
				if (ks!=null && ks.documentMFISHConfig()!=null){
					MFISHConfig docConfig = ks.documentMFISHConfig();
					addOption(docConfig.getName()+" ("+mResBundle.getString("mfishFromDoc.option")+")");
					mHasDocumentConfigOption = true;
				}
			}
			Set<String> configNames = MFISHConfig.getAllConfigNames();
			if (configNames!=null){
				for (String s : configNames){
					addOption(s);
				}
			} else {
				logger.severe("<MFISHConfig> folder is missing");
			}
		}		
		
		/** getter for whether the 'use document MFISH config' option is included in the Options set. */
		boolean hasDocumentConfigOption(){
			return mHasDocumentConfigOption;
		}

	}
	
	/** the Option for selecting MFISH configuration. */
	private static class MFISHConfigOption extends ListOption {
		
		private KaryHandle mKH;
		private ResourceBundle mResBundle;
		
		MFISHConfigOption(KaryHandle kh, ResourceBundle resb){
			// initialSelection runs before the option set exists, so when the document uses its
			// own config, the selection is moved to entry 0 afterwards.
			super("mfish.choice", null, initialSelection(kh), new MFISHOptions(kh,resb), true, null);
			MFISHOptions mfo = (MFISHOptions)getOptionSet();
			if (mfo.hasDocumentConfigOption()){
				KaryState ks = kh!=null? kh.getState() : null;
				if (ks!=null && ks.isUsingDocumentMFISHConfig()){
					setSelOption(0);
				}
			}
			mKH = kh;
			mResBundle = resb;
		}

		private static String initialSelection(KaryHandle kh){
			// Fallback chain: the document's config name, then the saved default, then the
			// built-in default name if the saved lookup still gives null.
			KaryState ks = kh!=null? kh.getState() : null;
			String configName = ks!=null? ks.getMFISHConfigName() : null;
			if (configName==null){
				configName = getDefaultMFISHConfig();
			}
			if (configName==null){
				configName = MFISHConfig.getDefaultConfigName();
			}
			return configName;
		}
		
		public void setOption(){
			logger.info("mfish set config");
			String mfishName = getJComboBoxSelectedItemString();
			// Without a document, the selected name is stored as the default, even when the
			// selection string is null.
			if (mKH==null){
				setDefaultMFISHConfig(mfishName);
			} else {
				int selIndex = getJComboBoxSelectedItem();
				// Entry 0 means the document config only when MFISHOptions added one; otherwise
				// entry 0 is an ordinary named config and is handled below.
				if (selIndex==0){
					MFISHOptions mfo = (MFISHOptions)getOptionSet();
					if (mfo.hasDocumentConfigOption()){
						logger.info("selected MFISHConfig stored in the document");
						mKH.apply(new KTransformer(){
							public KaryState doTransState(KaryState ks){
								try {
									return ks.repUseDocumentMFISHConfig();
								} catch (MFISHConfig.InvalidConfig ex){
		    						ex.printStackTrace();
		    						Toolkit.getDefaultToolkit().beep();
								}
								return ks;
							}
						},mResBundle.getString("mfish.choice"));
						// Returns early so that the document-config label is neither saved as a
						// default nor applied as a config name.
						return;
					}
				}
				if (mfishName!=null){			
					logger.info("selected MFISHConfig by name: "+mfishName);
					setDefaultMFISHConfig(mfishName);
					// The name is saved as the default before the document is switched. If the
					// config is invalid, the transformer beeps and returns the state unchanged.
					mKH.apply(new KTransformer(){
						public KaryState doTransState(KaryState ks){
							try {
								return ks.repMFISHConfigName(mfishName);
							} catch (MFISHConfig.InvalidConfig ex){
	    						ex.printStackTrace();
	    						Toolkit.getDefaultToolkit().beep();
							}
							return ks;
						}
					},mResBundle.getString("mfish.choice"));
				}
			}
		}

	}
	
	/** the Options for selecting species. */
	private static class SpeciesOptions extends OptionSet {
		
		SpeciesOptions(){
			super(false,true);
		}

		protected void addAllOptions(){
			for (String speciesName : Species.listSpeciesNames()){
				addOption(speciesName);
			}
		}
		
	}

	/** the Option for selecting species. */
	private static class SpeciesChoiceOption extends ListOption {
		
		/** Classifier option depends on the species. */
		private ClassifierChoiceOption mClassifierOption;
		/** Ideogram option depends on the species. */
		private IdeogramChoiceOption mIdeogramOption;
		
		SpeciesChoiceOption(KaryHandle kh, ClassifierChoiceOption classifierOption, IdeogramChoiceOption ideogramOption){
			super("specieschoice",null, 
					initialSelection(kh), new SpeciesOptions(), kh==null,"speciesTT");
			mClassifierOption = classifierOption;
			mIdeogramOption = ideogramOption;
		}

		/**
		 * Matches the document's species name, or the saved default, against the known species
		 * ignoring case, and returns the list's own spelling. For example, a saved "HUMAN" selects
		 * whatever spelling the list holds; if nothing matches, the result is "human".
		 */
		private static String initialSelection(KaryHandle kh){
			String[] speciesList = Species.listSpeciesNames();
			String speciesName = (kh==null)? getDefaultSpeciesOption() : kh.getState().getSpecies().getName();
			for (int i=0; i<speciesList.length; i++){
				if (speciesList[i].equalsIgnoreCase(speciesName)){
					return speciesList[i];
				}
			}
			return "human";
		}

		/**
		 * The combo index is looked up in a fresh call to listSpeciesNames, so the combo entries
		 * and that list must share one order. Only the default species is saved; the document is
		 * not changed.
		 */
		public void setOption(){
			int speciesIndex = getJComboBoxSelectedItem();
			if (speciesIndex >= 0){
				String[] speciesList = Species.listSpeciesNames();
				logger.info("set default species "+speciesIndex+" = "+speciesList[speciesIndex]);
				setDefaultSpeciesOption(speciesList[speciesIndex]);
			}
		}
		
		/**
		 * Runs as soon as the selection changes, so the classifier and ideogram lists always match
		 * the species being shown.
		 */
		public void optionChanged(){
			String selSpecies = getJComboBoxSelectedItemString();
			mClassifierOption.speciesChanged(selSpecies);
			mIdeogramOption.speciesChanged(selSpecies);
		}
		
	}
	
	/**
	 * Create and show the options dialog.
	 * @param frame, parent frame
	 * @param kh, handle of the open karyotype, or null for the default options
	 */
	public static void openOptions(Frame frame, KaryHandle kh, ResourceBundle resourceBundle){
		
		// The state is used here only to choose the dialog title.
		KaryState state = (kh!=null)? kh.getState() : null;
		
		OptionsList options = new OptionsList();
		// Kept in a local variable so it can be handed to the species option, which is created
		// after it.
		IdeogramChoiceOption ideoOption = new IdeogramChoiceOption(kh,resourceBundle);
		options.addOption("ideograms",ideoOption);

		options.addOption("alignment", new AlignChoiceOption(kh,resourceBundle));
		options.addOption("imagesense", new ImageSenseChoiceOption(kh));

		// Also kept for the species option, which refreshes its classifier list on a species
		// change.
		ClassifierChoiceOption classifierOption = new ClassifierChoiceOption(kh,resourceBundle);
		options.addOption("classifier", classifierOption);		
		options.addOption("mfish.option", new MFISHConfigOption(kh,resourceBundle));
		options.addOption("species", new SpeciesChoiceOption(kh,classifierOption, ideoOption));		
		
		int rval = OptionsDialog.open(
				frame, 
				(state!=null)? resourceBundle.getString("options.title") : resourceBundle.getString("defaultoptions.title"), 
				options,
				resourceBundle
		);

    	// The dialog result is only logged here.
    	if (rval==OptionsDialog.OK){ logger.info("OK in options dialog"); }
    	
	}

    private static void setDefaultClassifier(String classifier){
		ApplicationSettings.setDefaultClassifier(classifier);
    }
    public static String getDefaultClassifier()
	{
	    	return ApplicationSettings.getDefaultClassifier();
	}
	
    private static void setDefaultMFISHConfig(String configName){
		ApplicationSettings.setMFISHConfig(configName);
    }
    /** Get the MFISH config preference */
    public static String getDefaultMFISHConfig(){
    	// The saved name is returned only if a config with that name still exists; otherwise the
    	// built-in default name is returned.
    	String mfcName = ApplicationSettings.getMFISHConfig();
    	if (MFISHConfig.configExists(mfcName)){
    		return mfcName;
    	}
    	return MFISHConfig.getDefaultConfigName();
    }

    private static void setDefaultIdeogramType(String typename){
		ApplicationSettings.setIdeogramType(typename);
    }
    public static String getDefaultIdeogramType(){
    	return ApplicationSettings.getIdeogramType();
    }

    /** Set the default analysis image sense option.
     * @param sense, either 0 or 1, for background lo/hi. */
    private static void setDefaultAnalysisImageSenseOption(int sense){
		// The check runs only when Java assertions are enabled.
		assert(sense==kBackgroundLoOptIndex || sense==kBackgroundHiOptIndex);
		ApplicationSettings.setImageSense(sense);
    }
    /** Get the default analysis image sense option.
     * @return 0 for background lo, 1 for background hi */
    public static int getDefaultAnalysisImageSenseOption(){
    	return ApplicationSettings.getImageSense();
    }

    /** Set the default species. */
    public static void setDefaultSpeciesOption(String species){
    	ApplicationSettings.setSpecies(species);
    }
    /** Get the default species. */
    public static String getDefaultSpeciesOption(){
    	return ApplicationSettings.getSpecies();
    } 

	private static String sClassifier = null;
	
}
