/*
 * Builds a small set of named two-colour themes and pushes one into Swing's UIManager defaults so
 * that components created afterwards pick up its colours. Each theme derives its selection colours
 * by swapping foreground and background, and a static registry maps theme names to the built-in
 * constants. applyColorTheme writes a fixed list of keys directly. applyColorTheme1 instead
 * rewrites existing colour defaults through a ColorReplacer, with a name-based skip list. The
 * listing methods print the current look-and-feel colour keys as Java source lines, and main runs
 * them together with a sample frame and file chooser as a visual check.
 */
package uk.co.zentebex.karyotyper.newui;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

/**
 * Helper class for styling Swing UIs.
 */
public class ColorTheme {

    private static final String CLASS_NAME = KaryotypeEditor.class.getName();
    /**
     * Shared logger whose name comes from the KaryotypeEditor class rather than this one, so its
     * records follow that logger's configuration.
     */
    static final Logger logger = Logger.getLogger(CLASS_NAME);

    final String name;
    final Color foreground;
    final Color background;
    /**
     * Set by the constructor to the background and foreground respectively, so selected items are
     * drawn with the two theme colours swapped.
     */
    final Color selectedForeground;
    final Color selectedBackground;
    /**
     * Grey for every theme, because the constructor ignores the theme colours for disabled text.
     */
    final Color disabledForeground;

    /**
     * Registry of the built-in themes keyed by their name field, filled by the static block below;
     * looking up an unknown name returns null, and since it is a public mutable HashMap callers
     * can add or replace entries.
     */
    public static final Map<String, ColorTheme> themes = new HashMap<>();

    /**
     * Demo entry point: prints the look-and-feel colour keys, installs the teal-and-cream theme,
     * then builds windows on the event dispatch thread. The theme is applied before invokeLater so
     * that the frame and chooser created there read the updated defaults.
     */
    public static void main(String[] args) {
        listSwingColorsByName();
        applyColorTheme(TEAL_AND_CREAM);

        SwingUtilities.invokeLater(() -> {
            FindFrame ff = new FindFrame();
            ff.setVisible(true);

            JFileChooser chooser = new JFileChooser();
            // Sample filter that accepts only names containing a lowercase a; it is asked about
            // directories too, so folders without an a in their name are also left out of the
            // listing.
            chooser.setFileFilter(new FileFilter() {
                @Override
                public boolean accept(File f) {
                    return f.getName().contains("a");
                }

                @Override
                public String getDescription() {
                    return "wibble files";
                }
            });
            // Shown with a null parent, so the modal dialog is not tied to any frame and this
            // runnable blocks until it is closed.
            chooser.showOpenDialog(null);
        });
    }

    static void listLookAndFeels() {
        // Prints each installed look-and-feel name, quoted and tab-indented, one per line.
        UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();
        for (UIManager.LookAndFeelInfo laf : lafs) {
            System.out.printf("\t\"%s\"%n", laf.getName());
        }
    }

    /**
     * Takes only two colours and derives the rest: selection swaps them and disabled text is grey.
     * For example, BLACK_AND_WHITE shows selected items as white text on black.
     */
    ColorTheme(String name, Color foreground, Color background) {
        this.name = name;
        this.foreground = foreground;
        this.background = background;
        selectedForeground = background;
        selectedBackground = foreground;
        disabledForeground = Color.GRAY;
    }

    /**
     * The second colour argument is the background, so TEAL_AND_CREAM draws cream text on a mid
     * blue, and its selected items get blue text on cream.
     */
    static final ColorTheme BLACK_AND_WHITE = new ColorTheme("BlackAndWhite", Color.BLACK, Color.WHITE);
    static final ColorTheme TEAL_AND_CREAM = new ColorTheme("TealAndCream", new Color(0xff, 0xff, 0xee),
            new Color(0x44, 0x77, 0xaa));
    static final ColorTheme BLUE_BLACK = new ColorTheme("BlueBlack", Color.BLACK, Color.BLUE);
    static final ColorTheme RASPBERRY_RIPPLE = new ColorTheme("RaspberryRipple", new Color(0xfe, 0xf5, 0xfe),
            new Color(0x68, 0x00, 0x66));
    static final ColorTheme MUSTARD = new ColorTheme("Mustard", new Color(0xfd, 0xfc, 0xf2), new Color(0xd6, 0xb3, 0x13));

