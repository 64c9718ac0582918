package uk.co.zentebex.karyotyper.newui;

import dortatia.Version;
import dortatia.security.SecurityDatabase;
import dortatia.security.SecurityKey;
import dortatia.security.SecurityKeyManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;

import org.jdom2.Element;

import uk.co.zentebex.karyotyper.ApplicationSettings;

/**
 * The application's single splash window. The first call to getInstance builds it, shows the
 * start-up notices and starts usage reporting in the background.
 */
public class SplashScreen extends JFrame {

	private final static String CLASS_NAME = SplashScreen.class.getName();

	final static Logger logger = Logger.getLogger(CLASS_NAME);

	protected static SplashScreen instance = null;
	/**
	 * Lazily creates the one instance. It is not synchronized, so call it only from the event
	 * dispatch thread, as main does. The notices are modal, so the recorder thread starts only
	 * after both are dismissed.
	 */
	protected static SplashScreen getInstance() {
		if (instance == null) {
			instance = new SplashScreen();

			final String usedByQualifiedOperator = "toBeUsedByQualifiedOperator";

			// Each notice appears only while its setting is on. Ticking the checkbox switches the
			// setting off, so later starts skip that notice.
			if (ApplicationSettings.getShowToBeUsedByQualifiedOperator()) {
				JCheckBox checkbox = new JCheckBox(STString.getString("dontShowMessageAgain"));
				String message = STString.getString(usedByQualifiedOperator);
				Object[] params = {message, checkbox};

				JOptionPane.showMessageDialog(null, params, STString.getString("title.warning"), JOptionPane.WARNING_MESSAGE);
				if (checkbox.isSelected()) {
					ApplicationSettings.setToBeUsedByQualifiedOperator(false);
				}
			}

			final String okToCollectStatistics = "okToCollectStatistics";

			if (ApplicationSettings.getShowOKToCollectStats()) {
				JCheckBox checkbox = new JCheckBox(STString.getString("dontShowMessageAgain"));
				String message = STString.getString(okToCollectStatistics);
				Object[] params = {message, checkbox};

				JOptionPane.showMessageDialog(null, params, STString.getString("title.warning"), JOptionPane.WARNING_MESSAGE);
				if (checkbox.isSelected()) {
					ApplicationSettings.setShowOKToCollectStats(false);
				}
			}

			// Both authorisation checks run on the calling thread before the recorder starts. The
			// thread only reads these captured results.
			final boolean enabled = SmartTypeApplication.getInstance().checkIsAuthorised(null, null);
	    	final boolean blacklisted = SmartTypeApplication.getInstance().checkIsAuthorised("Blacklist", null);

			// Record the usage in the background; quit afterwards if this installation is blacklisted
			Thread recorder = new Thread( () -> {
				try {
	    			StringBuilder sb = new StringBuilder("");
					sb.append( "Application=SmartType" + (enabled ? " Full" : " Demo"));
					Version version = SmartTypeApplication.getInstance().version;
					sb.append( "&Version=" + version.toString());
					SecurityKey[] securityKeys = SecurityKeyManager.getSecurityKeys();

					// Keys are numbered in the order getSecurityKeys returns them, so two keys
					// give "&SK0=...&SK1=...". Each match string is encoded so that '&' or '='
					// inside it cannot split the parameter.
					for (int i=0; i<securityKeys.length; i++) {
						sb.append( "&SK" + i + "=");
						sb.append( URLEncoder.encode(securityKeys[i].matchString(), "UTF-8"));
					}

					SecurityDatabase sdb = SmartTypeApplication.getInstance().securityDatabase;
					// A missing database is reported as "Missing" rather than left out. In that
					// case no feature records are read and no ID is sent.
					sb.append( "&SDBVersion=" + (sdb == null ? "Missing" : sdb.getVersion()));

					Collection<Element> featureRecords = sdb == null ? null : sdb.getFeatureRecords(securityKeys, "SmartType3-", null);
					if ( (featureRecords != null) && (!featureRecords.isEmpty()) ) {

						// Report the first non-empty ID of the records' parents
						search:
						for (Element featureRecord : featureRecords) {
							Element clientRecord = featureRecord.getParentElement();
							String id = clientRecord.getAttributeValue("ID");
							// Blank or whitespace-only IDs are passed over. For parent IDs " "
							// then "A1", the report carries ID=A1.
							if ( (id != null) && (!id.trim().equals("")) ) {

								sb.append( "&ID=" + URLEncoder.encode(id, "UTF-8"));

								break search;
							}
						}
					}

					if (blacklisted) {
						sb.append( "&Blacklisted=true");
					}
					// The post comes before the quit so the blacklisted flag is sent. If post
					// throws, the catch below runs and the quit is not reached.
					post(sb.toString());
					if (blacklisted) {
						Ask.ask(null, "error.blacklisted");

						SmartTypeApplication.getInstance().handleQuit(true);
					}
				}
				catch (Exception ex) {
					//swallow
		            logger.log(Level.SEVERE, "Failed to log usage", ex);
				}
			});

	        recorder.start();
		}

		return instance;
	}

