/*
 * Shows a modal dialog for viewing and editing a karyotype's demographic properties and free-text
 * comment, and for locking the karyotype file against writes. The static open method builds the
 * panel, then waits on setVisible until a button or the window close disposes the dialog. It then
 * reads mOKFlag, mLockedFlag, mFields and the comment area, and returns a state in which each
 * changed value has been replaced through repDemographics. The constructor calls getGridPanel,
 * which fills mFields with one combo box or text field per property key. In read-only mode editing
 * is disabled and nothing is written back.
 */
package uk.co.zentebex.karyotyper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.MaskFormatter;

import uk.co.zentebex.karyotyper.state.KaryState;
import uk.co.zentebex.util.PrivateProperties;
import uk.co.zentebex.util.Util;

/*------------------------------------------------------------------------------
 -
 -
 -                           Image Info Dialog
 -
 -
 *-------------------------------------------------------------------------------
 */

/**
 * Image information/demographics window.
 */
public class ImageInfoDlg extends JPanel {
	public static final int OK = 0;
	public static final int Cancel = 1;

	/**
	 * Returns ks unchanged on Cancel or in read-only mode; otherwise each repDemographics result
	 * replaces ks, so later replacements build on earlier ones.
	 */
	public static KaryState open(Frame frame, KaryState ks, ResourceBundle resBundle, boolean readOnly) {
		
		// A state with no path counts as writable, so an unsaved karyotype always gets the
		// clickable lock toggle.
		boolean isRODocFile = (ks.getPath() != null) && !Files.isWritable(ks.getPath());
		
		JDialog dlg = new JDialog(frame, 
				resBundle.getString("imageInfo"),
				true);		
		dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		ImageInfoDlg infoDlg = new ImageInfoDlg(ks, resBundle, dlg, isRODocFile, readOnly);
		dlg.getContentPane().add(infoDlg);
		dlg.setResizable(false);
		dlg.pack();
		Util.centreDialog(dlg);
		// The dialog is modal, so this call blocks until it is disposed and the flags read next
		// are final. Closing the window leaves mOKFlag false, which counts as Cancel.
		dlg.setVisible(true);
		int rval = infoDlg.getRetVal();
		
		if ((rval == OK) && !readOnly) {
			//change file writable to match checkbox
			if(!isRODocFile && (infoDlg.mLockedFlag != isRODocFile) && (ks.getPath() != null)){
				//set the writable flag for the karyotype file
				ks.getPath().toFile().setWritable(!infoDlg.mLockedFlag, false);
			}
			
			// Comment has changed ?
			Properties demo = ks.getKaryotypeProperties();
			String currentFieldValue = demo.getProperty("comment");
			String newFieldValue = infoDlg.getComment().trim();

			// A missing property and an empty trimmed entry count as equal, so an empty comment is
			// not added where none existed.
			if (((currentFieldValue == null) && (newFieldValue.length() > 0)) ||
					((currentFieldValue != null) && !currentFieldValue.equals(newFieldValue))){
				ks = ks.repDemographics("comment", newFieldValue);
			}

			int index = 0;
			// Keys come from the properties fetched before any replacement. getGridPanel may have
			// added default keys to them while the dialog was built.
			for(String fieldName : demo.stringPropertyNames())
			{				

				if (fieldName == null || fieldName.equals("comment")){
					continue;
				}

				// A missing value reads as "", so clearing a field for an absent property records
				// no change.
				currentFieldValue = demo.getProperty(fieldName, "");

				JComponent component = infoDlg.mFields.get(fieldName);
				if (component != null) {
					if (component instanceof JTextField) {
						newFieldValue = ((JTextField) component).getText().trim();
					} else if (component instanceof JComboBox) {
						// The combo box is editable, so the selected item is either a list entry
						// or the text the user typed.
						Object o = ((JComboBox<?>) component).getSelectedItem();
						if (o != null && o instanceof String) {
							newFieldValue = ((String) o).trim();
						}
					}
				}
				assert(newFieldValue != null);

				if (((currentFieldValue == null) && (newFieldValue.length() > 0)) ||
						((currentFieldValue != null) && !currentFieldValue.equals(newFieldValue))) {
					ks = ks.repDemographics(fieldName, newFieldValue);
				}
				index++;
			}	
		}

		// The buttons' listener clears mDialog, so this dispose is reached only when the dialog
		// was closed some other way.
		JDialog theDlg = infoDlg.mDialog;
		if (theDlg != null) {
			theDlg.dispose();
		}
		return ks;
	}