    static {
        // Must stay after the constant declarations because static initialisers run in textual
        // order; each entry is keyed by the theme's own name, so two themes with the same name
        // would leave only the later one.
        themes.put(BLACK_AND_WHITE.name, BLACK_AND_WHITE);
        themes.put(TEAL_AND_CREAM.name, TEAL_AND_CREAM);
        themes.put(BLUE_BLACK.name, BLUE_BLACK);
        themes.put(RASPBERRY_RIPPLE.name, RASPBERRY_RIPPLE);
        themes.put(MUSTARD.name, MUSTARD);
    }

    /**
     * Maps each channel c to 255 - c, e.g. (0x44,0x77,0xaa) becomes (0xbb,0x88,0x55); the
     * three-argument constructor makes the result opaque, so any alpha in the input is dropped.
     */
    static ColorReplacer invertColor = (Color c) -> new Color(255 - c.getRed(), 255 - c.getGreen(), 255 - c.getBlue());

    /**
     * Rewrites the existing defaults in place: every colour entry not on replaceColors' skip list
     * goes through ThemeColorReplacer. The tooltip keys are put afterwards, so they end up with
     * the theme colours swapped (background colour for text, foreground colour for fill),
     * overriding whatever the replacer produced for them.
     */
    public static void applyColorTheme1(ColorTheme theme) {
        replaceColors(UIManager.getDefaults(), new ThemeColorReplacer(theme));
        UIManager.put("ToolTip.foreground", theme.background);
        UIManager.put("ToolTip.background", theme.foreground);
    }