    /**
     * Sends the parameters as a form-encoded POST body, so the string must already be encoded.
     * Redirects are not followed. The reply is only logged, and any I/O failure goes to the
     * caller.
     */
    public static void post(String urlParameters) throws IOException {

    	logger.info("Usagerecorder: loggging: " + urlParameters);

        byte[] postData = urlParameters.getBytes(StandardCharsets.UTF_8);
        URL url = new URL("https://usage.example/php/recordusage.php");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        conn.setDoOutput(true);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.setRequestProperty("charset", "utf-8");
        // The length counts UTF-8 bytes, not characters. For example, "é" counts as 2.
        conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
        conn.setUseCaches(false);

        try (DataOutputStream wr = new DataOutputStream(conn.getOutputStream()) ) {
            wr.write(postData);
        }

    	StringBuilder sb = new StringBuilder();
        // Reading the response completes the exchange. An error status makes getInputStream throw
        // an IOException here.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        }

    	logger.info("Usagerecorder->" + sb.toString());
    }

	/**
	 * Shows and raises the splash. The first call also creates it and runs the start-up notices.
	 */
	public static void display() {
		// Create the instance if we haven't yet

		getInstance();

		if (instance != null) {

			instance.setVisible(true);
			instance.toFront();
		}
	}


	ImageIcon splashScreenIcon = new ImageIcon(SplashScreen.class.getResource("/images/DSUKSplash.png"));

	private JEditorPane textPane;
	String strBuy = STString.getWord("Buy");
	String strContact = STString.getWord("Contact");

	public static void main(String[] args) {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					SplashScreen frame = SplashScreen.getInstance();
					frame.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Closing the window quits the whole application instead of disposing only this frame, hence
	 * DO_NOTHING_ON_CLOSE.
	 */
	private SplashScreen() {

    	// Throws UnsupportedOperationException here on platforms without Desktop support, before
    	// any link is clicked.
    	Desktop.getDesktop();
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				SmartTypeApplication.getInstance().handleQuit();
			}
		});
		JPanel contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(15, 15, 15, 15));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);

		JPanel panel = new JPanel();
		contentPane.add(panel, BorderLayout.CENTER);
		GridBagLayout gbl_panel = new GridBagLayout();
		panel.setLayout(gbl_panel);

		JLabel label = new JLabel("");
		label.setOpaque(true);
		label.setIcon(splashScreenIcon);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(new EmptyBorder(0, 0, 10, 0));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		//Specifies the cell containing the leading edge of the component's display area, where the first cell in a row has gridx=0.
		gbc.gridy = 0;
		//Specifies the cell at the top of the component's display area, where the topmost cell has gridy=0.
		gbc.gridwidth = 2;
		//Specifies the number of cells in a row for the component's display area. The default value is 1.
		gbc.gridheight = 1;
		//Specifies the number of cells in a column for the component's display area. The default value is 1.
		gbc.fill = GridBagConstraints.BOTH;
		//This field is used when the component's display area is larger than the component's requested size. It determines whether to, and in what manner, to resize the component.
