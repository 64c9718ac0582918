/*
 * Acts as the application entry point and singleton. main schedules initialise on the Swing event
 * thread. initialise sets up logging, colours, error reporting, the native library, the shared
 * actions, the case folder, the image plugins and the licence check, then shows the splash screen.
 * The shared actions call back into the handle methods, which open files, show the about and
 * options dialogs, toggle the composite view, install a security key and quit. Quitting goes
 * through requestCloseAll; only when every editor has closed is the shutdown hook removed and the
 * process exited, so the hook's message marks any other kind of termination.
 */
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
import javax.swing.AbstractAction;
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

public class SmartTypeApplication
{
   /**
    * Null until checkIsAuthorised loads it from the download location or handleInstallSecurityKey
    * replaces it with a chosen file.
    */
   public SecurityDatabase securityDatabase = null;

   /**
    * The class name to be used in any logging that is done in here.
    */
   private static final String CLASS_NAME = SmartTypeApplication.class.getName();

   /**
    * The logger to be used in any logging that is done in here.
    */
   private static final Logger logger = Logger.getLogger(CLASS_NAME);

   public Version version = new Version(3, 4, 14, 0);

   public final ResourceBundle resBundle = ResourceBundle.getBundle("ResourceBundle");

   /**
    * Filled by initialise with twelve evenly spaced hues and matching translucent tints; null
    * before that.
    */
   public Color colours[];
   public Color tints[];
   /**
    * Set by initialise from private properties, with built-in defaults when no property is given.
    */
   public static Color BG_COLOR;
   public static Color FG_COLOR;

   public static final String CODEBASE = "http://downloads.example/";

   // Shared actions: there is only one version (not a copy for each window).

   SmartTypeApplicationAction quitAction;
   SmartTypeApplicationAction aboutAction;
   SmartTypeApplicationAction openAction;
   SmartTypeApplicationAction showCompositeViewAction;
   SmartTypeApplicationAction showOptionsAction;
   SmartTypeApplicationAction installSecurityKeyAction;

   /**
    * Created on the first getInstance call; main makes that call on the event dispatch thread.
    */
   private static SmartTypeApplication instance = null;

   /**
    * Return the singleton instance.
    * 
    * @return instance of SmartTypeApplication.
    */
   static public SmartTypeApplication getInstance()
   {
      if (instance == null)
      {
         instance = new SmartTypeApplication();
      }
      return instance;
   }

   /**
    * The constructor does no setup; callers obtain the instance through getInstance and must call
    * initialise before using the actions or colours.
    */
   protected SmartTypeApplication()
   {
   }