    /**
     * Writes a fixed set of UIManager keys so most components draw with the theme's colours. Each
     * value is either theme-derived or a fixed ARGB constant, where the true flag in new
     * Color(int, true) takes the top byte as alpha. Components read these values when their UI
     * delegate is installed, so this must be called before creating the components it should
     * affect.
     */
    public static void applyColorTheme(ColorTheme theme) {
        boolean useTheme = true;
        if (useTheme) {
            // For TEAL_AND_CREAM the squared channel sums are 47685 for the blue background and
            // 186694 for the cream foreground, so the blue is picked and then darkened for combo
            // box text.
            Color darkerColor = darkestColor(theme.background, theme.foreground).darker();
            UIManager.put("ToolBar.background", theme.background);
            UIManager.put("ToolBar.borderHandleColor", new Color(-7566196, true));
            UIManager.put("ToolBar.darkShadow", theme.foreground);
            UIManager.put("ToolBar.dockingBackground", theme.background);
            UIManager.put("ToolBar.dockingForeground", new Color(-10724256, true));
            UIManager.put("ToolBar.floatingBackground", theme.background);
            UIManager.put("ToolBar.floatingForeground", new Color(-12566464, true));
            UIManager.put("ToolBar.foreground", new Color(-8355712, true));
            UIManager.put("ToolBar.highlight", theme.background);
            UIManager.put("ToolBar.light", new Color(-10724256, true));
            UIManager.put("ToolBar.shadow", new Color(-7434610, true));

            // The checkbox tick uses selectedForeground, which the constructor set to the theme
            // background.
            UIManager.put("CheckBox.background", theme.background);
            UIManager.put("CheckBox.disabledText", theme.disabledForeground);
            UIManager.put("CheckBox.foreground", theme.foreground);
            UIManager.put("CheckBox.select", theme.selectedForeground);

            UIManager.put("ColorChooser.background", theme.background);
            UIManager.put("ColorChooser.foreground", theme.foreground);
            UIManager.put("ColorChooser.swatchesDefaultRecentColor", theme.background);

            // Unlike the other groups, the combo box field is filled with the theme foreground,
            // and its text uses darkerColor.
            UIManager.put("ComboBox.background", theme.foreground);
            UIManager.put("ComboBox.foreground", darkerColor);
            UIManager.put("ComboBox.buttonBackground", theme.background);
            UIManager.put("ComboBox.buttonDarkShadow", theme.foreground);
            UIManager.put("ComboBox.buttonHighlight", theme.background);
            UIManager.put("ComboBox.buttonShadow", theme.background.darker());
            UIManager.put("ComboBox.disabledBackground", theme.background);
            UIManager.put("ComboBox.disabledForeground", theme.disabledForeground);

            UIManager.put("Desktop.background", new Color(-12490326, true));
            UIManager.put("DesktopIcon.borderColor", new Color(-1744830464, true));
            UIManager.put("DesktopIcon.borderRimColor", new Color(-1061109568, true));
            UIManager.put("DesktopIcon.labelBackground", new Color(1677721600, true));

            UIManager.put("EditorPane.background", theme.background);
            UIManager.put("EditorPane.caretForeground", theme.foreground);
            UIManager.put("EditorPane.foreground", theme.foreground);
            UIManager.put("EditorPane.inactiveBackground", theme.background);
            UIManager.put("EditorPane.inactiveForeground", new Color(-8355712, true));
            // Selection keys here and in the following groups use the swapped selection colours
            // from the constructor, so highlighted text shows the theme inverted.
            UIManager.put("EditorPane.selectionBackground", theme.selectedBackground);
            UIManager.put("EditorPane.selectionForeground", theme.selectedForeground);
            UIManager.put("Focus.color", new Color(-13597701, true));

            UIManager.put("InternalFrame.activeTitleBackground", theme.background);
            UIManager.put("InternalFrame.activeTitleForeground", theme.foreground);
            UIManager.put("InternalFrame.background", theme.background);
            UIManager.put("InternalFrame.borderColor", theme.background);
            UIManager.put("InternalFrame.borderDarkShadow", new Color(-16711936, true));
            UIManager.put("InternalFrame.borderHighlight", new Color(-16776961, true));
            UIManager.put("InternalFrame.borderLight", new Color(-256, true));
            UIManager.put("InternalFrame.borderShadow", new Color(-65536, true));
            UIManager.put("InternalFrame.inactiveTitleBackground", theme.background);
            UIManager.put("InternalFrame.inactiveTitleForeground", new Color(-8355712, true));
            UIManager.put("InternalFrame.optionDialogBackground", theme.background);
            UIManager.put("InternalFrame.paletteBackground", theme.background);

            UIManager.put("Label.background", theme.background);
            UIManager.put("Label.disabledForeground", new Color(-8355712, true));
            UIManager.put("Label.disabledShadow", new Color(-12566464, true));
            UIManager.put("Label.foreground", theme.foreground);

            UIManager.put("List.background", theme.background);
            UIManager.put("List.dropLineColor", new Color(-7434610, true));
            UIManager.put("List.foreground", theme.foreground);
            UIManager.put("List.selectionBackground", theme.selectedBackground);
            UIManager.put("List.selectionForeground", theme.selectedForeground);
            UIManager.put("List.selectionInactiveBackground", theme.background);
            UIManager.put("List.selectionInactiveForeground", theme.foreground);

            UIManager.put("OptionPane.background", theme.background);
            UIManager.put("OptionPane.foreground", theme.foreground);
            UIManager.put("OptionPane.messageForeground", theme.foreground);

            UIManager.put("Panel.background", theme.background);
            UIManager.put("Panel.foreground", theme.foreground);

            UIManager.put("PasswordField.background", theme.background);
            UIManager.put("PasswordField.capsLockIconColor", new Color(1677721600, true));
            UIManager.put("PasswordField.caretForeground", theme.foreground);
            UIManager.put("PasswordField.foreground", theme.foreground);
            UIManager.put("PasswordField.inactiveBackground", theme.background);
            UIManager.put("PasswordField.inactiveForeground", new Color(-8355712, true));
            UIManager.put("PasswordField.selectionBackground", theme.selectedBackground);
            UIManager.put("PasswordField.selectionForeground", theme.selectedForeground);

            UIManager.put("ProgressBar.background", theme.background);
            UIManager.put("ProgressBar.foreground", theme.foreground);
            UIManager.put("ProgressBar.selectionBackground", theme.selectedBackground);
            UIManager.put("ProgressBar.selectionForeground", theme.selectedForeground);

            UIManager.put("RadioButton.background", theme.background);
            UIManager.put("RadioButton.darkShadow", theme.foreground);
            UIManager.put("RadioButton.disabledText", new Color(-8355712, true));
            UIManager.put("RadioButton.foreground", theme.foreground);
            UIManager.put("RadioButton.highlight", theme.background);
            UIManager.put("RadioButton.light", new Color(-10724256, true));
            UIManager.put("RadioButton.select", new Color(-39322, true));
            UIManager.put("RadioButton.shadow", new Color(-7434610, true));

            UIManager.put("ScrollBar.background", theme.background);
            UIManager.put("ScrollBar.foreground", theme.foreground);
            UIManager.put("ScrollBar.thumb", theme.background);
            UIManager.put("ScrollBar.thumbDarkShadow", theme.foreground);
            UIManager.put("ScrollBar.thumbHighlight", theme.background);
            UIManager.put("ScrollBar.thumbShadow", new Color(-7434610, true));
            UIManager.put("ScrollBar.track", new Color(-6645094, true));
            UIManager.put("ScrollBar.trackHighlight", theme.foreground);

            UIManager.put("ScrollPane.background", theme.background);
            UIManager.put("ScrollPane.foreground", theme.foreground);

            UIManager.put("Slider.background", theme.background);
            UIManager.put("Slider.focus", theme.foreground);
            UIManager.put("Slider.foreground", theme.foreground);
            UIManager.put("Slider.highlight", theme.background);
            UIManager.put("Slider.shadow", new Color(-7434610, true));
            UIManager.put("Slider.tickColor", new Color(-8355712, true));

            UIManager.put("Spinner.background", theme.background);
            UIManager.put("Spinner.foreground", theme.foreground);

            UIManager.put("SplitPane.background", theme.background);
            UIManager.put("SplitPane.darkShadow", theme.foreground);
            UIManager.put("SplitPane.highlight", theme.background);
            UIManager.put("SplitPane.shadow", new Color(-7434610, true));

            UIManager.put("SplitPaneDivider.draggingColor", new Color(-12566464, true));

            UIManager.put("TabbedPane.background", theme.background);
            UIManager.put("TabbedPane.darkShadow", theme.foreground);
            UIManager.put("TabbedPane.focus", theme.foreground);
            UIManager.put("TabbedPane.foreground", theme.foreground);
            UIManager.put("TabbedPane.highlight", theme.background);
            UIManager.put("TabbedPane.light", new Color(-10724256, true));
            UIManager.put("TabbedPane.nonSelectedTabTitleNormalColor", theme.foreground);
            UIManager.put("TabbedPane.selectedTabTitleDisabledColor", new Color(-1929379841, true));
            UIManager.put("TabbedPane.selectedTabTitleNormalColor", theme.background);
            UIManager.put("TabbedPane.selectedTabTitlePressedColor", new Color(-986896, true));
            UIManager.put("TabbedPane.selectedTabTitleShadowDisabledColor", new Color(1073741824, true));
            UIManager.put("TabbedPane.selectedTabTitleShadowNormalColor", new Color(1677721600, true));
            UIManager.put("TabbedPane.shadow", new Color(-7434610, true));

            UIManager.put("Table.background", theme.background);
            UIManager.put("Table.dropLineColor", new Color(-7434610, true));
            UIManager.put("Table.dropLineShortColor", theme.foreground);
            UIManager.put("Table.focusCellBackground", theme.foreground);
            UIManager.put("Table.focusCellForeground", new Color(-4471342, true));
            UIManager.put("Table.foreground", theme.foreground);
            UIManager.put("Table.gridColor", theme.background);
            UIManager.put("Table.selectionBackground", theme.selectedBackground);
            UIManager.put("Table.selectionForeground", theme.selectedForeground);
            UIManager.put("Table.selectionInactiveBackground", new Color(-3487030, true));
            UIManager.put("Table.selectionInactiveForeground", theme.foreground);
            UIManager.put("Table.sortIconColor", new Color(-7434610, true));

            UIManager.put("TableHeader.background", theme.background);
            UIManager.put("TableHeader.focusCellBackground", theme.background);
            UIManager.put("TableHeader.foreground", theme.foreground);

            UIManager.put("TextPane.background", theme.background);
            UIManager.put("TextPane.caretForeground", theme.foreground);
            UIManager.put("TextPane.foreground", theme.foreground);
            UIManager.put("TextPane.inactiveBackground", theme.background);
            UIManager.put("TextPane.inactiveForeground", new Color(-8355712, true));
            UIManager.put("TextPane.selectionBackground", theme.selectedBackground);
            UIManager.put("TextPane.selectionForeground", theme.selectedForeground);

            UIManager.put("TitledBorder.titleColor", theme.foreground);

            UIManager.put("ToggleButton.background", theme.background);
            UIManager.put("ToggleButton.darkShadow", theme.foreground);
            UIManager.put("ToggleButton.disabledText", new Color(-8355712, true));
            UIManager.put("ToggleButton.foreground", theme.foreground);
            UIManager.put("ToggleButton.highlight", theme.background);
            UIManager.put("ToggleButton.light", new Color(-10724256, true));
            UIManager.put("ToggleButton.shadow", new Color(-7434610, true));

            // Tooltips here use the normal theme colours, the reverse of the tooltip setting in
            // applyColorTheme1.
            UIManager.put("ToolTip.background", theme.background);
            UIManager.put("ToolTip.foreground", theme.foreground);

            UIManager.put("Tree.background", theme.background);
            UIManager.put("Tree.dropLineColor", new Color(-7434610, true));
            UIManager.put("Tree.foreground", theme.foreground);
            UIManager.put("Tree.hash", theme.background);
            UIManager.put("Tree.line", theme.background);
            UIManager.put("Tree.selectionBackground", theme.selectedBackground);
            // Uses a brighter shade of the selection background, so the selection border differs
            // slightly from the filled selection.
            UIManager.put("Tree.selectionBorderColor", theme.selectedBackground.brighter());
            // Uses the theme background, which the constructor also stores as selectedForeground,
            // so tree selection text matches the other selection foregrounds.
            UIManager.put("Tree.selectionForeground", theme.background);
            UIManager.put("Tree.selectionInactiveBackground", new Color(-3487030, true));
            UIManager.put("Tree.selectionInactiveForeground", theme.foreground);
            UIManager.put("Tree.textBackground", theme.background);
            UIManager.put("Tree.textForeground", theme.foreground);

            UIManager.put("Viewport.background", theme.background);
            UIManager.put("Viewport.foreground", theme.foreground);

            // Lower-case keys are the system colour entries of the defaults table; they are set
            // here alongside the per-component keys above.
            UIManager.put("activeCaption", theme.background);
            UIManager.put("activeCaptionBorder", theme.background);
            UIManager.put("activeCaptionText", theme.foreground);
            UIManager.put("control", theme.background);
            UIManager.put("controlDkShadow", theme.foreground);
            UIManager.put("controlHighlight", new Color(-10724256, true));
            UIManager.put("controlLtHighlight", theme.background);
            UIManager.put("controlShadow", new Color(-7434610, true));
            UIManager.put("controlText", theme.foreground);
            UIManager.put("desktop", new Color(-16711936, true));
            UIManager.put("inactiveCaption", new Color(-8355712, true));
            UIManager.put("inactiveCaptionBorder", new Color(-8355712, true));
            UIManager.put("inactiveCaptionText", new Color(-8355712, true));
            UIManager.put("info", theme.background);
            UIManager.put("infoText", theme.foreground);
            UIManager.put("scrollbar", new Color(-6645094, true));
            UIManager.put("text", theme.background);
            UIManager.put("textHighlight", new Color(-4471342, true));
            UIManager.put("textHighlightText", theme.foreground);
            UIManager.put("textInactiveText", new Color(-9671572, true));
            UIManager.put("textText", theme.foreground);
            UIManager.put("window", theme.background);
            UIManager.put("windowBorder", new Color(-6645094, true));
            UIManager.put("windowText", theme.foreground);

        } else {

            UIManager.put("Button.background", theme.background);
            UIManager.put("Button.foreground", theme.foreground);
            UIManager.put("Button.darkShadow", theme.foreground);
            UIManager.put("Button.disabledText", theme.foreground.brighter());
            UIManager.put("Button.highlight", theme.background);
            UIManager.put("Button.light", theme.background.brighter());
            UIManager.put("Button.select", theme.background.brighter());
            UIManager.put("Button.shadow", theme.background.darker());

            UIManager.put("ComboBox.selectionBackground", theme.selectedBackground);
            UIManager.put("ComboBox.selectionForeground", theme.selectedForeground);

            UIManager.put("MenuItem.selectionForeground", theme.selectedForeground);

            UIManager.put("Separator.foreground", theme.foreground);
            UIManager.put("Separator.highlight", theme.background);
            UIManager.put("Separator.shadow", theme.background.darker());
        }

    }

