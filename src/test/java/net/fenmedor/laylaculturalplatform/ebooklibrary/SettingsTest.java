/*
 * Tests the Settings dialog through the running program. settings() opens View > Settings and, on
 * the event thread, lets the caller set the combo boxes, sets the two check boxes by position,
 * then presses the named button and waits for the dialog to go. font() reads the family and size
 * from the body rule of a pane's HTML style sheet, which is how these tests see the reading font.
 * Each test starts the program, changes settings, then checks the open tabs, the stored
 * preferences, or what the next start shows after closeWindows().
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Font;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.text.Style;
import javax.swing.text.html.CSS;
import javax.swing.text.html.HTMLDocument;

import org.junit.jupiter.api.Test;

class SettingsTest extends ProgramTest {

    // Opens View > Settings, changes its controls and presses the button
    @SuppressWarnings("rawtypes")
    static void settings(JFrame frame, String button, Consumer<List<JComboBox>> combos, boolean welcome, boolean autoUpdate) throws Exception {
        menu(frame, "View", "Settings");
        SettingsDialog dialog = window(SettingsDialog.class, d -> true);
        onEdt(() -> {
            // The combos arrive in the order findAll gives them. The tests use index 0 as the
            // background colour (it selects colors[i]), 1 as the font family and 2 as the size.
            combos.accept(findAll(dialog, JComboBox.class, c -> true));
            List<JCheckBox> boxes = findAll(dialog, JCheckBox.class, b -> true);
            // Box 0 decides whether the Welcome tab opens at start, and box 1 turns automatic
            // catalog update on or off, as the two tests that clear each one show.
            boxes.get(0).setSelected(welcome);
            boxes.get(1).setSelected(autoUpdate);
            // The click is queued to run after this block returns, so onEdt finishes before the
            // button's action starts; the wait below then watches for the dialog to disappear.
            SwingUtilities.invokeLater(find(dialog, JButton.class, b -> b.getText().equals(button))::doClick);
            return null;
        });
        waitFor("the settings to close", () -> !dialog.isShowing());
    }

    // The font family and size of the pane's text
    static String font(JEditorPane pane) throws Exception {
        return onEdt(() -> {
            // The rule's attributes are CSS values, so joining them gives text like "Serif 14pt".
            Style body = ((HTMLDocument) pane.getDocument()).getStyleSheet().getRule("body");
            return body.getAttribute(CSS.Attribute.FONT_FAMILY) + " " + body.getAttribute(CSS.Attribute.FONT_SIZE);
        });
    }

    @Test
    void settingsChangeTheOpenTabsAtOnceAndHoldAfterARestart() throws Exception {
        JFrame frame = start(ReadingTest.LCPE.toString());
        JEditorPane book = tab(frame, "jardin.lcpe");
        waitFor("the book", () -> book.getDocument().getLength() > 0);
        // Serif 14pt is the reading font before any settings change.
        assertEquals("Serif 14pt", font(book));

        // Background index 2, Monospaced and 20 are chosen and both boxes stay on; the already
        // open book and Welcome tab must change without being reopened.
        settings(frame, "OK", combos -> {
            combos.get(0).setSelectedIndex(2);
            combos.get(1).setSelectedItem("Monospaced");
            combos.get(2).setSelectedItem(20);
        }, true, true);

        assertEquals(SettingsDialog.colors[2], book.getBackground());
        assertEquals("Monospaced 20pt", font(book));
        assertEquals(SettingsDialog.colors[2], tab(frame, "Welcome").getBackground());
        closeWindows();
        // TEXT_FONT is cleared so the next start cannot reuse this run's static value and must
        // rebuild the font from what was stored; the check below expects a plain 20-point
        // Monospaced font.
        SettingsDialog.TEXT_FONT = null;
        frame = start(ReadingTest.EPUB.toString());
        assertEquals(SettingsDialog.colors[2], tab(frame, "Welcome").getBackground());
        assertEquals("Monospaced 20pt", font(tab(frame, "Welcome")));
        assertEquals(new Font("Monospaced", Font.PLAIN, 20), SettingsDialog.TEXT_FONT);
        // An EPUB's pages, the first and the one after Next, get the reading font too
        JEditorPane epub = tab(frame, "salt-and-stars.epub");
        // The first page counts as loaded once its Next link is in the text.
        waitFor("the first page", () -> epub.getText().contains("MYNEXTLINK"));
        assertEquals("Monospaced 20pt", font(epub));
        // Following Next loads chapter 2, so the second font check shows that a page loaded later
        // also gets the font, not only the first.
        ReadingTest.follow(frame, epub, "MYNEXTLINK", "Chapter 2: The Salt Road");
        assertEquals("Monospaced 20pt", font(epub));
    }

    @Test
    void cancelChangesNothing() throws Exception {
        JFrame frame = start();

        // Background index 3 is picked and both boxes are cleared, but Cancel must discard all of
        // it.
        settings(frame, "Cancel", combos -> combos.get(0).setSelectedIndex(3), false, false);

        assertEquals(SettingsDialog.colors[SettingsDialog.DEFAULT_BG_COLOR], tab(frame, "Welcome").getBackground());
        // Only the catalog's version, which the start stored, is set
        assertEquals(List.of(Utility.PREF_CONTENT_VERSION), Arrays.asList(Preferences.userNodeForPackage(MainForm.class).keys()));
    }

    @Test
    void welcomeTabClearedIsNotShownAtTheNextStart() throws Exception {
        // Only the welcome box is cleared; with no book passed to start, the next start opens no
        // reading tab at all, so the count is 0.
        settings(start(), "OK", combos -> { }, false, true);
        closeWindows();

        JFrame frame = start();

        assertEquals(0, readingTabs(frame).getTabCount());
    }

    @Test
    void automaticUpdateClearedLeavesTheCatalogToTheMenu() throws Exception {
        settings(start(), "OK", combos -> { }, true, false);
        closeWindows();
        // The row is added after the first run has already stored the catalog, so it can reach the
        // program only through a new fetch.
        addToCatalog("5\t3\tno5005\t1\t0\t\tNorthern Lights\tAnna Berg=106\tPoems of the long night.");

        JFrame frame = start();
        // With automatic update off, the start does not fetch, so the new title is absent.
        assertFalse(titles(tree(frame, "Languages"), "English").contains("Northern Lights"));

        // The menu's update finds exactly this one row and lists it after the two English books
        // already known.
        assertEquals("Found 1 new book(s)", CatalogTest.updateCatalog(frame));
        assertEquals(List.of("Salt & Stars", "River Towns of the North", "Northern Lights"), titles(tree(frame, "Languages"), "English"));
    }
}
