/*
 * Shows a Properties object as an editable table with a toolbar for adding and removing keys. The
 * constructor wraps the properties in a PropertiesTableModel and listens to it, so any model
 * change marks the panel as modified. When the meta-properties hold an "order" list, it installs a
 * row sorter that compares the first column by that list. Add and Delete change the shared
 * Properties object in place and then reload the model with it, so getProperties returns the
 * edited object itself. A test main opens the panel on a properties file if one exists, and on
 * sample data with meta-properties.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableRowSorter;

/**
 * A component for editing Java properties files.
 */
public class PropertyEditorPanel extends JPanel implements ListSelectionListener, TableModelListener {

	Properties properties;
	private JTable table;
	private JToolBar toolBar;
	private boolean isPropertiesModified;
	private ResourceBundle resBundle;
	private PropertiesTableModel tableModel;

	/**
	 * Orders strings by their position in a given list, puts any unlisted string after every
	 * listed one, and orders two unlisted strings alphabetically. With the list [b, a],
	 * compare("a", "b") finds indices 1 and 0 and returns 1, so b sorts first; compare("z", "a")
	 * turns z's -1 into Integer.MAX_VALUE and also returns 1.
	 */
	class OrderedStringComparator implements Comparator<String> {

		List<String> orderedStringList;
		OrderedStringComparator(List<String> orderedStringList) {
			this.orderedStringList = orderedStringList;
		}
		@Override
		public int compare(String s1, String s2) {
			int i1 = orderedStringList.indexOf(s1);
			int i2 = orderedStringList.indexOf(s2);
			if ((i1 == -1) && (i2 == -1))
				return s1.compareTo(s2);

			if (i1 == -1)
				i1 = Integer.MAX_VALUE;
			if (i2 == -1)
				i2 = Integer.MAX_VALUE;

			// Compares explicitly rather than subtracting, since subtraction could overflow when
			// an index is Integer.MAX_VALUE.
			return (i1 < i2) ? -1 : ((i1 == i2) ? 0 : 1);
		}

	}

	/**
	 * Create the panel.
	 */
	public PropertyEditorPanel() {
		this(null, null, null);
	}
	/**
	 * Create the panel.
	 */
	public PropertyEditorPanel(Properties props, Properties metaProps, ResourceBundle resBundle) {
		setBorder(new EmptyBorder(5, 5, 5, 5));
		setLayout(new BorderLayout(0, 0));
		// A null argument, as from the no-argument constructor, gives an empty set for the model
		// and toolbar actions to work on.
		properties = (props == null) ? new Properties() : props;
		this.isPropertiesModified = false;
		this.resBundle = resBundle;

		tableModel = new PropertiesTableModel(properties, metaProps);
		// Every event from this model sets the modified flag in tableChanged.
		tableModel.addTableModelListener(this);

		table = new PropertiesTable(tableModel);
		table.setFillsViewportHeight(true);
		table.setGridColor(Color.LIGHT_GRAY);
		table.setRowHeight(18);
		table.setFont(new Font("Lucida Grande", Font.PLAIN, 14));
		table.setCellSelectionEnabled(true);

		if (metaProps != null) {
			String orderListString = metaProps.getProperty("order");
			if (orderListString != null) {
				TableRowSorter<PropertiesTableModel> trs = new TableRowSorter<PropertiesTableModel>(tableModel);
				// Entries are split on commas without trimming, so they must match the keys
				// exactly, spaces included.
				List<String> list = Arrays.asList(orderListString.split(","));
				trs.setComparator(0, new OrderedStringComparator(list));
				table.setRowSorter(trs);
			}
		}

		table.getSelectionModel().addListSelectionListener(this);
		setBounds(100, 100, 450, 300);

		toolBar = new JToolBar();
		add(toolBar, BorderLayout.NORTH);

		JButton button = new JButton(getString("Add"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				String key = JOptionPane.showInputDialog((Component)event.getSource(), "Property name:", 
						"Add Property", JOptionPane.PLAIN_MESSAGE);
				// A cancelled prompt returns null and is ignored, as is an empty name; an existing
				// key keeps its current value.
				if ((key != null) && !key.isEmpty()) {
					if (!properties.containsKey(key)) {
						// New keys start with an empty value; reloading the model makes the row
						// appear.
						properties.put(key, "");
						tableModel.setProperties(properties);
					}
				}
			}
		});
		toolBar.add(button);

