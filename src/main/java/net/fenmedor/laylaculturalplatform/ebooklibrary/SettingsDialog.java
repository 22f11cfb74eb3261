/*
 * A modal dialog over the main frame loads each setting from the Preferences node of MainForm's
 * package and falls back to the static defaults when a key was never stored. Colour and font size
 * are stored as indexes into colorNames/colors and TEXT_FONT_SIZES, the family as a font name and
 * the two switches as booleans. OK writes all five, rebuilds TEXT_FONT from the chosen family and
 * size, and asks the form to update its open reading panes. Cancel, or closing the window, writes
 * nothing.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Edits the reading background colour and font, the Welcome tab and the automatic catalog
 * update. OK stores them and applies them to the open tabs; Cancel leaves everything as it was.
 */
public class SettingsDialog extends JDialog {
    /**
     * Entry i matches colorNames[i], and the stored preference is that index, so both arrays must
     * keep the same order and length.
     */
    public static Color[] colors = {Color.WHITE, new Color(255, 248, 231), new Color(244, 236, 216),
            new Color(232, 240, 232), new Color(220, 220, 220)};
    private static final String[] colorNames = {"White", "Cream", "Sepia", "Pale green", "Light grey"};
    /**
     * An index into colors: 0 is white.
     */
    public static int DEFAULT_BG_COLOR = 0;

    // The reading font, set by MainForm.init and by OK
    public static Font TEXT_FONT;
    /**
     * The stored size preference is an index into this list, not a point size; the default index 2
     * means 14 points.
     */
    public static int[] TEXT_FONT_SIZES = {10, 12, 14, 16, 18, 20, 24, 28};
    public static int DEFAULT_TEXT_FONT_INDEX = 2;
    public static String DEFAULT_TEXT_FONT_FAMILY = Font.SERIF;

    public SettingsDialog(MainForm form) {
        super(form.jFrame, true);
        Preferences prefs = Preferences.userNodeForPackage(MainForm.class);

        JComboBox<String> colorBox = new JComboBox<>(colorNames);
        colorBox.setSelectedIndex(prefs.getInt(Utility.PREF_BG_COLOR, DEFAULT_BG_COLOR));
        JComboBox<String> familyBox = new JComboBox<>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // If the saved family isn't in the list, setSelectedItem on this non-editable box changes
        // nothing and the first family stays selected.
        familyBox.setSelectedItem(prefs.get(Utility.PREF_TEXT_FONT_FAMILY, DEFAULT_TEXT_FONT_FAMILY));
        JComboBox<Integer> sizeBox = new JComboBox<>();
        for (int size : TEXT_FONT_SIZES) {
            sizeBox.addItem(size);
        }
        // The stored index picks the entry directly: a stored 4 selects 18.
        sizeBox.setSelectedIndex(prefs.getInt(Utility.PREF_TEXT_FONT_SIZE, DEFAULT_TEXT_FONT_INDEX));
        // Both switches default to on when they were never stored.
        JCheckBox welcomeBox = new JCheckBox("Show at start", prefs.getBoolean(Utility.PREF_SHOW_WELCOME, true));
        JCheckBox autoUpdateBox = new JCheckBox("Update at start", prefs.getBoolean(Utility.PREF_AUTO_UPDATE, true));

        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 5));
        fields.add(new JLabel("Background colour:"));
        fields.add(colorBox);
        fields.add(new JLabel("Reading font:"));
        fields.add(familyBox);
        fields.add(new JLabel("Font size:"));
        fields.add(sizeBox);
        fields.add(new JLabel("Welcome tab:"));
        fields.add(welcomeBox);
        fields.add(new JLabel("Catalog:"));
        fields.add(autoUpdateBox);

        JButton okButton = new JButton("OK");
        okButton.addActionListener(e -> {
            String family = (String) familyBox.getSelectedItem();
            prefs.putInt(Utility.PREF_BG_COLOR, colorBox.getSelectedIndex());
            prefs.put(Utility.PREF_TEXT_FONT_FAMILY, family);
            prefs.putInt(Utility.PREF_TEXT_FONT_SIZE, sizeBox.getSelectedIndex());
            prefs.putBoolean(Utility.PREF_SHOW_WELCOME, welcomeBox.isSelected());
            prefs.putBoolean(Utility.PREF_AUTO_UPDATE, autoUpdateBox.isSelected());
            // Built from the list, so size index 3 gives a plain 16-point font of the chosen
            // family.
            TEXT_FONT = new Font(family, Font.PLAIN, TEXT_FONT_SIZES[sizeBox.getSelectedIndex()]);
            // Runs after the preferences and TEXT_FONT are set, so anything the form reads during
            // the update already holds the new values.
            form.updateAllEditorPanes();
            dispose();
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(fields, BorderLayout.CENTER);
        contentPanel.add(buttons, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // Pressing Enter confirms with OK.
        getRootPane().setDefaultButton(okButton);
    }
}