    /**
     * Compares the sum of squared channels against a fixed threshold: white gives 3 × 255² =
     * 195075 and counts as light, black gives 0 and does not.
     */
    private static boolean isLightColour(Color c) {
        int r = c.getRed();
        int g = c.getGreen();
        int b = c.getBlue();
        return r * r + g * g + b * b > 48387;
    }

    /**
     * Treats the colour with the smaller sum of squared RGB channels as the darker one, ignoring
     * alpha. On a tie c2 is returned, so two equal greys give back the second argument.
     */
    private static Color darkestColor(Color c1, Color c2) {
        int r1 = c1.getRed();
        int g1 = c1.getGreen();
        int b1 = c1.getBlue();
        int r2 = c2.getRed();
        int g2 = c2.getGreen();
        int b2 = c2.getBlue();
        return r1 * r1 + g1 * g1 + b1 * b1 < r2 * r2 + g2 * g2 + b2 * b2 ? c1 : c2;
    }

    /**
     * Maps any colour to one of four theme-based results using its HSB brightness and saturation.
     * Near-white greys become the background and near-black greys the foreground. Other colours
     * take the hue and saturation of the background (bright inputs) or foreground (dark inputs) at
     * full brightness.
     */
    static class ThemeColorReplacer implements ColorReplacer {