/*
GridBagConstraints.NONE (the default)
GridBagConstraints.HORIZONTAL                 	   :make the component wide enough to fill its display area horizontally, but do not change its height.
GridBagConstraints.VERTICAL                  		  :make the component tall enough to fill its display area vertically, but do not change its width.
GridBagConstraints.BOTH					               :make the component fill its display area entirely.
*/
		gbc.ipadx = 0;
		//This field specifies the internal padding of the component, how much space to add to the minimum width of the component. The width of the component is at least its minimum width plus ipadx pixels.
		gbc.ipady = 0;
		//This field specifies the internal padding, that is, how much space to add to the minimum height of the component. The height of the component is at least its minimum height plus ipady pixels.
		gbc.insets = new Insets(0, 0, 0, 0);
		//This field specifies the external padding of the component, the minimum amount of space between the component and the edges of its display area.
		gbc.anchor = GridBagConstraints.CENTER;
		//This field is used when the component is smaller than its display area. It determines where, within the display area, to place the component.
		gbc.weightx = 1;
		//This field specifies how to distribute extra horizontal space.
		gbc.weighty = 0;
		//This field specifies how to distribute extra vertical space.

		panel.add(label, gbc);

		textPane = new JEditorPane();

		textPane.setEditorKit(JEditorPane.createEditorKitForContentType("text/html"));

		textPane.setEditable(false);

		textPane.setText(getMessageText());
        // Moves the caret to 0 so the pane shows the top of the new text rather than its end.
        textPane.setCaretPosition(0 );

        // Open activated links in the desktop browser
        textPane.addHyperlinkListener((HyperlinkEvent e) -> {

        	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

        		System.out.printf("URL=%s%n", e.getURL());
        		try {
        			Desktop.getDesktop().browse(e.getURL().toURI());
        		}
        		catch (Exception ex) {
        			ex.printStackTrace();
        		}
        	}
        });

        // The frame must be focusable for the key listener below to receive events.
        setFocusable(true);

        // 'P' opens the settings dialog
        KeyAdapter settingsKeyListener = new KeyAdapter() {

        	@Override
        	public void keyReleased(KeyEvent e) {
				super.keyReleased(e);

				// Only an uppercase 'P' matches, because getKeyChar is case-sensitive.
				if ( e.getKeyChar() == 'P') {

					ApplicationSettings.displayDialog2(getInstance());
				}
        	}
        };
        addKeyListener(settingsKeyListener);
        textPane.addKeyListener(settingsKeyListener);


		JScrollPane scroll = new JScrollPane(textPane);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.gridwidth = 2;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.weightx = 1;
		// This row takes all extra vertical space. The image row has weighty 0 and keeps its
		// height.
		gbc.weighty = 1;
		panel.add(scroll, gbc);


		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);

		menuBar.add(new KaryotypeMenu());
		menuBar.add(new CaseMenu());
		menuBar.add(new WindowsMenu());

		// Centre it on the screen
		pack();

	    Toolkit tk = Toolkit.getDefaultToolkit();
	    Dimension screenSize = tk.getScreenSize();

	    // Centring uses the packed size, so pack must run first. A 1920x1080 screen and a 600x500
	    // frame give the location (660, 290).
	    setLocation(	screenSize.width / 2 - this.getWidth() / 2,
	    				screenSize.height / 2 - this.getHeight() / 2);
	}


	/**
	 * Rebuilds the text so current authorisation and expiry are shown, then shows the frame again.
	 */
	public void update() {

		textPane.setText(getMessageText());

        textPane.setCaretPosition(0 );

		setVisible(true);
		toFront();
	}

	/**
	 * Builds HTML with a mailto link whose body carries the security information, followed by the
	 * same information as visible text.
	 */
	String getMessageText() {

		StringBuilder sb = new StringBuilder("<body>");

    	Date expiryDate = new Date();
    	boolean enabled = SmartTypeApplication.getInstance().checkIsAuthorised(null, expiryDate);

		// Masking with 0xFFFFFF drops alpha, so the format always gives six hex digits. Opaque
		// black 0xFF000000 becomes "#000000".
		Color fg = (Color)UIManager.get("TextPane.foreground");

    	String securityInfo = getSecurityInformation();

		sb.append( String.format("<font face=\"sans-serif\" color=\"#%06X\">", fg.getRGB() & 0xFFFFFF) );

		if (enabled) {
			sb.append( "For all queries relating to SmartType quote the following<br>");
	    	sb.append( "information and email it to <a href=\"mailto:info@company.example?Subject=SmartType%20Registration&body=");
		}
		else {
			sb.append( "To purchase or register SmartType copy and paste the following<br>");
	    	sb.append( "information and email it to <a href=\"mailto:registration@company.example?Subject=SmartType%20Registration&body=");
		}

		// The body goes into a mailto query, so spaces must be %20, which urlEncode provides.
		sb.append( urlEncode(securityInfo));
		sb.append( urlEncode("\n\n<Add your name and contact details and any questions you have here>\n"));

		sb.append( "\">info@company.example</a>");
		sb.append( "</font>");

		sb.append( "<hr/>");
		sb.append( "<font size=\"-1\" face=\"monospace\" color=\"BLACK\">");

		// HTML collapses newlines, so each one becomes <br> to keep one key per line.
		sb.append( securityInfo.replaceAll("\n", "<br>"));
		sb.append( "</font>");

		sb.append( "</body>");

		return sb.toString();
	}

	/**
	 * Returns a header line followed by one line per selected key. Examples: "SmartType<version>
	 * Expiry <date> (<n> days) SDB: <v>" when enabled, "SmartTypeDemo <version> SDB: <v>" when
	 * not.
	 */
	String getSecurityInformation() {

		LocalDate now = LocalDate.now();
    	// Starts as the current time. Whatever value it holds after checkIsAuthorised is what gets
    	// reported as the expiry.
    	Date expiryDate = new Date();
    	SmartTypeApplication app = SmartTypeApplication.getInstance();
    	boolean enabled = app.checkIsAuthorised(null, expiryDate);

    	LocalDate localExpiryDate = expiryDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

		StringBuilder sb = new StringBuilder();

		sb.append("SmartType");
		if (!enabled)
			sb.append("Demo ");
		sb.append( app.version.toString() );

		if (enabled) {
			// Counts whole days in the system zone and goes negative once the date has passed.
			// Today the 1st with expiry the 31st gives 30.
			long days = ChronoUnit.DAYS.between(now, localExpiryDate);
			String expDate = DateFormat.getDateInstance().format(expiryDate);
			sb.append( String.format(" Expiry %s (%d days)", expDate, days));
		}

		SecurityDatabase sdb = app.securityDatabase;
		sb.append( " SDB: ");
		sb.append( sdb == null ? "missing" : sdb.getVersion() );

		sb.append( "\n");

		for (SecurityKey sk: SecurityKeyManager.getSecurityKeys()) {

			// Only keys whose match string mentions Serial, MAC Address, UUID or Linux are listed;
			// all others are left out.
			if (sk.matchString().contains("Serial")
					|| sk.matchString().contains("MAC Address")
					|| sk.matchString().contains("UUID")
					|| sk.matchString().contains("Linux")
			) {
				sb.append(sk.matchString() + "\n");
			}
		}

		return sb.toString();
	}

	private static void mailto(String recipient, String subject, String body) throws IOException, URISyntaxException {

		String uriStr = String.format("mailto:%s?subject=%s&body=%s", recipient, urlEncode(subject), urlEncode(body));

		Desktop.getDesktop().mail(new URI(uriStr));
    }


	/**
	 * A literal '+' is already encoded as %2B, so the replace only affects spaces. "a b+c" becomes
	 * "a%20b%2Bc". UTF-8 is always available, so the exception path is not expected.
	 */
	private static final String urlEncode(final String str) {

    	try {

			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");

		} catch (UnsupportedEncodingException e) {

			throw new RuntimeException(e);
		}
    }

}
