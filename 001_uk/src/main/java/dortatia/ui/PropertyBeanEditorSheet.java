/*
 * Shows a window that lists a Java bean's properties, found by introspection, as a two-column
 * table of display name and text value, and writes edited values back through the properties'
 * setters. The inner table model reads each value through its getter into a string array. It turns
 * text into typed values and back with the static objToString and stringToObj helpers, and offers
 * pick lists for enum, primitive boolean or bean-supplied tag values. A popup trigger on a value
 * cell opens a nested sheet on that value, and another click on a cell with tags shows a menu that
 * sets the cell. When the bean has addPropertyChangeListener, the sheet registers itself so
 * outside changes update single cells, and dispose removes it again.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.IndexedPropertyDescriptor;
import java.beans.Introspector;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.CellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * The constructor builds the window and makes it visible at once, so creating an instance is
 * enough to show it.
 */
public class PropertyBeanEditorSheet extends JFrame implements PropertyChangeListener {
	private static final long serialVersionUID = -5881113980844955476L;
	private static final String CLASS_NAME = "dortatia.ui.PropertyEditorSheet";
	static final Logger LOGGER = Logger.getLogger(CLASS_NAME);
	/**
	 * The inspected object; every read and write goes through reflection on it, and propertyChange
	 * ignores events from any other source.
	 */
	protected Object m_bean;
	protected JTable m_table;
	protected PropertyTableData m_data;
	/**
	 * Shows the short description of the value cell under the mouse; the mouse handler sets it
	 * before deciding on any popup.
	 */
	private JLabel m_descriptionLabel;

	public PropertyBeanEditorSheet(final Object bean) {
		m_bean = bean;

		setBounds(50, 50, 400, 300);
		getContentPane().setLayout(new BorderLayout());

		// The model is built before the table and also sets the frame title from the bean
		// descriptor, so both depend on m_bean being set above.
		m_data = new PropertyTableData(m_bean);
		m_table = new JTable(m_data);
		m_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Both press and release call the same handler because platforms differ in which of the
		// two reports isPopupTrigger.
		m_table.addMouseListener(new MouseAdapter() {
			private void maybeShowPopup(MouseEvent e) {
				Point p = new Point(e.getX(), e.getY());
				// Converted to the model index so that a reordered column is still tested as the
				// value column, index 1.
				int col = m_table.convertColumnIndexToModel(m_table.columnAtPoint(p));
				int row = m_table.rowAtPoint(p);
				// Tags are null outside the value column and for properties with no tag source,
				// which keeps the menu branch below from running.
				Object[] tags = m_data.getTagsAt(row, col);
				m_descriptionLabel.setText(m_data.getDescriptionAt(row, col));

				// A popup trigger inspects the cell's value itself in a new sheet, which allows
				// drilling into nested beans.
				if (e.isPopupTrigger()) {
					Object o = m_data.getObjectAt(row, col);
					// nothing to inspect outside the value column or for null values
					if (o == null) return;
					LOGGER.finer(">>> class=" + o.getClass().getSimpleName());
					// The new sheet shows itself in its constructor, so no reference is kept here.
					new PropertyBeanEditorSheet(o);
					if (o instanceof PropertyDescriptor) {
						LOGGER.finer(">>> NOT INDEXED <<<");
					} else if (o instanceof IndexedPropertyDescriptor) {
						LOGGER.finer(">>> INDEXED <<<");
					}
				} else if (m_table.isEnabled() && tags != null) {
					// col is already the model column because the user may have reordered
					// columns, and createContextMenu tests the model index.
					if (row >= 0 && row < m_table.getRowCount()) {
						// Any open editor is cancelled so it does not commit its half-typed text
						// after the menu has set the value.
						cancelCellEditing();

						JPopupMenu contextMenu = createContextMenu(row, col, tags);
						// createContextMenu returns null outside the value column or for an empty
						// tag array, so both cases are checked.
						if (contextMenu != null && contextMenu.getComponentCount() > 0) {
							contextMenu.show(m_table, p.x, p.y);
						}
					}
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {
				maybeShowPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				maybeShowPopup(e);
			}
		});
		
		JToolBar toolBar = new JToolBar();
		toolBar.setFloatable(false);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		
		JButton button = new JButton("Refresh");
		// Refresh rereads every getter and picks up changes the bean does not report through
		// property change events.
		button.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				m_data.refreshTable();

			}});
		toolBar.add(button);