        ColorTheme colorTheme;

        public ThemeColorReplacer(ColorTheme colorTheme) {
            this.colorTheme = colorTheme;
        }

        @Override
        public Color replaceColor(Color c) {
            float[] hsv = new float[3];
            // RGBtoHSB fills hsv with hue, saturation and brightness, each in the range 0 to 1.
            Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), hsv);
            float hue = hsv[0];
            float saturation = hsv[1];
            float intensity = hsv[2];

            Color foreground = colorTheme.foreground;
            Color background = colorTheme.background;
            // Passing null makes RGBtoHSB allocate and return a new three-element array.
            float[] foregroundHSV = Color.RGBtoHSB(foreground.getRed(), foreground.getGreen(), foreground.getBlue(), null);
            float[] backgroundHSV = Color.RGBtoHSB(background.getRed(), background.getGreen(), background.getBlue(), null);
            Color result;
            // Pure white has brightness 1 and saturation 0, so it becomes the background. A grey
            // such as (128,128,128) has saturation 0 but brightness about 0.502, so it fails both
            // grey tests and, being at least 0.5, takes the background hue at full brightness.
            if (intensity > 0.9 && saturation < 0.1) {
                result = background;
            } else if (intensity < 0.1 && saturation < 0.1) {
                result = foreground;
            } else if (intensity >= 0.5) {
                result = Color.getHSBColor(backgroundHSV[0], backgroundHSV[1], 1.0f);
            } else if (intensity < 0.5) {
                result = Color.getHSBColor(foregroundHSV[0], foregroundHSV[1], 1.0f);
            } else {
                result = c;
            }
            float[] nhsv = new float[3];
            Color.RGBtoHSB(result.getRed(), result.getGreen(), result.getBlue(), nhsv);
            return result;

        }
    }
    /**
     * Single-method colour mapping used by replaceColors; both invertColor and ThemeColorReplacer
     * implement it.
     */
    interface ColorReplacer {
        Color replaceColor(Color c);
    }

    /**
     * Replaces each String-keyed Color value in uiDefaults with the replacer's result, writing
     * back into the same table while iterating over its entries. Entries with non-String keys or
     * non-Color values are left alone.
     */
    static void replaceColors(UIDefaults uiDefaults, ColorReplacer colorReplacer) {
        Set<Map.Entry<Object, Object>> entries = uiDefaults.entrySet();
        entries.forEach(e -> {
            if (e.getValue() instanceof Color && e.getKey() instanceof String) {
                Color originalColor = (Color) e.getValue();
                String name = (String) e.getKey();
                String lcname = name.toLowerCase();
                // Substring tests on the lower-cased key catch more than the component named:
                // button also matches RadioButton and ToggleButton keys, and menu matches MenuBar
                // and PopupMenu. The trailing dot in table. keeps TableHeader keys in the replaced
                // set.
                if (lcname.contains("menu")
                        || lcname.contains("textfield") || lcname.contains("textarea")
                        || lcname.contains("button")
                        || lcname.contains("combobox")
                        || lcname.contains("editorpane") || lcname.contains("tabbedpane")
                        || lcname.contains("table.")
                        ) {
                    // skip
                } else {
                    Color newColor = colorReplacer.replaceColor(originalColor);
                    uiDefaults.put(e.getKey(), newColor);
                }
            }
        });
    }

    /**
     * Utility method to list Swing Colors organized by color
     */
    public static void listSwingColorsByColor() {
        // Groups look-and-feel colour entries by RGB value and prints each group as Java source: a
        // comment with the colour and entry count, a colour assignment, then one UIManager.put
        // line per key.
        List<String> colorKeys = new ArrayList<>();
        Set<Map.Entry<Object, Object>> entries = UIManager.getLookAndFeelDefaults().entrySet();
        entries.forEach(e -> {
            if (e.getValue() instanceof java.awt.Color) {
                colorKeys.add(e.toString());
            }
        });
        Collections.sort(colorKeys);

        // maps colors to associated keys
        Map<Color, List<String>> uniqueColours = new HashMap<>();
        entries.forEach(e -> {
            if (e.getValue() instanceof java.awt.Color) {
                // Rebuilding from getRGB turns any Color subclass into a plain Color, so the
                // printed toString names java.awt.Color. The key cast assumes every colour entry
                // has a String key.
                Color color = new Color(((Color) e.getValue()).getRGB());
                String name = (String) e.getKey();
                // The first key seen for a colour creates its list, and later keys with the same
                // RGB value are appended to it.
                if (!uniqueColours.containsKey(color)) {
                    uniqueColours.put(color, new ArrayList<>());
                }
                uniqueColours.get(color).add(name);
            }
        });
        List<Color> sortedCols = new ArrayList<>(uniqueColours.keySet());
        // The second sort decides the final order; because Collections.sort is stable, colours
        // that ColorComparator ranks equal keep the getRGB order from this first sort.
        Collections.sort(sortedCols, (l, r) -> l.getRGB() - r.getRGB());
        Collections.sort(sortedCols, new ColorComparator());
        System.out.printf("// %s unique colors by color%n", uniqueColours.size());
        System.out.printf("\tColor color = null;%n", uniqueColours.size());
        sortedCols.forEach(c -> {
            List<String> v = uniqueColours.get(c);
            System.out.printf("%n// %s (%d entries)%n", c, v.size());
            System.out.printf("\tcolor = new Color(%d,%d,%d);%n", c.getRed(), c.getGreen(), c.getBlue());
            v.forEach(s -> System.out.printf("\tUIManager.put(\"%s\", color);%n", s));
        });

    }

    /**
     * Utility method to list Swing Colors sorted by name
     */
    public static void listSwingColorsByName() {
        // Prints one UIManager.put line per colour key in alphabetical order, with the value as
        // the full ARGB integer in hex from getRGB. The cast requires every colour entry to have a
        // String key.
        List<String> colorKeys = new ArrayList<>();
        UIDefaults uidefaults = UIManager.getLookAndFeelDefaults();
        uidefaults.entrySet().forEach(e -> {
            if (e.getValue() instanceof java.awt.Color) {
                colorKeys.add((String) e.getKey());
            }
        });
        Collections.sort(colorKeys);
        // getColor returns a value for each name because a key was collected only when its value
        // was a Color.
        colorKeys.forEach(name -> System.out.printf("\tUIManager.put(\"%s\", 0X%X);%n",
                name, uidefaults.getColor(name).getRGB()));
    }
}