   protected void initialise()
   {
      ColorTheme.applyColorTheme(ColorTheme.TEAL_AND_CREAM);

      try
      {
         // If a logging file exists in the user's home, its path is put into the system property
         // before readConfiguration, because readConfiguration reads the file named by that
         // property.
         Path homePath = Paths.get(System.getProperty("user.home"), "SmartType.logging.properties");
         logger.log(Level.INFO, "Looking for log config file at: {0}", homePath);
         if (Files.exists(homePath))
         {
            System.setProperty("java.util.logging.config.file", homePath.toString());
            LogManager.getLogManager().readConfiguration();
         }
         logger.log(Level.INFO, "java.util.logging.config.file: {0}", System.getProperty("java.util.logging.config.file", "none"));

         // Show log levels - useful for sanity checking
         logger.severe("Test SEVERE");
         logger.warning("Test WARNING");
         logger.info("Test INFO");
         logger.fine("Test FINE");
         logger.finer("Test FINER");
         logger.finest("Test FINEST");
      }
      catch (Exception ex)
      {
         logger.log(Level.SEVERE, "Failed to read logging configuration file", ex);
      }

      logger.log(Level.INFO, "=== SmartType version: {0} ===", version.toString());
      logger.info("java.version: " + System.getProperty("java.version"));
      logger.info("Date: " + new Date());
      logger.info("os.name = \"" + System.getProperty("os.name", "Uknown-OS") + "\"");
      logger.info("jna.library.path =" + System.getProperty("jna.library.path", "<none>"));
      logger.info("java.library.path =" + System.getProperty("java.library.path", "<none>"));
      logger.info("apple.laf.useScreenMenuBar =" + System.getProperty("apple.laf.useScreenMenuBar", "<none>"));
      logger.info("java.util.logging.config.file =" + System.getProperty("java.util.logging.config.file", "<none>"));

      PrivateProperties.create();

      BG_COLOR = PrivateProperties.getColorProperty("background.color", new Color(102, 153, 204));
      FG_COLOR = PrivateProperties.getColorProperty("foreground.color", new Color(255, 255, 238));

      Locale currentLocale = Locale.getDefault();
      KError.Init(currentLocale);
      System.setProperty("apple.laf.useScreenMenuBar", "true");

      try
      {
         // Only the check matters: a ReliableDateException reports "badSystemTime" and ends the
         // process with exit code -1.
         ReliableDate.getReliableDate();
      }
      catch (ReliableDateException e1)
      {
         KError.report("badSystemTime");
         System.exit(-1);
      }

      // On a Mac the system About, Preferences and Quit menu items go to the same handlers as the
      // shared actions, and the system quit is cancelled when handleQuit reports that an editor
      // refused to close.
      if (Desktop.isDesktopSupported() && AbstractPlatformUtils.isMac())
      {
         Desktop desktop = Desktop.getDesktop();

         // mac
         desktop.setAboutHandler(e -> handleAbout());

         desktop.setPreferencesHandler(e -> handleShowOptions());

         desktop.setQuitHandler((e, r) -> { if (!handleQuit()) r.cancelQuit(); });
      }

      // handleQuit removes this hook before calling System.exit(0), so the hook only runs when the
      // process ends some other way.
      sShutdownHook = new Thread()
      {
         public void run()
         {
            // "!!UNEXPECTED SHUTDOWN!!".
            // A normal quit removes this hook first, so the message
            // only appears when the process is terminated otherwise.

            logger.severe("!!UNEXPECTED SHUTDOWN!!");

            // The Throwable is never thrown; it exists only so the log record carries the stack of
            // the thread running the hook.
            Throwable t = new Throwable();

            // This logs a stack trace where this function was called
            // which is useful for finding out which part of
            // the program is being executed when the process is killed.
            logger.logp(Level.SEVERE, "", "", "!!UNEXPECTED SHUTDOWN!!", t);
         }
      };
      Runtime.getRuntime().addShutdownHook(sShutdownHook);

      logger.fine("70%");
      logger.fine("80%");

      JKELib.LibraryLoadState loadstate = JKELib.Init();

      logger.fine("90%");

      // When the native library fails to load, the failure is reported and initialise returns
      // here, so the actions, socket listener, case folder, licence check and splash screen are
      // all skipped.
      if (loadstate != JKELib.LibraryLoadState.loaded)
      {
         KError.reportUnexpected("libraryLoadFailed", null);
         return;
      }

      logger.info(SecurityKeyManager.listSecurityKeys());

      int NCOLOURS = 12;

      tints = new Color[NCOLOURS];
      colours = new Color[NCOLOURS];

      // Hue is i / 12, so i = 3 gives 0.25; each tint is the same colour at alpha 100 out of 255.
      for (int i = 0; i < NCOLOURS; i++)
      {
         float hue = i / (float) NCOLOURS;
         Color c = Color.getHSBColor(hue, 1.0f, 1.0f);
         colours[i] = c;
         tints[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), 100);
      }

      // getInstance returns this same object when initialise was reached through main, so the
      // actions call back into this instance.
      SmartTypeApplication app = getInstance();

      quitAction = new SmartTypeApplicationAction("quit", (e) -> {
         app.handleQuit();
      });

      aboutAction = new SmartTypeApplicationAction("aboutSmartType", (e) -> {
         app.handleAbout();
      });

      openAction = new SmartTypeApplicationAction("openKaryotypes", (e) -> {
         app.handleOpen();
      });

      showCompositeViewAction = new SmartTypeApplicationAction("composite", (e) -> {
         app.handleShowCompisiteView();
      });

      showOptionsAction = new SmartTypeApplicationAction("showOptionsDialog", (e) -> {
         app.handleShowOptions();
      });

      installSecurityKeyAction = new SmartTypeApplicationAction("installSecurityKey", (e) -> {
         app.handleInstallSecurityKey();
      });

      SocketListener.startSockeListener(this);