		JScrollPane ps = new JScrollPane();
		ps.setViewportView(m_table);
		getContentPane().add(ps, BorderLayout.CENTER);
		
		JPanel panel = new JPanel();
		FlowLayout flowLayout = (FlowLayout) panel.getLayout();
		flowLayout.setAlignment(FlowLayout.LEFT);
		getContentPane().add(panel, BorderLayout.SOUTH);
		
		// This placeholder is replaced on the first mouse press or release over the table.
		m_descriptionLabel = new JLabel("New label");
		m_descriptionLabel.setHorizontalAlignment(SwingConstants.LEFT);
		panel.add(m_descriptionLabel);

		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        // The bean's type is only Object, so registration is looked up by reflection; if the
        // method is absent or throws, the sheet updates only through Refresh and its own edits.
        try {
			Class<?>[] parameterTypes = { PropertyChangeListener.class };
			Method addPropertyChangeListenerMethod = m_bean.getClass().getMethod("addPropertyChangeListener", parameterTypes);
			if (addPropertyChangeListenerMethod != null) {
				addPropertyChangeListenerMethod.invoke(m_bean, this);
			}
		} catch (Throwable e1) {		
		}
	
		setVisible(true);
	}
	
	/**
	 * Undoes the reflective registration from the constructor, so the bean stops calling this
	 * frame after it closes; failures are ignored as they are there.
	 */
	@Override
	public void dispose() {
        try {
			Class<?>[] parameterTypes = { PropertyChangeListener.class };
			Method removePropertyChangeListenerMethod = m_bean.getClass().getMethod("removePropertyChangeListener", parameterTypes);
			if (removePropertyChangeListenerMethod != null) {
				removePropertyChangeListenerMethod.invoke(m_bean, this);
			}
		} catch (Throwable e) {
		}
		super.dispose();
	}

	private void cancelCellEditing() {
		CellEditor ce = m_table.getCellEditor();
		if (ce != null) {
			ce.cancelCellEditing();
		}
	}

	/**
	 * Builds one menu item per tag for the value column; picking an item passes its text through
	 * the table's setValueAt, and from there to the model's setValueAt.
	 */
	private JPopupMenu createContextMenu(final int rowIndex, final int modelColIndex,
		Object[] tags) {
		if (modelColIndex != 1) {
			return null;
		}

		if (tags == null || tags.length <= 0) {
			return null;
		}

		JPopupMenu contextMenu = new JPopupMenu();
		// One listener serves all items; a JMenuItem's action command defaults to its text, so the
		// chosen tag's toString reaches setValueAt and is parsed by stringToObj.
		ActionListener changer = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				m_table.setValueAt(e.getActionCommand(), rowIndex, modelColIndex);
			}
		};

		for (Object s: tags) {
			JMenuItem changeItem = new JMenuItem();
			changeItem.setText(s.toString());
			changeItem.addActionListener(changer);
			contextMenu.add(changeItem);
		}

		return contextMenu;
	}

	/**
	 * Rows follow m_descriptors, sorted by display name ignoring case, and m_properties caches the
	 * display name and value text at the same row indexes.
	 */
	class PropertyTableData extends AbstractTableModel {
		private static final long serialVersionUID = 8600964374900703016L;
		protected String[][] m_properties;
		protected int m_numProps = 0;
		protected Vector<PropertyDescriptor> m_descriptors;

		public PropertyTableData(Object bean) {
			try {
				BeanInfo info = Introspector
						.getBeanInfo(m_bean.getClass());
				BeanDescriptor descr = info.getBeanDescriptor();

				PropertyBeanEditorSheet.this.setTitle(descr.getName() + " Properties");
				PropertyDescriptor[] props = info.getPropertyDescriptors();
				m_numProps = props.length;
				m_descriptors = new Vector<PropertyDescriptor>(m_numProps);

				// Insertion sort: each descriptor goes before the first one whose name compares
				// greater ignoring case. Example: "b", "A", "a" gives [b], then [A, b], then [A,
				// a, b], so equal names keep their arrival order.
				for (int k = 0; k < m_numProps; k++) {
					String name = props[k].getDisplayName();

					boolean added = false;
					for (int i = 0; i < m_descriptors.size(); i++) {
						String str = m_descriptors.elementAt(i).getDisplayName();
						if (name.compareToIgnoreCase(str) < 0) {
							m_descriptors.insertElementAt(props[k], i);
							added = true;
							break;
						}
					}
					if (!added) {
						m_descriptors.addElement(props[k]);
					}
				}

				// Sized only after sorting, so refreshTable can fill every row index.
				m_properties = new String[m_numProps][2];
				refreshTable();
				
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane
						.showMessageDialog(
								PropertyBeanEditorSheet.this,
								"Error: " + ex.toString(),
								"Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
		
		/**
		 * Fills column 1 from each getter; a missing getter, a getter that takes parameters, or
		 * one that throws shows "error". The change is then fired for the whole table.
		 */
		public void refreshTable() {
			for (int k = 0; k < m_numProps; k++) {
				PropertyDescriptor prop = m_descriptors.elementAt(k);
				m_properties[k][0] = prop.getDisplayName();
				Object value;
				Method mRead = prop.getReadMethod();
				if (mRead != null && mRead.getParameterTypes().length == 0) {
					try {
						value = mRead.invoke(m_bean, (Object[]) null);
						m_properties[k][1] = objToString(value);
					} catch (Throwable t) {
						m_properties[k][1] = "error";
					}
				} else {
					m_properties[k][1] = "error";
				}
			}
			fireTableDataChanged();
		}

		/**
		 * Updates the first row whose property name equals name. When no row matches, nothing
		 * changes.
		 */
		public void setProperty(String name, Object value) {
			for (int k = 0; k < m_numProps; k++) {
				if (name.equals(m_descriptors.elementAt(k).getName())) {
					// The event's new value is shown directly, without calling the getter again.
					m_properties[k][1] = objToString(value);
					fireTableCellUpdated(k, 1);
					break;
				}
			}
		}

		@Override
		public int getRowCount() {
			return m_numProps;
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(final int nCol) {
			return nCol == 0 ? "Property" : "Value";
		}

		@Override
		public boolean isCellEditable(final int nRow, final int nCol) {
			// Only values are editable; the editor's text comes back through setValueAt.
			return nCol == 1;
		}

		@Override
		public Object getValueAt(final int nRow, final int nCol) {
			if (nRow < 0 || nRow >= getRowCount())
				return "";
			switch (nCol) {
			case 0:
				return m_properties[nRow][0];
			case 1:
				return m_properties[nRow][1];
			}
			return "";
		}
		
		/**
		 * Tag sources in order: a no-argument bean method named after the property plus "Tags",
		 * such as colorTags for color; then true and false for primitive boolean only; then enum
		 * constants, which are null for non-enum types.
		 */
		Object[] getTagsAt(final int nRow, final int nCol) {
			if (nCol != 1 || nRow < 0 || nRow >= getRowCount()) return null;
			
			PropertyDescriptor prop = m_descriptors.elementAt(nRow);
			Class<?> cls = prop.getPropertyType();
			if (cls == null)  return null; 

			try  {
				// A null parameter-type array looks up the no-argument overload; any failure falls
				// through to the type-based tags.
				Method method = m_bean.getClass().getMethod(prop.getName() + "Tags", (Class[])null);
				if (method != null) {
					return (Object[]) method.invoke(m_bean, (Object[])null);
				}
			} catch (Throwable e) {
			}

			final String[] boolTags = {"true", "false"};
			if (cls.equals(Boolean.TYPE)) return boolTags;
			
			return cls.getEnumConstants();
		}
		
		/**
		 * Returns the live getter result rather than the cached text, so the nested sheet inspects
		 * the real object; a failed read gives null.
		 */
		Object getObjectAt(final int nRow, final int nCol) {
			if (nCol != 1 || nRow < 0 || nRow >= getRowCount()) return null;
			PropertyDescriptor prop = m_descriptors.elementAt(nRow);
			LOGGER.finer(String.format("property name:%s type:%s", prop.getDisplayName(), prop.getClass().getName()));
			Method mRead = prop.getReadMethod();
			if (mRead != null && mRead.getParameterTypes().length == 0) {
				try {
					return mRead.invoke(m_bean, (Object[]) null);
				} catch (Throwable t) {
				}
			}
			return null;
		}
		
		String getDescriptionAt(final int nRow, final int nCol) {
			if (nCol != 1 || nRow < 0 || nRow >= getRowCount()) return null;
			PropertyDescriptor prop = m_descriptors.elementAt(nRow);
			return prop.getShortDescription();
		}

		@Override
		public void setValueAt(Object value, final int nRow, final int nCol) {
			if (nRow < 0 || nRow >= getRowCount())
				return;
			String oldValue = m_properties[nRow][1];
			String str = value.toString();
			PropertyDescriptor prop = m_descriptors.elementAt(nRow);
			Class<?> cls = prop.getPropertyType();
			Object obj = stringToObj(str, cls);
			if (obj == null)
				return;
			Method mWrite = prop.getWriteMethod();
			Method mRead = prop.getReadMethod();
			// Read-only properties and setters with other parameter counts are skipped without a
			// message.
			if (mWrite == null || mWrite.getParameterTypes().length != 1)
				return;
			try {
				mWrite.invoke(m_bean, obj);
				value = mRead.invoke(m_bean, (Object[]) null);
				m_properties[nRow][1] = objToString(value);
			} catch (InvocationTargetException ex) {
				LOGGER.log(Level.SEVERE, "write property failed", ex);
				Throwable causeEx = ex.getCause();
				JOptionPane.showMessageDialog(
						PropertyBeanEditorSheet.this,
						"Error: " + causeEx + "\n" + causeEx.getMessage(),
						"Warning", JOptionPane.WARNING_MESSAGE);
				m_properties[nRow][1] = oldValue;
				fireTableCellUpdated(nRow, nCol);
			} catch (Exception ex) {
				ex.printStackTrace();
				JOptionPane.showMessageDialog(
						PropertyBeanEditorSheet.this,
						"Error: " + ex.toString(),
						"Warning", JOptionPane.WARNING_MESSAGE);
				m_properties[nRow][1] = oldValue;
				fireTableCellUpdated(nRow, nCol);
			}
		}
	}


	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		LOGGER.entering(CLASS_NAME, "propertyChange", 
				String.format("(\"%s\", %s, %s)", evt.getPropertyName(), evt.getOldValue(), evt.getNewValue()));
		
		// Events whose source is not the inspected bean are ignored.
		if (evt.getSource() != m_bean) return;
		
		m_data.setProperty(evt.getPropertyName(), evt.getNewValue());
	}

	/**
	 * Writes AWT geometry and colour types as comma-joined numbers that stringToObj can parse
	 * back. Example: Rectangle(1,2,30,40) gives "1,2,30,40". Insets are written
	 * left,top,right,bottom, and Color keeps red, green and blue only.
	 */
	public static String objToString(Object value) {
		if (value == null) {
			return "null";
		} else if (value instanceof Dimension) {
			Dimension dim = (Dimension) value;
			return dim.width + "," + dim.height;
		} else if (value instanceof java.awt.Point) {
			java.awt.Point point = (java.awt.Point) value;
			return point.x + "," + point.y;
		} else if (value instanceof java.awt.Dimension) {
			Dimension dimension = (java.awt.Dimension) value;
			return dimension.width + "," + dimension.height;
		} else if (value instanceof java.awt.Insets) {
			java.awt.Insets ins = (java.awt.Insets) value;
			return ins.left + "," + ins.top + "," + ins.right + "," + ins.bottom;
		} else if (value instanceof java.awt.Rectangle) {
			java.awt.Rectangle rc = (java.awt.Rectangle) value;
			return rc.x + "," + rc.y + "," + rc.width + "," + rc.height;
		} else if (value instanceof java.awt.geom.Rectangle2D.Double) {
			java.awt.geom.Rectangle2D.Double r = (java.awt.geom.Rectangle2D.Double) value;
			return r.x + "," + r.y + "," + r.width + "," + r.height;
		} else if (value instanceof java.awt.Color) {
			java.awt.Color col = (java.awt.Color) value;
			return col.getRed() + "," + col.getGreen() + "," + col.getBlue();
		} else { // all other classes
			return value.toString();
		}
	}

	/**
	 * Returns null for null text, unsupported types, unmatched enum names and any parse failure,
	 * which is caught and printed; setValueAt treats null as a rejected edit. Boolean.valueOf
	 * gives false for any text except "true" in any case.
	 */
	public static Object stringToObj(String str, Class<?> cls) {
		try {
			if (str == null) {
				return null;
			}

			String name = cls.getName();

			if (cls.isEnum()) {
				for (Object s: cls.getEnumConstants()) {
					if (s.toString().equals(str.trim())) return s;
				}
				return null;
			} else if (cls.equals(java.awt.Point.class)) {
				// Only the first two of the four parsed numbers are used.
				int[] values = strToInts(str);
				return new Point(values[0], values[1]);
			} else if (name.equals("java.lang.String")) {
				return str;
			} else if (name.equals("int") || cls.equals(Integer.class)) {
				return Integer.valueOf(str);
			} else if (name.equals("long") || cls.equals(Long.class)) {
				return Long.valueOf(str);
			} else if (name.equals("float") || cls.equals(Float.class)) {
				return Float.valueOf(str);
			} else if (name.equals("double") || cls.equals(Double.class)) {
				return Double.valueOf(str);
			} else if (name.equals("boolean") || cls.equals(Boolean.class)) {
				return Boolean.valueOf(str);
			} else if (name.equals("java.awt.Dimension")) {
				int[] values = strToInts(str);
				return new Dimension(values[0], values[1]);
			} else if (name.equals("java.awt.Insets")) {
				int[] values = strToInts(str);
				// The text is left,top,right,bottom, as objToString writes it.
				return new Insets(values[1], values[0], values[3], values[2]);
			} else if (name.equals("java.awt.Rectangle")) {
				int[] values = strToInts(str);
				return new Rectangle(values[0], values[1], values[2], values[3]);
			} else  if (cls.equals(java.awt.Color.class)) { 
				int[] values = strToInts(str);
				return new Color(values[0], values[1], values[2]);
			} else if (cls.equals(java.awt.geom.Rectangle2D.Double.class)) {
				double[] d = strToDoubles(str);
				return new Rectangle2D.Double(d[0], d[1], d[2], d[3]);
			} else {
				return null;
			}
		} catch (Throwable t) {
			System.out.printf("caught %s\n", t);
			return null;
		}

	}

	/**
	 * Always returns four ints: missing tokens stay 0 and extra ones are ignored, so "5,6" gives
	 * {5,6,0,0}, and a Rectangle parsed from it has zero size. Tokens are not trimmed, so "1, 2"
	 * fails in parseInt.
	 */
	public static int[] strToInts(String str) throws Exception {
		int[] values = new int[4];
		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		for (int k = 0; k < values.length; k++) {
			if (!tokenizer.hasMoreTokens())
				break;
			values[k] = Integer.parseInt(tokenizer.nextToken());
		}
		return values;
	}

	/**
	 * The array has one slot per token, so "1.5,2" gives length 2, and building a
	 * Rectangle2D.Double from it fails on d[2]; stringToObj catches that and returns null.
	 */
	public static double[] strToDoubles(String str) throws Exception {
		StringTokenizer tokenizer = new StringTokenizer(str, ",");
		double[] values = new double[tokenizer.countTokens()];
		int i = 0;
		while (tokenizer.hasMoreTokens()) {
			values[i++] = Double.parseDouble(tokenizer.nextToken());
		}
		return values;
	}

}
