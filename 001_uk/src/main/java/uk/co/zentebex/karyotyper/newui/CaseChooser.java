package uk.co.zentebex.karyotyper.newui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * A quick case chooser which allows cases to be selected from a list
 * or New cases created.
 */
public final class CaseChooser extends JDialog {

    /**
     * Represents the model of cases displayed in the dialog.  This model allows filtering by
     * the contents of the search/New JTextField
     */
    private static class SelectionModel extends AbstractListModel<String> {


        /**
         * This is the caller's own list, sorted in place. When no filter is set, displayList is
         * the same object.
         */
        private List<String> list;
        private String qualifier;
        private List<String> displayList;

        SelectionModel(List<String> list) {
            this.list = list;
            // Sorting changes the caller's list, and a list that cannot be changed throws here.
            Collections.sort(this.list, String.CASE_INSENSITIVE_ORDER);


            // List that's actually displayed can be a subset of the main list.  It
            // defaults to being the whole thing
            displayList = list;

            // Initially selected items is everything
            qualifier = "";

        }


        void setQualifier(String qualifier) {
            this.qualifier = qualifier;
            // The change event covers the rows that existed before the rebuild, since the new list
            // may be shorter or longer.
            int oldLength = displayList.size();
            buildDisplayList();
            fireContentsChanged(this, 0, oldLength);
        }


        private void buildDisplayList() {
            // Only a blank qualifier is trimmed. A non-blank one is matched as typed, so " ab"
            // needs the leading space.
            if (qualifier.trim().length() == 0) {
                displayList = list;
                return;
            }

            // Build new list
            displayList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                // This is a case-insensitive substring test: "AB" matches "xabY".
                if (list.get(i).toString().toLowerCase().indexOf(qualifier.toLowerCase()) >= 0)
                    displayList.add(list.get(i));
            }
        }


        public int getSize() {
            return displayList.size();
        }


        public String getElementAt(int index) {

            return displayList.get(index);
        }


        /**
         * This checks the full list, not the filtered one, and the match is exact and
         * case-sensitive.
         */
        public boolean hasCase(String caseName) {
            return list.contains(caseName);
        }
    }




    /**
     * The selected item if the dialog is OK, null if Cancelled.
     */
    private String selected;


    /**
     * Whether this dialog is operating in New or Open mode.
     */
    private CaseChooser.Mode dialogMode;


    public enum Mode {
        OPEN, NEW
    }

    /**
     * Creates a dialog to choose a case, initialising the list of possible
     * cases from the given list.  An empty list means no pre-defined cases, which
     * makes this dialog useful just for entering a new one.
     *
     * @param owner The parent component
     * @param list List of pre-defined cases strings to add
     * @param strings A resource properties file of String messages.
     *
     */
    public CaseChooser(Frame owner, List<String> list, final ResourceBundle strings) {
        this(owner, list, strings, Mode.OPEN);
    }


    /**
     * Creates a dialog to choose a case, initialising the list of possible
     * cases from the given list.  An empty list means no pre-defined cases, which
     * makes this dialog useful just for entering a new one.
     *
     * @param owner The parent component
     * @param list List of pre-defined cases strings to add
     * @param strings A resource properties file of String messages.
     * @param mode Indicates whether cases are to be selected or created.
     *
     */
    public CaseChooser(Frame owner, List<String> list, final ResourceBundle strings, Mode mode)
            throws HeadlessException {
        // The dialog is modal, so the constructor blocks in setVisible until dispose, and
        // getSelected is ready once construction returns.
        super(owner, true);

        dialogMode = mode;
        setTitle(strings.getString("title.chooseCaseFolder"));

        JPanel content = new JPanel(new BorderLayout(4, 4));
        content.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        getContentPane().setLayout(new BorderLayout(4, 4));
        getContentPane().add(content);

        // Whole middle panel
        JPanel centre = new JPanel();
        // BorderLayout keeps one component per region, so the scroll pane added to "Center" below
        // takes this slot.
        content.add("Center", centre);
        centre.setLayout(new FlowLayout());

        // Data list of all possible cases to select
        final SelectionModel selectionModel = new SelectionModel(list);
        final JList<String> dataList = new JList<>(selectionModel);

        dataList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        dataList.setVisibleRowCount(4);
        JScrollPane scrollPane = new JScrollPane(dataList);
        content.add("Center", scrollPane);

        // All possible cases selectable from list only if Open mode being used
        dataList.setEnabled(dialogMode == Mode.OPEN);

        // Input search text field
        JPanel north = new JPanel(new BorderLayout(4, 4));
        content.add("North", north);

        final JTextField qualifier;
        String buttonText = dialogMode == Mode.OPEN ? strings.getString("Search") : strings.getString("New");
        north.add("West", new JLabel(buttonText));
        qualifier = new JTextField();
        north.add("Center", qualifier);

        // Attach the text field to the selection list
        qualifier.addKeyListener(new KeyAdapter() {
            public void keyReleased(final KeyEvent e) {
                selectionModel.setQualifier(qualifier.getText());
                dataList.clearSelection();
            }
        });

        // A text field with its own action listener takes Enter itself, so the default button does
        // not fire from here. In OPEN mode only an existing name is accepted, and in NEW mode only
        // a non-blank name not already in the list; any other text beeps.
        qualifier.addActionListener(e -> {
            if (selectionModel.hasCase(qualifier.getText()) == (dialogMode == Mode.OPEN)
                    && !qualifier.getText().isBlank()) {
                selected = qualifier.getText();
                dispose();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        });


        JPanel south = new JPanel();
        south.setLayout(new FlowLayout(FlowLayout.RIGHT));
        content.add("South", south);

        final JButton cancel = new JButton(strings.getString("Cancel"));
        final JButton ok = new JButton(dialogMode == Mode.OPEN ? strings.getString("Open") : strings.getString("New"));
        south.add(cancel);
        south.add(ok);

        cancel.addActionListener(e-> {
            selected = null;
            dispose();
        });
        // In OPEN mode the result is null when no row is selected. In NEW mode it is the raw text,
        // which may be empty or match an existing case.
        ok.addActionListener(e-> {
            if (dialogMode == Mode.OPEN) {
                selected = dataList.getSelectedValue();
            }
            else
                selected = qualifier.getText();

            dispose();
        });


        // Let the OK button be pressed with the Enter key
        getRootPane().setDefaultButton(ok);


        // pack comes first so the dialog has its final size before the centring below.
        pack();

        // This centres the dialog on the owner. For example, an owner at x=100, 800 wide, and a
        // dialog 300 wide give x = 100 + 400 - 150 = 350.
        if (owner != null)

            setLocation(owner.getLocation().x + owner.getWidth() / 2 - this.getWidth() / 2,
                    owner.getLocation().y + owner.getHeight() / 2 - this.getHeight() / 2);
        else
            setLocationRelativeTo(null);


        setVisible(true);


    }



    /*
      Return the selected case
     */
    public String getSelected() {
        // Null after Cancel, and also after the window is closed, because nothing else assigns it.
        return selected;
    }


}
