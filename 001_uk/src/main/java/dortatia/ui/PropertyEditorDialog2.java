/*
 * Builds a modal dialog that wraps a PropertyEditorPanel2 around a caller's Properties object and
 * adds Delete, Revert, Save and Cancel buttons below it. The constructor snapshots the incoming
 * properties first, so Revert and Cancel can refill that same object from the copy and push it
 * back into the panel. Save closes the dialog and passes the object to the panel's getProperties.
 * A test main opens the dialog on sample data and prints the result after it closes.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog to edit properties.
 * @see PropertyEditorPanel2
 */
public class PropertyEditorDialog2 extends JDialog {

	private static final long serialVersionUID = -7466272054382930741L;
	/**
	 * Snapshot of the properties as they were when the dialog was built; Revert and Cancel restore
	 * from it.
	 */
	private Properties originalProperties;
	private ResourceBundle resBundle;
	private PropertyEditorPanel2 propertyEditorPanel;

	/**
	 * Launch the test application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					ResourceBundle resBundle = null;
					Properties props = PropertyEditorPanel2.createTestProperties();
					Properties metaProps = PropertyEditorPanel2.createTestMetaProperties();
					PropertyEditorDialog2 dialog = new PropertyEditorDialog2(null, "Synthetic Properties", props, metaProps, resBundle, true, true);
				    dialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				    dialog.pack();
				    dialog.setVisible(true);
				    // Runs only once the dialog has closed, since setVisible on a modal dialog
				    // blocks until then.
				    props = dialog.propertyEditorPanel.getProperties(props);
				    props.list(System.out);
					System.out.printf("Modified = %s \n", dialog.isPropertiesModified());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Returns the bundle's text for key, or the key itself when there is no bundle or it lacks the
	 * key; with a null bundle the button simply reads Save.
	 */
	String getString(String key) {
		if ((resBundle != null) && resBundle.containsKey(key))
			return resBundle.getString(key);

		return key;
	}

	/**
	 * Create the dialog.
	 */
	public PropertyEditorDialog2 (JFrame parentFrame, String title, Properties props, Properties metaProps, ResourceBundle resBundle) {
		this(parentFrame, title, props, metaProps, resBundle, false, false);
	}
	/**
	 * Create the dialog.
	 */
	public PropertyEditorDialog2 (JFrame parentFrame, String title, Properties props, Properties metaProps, ResourceBundle resBundle, boolean showFilter) {
		this(parentFrame, title, props, metaProps, resBundle, showFilter, false);
	}
	/**
	 * Create the dialog.
	 */
	public PropertyEditorDialog2 (JFrame parentFrame, String title, Properties props, Properties metaProps, ResourceBundle resBundle, boolean showFilter, boolean showDelete) {
		super(parentFrame, title, Dialog.ModalityType.DOCUMENT_MODAL);
		
		// Cloned before the panel receives props, so later edits to props do not reach the
		// snapshot.
		this.originalProperties = (Properties) props.clone();
		this.resBundle = resBundle;
		getContentPane().setLayout(new BorderLayout());

		propertyEditorPanel = new PropertyEditorPanel2(props, metaProps, showFilter);
		getContentPane().add(propertyEditorPanel, BorderLayout.CENTER);

		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);			
			if (showDelete) {
				JButton button = new JButton(getString("Delete"));
				buttonPane.add(button);
				button.addActionListener((event) -> {
					// Empties the caller's own object, not a copy, then shows the empty set in the
					// panel.
					props.clear();
					propertyEditorPanel.setProperties(props);
				});				
			}
			{
				JButton button = new JButton(getString("Revert"));
				buttonPane.add(button);
				button.addActionListener((event) -> {
					// Clearing first drops keys added during editing, which putAll alone would
					// leave in place.
					props.clear();
					props.putAll(originalProperties);
					propertyEditorPanel.setProperties(props);
				});
			}
			{
				JButton button = new JButton(getString("Save"));
				buttonPane.add(button);
				getRootPane().setDefaultButton(button);
				button.addActionListener((event) -> {
						dispose();
						propertyEditorPanel.getProperties(props);
				});
			}
			{
				JButton button = new JButton(getString("Cancel"));
				buttonPane.add(button);
				button.addActionListener(event -> {
					// Same restore as Revert, so the caller's object ends as it started when the
					// dialog is cancelled.
					props.clear();
					props.putAll(originalProperties);
					propertyEditorPanel.setProperties(props);
					dispose();
				});
			}
		}
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();

	}

	public boolean isPropertiesModified() {
		return propertyEditorPanel.isModified();
	}

}
