package uk.co.zentebex.karyotyper.newui;

import dortatia.Version;
import dortatia.security.ReliableDate;
import dortatia.security.ReliableDateException;
import dortatia.security.SecurityDatabase;
import dortatia.security.SecurityKey;
import dortatia.security.SecurityKeyManager;

import java.awt.Color;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import uk.co.zentebex.karyotyper.ApplicationSettings;
import uk.co.zentebex.karyotyper.KError;
import uk.co.zentebex.karyotyper.KaryFile;
import uk.co.zentebex.karyotyper.KaryOptions;
import uk.co.zentebex.karyotyper.SocketListener;
import uk.co.zentebex.karyotyper.newui.view.CompositeView;
import uk.co.zentebex.kelib.JKELib;
import uk.co.zentebex.util.AbstractPlatformUtils;
import uk.co.zentebex.util.PrivateProperties;

/**
 * SmartType 3 application class.
 * This class is a singleton that encpsulates set up of the UI and logic shared by the whole
 * application.
 */
public class SmartTypeApplication
{
	private static final String CLASS_NAME = SmartTypeApplication.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	public SecurityDatabase securityDatabase = null;

	public Version version = new Version(3, 4, 12, 0);

	public final ResourceBundle resBundle;
	public Color[] colours;
	public Color[] tints;
	/** Background color - initialised on startup from private.properties file if present. */
	public static Color BG_COLOR;

	/** Foreground color - initialised on startup from private.properties file if present. */
	public static Color FG_COLOR;

	public static final String CODEBASE = "http://resources.vendor.example/";

	private static Thread sShutdownHook;

	SmartTypeApplicationAction quitAction;
	SmartTypeApplicationAction aboutAction;
	SmartTypeApplicationAction openAction;
	SmartTypeApplicationAction showCompositeViewAction;
	SmartTypeApplicationAction showOptionsAction;
	SmartTypeApplicationAction installSecurityKeyAction;


	private static SmartTypeApplication instance = null;

	/** Returns the singleton instance */
	public static SmartTypeApplication getInstance()
	{
		if(instance == null)
			instance = new SmartTypeApplication();

		return instance;
	}

	protected SmartTypeApplication()
	{
		this.resBundle = ResourceBundle.getBundle("ResourceBundle");
	}


	protected void initialise()
	{
		ColorTheme.applyColorTheme(ColorTheme.TEAL_AND_CREAM);

		try
		{
			Path homePath = Paths.get(System.getProperty("user.home"), "SmartType.logging.properties");
			logger.log(Level.INFO, "Looking for log config file at: {0}", homePath);
			if(Files.exists(homePath))
			{
				System.setProperty("java.util.logging.config.file", homePath.toString());
				LogManager.getLogManager().readConfiguration();
			}

			logger.log(Level.INFO, "java.util.logging.config.file: {0}", System.getProperty("java.util.logging.config.file", "none"));

			logger.severe("Test SEVERE");
			logger.warning("Test WARNING");
			logger.info("Test INFO");
			logger.fine("Test FINE");
			logger.finer("Test FINER");
			logger.finest("Test FINEST");
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "Failed to read logging configuration file", ex);
		}

		logger.log(Level.INFO, "=== SmartType version: {0} ===", this.version.toString());
		logger.info("java.version: " + System.getProperty("java.version"));
		logger.info("Date: " + new Date());
		logger.info("os.name = \"" + System.getProperty("os.name", "Uknown-OS") + "\"");
		logger.info("jna.library.path =" + System.getProperty("jna.library.path", "<none>"));
		logger.info("java.library.path =" + System.getProperty("java.library.path", "<none>"));
		logger.info("apple.laf.useScreenMenuBar =" + System.getProperty("apple.laf.useScreenMenuBar", "<none>"));
		logger.info("java.util.logging.config.file =" + System.getProperty("java.util.logging.config.file", "<none>"));

		PrivateProperties.create();
		BG_COLOR = PrivateProperties.getColorProperty("background.color", new Color(102, 153, 204));
		FG_COLOR = PrivateProperties.getColorProperty("foreground.color", new Color( 255, 255, 238));

		final Locale currentLocale = Locale.getDefault();
		KError.Init(currentLocale);
		System.setProperty("apple.laf.useScreenMenuBar", "true");

		try
		{
			ReliableDate.getReliableDate();
		}
		catch(ReliableDateException e1)
		{
			KError.report("badSystemTime");
			System.exit(-1);
		}

		if(Desktop.isDesktopSupported() && AbstractPlatformUtils.isMac())
		{
			Desktop desktop = Desktop.getDesktop();
			desktop.setAboutHandler(e ->
			{
				handleAbout();
			});
			desktop.setPreferencesHandler(e ->
			{
				handleShowOptions();
			});
			desktop.setQuitHandler((e, r) ->
			{
				if(!handleQuit())
					r.cancelQuit();
			});
		}