      Path path = null;
      try
      {
         path = CaseFolder.getCaseRootPath();
         CaseFolder.createCaseRoot(path);
      }
      catch (IOException e1)
      {
         KError.reportV("case.dirCreateFailed", path.toAbsolutePath()); // NON-NLS
      }

      ImageIO.scanForPlugins();

      String[] names = ImageIO.getReaderFormatNames();
      StringBuilder sb = new StringBuilder();
      sb.append("\n=== Registered Image Reader Formats===\n\t");
      for (String name : names)
      {
         sb.append(name + " ");
      }
      sb.append("\n=== Registered Image Writer Formats===\n\t");
      names = ImageIO.getWriterFormatNames();
      for (String name : names)
      {
         sb.append(name + " ");
      }
      sb.append("\n======================================\n");
      logger.info(sb.toString());

      Date expiryDate = new Date();
      if (!checkIsAuthorised(null, expiryDate))
      {
         Ask.ask(null, "warning.noop.demoVersion");

         // Without authorisation the user is warned, and after 20 minutes "demoExpired" is
         // reported and handleQuit(true) disposes every editor without asking before exiting.
         Executors.newSingleThreadScheduledExecutor().schedule(() -> {
            KError.report("demoExpired"); // NON-NLS
            handleQuit(true);
         }, 20, TimeUnit.MINUTES);
      }

      logger.fine("100%");

      SplashScreen.display();

