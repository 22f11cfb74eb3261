/*
 * Drives the running program through its menus to test catalog updates and book search. Each test
 * starts the program on a fresh copy of the sample library and may first append books to the
 * served catalog with addToCatalog. It then picks menu items, waits on the status bar and on the
 * MainForm flags updaterIsRunning and searchIsRunning, and reads titles off the trees. The status
 * is set back to "Ready" before each job, so a wait can tell the new job's status from the last
 * one.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class CatalogTest extends ProgramTest {

    // Chooses Download > Update the catalog and returns the status it ends with
    static String updateCatalog(JFrame frame) throws Exception {
        clearStatus(frame);
        menu(frame, "Download", "Update the catalog");
        // The first wait sees the job start by its status leaving "Ready". Only then is the flag
        // waited on, since a check of the flag alone could pass before the update has set it.
        waitFor("the update to start", () -> !statusBar(frame).getText().equals("Ready"));
        waitFor("the update to end", () -> !MainForm.updaterIsRunning);
        return statusBar(frame).getText();
    }

    @Test
    void updateAddsANewBookToBothTreesOnce() throws Exception {
        JFrame frame = start();
        addToCatalog("5\t3\tno5005\t1\t0\t\tNorthern Lights\tAnna Berg=106\tPoems of the long night.");

        // The new book is listed last under both English and Literature.
        assertEquals("Found 1 new book(s)", updateCatalog(frame));
        assertEquals(List.of("Salt & Stars", "River Towns of the North", "Northern Lights"), titles(tree(frame, "Languages"), "English"));
        assertEquals(List.of("Salt & Stars", "Le Jardin du matin", "Northern Lights"), titles(tree(frame, "Categories"), "Literature"));

        // A second update finds nothing new and must not add the book to a tree a second time.
        assertEquals("Database is already uptodate", updateCatalog(frame));
        assertEquals(List.of("Salt & Stars", "Le Jardin du matin", "Northern Lights"), titles(tree(frame, "Categories"), "Literature"));
    }

    @Test
    void booksServedOutOfVersionOrderAreFetchedOnce() throws Exception {
        JFrame frame = start();
        // The two books are listed with their second field in falling order, 4 then 3; the update
        // must still fetch each of them exactly once.
        addToCatalog("5\t4\tno5005\t1\t0\t\tNorthern Lights\tAnna Berg=106\tPoems of the long night.");
        addToCatalog("6\t3\tla6006\t1\t0\t\tLake Songs\tAnna Berg=106\tSongs of the summer lake.");

        assertEquals("Found 2 new book(s)", updateCatalog(frame));
        assertEquals("Database is already uptodate", updateCatalog(frame));
        assertEquals(List.of("Salt & Stars", "Le Jardin du matin", "Northern Lights", "Lake Songs"), titles(tree(frame, "Categories"), "Literature"));
    }

    @Test
    void aNewerVersionOfAStoredBookReplacesIt() throws Exception {
        JFrame frame = start();
        // Same first field and id as the stored sa1001 but a higher second field, 5. The title
        // search below must then return only the revised title, so the old entry was replaced
        // rather than kept beside it.
        addToCatalog("1\t5\tsa1001\t1\t0\t\tSalt & Stars, revised\tMara & Ilan Ostrow=101\tStories of a fishing village.");

        updateCatalog(frame);

        assertEquals(List.of("Salt & Stars, revised"), searchResults(frame, "Stars", true, false, false));
    }

    // Fills in View > Search books and presses Search
    static JDialog search(JFrame frame, String keywords, boolean title, boolean authors, boolean summary) throws Exception {
        menu(frame, "View", "Search books");
        // The dialog is found by its title among the showing windows.
        JDialog dialog = window(JDialog.class, d -> d.getTitle().equals("Search books"));
        onEdt(() -> {
            find(dialog, JTextField.class, f -> true).setText(keywords);
            // The ticks go to the first three check boxes in the order findAll walks the dialog,
            // which must be title, authors, summary.
            boolean[] ticks = {title, authors, summary};
            List<JCheckBox> boxes = findAll(dialog, JCheckBox.class, b -> true);
            for (int i = 0; i < 3; i++) {
                boxes.get(i).setSelected(ticks[i]);
            }
            JButton searchButton = find(dialog, JButton.class, b -> b.getText().equals("Search"));
            // Clicked later, outside onEdt, so a modal message box opened by the click can't block
            // this onEdt call until it times out.
            javax.swing.SwingUtilities.invokeLater(searchButton::doClick);
            return null;
        });
        return dialog;
    }

    static List<String> searchResults(JFrame frame, String keywords, boolean title, boolean authors, boolean summary) throws Exception {
        clearStatus(frame);
        search(frame, keywords, title, authors, summary);
        // Done when the Results tree exists, no search is running and the status shows one of the
        // two end messages. The clearStatus above keeps an earlier "Found" from matching.
        waitFor("the search to end", () -> tree(frame, "Results") != null && !MainForm.searchIsRunning
                && (statusBar(frame).getText().startsWith("Found ") || statusBar(frame).getText().equals("Search returned no results")));
        // A null group reads the direct children of the Results root.
        return titles(tree(frame, "Results"), null);
    }

    @Test
    void searchFindsBooksByTitleAuthorsAndSummary() throws Exception {
        JFrame frame = start();

        assertEquals(List.of("Le Jardin du matin"), searchResults(frame, "Jardin", true, false, false));
        assertEquals(List.of("River Towns of the North"), searchResults(frame, "Brandt", false, true, false));
        assertEquals(List.of("Salt & Stars"), searchResults(frame, "fishing", false, false, true));
        // Status left by the summary search just before.
        assertEquals("Found 1 match(es)", statusBar(frame).getText());
        assertEquals(List.of(), searchResults(frame, "zebra", true, true, true));
        assertEquals("Search returned no results", statusBar(frame).getText());
    }

    @Test
    void searchRefusesAnEmptyKeywordNoColumnOrASecondSearch() throws Exception {
        JFrame frame = start();
        // Each row holds the keywords, whether the title box is ticked and the expected message: a
        // blank keyword, then no column ticked.
        Object[][] refusals = {{" ", true, "Please enter a keyword to search for."},
                {"Jardin", false, "Please choose where to search: title, authors or summary."}};
        for (Object[] refusal : refusals) {
            JDialog dialog = search(frame, (String) refusal[0], (Boolean) refusal[1], false, false);
            assertEquals(refusal[2], answer(JOptionPane.OK_OPTION));
            onEdt(() -> {
                // Disposed so the next search() can't pick up this dialog, which still has the
                // same title, instead of a fresh one.
                dialog.dispose();
                return null;
            });
        }
        // Setting the flag by hand makes the program see a search as running. The finally block
        // clears it, since later tests' setup waits for this flag to clear.
        MainForm.searchIsRunning = true;
        try {
            search(frame, "Jardin", true, false, false);
            assertEquals("A search is already running.", answer(JOptionPane.OK_OPTION));
        } finally {
            MainForm.searchIsRunning = false;
        }
    }
}