		sShutdownHook = new Thread()
		{
			@Override
			public void run()
			{
				logger.severe("!!UNEXPECTED SHUTDOWN!!");
				Throwable t = new Throwable();
				logger.logp(Level.SEVERE, "", "", "!!UNEXPECTED SHUTDOWN!!", t);
			}
		};

		Runtime.getRuntime().addShutdownHook(sShutdownHook);


		logger.fine("70%");

		logger.fine("80%");

		final JKELib.LibraryLoadState loadstate = JKELib.Init();
		logger.fine("90%");
		if(loadstate != JKELib.LibraryLoadState.loaded)
		{
			KError.reportUnexpected("libraryLoadFailed", null);
			return;

		}
		logger.info(SecurityKeyManager.listSecurityKeys());

		// Initialise colour array: 12 colours spread evenly round the hue circle
		final int NCOLOURS = 12;
		tints = new Color[NCOLOURS];

		colours = new Color[NCOLOURS];

		for(int i = 0; i < NCOLOURS; ++i)
		{
			float hue = i / (float)NCOLOURS;
			Color c = Color.getHSBColor(hue, 1.0f, 1.0f);
			colours[i] = c;
			tints[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), 100); // semi transparent
		}

		// Initialise the application's actions
		final SmartTypeApplication app = SmartTypeApplication.getInstance();
		quitAction = new SmartTypeApplicationAction("quit", e -> app.handleQuit());
		aboutAction = new SmartTypeApplicationAction("aboutSmartType", e -> app.handleAbout());
		openAction = new SmartTypeApplicationAction("openKaryotypes", e -> app.handleOpen());
		showCompositeViewAction = new SmartTypeApplicationAction("composite", e -> app.handleShowCompisiteView());
		showOptionsAction = new SmartTypeApplicationAction("showOptionsDialog", e -> app.handleShowOptions());
		installSecurityKeyAction = new SmartTypeApplicationAction("installSecurityKey", e -> app.handleInstallSecurityKey());

		SocketListener.startSockeListener(this);

		Path path = null;
		try
		{
			path = CaseFolder.getCaseRootPath();
			CaseFolder.createCaseRoot(path); // ensure the directory exists
		}
		catch(IOException e)
		{
			KError.reportV("case.dirCreateFailed", path.toAbsolutePath());
		}

		ImageIO.scanForPlugins();
		String[] names = ImageIO.getReaderFormatNames();
		StringBuilder sb = new StringBuilder();
		sb.append("\n=== Registered Image Reader Formats===\n\t");
		for(String name: names)
		{
			sb.append(name + " ");

		}

		sb.append("\n=== Registered Image Writer Formats===\n\t");
		names = ImageIO.getWriterFormatNames();
		for(String name: names)
		{
			sb.append(name + " ");
		}
		sb.append("\n======================================\n");

		logger.info(sb.toString());

		Date expiryDate = new Date();
		if(!checkIsAuthorised(null, expiryDate))
		{
			Ask.ask(null, "warning.noop.demoVersion");
			java.util.concurrent.ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			executor.schedule(() ->
			{
				KError.report("demoExpired");
				handleQuit(true);
			}, 20, TimeUnit.MINUTES);
		}

		logger.fine("100%");
		SplashScreen.display();
		logger.exiting(CLASS_NAME, "SmartTypeApplication()");
	}


	/**
	 * Main entry point
	 * Start execution in the Event Dispatch Thread
	 * @param args the input arguments
	 */
	public static void main(String args[])
	{
		SwingUtilities.invokeLater(new Runnable()
		{

			@Override
			public void run()
			{
				SmartTypeApplication app = SmartTypeApplication.getInstance();
				app.initialise();
			}

		});
	}

	/**
	 * Ask all objects if one is willing to quit. If all are agree then push quit
	 * All of this complicated by fact that it can be vetoed my someone else
	 * @return false if quitting was vetoed
	 */
	public boolean handleQuit()
	{

		logger.entering(CLASS_NAME, "handleQuit");
		return handleQuit(false);
	}


	public boolean handleQuit(boolean force)
	{
		logger.entering(CLASS_NAME, "handleQuit", force);
		boolean result = requestCloseAll(force);

		if(result)
		{
			if(sShutdownHook != null)
				Runtime.getRuntime().removeShutdownHook(sShutdownHook);
			SplashScreen.getInstance().dispose(); // ensure that the splash screen does not hang around
			System.exit(0);
			return true;
		}
		else
			return false;
	}


	public void handleAbout()
	{
		logger.entering(CLASS_NAME, "handleAbout");
		final SplashScreen splashScreen = SplashScreen.getInstance();
		splashScreen.setVisible(true);
		splashScreen.toFront();
	}


	/**
	 * Display a dialog for setting application options
	 */
	public void handleShowOptions()
	{
		logger.entering(CLASS_NAME, "handleShowOptions");
		KaryOptions.openOptions(SplashScreen.getInstance(), null, getInstance().resBundle);
	}


	/**
	 * Display a FileOpen dialog to open karyotypes
	 *
	 */
	public void handleOpen()
	{
		File caseFolder = null;
		String path = ApplicationSettings.getCaseFileChooserPath();
		if(path != null)
		{
			caseFolder = new File(path);
		}

		KaryotypeFileChooser chooser = new KaryotypeFileChooser(caseFolder);
		chooser.setMultiSelectionEnabled(true);
		int returnVal = chooser.showOpenDialog(null);
		if(returnVal != JFileChooser.APPROVE_OPTION)
			return;

		caseFolder = chooser.getCurrentDirectory();
		// We have successfully opened a new document

		ApplicationSettings.setCaseFileChooserPath(caseFolder.getAbsolutePath());
		KaryFile[] karyFiles = chooser.getSelectedKaryFiles();

		//Do not open files that are already open
		List<KaryotypeEditor> documents = KaryotypeEditor.getOpenKaryotypeEditors();
		for(int i = 0; i < karyFiles.length; i++)
		{
			for(KaryotypeEditor doc: documents)
			{
				if(karyFiles[i].getPath().equals(doc.getPath()))
				{
					KError.reportV("fileAlreadyOpen", karyFiles[i].getPath().toString());
					karyFiles[i] = null;
					break;
				}
			}
		}

		TaskOpenDocument.open(karyFiles);
	}


	public void handleShowCompisiteView()
	{
		boolean wasOpen = CompositeView.isCompositeViewOpen();
		CompositeView cv = CompositeView.getInstance();
		if(wasOpen)
		{
			cv.close();
		}
		else
		{
			WindowsMenu.handleArrangeWindows(false, 1);
		}

		showCompositeViewAction.putValue(Action.SELECTED_KEY, !wasOpen);
	}


	public void handleInstallSecurityKey()
	{
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileFilter securityKeyFileFilter = new FileFilter()
		{

			@Override
			public boolean accept(File f)
			{
				return f.getName().startsWith("Security") && f.getName().endsWith(".jar");
			}


			@Override
			public String getDescription()
			{
				return "SmartType Security Key File";
			}
		};

		fc.setFileFilter(securityKeyFileFilter);
		int returnVal = fc.showOpenDialog(null);

		if(returnVal == JFileChooser.APPROVE_OPTION)
		{
			Path securityKeyPath = fc.getSelectedFile().toPath();
			getInstance().securityDatabase = SecurityDatabase.load(securityKeyPath, "<security-database-password>");
			SplashScreen.getInstance().update();
		}
		// else dialog cancelled
	}


	/**
	 * Take a snapshot of the documents, as this list can be modified
	 * asynchronously, so calling handleClose() on a document may
	 * cause it to be modified
	 * @param force if true close the windows immediately, if false ask for user confirmation before closing a document
	 * @return true if the documents were closed
	 */
	public boolean requestCloseAll(boolean force)
	{
		logger.entering(CLASS_NAME, "requestCloseAll", force);
		ArrayList<KaryotypeEditor> openDocList = new ArrayList<>(KaryotypeEditor.getOpenKaryotypeEditors());
		for(KaryotypeEditor doc: openDocList)
		{
			if(force)
			{
				doc.dispose();
			}
			else
			{
				if(!doc.handleClose())
					return false;
			}
		}

		return true;
	}


	/**
	 * Determines if the current copy of smart type is authorised to run the given feature
	 * If no feature is specified the default SmartType3 is assumed
	 * @param feature the feature to check
	 * @param expiryDate if null the current system date is used
	 * @return true if authorised, false otherwise
	 */
	public boolean checkIsAuthorised(String feature, Date expiryDate)
	{
		SmartTypeApplication app = getInstance();
		if(expiryDate == null)
			expiryDate = new Date();
		if(feature == null || feature.trim().equals(""))
		{
			String os = System.getProperty("os.name", "Unknown-OS");
			feature = "SmartType3-" + os;
		}

		try
		{
			if(app.securityDatabase == null) // load it if we must
			{
				app.securityDatabase = SecurityDatabase.load(CODEBASE + "Downloads/Security.jar", "<security-database-password>");
			}

			SecurityKey[] securityKeys = SecurityKeyManager.getSecurityKeys();
			if(securityKeys == null || securityKeys.length <= 0)
			{
				logger.warning("No securityKeys!");
				return false;
			}

			if(app.securityDatabase == null)
			{
				logger.warning("No security database!");
				return false;
			}

			app.securityDatabase.checkFeatureValid(securityKeys, feature, null, expiryDate);
			logger.log(Level.INFO, "checkFeatureValid({0}) success expiry: {1}", new Object[]
			{
				feature, expiryDate.toString()
			});
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.INFO, "checkFeatureValid({0}) failed exception: {1}", new Object[]
			{
				feature, e.getMessage()
			});
			return false;
		}
	}
}
