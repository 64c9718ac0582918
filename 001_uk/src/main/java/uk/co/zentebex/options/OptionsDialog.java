package uk.co.zentebex.options;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import uk.co.zentebex.util.Util;

/**
 * Class for Options dialog. Displays options in a dialog with various types of
 * options (Boolean, string, number, choice selection) and these are
 * automatically updated with OK clicked
 */
public class OptionsDialog extends JPanel {

	public static final int OK = 0;

	public static final int Cancel = 1;

	private static final String CLASS_NAME = OptionsDialog.class.getName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME);

	private boolean mOKFlag;

	private JDialog mDialog;

	/**
	 * Open a dialog with the passed options. The options' setOption() methods
	 * are called on return if OK is pressed.
	 * 
	 * @param frame
	 *            Frame owning the dialog
	 * @param title
	 *            Title of this Options dialog
	 * @param options
	 *            Options to be passed to dialog (key must be ID of option (to
	 *            access), and label can come from either label field of option
	 *            or from resource bundle (if Option#getLabel() returns null)
	 * @param resBundle
	 *            Resource bundle with help item names in
	 * @return Flag for OK pressed (OK - (0)) or Cancel (1)
	 */
	public static int open(Frame frame, String title, OptionsList options,
			ResourceBundle resBundle) {

		// Modal, so setVisible(true) below blocks until the dialog is disposed.
		final JDialog dialog = new JDialog(frame, title, true);

		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		final OptionsDialog optionsPanel = new OptionsDialog(options, resBundle, dialog);

		dialog.getContentPane().add(optionsPanel);

		dialog.pack();
		dialog.setResizable(false);
		Util.centreDialog(dialog);
		dialog.requestFocusInWindow();
		dialog.setVisible(true);

		// True only if OK was pressed. Closing the window or pressing Cancel both give Cancel.
		final int rval = optionsPanel.getRetVal();
		if (rval == OK) {
			// setOption() is called only after OK, and on the original options, whose UI items
			// still hold the dialog values.
			options.setOptions();
		}

		dialog.dispose();

		return rval;
	}

	/**
	 * Construct the populated dialog panel with values set in the options list
	 * 
	 * @param optionsList
	 *            List of options to be passed to dialog
	 * @param resBundle
	 *            Resource bundle with help item names in
	 * @param dialog
	 *            Dialog containing this panel
	 */
	private OptionsDialog(final OptionsList optionsList,
			final ResourceBundle resBundle, final JDialog dialog) {

		logger.info("OptionsDialog: Options List is " + optionsList);

		logger.entering(getClass().getName(), "Constructor");

		// Checked only when assertions are enabled. Otherwise a null bundle fails at the first
		// getString call.
		assert resBundle != null : "Resource Bundle cannot be null";

		mOKFlag = false;
		mDialog = dialog;

		final JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		final JPanel topPanel = new JPanel();
		final JPanel bottomPanel = new JPanel();

		panel.add(topPanel, BorderLayout.CENTER);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		bottomPanel.setLayout(new BorderLayout());
		// The bundle must hold "OK" and "Cancel" keys, or getString throws
		// MissingResourceException.
		final JButton okBut = new JButton(resBundle.getString("OK"));
		final JButton cancelBut = new JButton(resBundle.getString("Cancel"));
		// Both listeners run during the same button event, so the flag is set before setVisible
		// returns in open().
		okBut.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mOKFlag = true;
			}
		});
		final ActionListener disposeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mDialog.dispose();
			}
		};
		okBut.addActionListener(disposeListener);
		cancelBut.addActionListener(disposeListener);

		// Pressing Enter in the dialog activates OK.
		dialog.getRootPane().setDefaultButton(okBut);

		bottomPanel.add(cancelBut, BorderLayout.WEST);
		bottomPanel.add(okBut, BorderLayout.EAST);
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));

		final GridBagLayout gridLayout = new GridBagLayout();
		final GridBagConstraints constraints = new GridBagConstraints();
		topPanel.setLayout(gridLayout);

		// Run through keySet - options are laid out one per row in the
		// insertion order of the options list
		int optionIndex = 0;
		// The LinkedHashMap key order gives the row order: the n-th key inserted is row n.
		for (final String key : optionsList.keySet()) {
			final Option option = optionsList.getOption(key);
			String label = option.getLabel();
			// The label comes first from the option itself, then from the bundle under the key if
			// labels are translated, and last from the key itself.
			if (label == null) {
				if (optionsList.translateLabels()) {
					// Attempt conversion to bundle language
					try {
						label = resBundle.getString(key);
					} catch (MissingResourceException ex) {
						label = key;
					}
				} else {
					label = key;
				}
			}

			final JLabel keyLb = new JLabel(label);
			keyLb.setHorizontalAlignment(SwingConstants.TRAILING);
			constraints.gridx = 0;
			constraints.gridy = optionIndex;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(1, 2, 1, 2);
			gridLayout.setConstraints(keyLb, constraints);
			topPanel.add(keyLb);

			constraints.gridx = 1;

			// An option of any other subclass gets a label but no control, and getDialogValues
			// skips it.
			if (option instanceof BooleanOption) {
				final JCheckBox check = new JCheckBox();
				check.setSelected(((BooleanOption) option).getValue());
				check.setEnabled(option.isEnabled());
				gridLayout.setConstraints(check, constraints);
				topPanel.add(check);
				option.setUIItem(check);
			} else if (option instanceof StringOption) {
				final StringOption stropt = (StringOption) option;
				final JTextField edit = new JTextField(stropt.getValue(),
						((StringOption) option).getNumDisplayChars());
				edit.setEnabled(option.isEnabled());
				gridLayout.setConstraints(edit, constraints);
				topPanel.add(edit);
				option.setUIItem(edit);
			} else if (option instanceof IntOption) {
				final JTextField edit = new JTextField(10);
				edit.setText(option.getStringValue());
				edit.setEnabled(option.isEnabled());
				gridLayout.setConstraints(edit, constraints);
				topPanel.add(edit);
				option.setUIItem(edit);
			} else if (option instanceof ListOption) {
				final ListOption loption = (ListOption) option;
				final OptionSet optionset = loption.getOptionSet();
				final ArrayList<String> optVec = new ArrayList<String>();

				// Construct list of options (translated if needed) and add as
				// options in combo-box
				for (int i = 0; i < optionset.size(); i++) {
					String optStr = optionset.get(i);

					if (optionset.dontTranslate() == false) {
						// Attempt conversion to bundle language
						try {
							optStr = resBundle.getString(optStr);
						} catch (MissingResourceException e) {
						}
					}
					optVec.add(optStr);
				}

				final JComboBox cb = new JComboBox(optVec.toArray());

				// Set currently selected item
				for (int i = 0; i < optionset.size(); i++) {
					final String sel = loption.getSelOption();
					if (sel != null && sel.equalsIgnoreCase(optionset.get(i))) {
						cb.setSelectedIndex(i);
						break;
					}
				}

				// The listener is added after the initial selection, so setSelectedIndex above
				// does not call optionChanged().
				cb.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						loption.optionChanged();
					}
				});

				// The UI item is set before optionChanged() below, so an override can reach this
				// combo box.
				option.setUIItem(cb);

				cb.setEnabled(option.isEnabled());

				if (option.getTooltip() != null) {
					String ttStr = option.getTooltip();
					try {
						// The tooltip is used as a bundle key, falling back to the raw text when
						// the key is missing.
						ttStr = resBundle.getString(ttStr);
					} catch (MissingResourceException e) {
					}
					cb.setToolTipText(ttStr);
				}
				gridLayout.setConstraints(cb, constraints);
				topPanel.add(cb);
				// Called once after setup, so an override sees the initial selection.
				loption.optionChanged();
			}
			optionIndex++;
		}

		add(panel);
	}

	/**
	 * Builds new options from values chosen in dialog. This takes the passed
	 * set of options (most importantly option type and ID for each option in
	 * the list) and creates copies updated from the dialog box (boolean
	 * options, strings, numbers or choices).
	 * 
	 * @param optionsList
	 *            Options whose UI items hold the values chosen in the dialog
	 * @return New options list with the values from the dialog
	 */
	public static OptionsList getDialogValues(OptionsList optionsList) {
		logger.fine("Options List is " + optionsList);

		final OptionsList newOptions = new OptionsList();

		int optionIndex = 0;
		for (final String key : optionsList.keySet()) {
			final Option option = optionsList.getOption(key);
			// Only valid after the dialog has built controls for these options. A null UI item
			// throws NullPointerException here.
			if (option instanceof BooleanOption) {
				final JCheckBox check = (JCheckBox) option.getUIItem();
				final Option newOption = new BooleanOption(option,
						check.isSelected());
				// The new list is keyed by option ID, not by the original map key, so keys differ
				// when the two differ.
				newOptions.addOption(option.getID(), newOption);
			} else if (option instanceof StringOption) {
				final JTextField edit = (JTextField) option.getUIItem();
				final Option newOption = new StringOption(option, edit.getText());
				newOptions.addOption(option.getID(), newOption);
			} else if (option instanceof IntOption) {
				final JTextField edit = (JTextField) option.getUIItem();
				// A field that is not a whole int, for example "", "1.5" or " 5", keeps the option's
				// value.
				int intValue;
				try {
					intValue = Integer.parseInt(edit.getText());
				} catch (NumberFormatException e) {
					intValue = ((IntOption) option).getValue();
				}
				final Option newOption = new IntOption(option, intValue);
				newOptions.addOption(option.getID(), newOption);
			} else if (option instanceof ListOption) {
				final JComboBox cb = (JComboBox) option.getUIItem();
				// The combo box rows follow the OptionSet order, so the index gives the untranslated
				// OptionSet string.
				final int selIndex = cb.getSelectedIndex();
				final String selItem = selIndex >= 0
						? ((ListOption) option).getOptionSet().get(selIndex) : null;
				final Option newOption = new ListOption(option, selItem);
				newOptions.addOption(option.getID(), newOption);
			}
		}

		logger.fine("New options is " + newOptions);

		return newOptions;
	}

	/**
	 * Get resulting return value of dialog - the value is OK if OK pressed,
	 * Cancel otherwise
	 * 
	 * @return OK or Cancel
	 */
	private int getRetVal() {
		return mOKFlag ? OK : Cancel;
	}
}
