package uk.co.zentebex.karyotyper.newui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A small find window that shows the colour theme on common components: it finds the next
 * occurrence of the typed text in the listed look and feel keys and selects it.
 */
public class FindFrame extends JFrame {

    private final JTextField findField = new JTextField(20);
    private final JCheckBox matchCase = new JCheckBox("Match case");
    private final JTextArea textArea = new JTextArea(20, 40);

    public FindFrame() {
        super("Find");
        StringBuilder sb = new StringBuilder();
        UIManager.getDefaults().keySet().stream().map(String::valueOf).sorted().forEach(k -> sb.append(k).append('\n'));
        textArea.setText(sb.toString());
        textArea.setCaretPosition(0);

        JButton findButton = new JButton("Find Next");
        findButton.addActionListener(e -> findNext());
        findField.addActionListener(e -> findNext());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Find:"));
        top.add(findField);
        top.add(matchCase);
        top.add(findButton);
        top.add(closeButton);

        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(textArea), BorderLayout.CENTER);
        getRootPane().setDefaultButton(findButton);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Selects the next match after the caret, wrapping to the start; nothing changes when there is
     * none.
     */
    void findNext() {
        String text = textArea.getText();
        String target = findField.getText();
        if (target.isEmpty()) {
            return;
        }
        if (!matchCase.isSelected()) {
            text = text.toLowerCase(Locale.ROOT);
            target = target.toLowerCase(Locale.ROOT);
        }
        int index = text.indexOf(target, textArea.getSelectionEnd());
        if (index < 0) {
            index = text.indexOf(target);
        }
        if (index >= 0) {
            textArea.requestFocusInWindow();
            textArea.select(index, index + target.length());
        }
    }
}
