/*
 * Shows a document-modal dialog that edits a java.util.Properties map through a
 * PropertyEditorPanel, with a second Properties map passed to the panel as metadata such as tag
 * lists. A copy of the map taken at construction backs Revert, which restores the map in place and
 * refreshes the panel, and Cancel, which restores it and closes. Save only closes. Button labels
 * come from an optional resource bundle and fall back to the key itself. main builds a sample map
 * with a tag list for one key, then prints the map and the modified flag.
 */
package dortatia.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class PropertyEditorDialog extends JDialog {	private static final long serialVersionUID = -7466272054382930741L;
	private final JPanel contentPanel = new JPanel();
	private PropertyEditorPanel propertyEditorPanel;
	private Properties originalProperties;
	private ResourceBundle resBundle;
    
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					ResourceBundle resBundle = null;

					Properties props = new Properties();
					props.put("Fruit", "Apple");
					props.put("Car", "Volvo");
					props.put("Legs", "Four");

					Properties metaProps = new Properties();
					metaProps.setProperty("Fruit.tags", "Apple,Pear,Orange,Grape,Plum,Tangerine,Banana");

					PropertyEditorDialog dialog = new PropertyEditorDialog(null, "Synthetic Properties", props, metaProps, resBundle);
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					
					dialog.setVisible(true);
					props.list(System.out);
					System.out.printf("Modified = %s \n", dialog.isPropertiesModified());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * With a null bundle or an unknown key, the key is the label, so the buttons read "Revert",
	 * "Save" and "Cancel".
	 */
	String getString(String key) {
		if (resBundle != null && resBundle.containsKey(key)) {
			return resBundle.getString(key);
		}
		return key;
	}

	/**
	 * Create the dialog.
	 */
	public PropertyEditorDialog(JFrame parentFrame, String title, Properties props, Properties metaProps, ResourceBundle resBundle) {
		super(parentFrame, title, Dialog.ModalityType.DOCUMENT_MODAL);
		// The clone holds the state at opening, which Revert and Cancel copy back; the caller's
		// own map object is what they change.
		this.originalProperties = (Properties)props.clone();
		this.resBundle = resBundle;
		
		setBounds(100, 100, 450, 300);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 0));
		{
			JTextArea textPane = new JTextArea();
			textPane.setText("Case Wibble. Add properties");
			contentPanel.add(textPane, BorderLayout.NORTH);
		}
		{
			propertyEditorPanel = new PropertyEditorPanel(props, metaProps, resBundle);
			contentPanel.add(propertyEditorPanel, BorderLayout.CENTER);
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton button = new JButton();
				buttonPane.add(button);
				// Restores by clear and putAll rather than replacing the object, so the caller's
				// reference stays current, then redisplays it in the panel.
				button.setAction(new AbstractAction(getString("Revert")) {
					
					@Override
					public void actionPerformed(ActionEvent e) {
						props.clear();
						props.putAll(originalProperties);
						propertyEditorPanel.updateProperties(props);
					}
				});
			}
			{
				JButton button = new JButton();
				buttonPane.add(button);
				// Save is the default button, so Enter closes the dialog and keeps the current
				// values.
				getRootPane().setDefaultButton(button);
				button.setAction(new AbstractAction(getString("Save")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						PropertyEditorDialog.this.dispose();
					}
				});
			}
			{
				JButton button = new JButton();
				button.setAction(new AbstractAction(getString("Cancel")) {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The panel is not refreshed here because the dialog closes right after.
						props.clear();
						props.putAll(originalProperties);
						PropertyEditorDialog.this.dispose();
					}
				});
				buttonPane.add(button);
			}
		}
	}
	
	/**
	 * Delegates to the panel.
	 */
	public boolean isPropertiesModified() { return propertyEditorPanel.isPropertiesModified(); }
	
}
