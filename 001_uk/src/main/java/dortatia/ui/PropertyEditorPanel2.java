/*
 * Builds a Swing form that edits a Properties object, one labelled editor row per key, with a
 * second Properties of per-key metadata choosing each row's label, tooltip, editor type, read-only
 * state and key order. rebuild() lays out the rows, records each editor in mFields by key, and
 * keeps unsaved edits by reading them back through getProperties before clearing the panel. Every
 * editor reports changes to this panel, which only sets the isModified flag. setProperties and
 * setMetaProperties swap the data and rebuild. Typing in the optional filter field rebuilds to
 * show only rows whose display name matches.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

/**
 * Panel that acts as the change listener for every editor it creates, so one flag tracks edits
 * across all rows.
 */
public class PropertyEditorPanel2 extends JPanel implements ActionListener, DocumentListener, ChangeListener
{
	private static final String CLASS_NAME = PropertyEditorPanel2.class.getName();
	private static final Logger LOG = Logger.getLogger(CLASS_NAME);

	static final String META_PROPERTY_CLASS = "class";
	static final String META_PROPERTY_NAME = "name";
	static final String META_PROPERTY_DESCRIPTION = "desc";
	static final String META_PROPERTY_FORMAT = "format";
	static final String META_PROPERTY_TAGS = "tags";
	static final String META_PROPERTY_DEFAULT = "default";
	static final String META_PROPERTY_READ_ONLY = "readOnly";
	static final String META_PROPERTY_ORDER = "order";

	/**
	 * Editor component for each property key; rebuild adds to it without clearing, so editors of
	 * rows hidden by the filter stay here.
	 */
	private HashMap<String, JComponent> mFields = new HashMap<String, JComponent>();
	private Properties props;
	private Properties metaProps;
	private JPanel propertyPanel;
	/**
	 * Set by the listener methods and reset only by setProperties.
	 */
	private boolean isModified = false;
	private JTextField filterField  = new JTextField("");

	/*
	 * Create the panel.
	 */
	public PropertyEditorPanel2()
	{

		// Starts with empty data and metadata, with the filter row shown.
		this(null, null, true);
	}

	/**
	 * Create the panel.
	 */
	public PropertyEditorPanel2(final Properties props, final Properties metaProps, boolean showFilter)
	{
		LOG.entering(CLASS_NAME, "PropertyEditorPanel2", new Object[]
		{ props, metaProps });

		// Null arguments become empty Properties so rebuild can read both without null checks.
		this.props = (props == null) ? new Properties() : props;
		this.metaProps = (metaProps == null) ? new Properties() : metaProps;

		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(0, 0));
		setBounds(100, 100, 446, 242);