		button = new JButton(getString("Delete"));
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event) {
				int[] selection = table.getSelectedRows();
				for (int i = 0; i < selection.length; i++) {
					// Selected rows are view indices, which the sorter may have reordered, so each
					// is mapped to its model row before the name is looked up.
					int row = table.convertRowIndexToModel(selection[i]);
					String propertyName = tableModel.getPropertyNameAtRow(row);
					properties.remove(propertyName);	
				}
				// The model is reloaded once after the loop, so the row indices used above still
				// match the model while keys are removed.
				tableModel.setProperties(properties);
			}
		});
		toolBar.add(button);

		JScrollPane scrollPane = new JScrollPane(table);
		add(scrollPane, BorderLayout.CENTER);

	}

	/**
	 * Returns the same object the panel edits, not a copy.
	 */
	public Properties getProperties() {
		return properties;
	}

	public void updateProperties(Properties properties) {
		this.properties = properties;
		// A newly supplied object counts as unmodified until the model reports a change.
		this.isPropertiesModified = false;
		tableModel.setProperties(properties);
	}

	public boolean isPropertiesModified() {
		return this.isPropertiesModified;
	}

	@Override
	public void valueChanged(ListSelectionEvent lse) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		table.setEnabled(enabled);
		// Hiding the toolbar removes Add and Delete while the panel is disabled.
		toolBar.setVisible(enabled);
	}


	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {

					File stpropsfile = new File("/Users/sampleuser/Library/Application Support/SmartType/SmartType_Setup.properties");
					if (stpropsfile.exists()) {
						Properties stprops = new Properties();
						// The stream is closed in finally even when loading fails.
						FileInputStream stpropsIn = new FileInputStream(stpropsfile);
						try {
							stprops.load(stpropsIn);
						} finally {
							stpropsIn.close();
						}
						JFrame frame2 = new JFrame("Property Editor");
						frame2.setBounds(600, 100, 400, 200);
						frame2.setContentPane(new PropertyEditorPanel(stprops, null, null));
						frame2.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
						frame2.setVisible(true);
						frame2.getRootPane().putClientProperty("Window.documentFile", stpropsfile);
					}

					Properties metaProps = new Properties();
					metaProps.setProperty("DOB.desc", "Date of birth");
					metaProps.setProperty("DOB.default", "1-AUG-2012");
					metaProps.setProperty("DOB.format", "Date");

					metaProps.setProperty("Fruit.desc", "Type of fruit");
					metaProps.setProperty("Fruit.default", "");
					metaProps.setProperty("Fruit.tags", "Apple,Pear,Orange,Grape,Plum,Tangerine,Banana");

					metaProps.setProperty("Vegetable.desc", "Type of vegetable");
					metaProps.setProperty("Vegetable.default", "");
					metaProps.setProperty("Vegetable.tags", "Potato,Leek,Parsnip,Cabbage,*");

					metaProps.setProperty("Background Colour.desc", "Colour of background");
					metaProps.setProperty("Background Colour.format", "Color");
					metaProps.setProperty("Foreground Colour.format", "0xHH,0XHH,0XHH");
					metaProps.setProperty("Foreground Colour.desc", "Colour of foreground");

					metaProps.setProperty("Case ID.desc", "Case number identifier in the form Cnn-nnn");
					metaProps.setProperty("Case ID.format", "C##-####");

					metaProps.setProperty("Surname.readOnly", "true");
					metaProps.setProperty("Surname.desc", "Example of read only property");

					metaProps.setProperty("Driving Licence.class", "Boolean");

					DateFormat df = DateFormat.getDateInstance();
					String now = df.format(new Date());

					Properties props = System.getProperties();
					props = new Properties();
					props.setProperty("Pr\u00e8 Nom", "Mickey");
					props.setProperty("Surname", "Mouse");
					props.setProperty("DOB", now);
					props.setProperty("Foreground Colour", "0x00FFFF00");
					props.setProperty("Background Colour", "0x55ff0000");
					props.setProperty("Fruit", "");
					props.setProperty("Vegetable", "");
					props.setProperty("Driving Licence", "true");
					props.setProperty("Case ID", "");

					PropertyEditorPanel pep = new PropertyEditorPanel(props, metaProps, null);
					JScrollPane scrollPane = new JScrollPane(pep);
					JFrame frame = new JFrame("Property Editor with Meta Properties");
					frame.setBounds(300, 100, 400, 200);
					frame.setContentPane(scrollPane);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					frame.setVisible(true);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void tableChanged(TableModelEvent te) {
		// Set on every model event and cleared only by the constructor and updateProperties.
		this.isPropertiesModified = true;
	}

	/**
	 * Same lookup as the dialog's: the bundle's text for key, or the key itself when unavailable.
	 */
	String getString(String key) {
		if ((resBundle != null) && resBundle.containsKey(key))
			return resBundle.getString(key);
		
		return key;
	}

}
