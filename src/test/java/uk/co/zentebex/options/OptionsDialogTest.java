/*
 * Checks that getDialogValues keeps an integer option's value when its text field is empty.
 */
package uk.co.zentebex.options;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** The values an options dialog gives back from its fields. */
class OptionsDialogTest {

  @Test
  void anIntegerFieldLeftEmptyKeepsTheOptionsValue() {
    OptionsList options = new OptionsList();
    IntOption option = new IntOption("count", "Count", 5, true);
    // An empty field gives no number, so the option must keep the 5 it was built with.
    option.setUIItem(new JTextField(""));
    options.addOption("count", option);
    assertEquals(5, ((IntOption) OptionsDialog.getDialogValues(options).getOption("count")).getValue());
  }
}