      logger.exiting(CLASS_NAME, "SmartTypeApplication()");
   }

   public static void main(String[] args)
   {
      // Initialisation runs on the event dispatch thread, because it builds Swing actions and
      // windows.
      SwingUtilities.invokeLater(new Runnable()
      {
         public void run()
         {
            SmartTypeApplication app = SmartTypeApplication.getInstance();
            app.initialise();
         }
      });
   }

   public boolean handleQuit()
   {
      logger.entering(CLASS_NAME, "handleQuit");
      // A non-forced quit lets each editor ask the user and cancel the quit.
      return handleQuit(false);
   }

   private static Thread sShutdownHook;

   /**
    * Returns false when an editor refuses to close; otherwise it removes the shutdown hook,
    * disposes the splash screen and ends the process.
    */
   public boolean handleQuit(boolean force)
   {
      logger.entering(CLASS_NAME, "handleQuit", force);

      if (requestCloseAll(force))
      {
         if (sShutdownHook != null)
         {
            Runtime.getRuntime().removeShutdownHook(sShutdownHook);
         }
         SplashScreen.getInstance().dispose();
         System.exit(0);
         return true;
      }
      return false;
   }

   public void handleAbout()
   {
      logger.entering(CLASS_NAME, "handleAbout");
      SplashScreen splashScreen = SplashScreen.getInstance();
      splashScreen.setVisible(true);
      splashScreen.toFront();
   }

   public void handleShowOptions()
   {
      logger.entering(CLASS_NAME, "handleShowOptions");
      KaryOptions.openOptions(SplashScreen.getInstance(), null, SmartTypeApplication.getInstance().resBundle); // NON-NLS
   }

   public void handleOpen()
   {
      // Find current or most recent case path
      File caseFolder = null;
      // The last chooser directory is remembered in the application settings; when none is stored,
      // a null folder is passed to the chooser.
      String path = ApplicationSettings.getCaseFileChooserPath();
      if (path != null)
      {
         caseFolder = new File(path);
      }

      KaryotypeFileChooser chooser = new KaryotypeFileChooser(caseFolder);

      chooser.setMultiSelectionEnabled(true);
      int returnVal = chooser.showOpenDialog(null);
      if (returnVal != JFileChooser.APPROVE_OPTION)
      {
         return;
      }

      // The directory the user finished in is saved so the next open starts there.
      caseFolder = chooser.getCurrentDirectory();
      ApplicationSettings.setCaseFileChooserPath(caseFolder.getAbsolutePath());

      KaryFile karyFiles[] = chooser.getSelectedKaryFiles();

      // See if any of the files are already open
      List<KaryotypeEditor> documents = KaryotypeEditor.getOpenKaryotypeEditors();

      // Each selected file that matches an open editor's path is reported and its slot set to
      // null, so the array passed to TaskOpenDocument.open may contain nulls.
      for (int i = 0; i < karyFiles.length; i++)
      {
         for (KaryotypeEditor doc : documents)
         {
            if (karyFiles[i].equals(doc.getPath()))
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
      // Toggles the composite view: it closes the view if it was open, otherwise it obtains the
      // view and rearranges the windows. Setting SELECTED_KEY to the new state keeps any toggle
      // control bound to this action in step.
      boolean wasOpen = CompositeView.isCompositeViewOpen();
      CompositeView cv = CompositeView.getInstance();
      if (wasOpen)
      {
         cv.close();
      }
      else
      {
         WindowsMenu.handleArrangeWindows(false, 1);
      }
      showCompositeViewAction.putValue(AbstractAction.SELECTED_KEY, !wasOpen);
   }

   public void handleInstallSecurityKey()
   {
      JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      // Only files whose names start with "Security" and end with ".jar" are listed, for example
      // "Security-site.jar".
      FileFilter securityKeyFileFilter = new FileFilter()
      {
         @Override
         public boolean accept(File f)
         {
            return f.getName().startsWith("Security") && f.getName().endsWith(".jar"); // NON-NLS
         }

         @Override
         public String getDescription()
         {
            return "SmartType Security Key File";
         }
      };
      fc.setFileFilter(securityKeyFileFilter);
      int returnVal = fc.showOpenDialog(null);

      if (returnVal == JFileChooser.APPROVE_OPTION)
      {
         Path securityKeyPath = fc.getSelectedFile().toPath();
         // The loaded database replaces the shared one used by checkIsAuthorised, and the splash
         // screen is refreshed.
         SmartTypeApplication.getInstance().securityDatabase = SecurityDatabase.load(securityKeyPath, "<security-database-passphrase>");
         SplashScreen.getInstance().update();
      }
   }

   /**
    * @param force - pass in here if you want the close to happen regardless of changes
    * @return TRUE if all was happy, FALSE if the user said 'cancel'
    */
   public boolean requestCloseAll(boolean force)
   {
      logger.entering(CLASS_NAME, "requestCloseAll", force);

      // The open-editor list is copied before the loop, so editors can leave the live list while
      // they close.
      ArrayList<KaryotypeEditor> openDocList = new ArrayList<KaryotypeEditor>(KaryotypeEditor.getOpenKaryotypeEditors());

      for (KaryotypeEditor doc : openDocList)
      {
         if (force)
         {
            doc.dispose();
         }
         else
         {
            // Stops at the first editor whose handleClose returns false; editors earlier in the
            // list stay closed.
            if (!doc.handleClose())
            {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Returns true only if a security database and at least one security key are present and
    * checkFeatureValid does not throw; any exception yields false. A null or blank feature becomes
    * "SmartType3-" plus the OS name, for example "SmartType3-Linux".
    */
   public boolean checkIsAuthorised(String feature, Date expiryDate)
   {
      SmartTypeApplication app = SmartTypeApplication.getInstance();

      if (expiryDate == null)
      {
         expiryDate = new Date();
      }

      if (feature == null || feature.trim().equals(""))
      {
         String os = System.getProperty("os.name", "Unknown-OS");
         feature = "SmartType3-" + os;
      }

      try
      {
         // The database is loaded from the download location only once and then cached on the
         // shared instance.
         if (app.securityDatabase == null)
         {
            app.securityDatabase = SecurityDatabase.load(CODEBASE + "Downloads/Security.jar", "<security-database-passphrase>");
         }

         SecurityKey[] securityKeys = SecurityKeyManager.getSecurityKeys();

         if (securityKeys == null || securityKeys.length <= 0)
         {
            logger.warning("No securityKeys!");
            return false;
         }

         if (app.securityDatabase == null)
         {
            logger.warning("No security database!");
            return false;
         }

         app.securityDatabase.checkFeatureValid(securityKeys, feature, null, expiryDate);
         logger.log(Level.INFO, "checkFeatureValid({0}) success expiry: {1}", new Object[] {feature, expiryDate.toString()});
         return true;
      }
      catch (Exception e)
      {
         logger.log(Level.INFO, "checkFeatureValid({0}) failed exception: {1}", new Object[] {feature, e.getMessage()});
         return false;
      }
   }
}