		JPanel top = new JPanel();
		top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));

		if (showFilter)
		{
			// Resolved relative to this class's package; if absent the label is built with a null
			// icon and only the log records it.
			URL imgURL = getClass().getResource("search32.png");
			ImageIcon icon = null;

			if (imgURL != null)
			{

				icon = new ImageIcon(imgURL, "search");
			} else
			{
				LOG.severe("images/search.png missing");
			}

			top.add(new JLabel(icon));

			top.add(filterField);
			// Each key release rebuilds the whole form with the current filter text.
			filterField.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyReleased(KeyEvent e)
				{
					super.keyReleased(e);
					rebuild();
				}
			});
			add(top, BorderLayout.NORTH);
		}

		JScrollPane scrollPane = new JScrollPane();
		add(scrollPane, BorderLayout.CENTER);

		propertyPanel = new JPanel();
		scrollPane.setViewportView(propertyPanel);
		GridBagLayout gbl_panel = new GridBagLayout();
		// Column 0 holds labels and column 1 holds editors.
		gbl_panel.columnWidths = new int[] { 0, 100 };
		gbl_panel.columnWeights = new double[] { 0.0, 0.0 };
		propertyPanel.setLayout(gbl_panel);

		// The filter is empty here, so every key gets a row.
		rebuild();

	}

	/**
	 * Reads each editor's current text or state into properties, keyed as in mFields, and returns
	 * it; passing the panel's own Properties replaces its contents with these values.
	 */
	public Properties getProperties(Properties properties)
	{

		if (properties == null)
		{
			properties = new Properties();
		}

		// The target is emptied first, so the result holds only keys that have editors.
		properties.clear();

		String value = "";

		// HashMap iteration, so keys arrive in no fixed order.
		for (String key : mFields.keySet())
		{
			JComponent component = mFields.get(key);

			// Also covers JFormattedTextField editors, which extend JTextField.
			if (component instanceof JTextField)
			{
				value = ((JTextField) component).getText();
			} else if (component instanceof JComboBox<?>)
			{
				value = (String) ((JComboBox<String>) component).getSelectedItem();
			} else if (component instanceof JCheckBox)
			{
				// Stored as the text "true" or "false", which Boolean.parseBoolean reads back in
				// rebuild.
				value = Boolean.valueOf(((JCheckBox) component).isSelected()).toString();
			} else if (component instanceof JTextArea)
			{
				value = ((JTextArea) component).getText();
			} else if (component instanceof JButton)
			{
				value = ((JButton) component).getText();
			} else if (component instanceof ColorLabel2)
			{
				value = ((ColorLabel2) component).textField.getText();
			}

			properties.setProperty(key, value);

		}
		return properties;
	}

	/**
	 * Clears and lays out the form again from props, metaProps and the filter text, then registers
	 * each new editor in mFields.
	 */
	void rebuild()
	{

		// Incremented before each use, so the first shown row is 0.
		int row = -1;

		// Values currently held by the editors, so a rebuild keeps unsaved edits.
		Properties edited = getProperties(null);

		// Removing components does not remove them from mFields; editors of hidden rows stay there
		// and keep their values.
		propertyPanel.removeAll();

		// One constraints object is reused for every cell, so a value set inside the loop carries
		// to later cells; after the first row, labels also use horizontal fill.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 0, 0, 5);

		String[] keys = props.stringPropertyNames().toArray(new String[0]);
		String order = metaProps.getProperty(META_PROPERTY_ORDER);

		// Key order comes from the comma-separated order metadata entry.
		OrderedStringComparator comparator = new OrderedStringComparator(order);

		Arrays.sort(keys, comparator);

		

		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;

		String filterPattern = filterField.getText();
		
		for (String propKey : keys)
		{

			// The display name defaults to the key itself when no name metadata exists.
			String propName = metaProps.getProperty(propKey + "." + META_PROPERTY_NAME, propKey);
			
			// Case-insensitive substring match on the display name; an empty filter matches every
			// row, and "col" would match both "Colour" and "Background Colour".
			if (filterPattern == null || propName.toLowerCase().contains(filterPattern.toLowerCase()))
			{
				row++;
				
				// An edited value wins over the stored one, and a key missing from both gives "".
				// For example, a field edited to " Pear " shows as "Pear".
				String value = edited.getProperty(propKey, props.getProperty(propKey, "")).trim();

				JLabel jLabel = new JLabel(propName);
				// Label text is drawn three points smaller than the default font.
				jLabel.setFont(jLabel.getFont().deriveFont(jLabel.getFont().getSize() - 3f));

				gbc.gridx = 0;
				gbc.gridy = row;
				gbc.insets.top = 8;
				jLabel.setToolTipText(metaProps.getProperty(propKey + "." + META_PROPERTY_DESCRIPTION));
				propertyPanel.add(jLabel, gbc);

				gbc.insets.top = 4;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				
				gbc.gridx = 1;

				String tagsString = metaProps.getProperty(propKey + "." + META_PROPERTY_TAGS);
				String format = metaProps.getProperty(propKey + "." + META_PROPERTY_FORMAT);

				JComponent valueField = null;

				JTextField textField = null;
				JComboBox<String> comboBox = null;
				JCheckBox checkBox = null;
				JTextArea textArea = null;

				// Tags take priority over any format and produce a combo box.
				if (tagsString != null)
				{
					comboBox = new JComboBox<String>();

					String[] tags = tagsString.split(",");

					for (String tag : tags)
					{
						// A "*" tag makes the combo editable and is not itself listed, so
						// "Potato,Leek,Parsnip,Cabbage,*" gives four items plus free entry.
						if (tag.equals("*"))
						{
							comboBox.setEditable(true);
						} else
						{
							comboBox.addItem(tag);
						}
					}

					// On a non-editable combo a value not in the list leaves the selection
					// unchanged.
					comboBox.setSelectedItem(value);

					valueField = comboBox;

				} else if (format == null)
				{
					valueField = textField = new JTextField(value);
				} else if ("Date".equals(format))
				{
					// The cast relies on the default date formatter being a SimpleDateFormat, so
					// that its pattern can be shown as the tooltip.
					SimpleDateFormat df = (SimpleDateFormat) DateFormat.getDateInstance();

					valueField = textField = new JFormattedTextField(df);

					// A stored value of "auto" in any case is replaced by the current date.
					if ("auto".equals(value.toLowerCase()))
					{
						value = df.format(new Date());
					}

					textField.setText(value);
					textField.setToolTipText(df.toLocalizedPattern());
				} else if ("Time".equals(format))
				{
					SimpleDateFormat df = (SimpleDateFormat) DateFormat.getTimeInstance();

					valueField = textField = new JFormattedTextField(df);

					// As with dates, "auto" becomes the current time.
					if ("auto".equals(value.toLowerCase()))
					{
						value = df.format(new Date());
					}

					textField.setText(value);
					textField.setToolTipText(df.toLocalizedPattern());
				}

				else if ("Boolean".equals(format))
				{

					valueField = checkBox = new JCheckBox("", Boolean.parseBoolean(value));

				} else if ("Integer".equals(format))
				{
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					// Only the integer part is parsed, so "12.7" commits as 12.
					numberFormat.setParseIntegerOnly(true);
					
					valueField = textField = new JFormattedTextField(numberFormat);
					
					try
					{
						textField.setText(value);
					}catch(NumberFormatException e){}
					
				}

				else if ("Double".equals(format))
				{
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setParseIntegerOnly(false);
					
					valueField = textField = new JFormattedTextField(numberFormat);
					
					try
					{
						textField.setText(value);
					}catch(NumberFormatException e){}
					
				}
				

				else if ("Color".equals(format))
				{
					// Long.decode accepts "0x", "#" and leading-zero octal forms. Alpha is used
					// only when the top byte is non-zero: 0x80FF0000 gives alpha 0x80, while
					// 0xff7733 is treated as opaque. An empty or non-numeric value shows as opaque
					// white, which is how the hex field reads with no digits entered.
					int c = 0xFFFFFFFF;
					try
					{
						c = Long.decode(value).intValue();
					}catch(NumberFormatException e){}
					Color color = new Color(c, c >>> 24 > 0);

					// The editor is built from the decoded colour, so getProperties reads its text
					// back rather than the stored string.
					valueField = new ColorLabel2(color);

				} else if ("Text".equals(format))
				{
					// Wrapped multi-line editor three rows high.
					textArea = new JTextArea(value);
					textArea.setLineWrap(true);
					textArea.setWrapStyleWord(true);
					textArea.setRows(3);
					textArea.setColumns(20);

					valueField = textArea;
				}

				else
				{
					// Any other format is taken as a MaskFormatter pattern: in "C##-####" each #
					// takes a digit and the other characters are literals, and in "0xHHHHHH" each
					// H takes a hex digit.
					try
					{
						valueField = textField = new JFormattedTextField(new MaskFormatter(format));
						textField.setToolTipText(format);
					} catch (ParseException e)
					{
						// An invalid mask falls back to a plain text field that still receives the
						// value.
						valueField = textField = new JTextField();
					}

					textField.setText(value);
				}

				String readOnlyStr = metaProps.getProperty(propKey + "." + META_PROPERTY_READ_ONLY);
				// Only the text "true" in any case makes the row read-only.
				boolean isReadOnly = readOnlyStr != null && "true".equals(readOnlyStr.toLowerCase());

				// Text fields stay enabled but uneditable, and other editors are disabled, except
				// JPanel subclasses, which are left unchanged.
				if (valueField instanceof JTextField)
				{
					textField.setEditable(!isReadOnly);
				} else if (!(valueField instanceof JPanel))
				{
					valueField.setEnabled(!isReadOnly);
				}

				// Listeners are attached only after the initial value is set, so filling the form
				// does not mark it modified.
				if (textField != null)
				{
					textField.getDocument().addDocumentListener(this);
				}
				if (textArea != null)
				{
					textArea.getDocument().addDocumentListener(this);
				}
				if (checkBox != null)
				{
					checkBox.addChangeListener(this);
				}
				if (comboBox != null)
				{
					comboBox.addActionListener(this);
				}
				propertyPanel.add(valueField, gbc);
				mFields.put(propKey, valueField);
			}
		}

		// A final empty row takes all spare vertical space, keeping the property rows packed at
		// the top.
		gbc.weighty = 1;
		
		gbc.gridx = 0;
		row++;
		gbc.gridy = row;
		
		propertyPanel.add(new JLabel(""), gbc);
		gbc.gridx = 1;
		
		propertyPanel.add(new JLabel(""), gbc);

		// Needed after adding and removing components so the layout and display are updated.
		validate();
		repaint();
	}

	/**
	 * Replaces the data, clears the modified flag and forgets all previous editors before
	 * rebuilding.
	 */
	public void setProperties(Properties props)
	{
		this.props = props;
		this.isModified = false;
		mFields.clear();
		// Every row is shown again, so each key gets an editor and getProperties keeps it.
		filterField.setText("");
		rebuild();
		
	}

	/**
	 * Rebuild reads current editor values first, so edits survive the metadata change.
	 */
	public void setMetaProperties(Properties metaProps)
	{
		this.metaProps = metaProps;
		rebuild();
		
	}

	/**
	 * Demonstration entry point: shows a properties file in its own frame if that file exists,
	 * then opens a dialog with the test data and prints the edited values.
	 */
	public static void main(String[] args)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					File stpropsfile = new File("/Users/sampleuser/Library/Application Support/SmartType/SmartType_Setup.properties");
					
					if(stpropsfile.exists())
					{
						Properties stprops = new Properties();
						try (FileInputStream in = new FileInputStream(stpropsfile))
						{
							stprops.load(in);
						}
						
						JFrame frame2 = new JFrame("Property Editor");
						frame2.setBounds(600, 100, 400, 200);
						frame2.setContentPane(new PropertyEditorPanel2(stprops, null, true));
						frame2.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						frame2.setVisible(true);
						frame2.getRootPane().putClientProperty("Window.documentFile", stpropsfile);
					}
				
					Properties metaProps = createTestMetaProperties();
					Properties props = createTestProperties();

					PropertyEditorPanel2 pep = new PropertyEditorPanel2(props, metaProps, true);
					
					JScrollPane scrollPane = new JScrollPane(pep);
					
					JDialog dialog = new JDialog((JFrame) null, "Property Editor with Meta Properties");
					// Document-modal, so setVisible blocks until the dialog closes and the values
					// printed below are the final edits.
					dialog.setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
					dialog.setBounds(300, 100, 400, 200);

					dialog.setContentPane(scrollPane);

					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.pack();
					dialog.setVisible(true);

					// Handle closing of dialog
					props = pep.getProperties(props);
					for (String key : props.stringPropertyNames())
					{
						System.out.printf("%s=%s\n", key, props.getProperty(key));
					}
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Sample values covering each editor type; the date and time entries use the current moment in
	 * the default locale's formats.
	 */
	static Properties createTestProperties()
	{
		DateFormat df = DateFormat.getDateInstance();
		String now = df.format(new Date());

		String nowTime = DateFormat.getTimeInstance().format(new Date());

		Properties props = new Properties();
		props.setProperty("color", "#802080");
		props.setProperty("Prè Nom", "Mickey");
		props.setProperty("Surname", "Mouse");
		props.setProperty("Today", now);
		props.setProperty("Current Time", nowTime);
		props.setProperty("DOB", "2-AUG-1961");
		props.setProperty("Foreground Colour", "0x000000");
		props.setProperty("Background Colour", "0xff7733");
		props.setProperty("Fruit", "Orange");
		props.setProperty("Vegetable", "");
		props.setProperty("Driving Licence", "true");
		props.setProperty("Pilot Licence", "false");
		props.setProperty("Case ID", "C12-3456");
		props.setProperty("Comment", "");
		props.setProperty("Age", "");
		props.setProperty("Percentage", "33.3");
		return props;
	}

	/**
	 * Sample metadata using the key.suffix naming that rebuild looks up, including tags, masks,
	 * read-only rows and an order list.
	 */
	static Properties createTestMetaProperties()
	{
		Properties metaProps = new Properties();

		metaProps.setProperty("color" + "." + META_PROPERTY_NAME, "Colour");
		metaProps.setProperty("color" + "." + META_PROPERTY_DESCRIPTION, "A pretty colour");
		metaProps.setProperty("color" + "." + META_PROPERTY_DEFAULT, "#802080");
		metaProps.setProperty("color" + "." + META_PROPERTY_FORMAT, "Color");

		metaProps.setProperty("DOB" + "." + META_PROPERTY_DESCRIPTION, "Date of birth");
		metaProps.setProperty("DOB" + "." + META_PROPERTY_DEFAULT, "1-AUG-2012");
		metaProps.setProperty("DOB" + "." + META_PROPERTY_FORMAT, "Date");

		metaProps.setProperty("Today" + "." + META_PROPERTY_DESCRIPTION, "Today's date");
		metaProps.setProperty("Today" + "." + META_PROPERTY_DEFAULT, "1-AUG-2012");
		metaProps.setProperty("Today" + "." + META_PROPERTY_FORMAT, "Date");
		metaProps.setProperty("Today" + "." + META_PROPERTY_READ_ONLY, "true");

		metaProps.setProperty("Current Time" + "." + META_PROPERTY_DESCRIPTION, "Current time");
		metaProps.setProperty("Current Time" + "." + META_PROPERTY_FORMAT, "Time");

		metaProps.setProperty("Fruit" + "." + META_PROPERTY_DESCRIPTION, "Type of fruit");
		metaProps.setProperty("Fruit" + "." + META_PROPERTY_DEFAULT, "");
		metaProps.setProperty("Fruit" + "." + META_PROPERTY_TAGS, "Apple,Pear,Orange,Grape,Plum,Tangerine,Banana");

		metaProps.setProperty("Vegetable" + "." + META_PROPERTY_DESCRIPTION, "Type of vegetable");
		metaProps.setProperty("Vegetable" + "." + META_PROPERTY_DEFAULT, "");
		metaProps.setProperty("Vegetable" + "." + META_PROPERTY_TAGS, "Potato,Leek,Parsnip,Cabbage,*");

		metaProps.setProperty("Background Colour" + "." + META_PROPERTY_FORMAT, "0xHHHHHH");
		metaProps.setProperty("Background Colour" + "." + META_PROPERTY_DESCRIPTION, "Colour of background");

		metaProps.setProperty("Foreground Colour" + "." + META_PROPERTY_FORMAT, "0xHHHHHH");
		metaProps.setProperty("Foreground Colour" + "." + META_PROPERTY_DESCRIPTION, "Colour of foreground");

		metaProps.setProperty("Case ID" + "." + META_PROPERTY_DESCRIPTION, "Case number identifier in the form Cnn-nnn");
		metaProps.setProperty("Case ID" + "." + META_PROPERTY_FORMAT, "C##-####");

		metaProps.setProperty("Surname" + "." + META_PROPERTY_READ_ONLY, "true");
		metaProps.setProperty("Surname" + "." + META_PROPERTY_DESCRIPTION, "Example of read only property");
		
		metaProps.setProperty("Age" + "." + META_PROPERTY_FORMAT, "Integer");
		metaProps.setProperty("Age" + "." + META_PROPERTY_DESCRIPTION, "Age in whole nuber of years");
		
		metaProps.setProperty("Percentage" + "." + META_PROPERTY_FORMAT, "Double");
		metaProps.setProperty("Percentage" + "." + META_PROPERTY_DESCRIPTION, "Percentage of pie");
		
		metaProps.setProperty("Driving Licence" + "." + META_PROPERTY_FORMAT, "Boolean");
		metaProps.setProperty("Pilot Licence" + "." + META_PROPERTY_FORMAT, "Boolean");

		metaProps.setProperty("Comment" + "." + META_PROPERTY_FORMAT, "Text");

		metaProps.setProperty(META_PROPERTY_ORDER, "color,Case ID,Surname,Prè Nom,DOB,Age,Driving Licence,Pilot Licence,Background Colour,Foreground Colour");

		return metaProps;
	}

	/**
	 * This and the other four listener methods only set isModified, whichever editor fired.
	 */
	@Override
	public void insertUpdate(DocumentEvent e)
	{
		isModified = true;
	}

	@Override
	public void removeUpdate(DocumentEvent e)
	{
		isModified = true;
	}

	@Override
	public void changedUpdate(DocumentEvent e)
	{
		isModified = true;
	}

	@Override
	public void stateChanged(ChangeEvent e)
	{
		isModified = true;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		isModified = true;
	}

	/**
	 * True after any editor change since construction or the last setProperties.
	 */
	public boolean isModified()
	{
		return isModified;
	}
}