	/**
	 * Lays the panel out on a grid: row 0 holds the property fields, row 1 the comment area, row 2
	 * the lock control and its hint, and row 3 Cancel on the left and OK on the right.
	 */
	private ImageInfoDlg(KaryState ks, final ResourceBundle resBundle, 
			final JDialog dlg, final boolean isRODocFile, boolean readOnly) {
		Font font = new Font("Dialog",
				Font.PLAIN,
				11);

		Properties demo = ks.getKaryotypeProperties();

		mOKFlag = false;
		mDialog = dlg;
		GridBagLayout gl = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		setBorder(BorderFactory.createEmptyBorder(10,10,10,15));
		setLayout(gl);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.anchor = GridBagConstraints.CENTER;
		// Must run in the constructor because it fills mFields, which open reads after the dialog
		// closes.
		JComponent topPanel = getGridPanel(ks, font, resBundle, readOnly);
		gl.setConstraints(topPanel, constraints);
		add(topPanel);

		JPanel commentPanel = new JPanel();
		TitledBorder tborder = BorderFactory.createTitledBorder(resBundle.getString("comment"));
		tborder.setTitleFont(font);
		tborder.setTitleColor(Color.black);
		commentPanel.setBorder(tborder);
		// The area is added before its font, text and size are set at the end of the constructor;
		// all of that still happens before open calls pack.
		commentPanel.add(mCommentField);
		if (readOnly) {
			mCommentField.setEditable(false);
		}

		constraints.gridy = 1;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.BOTH;
		gl.setConstraints(commentPanel, constraints);
		add(commentPanel);


		JButton okBut = new JButton(resBundle.getString("OK"));
		JButton cancelBut = new JButton (resBundle.getString("Cancel"));

		// Only records the choice; closing is left to disposeListener, which is also registered on
		// this button.
		okBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mOKFlag = true;
			}
		});

		// Clears mDialog before disposing so that open does not dispose the same dialog a second
		// time.
		ActionListener disposeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JDialog d = mDialog;
				mDialog = null;
				if (d != null) {
					d.dispose();
				}
			}
		};

		
		
		
		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		gl.setConstraints(cancelBut, constraints);
		add(cancelBut);
		
		constraints.gridx = 2;
		constraints.gridy = 3;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gl.setConstraints(okBut, constraints);
		add(okBut);
				
		okBut.addActionListener(disposeListener);
		cancelBut.addActionListener(disposeListener);

		
		
		// The lock starts closed only for a file that is already unwritable; a writable file
		// always starts unlocked, whatever its history.
		mLockedFlag = isRODocFile;
		
		String labelText = isRODocFile ? resBundle.getString("cannotUnlockFile") 
										: resBundle.getString(mLockedFlag ? "clickToUnlock":"clickToLock");
		final JLabel lockLabel = new JLabel(labelText);
		lockLabel.setFont(font);
		
		
		JComponent lock;
		// Only a writable file gets a toggle. An unwritable file shows a fixed disabled-lock
		// image, so mLockedFlag stays true and open leaves the file alone.
		if(!isRODocFile){
			Icon lockedIcon = createImageIcon("images/lock_closed_big.gif");
			Icon unlockedIcon = createImageIcon("images/lock_open_big.gif");
			// The open-lock icon is shown normally and the closed-lock icon when selected, and
			// setSelected keeps the button in step with mLockedFlag. Each click then flips both
			// the flag and the hint text.
			final JToggleButton lockButton = new JToggleButton(unlockedIcon);
			lockButton.setBorderPainted(false);
			lockButton.setContentAreaFilled(false);
			lockButton.setSelectedIcon(lockedIcon);
			lockButton.setSelected(mLockedFlag);
			lockButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if(!isRODocFile){
						mLockedFlag = !mLockedFlag;
						lockLabel.setText(resBundle.getString(mLockedFlag? "clickToUnlock":"clickToLock"));
					}
				}
			});
			lock = lockButton;
		}else{
			Icon icon = createImageIcon("images/lock_disabled_big.gif");
			JLabel lockButton = new JLabel(icon);
			lock = lockButton;
		}
		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		gl.setConstraints(lock, constraints);
		add(lock);
		
		
		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridheight = 1;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		gl.setConstraints(lockLabel, constraints);
		add(lockLabel);
		
				

		mCommentField.setFont(font);
		mCommentField.setForeground(Color.black);
		String comment = demo.getProperty("comment", "");
		mCommentField.setText(comment);
		mCommentField.setPreferredSize(new Dimension(350, 70));
		mCommentField.setLineWrap(true);
		// Pressing Enter activates OK, which sets the flag and closes the dialog.
		dlg.getRootPane().setDefaultButton(okBut);		
	}
	
	/** Returns an ImageIcon, or throws a RuntimeException if the resource cannot be found. */
	private ImageIcon createImageIcon(String path) {
	    // The path is resolved against the classpath root through the context class loader. A
	    // missing image throws instead of leaving a blank button.
	    URL imgURL = Thread.currentThread().getContextClassLoader().getResource(path);
	    if (imgURL != null) {	    	
	        return new ImageIcon(imgURL);
	    } else {
	        throw new RuntimeException("Resource " + path + " not found");
	    }
	}

	/**
	 * Also fills mFields as a side effect, so calling it again replaces the stored components with
	 * new ones.
	 */
	public JComponent getGridPanel(KaryState ks, Font font, ResourceBundle resBundle, boolean readOnly) {
		JPanel panel = new JPanel();

		Properties demo = ks.getKaryotypeProperties();
		GridBagLayout gl = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(gl);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridheight = 1;
		constraints.gridwidth = 1;
		constraints.fill = GridBagConstraints.BOTH;

		// Make sure all defaults exist in the properties list.
		for (String _fieldName: KaryFile.getDefaultKaryProperties().stringPropertyNames()) {
			String label = PrivateProperties.getTranslatedProperty(_fieldName);
			
			// Missing default keys are added to the Properties object returned for ks, with an
			// empty localised value.
			if (!demo.containsKey(_fieldName)) {
				demo.put(_fieldName, new LocalisedAttribute(_fieldName, label, ""));
			}
		}

		int row = 0;
		Dimension fieldSize = new Dimension(200, 18);

		// Rows appear in the iteration order of the returned set, which Properties does not fix.
		// The comment is skipped here because it has its own area.
		for(String key : demo.stringPropertyNames())
		{
			if (key.equals("comment"))
				continue;
			String value = demo.getProperty(key);
			JLabel label = new JLabel(key + ":");
			label.setFont(font);
			label.setForeground(Color.black);
			label.setHorizontalAlignment(SwingConstants.TRAILING);

			// "<key>.values" gives comma-separated choices for a combo box, and "<key>.format"
			// gives a MaskFormatter mask for a text field. The choices are not trimmed: for
			// example, "XX, XY" gives "XX" and " XY".
			String str = PrivateProperties.getProperty(key + ".values");
			String[] values = null;
			if (str != null) {
				values = str.split(",");
			}
			str = PrivateProperties.getProperty(key + ".format");
			
			JComponent component;
			if(values!=null && values.length>0){
				final JComboBox<String> comboBox = new JComboBox<String>();
				comboBox.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						@SuppressWarnings("unchecked")
						JComboBox<String> cb = (JComboBox<String>)e.getSource();
						String s = (String) cb.getSelectedItem();
					}
				});
				// Editable, so a stored value that is not in the list can still be shown and
				// typed.
				comboBox.setEditable(true);
				comboBox.setModel(new DefaultComboBoxModel<String>(values));
				String demoText = value;
				if (demoText != null && demoText.length() > 0) {
					comboBox.setSelectedItem(demoText);
				}
				if (readOnly) {
					comboBox.setEnabled(false);
				}
				component = comboBox;
			}else{
				JTextField textField = null;
				try {
					if (str != null) {
						textField = new JFormattedTextField(new MaskFormatter(str));
					} else {
						textField = new JTextField();
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}				
				String demoText = value;
				if (demoText != null && demoText.length() > 0) {
					textField.setText(demoText);
				}
				if (readOnly) {
					textField.setEditable(false);
				}			
				component = textField;
			}
			// Keyed by property name so that open can find the edited component for each key.
			mFields.put(key, component);	

			component.setFont(font);
			component.setForeground(Color.black);
			component.setPreferredSize(fieldSize);

			// Labels go right-aligned in column 0 and fields left-aligned in column 1; each key
			// takes the next row.
			constraints.gridx = 0;
			constraints.gridy = row;
			constraints.anchor = GridBagConstraints.EAST;

			gl.setConstraints(label, constraints);
			panel.add(label);

			constraints.gridx = 1;
			constraints.anchor = GridBagConstraints.WEST;
			gl.setConstraints(component, constraints);
			panel.add(component);;

			row++;
		}

		return panel;
	}

	private String getComment() {
		return mCommentField.getText();
	}

	private boolean haveCoord(int index) {
		String str = mCoordText[index].getText();
		return str!=null && str.length()>0;
	}

	private float getCoord(int index) throws NumberFormatException {
		String valstr = mCoordText[index].getText();
		NumberFormat nf = NumberFormat.getNumberInstance();
		Number number;

		try {
			number = nf.parse(valstr);
		} catch (ParseException ex) {
			throw new NumberFormatException(valstr);
		}

		if (number == null) {
			throw new NumberFormatException(valstr);
		}

		return number.floatValue();
	}

	/**
	 * Any close other than OK, including the window's close control, reports Cancel.
	 */
	private int getRetVal() {
		return mOKFlag ? OK : Cancel;
	}

	//-------------------------------------------------------------------
	private boolean mOKFlag;
	/**
	 * The dialog hosting this panel, or null once a button has disposed it.
	 */
	private JDialog mDialog;
	/**
	 * Maps each property key to the component that edits it.
	 */
	private HashMap<String,JComponent> mFields = new HashMap<String,JComponent>();
	private JTextArea mCommentField = new JTextArea();
	private JTextField[] mCoordText;
	/**
	 * True when the user wants the file read-only; open compares it with the file's starting
	 * state.
	 */
	private boolean mLockedFlag;
}
