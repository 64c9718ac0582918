/*
 * Lists the selected case folder in a read-only scrolling text area beside a file chooser: its
 * case properties as "key: value" lines, a blank line, then the file name of each of its elements.
 * Registering with the chooser for selected-file changes makes each new selection re-run
 * updatePreview. A null selection, or a file for which CaseFolder.getCaseFolder gives null, leaves
 * the area empty.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.BevelBorder;

/**
 * The case chooser's preview: the case information and the karyotype files of the selected case
 * folder, or nothing when the selection is not a case.
 */
public class CasePreview extends JPanel implements PropertyChangeListener {

    private final JFileChooser fileChooser;
    private final JTextArea textArea = new JTextArea();

    public CasePreview(JFileChooser fileChooser) {
        super(new BorderLayout());
        this.fileChooser = fileChooser;
        setBorder(new BevelBorder(BevelBorder.LOWERED));
        textArea.setEditable(false);
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        fileChooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
    }

    public void updatePreview() {
        File file = fileChooser.getSelectedFile();
        CaseFolder caseFolder = file == null ? null : CaseFolder.getCaseFolder(file.toPath());
        StringBuilder sb = new StringBuilder();
        if (caseFolder != null) {
            Properties props = caseFolder.getCaseProperties();
            // stringPropertyNames returns a set, so the order of these lines is not fixed.
            for (String key : props.stringPropertyNames()) {
                sb.append(key).append(": ").append(props.getProperty(key)).append('\n');
            }
            sb.append('\n');
            for (int i = 0; i < caseFolder.getSize(); i++) {
                sb.append(caseFolder.getElementAt(i).getPath().getFileName()).append('\n');
            }
        }
        textArea.setText(sb.toString());
        // Moves the caret back to the start, so the area shows the first line rather than wherever
        // setText left the caret.
        textArea.setCaretPosition(0);
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        updatePreview();
    }
}
