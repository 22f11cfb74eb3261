/*
 * Tests opening and reading books: from the trees, where the book is downloaded first and later
 * opened from disk; from the command line; and from File > Open eBook file. The helpers work on
 * the tabbed reading pane found by readingTabs, follow an EPUB's navigation links by firing
 * hyperlink events, and read the labels of the metadata form. The books covered are an EPUB paged
 * by chapter, an .lcpe book, and a book made of numbered text parts that must be joined in order.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.View;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.ImageView;

import org.junit.jupiter.api.Test;

class ReadingTest extends ProgramTest {
    static final Path EPUB = SAMPLE.resolve("archive/s/a/sa1001/salt-and-stars.epub");
    static final Path LCPE = SAMPLE.resolve("archive/j/a/ja2002/jardin.lcpe");

    // Chooses the file in File > Open eBook file
    static void openFile(JFrame frame, Path file) throws Exception {
        menu(frame, "File", "Open eBook file");
        // The chooser's dialog is recognised by the JFileChooser it contains.
        JDialog dialog = window(JDialog.class, d -> find(d, JFileChooser.class, c -> true) != null);
        onEdt(() -> {
            JFileChooser chooser = find(dialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(file.toAbsolutePath().toFile());
            // Acts as picking the file and pressing Open.
            chooser.approveSelection();
            return null;
        });
    }

    // Follows a navigation link of the EPUB page, and waits for the page that shows the text
    static void follow(JFrame frame, JEditorPane pane, String link, String pageText) throws Exception {
        onEdt(() -> {
            // The EPUB tab is selected first, as it would be when a user clicks a link in it.
            readingTabs(frame).setSelectedIndex(readingTabs(frame).indexOfTab("salt-and-stars.epub"));
            // The link is a fragment on the current page's URL, named by the anchor the page puts
            // on its navigation link.
            pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(pane.getPage(), "#" + link)));
            return null;
        });
        // Besides the text, the page must have a Last link unless the target is Chapter 3, the
        // last page, which must not. This keeps a page that merely contains the same text from
        // ending the wait too early.
        waitFor(pageText, () -> pane.getText().contains(pageText) && pane.getText().contains("MYLASTLINK\">Last") != pageText.startsWith("Chapter 3"));
    }

    // Opens View > Book metadata and returns its labels
    static List<String> metadata(JFrame frame) throws Exception {
        menu(frame, "View", "Book metadata");
        BookMetadataForm form = window(BookMetadataForm.class, f -> true);
        // Labels come in component order, each caption followed by its value, as the lists in the
        // tests below expect.
        return onEdt(() -> findAll(form, JLabel.class, l -> true).stream().map(JLabel::getText).toList());
    }

    @Test
    void bookFromATreeIsDownloadedThenOpenedFromDisk() throws Exception {
        JFrame frame = start();

        doubleClick(tree(frame, "Languages"), "Salt & Stars");
        JEditorPane pane = tab(frame, "salt-and-stars.epub");
        waitFor("the first page", () -> pane.getText().contains("Chapter 1"));
        // The book was saved under the books folder in its id-based path before it was shown.
        assertTrue(Files.size(bookFile("sa1001", "salt-and-stars.epub")) > 0);

        menu(frame, "File", "Close");
        waitFor("the tab to close", () -> readingTabs(frame).indexOfTab("salt-and-stars.epub") < 0);
        // With the server stopped, the second open can only come from the saved copy.
        server.stop();
        doubleClick(tree(frame, "Categories"), "Salt & Stars");
        tab(frame, "salt-and-stars.epub");
    }

    @Test
    void oldFormatBookJoinsItsPartsInOrder() throws Exception {
        JFrame frame = start();

        doubleClick(tree(frame, "Categories"), "River Towns of the North");
        // This book's tab is titled with its id.
        JEditorPane pane = tab(frame, "ri3003");
        waitFor("the book", () -> pane.getDocument().getLength() > 0);

        String book = text(pane);
        // Part one's chapter must come before part two's, so the parts were joined in order.
        assertTrue(book.indexOf("Chapter 1: The Ford") < book.indexOf("Chapter 2: Boats & Bridges"), book);
        // The "<" in the text is kept as a character and not read as a tag.
        assertTrue(book.contains("forgotten <until the bridge"), book);
        // This book carries no metadata: the title shows the id, and the authors and source URL
        // are empty.
        assertEquals(List.of("Title:", "ri3003", "Authors:", "", "Book ID:", "ri3003", "Source URL:", ""), metadata(frame));
    }

    @Test
    void unknownBookShowsTheServersMessage() throws Exception {
        // A catalog entry with the id zz5005, for which the server has no files.
        addToCatalog("5\t2\tzz5005\t1\t0\t\tLost Pages\t\tA book the server has no files for.");
        JFrame frame = start();
        // Cleared so the wait below can't be met by an earlier status.
        clearStatus(frame);

        doubleClick(tree(frame, "Languages"), "Lost Pages");

        waitFor("the server's message", () -> statusBar(frame).getText()
                .equals("Failed to get eBook (Server message: No book found with the id zz5005)"));
    }

    @Test
    void epubIsReadPageByPage() throws Exception {
        // A path given as an argument opens the book at startup.
        JFrame frame = start(EPUB.toString());
        JEditorPane pane = tab(frame, "salt-and-stars.epub");
        // Waits for the Next link as well as the text, since the assertions and links below need
        // the navigation.
        waitFor("the first page", () -> pane.getText().contains("Chapter 1") && pane.getText().contains("MYNEXTLINK"));

        String page = text(pane);
        assertTrue(pane.getDocument() instanceof HTMLDocument);
        assertTrue(page.contains("Chapter 1: The Harbour in Winter"), page);
        // The first page has no First link, and no XML or paragraph markup shows in the text.
        assertFalse(page.contains("xml") || page.contains("<p>") || page.contains("First"), page);
        assertTrue(page.contains("Next") && page.contains("Last"), page);

        follow(frame, pane, "MYNEXTLINK", "Chapter 2: The Salt Road");
        follow(frame, pane, "MYLASTLINK", "Chapter 3: A Map of Stars");
        // Chapter 3 is the last page, so it has no Next link.
        assertFalse(text(pane).contains("Next"));
        follow(frame, pane, "MYPREVLINK", "Chapter 2: The Salt Road");
        follow(frame, pane, "MYFIRSTLINK", "Chapter 1: The Harbour in Winter");
    }

    // The image that an img tag under the view shows, or null
    static Image image(View view) {
        // Searches the view tree depth first and stops at the first ImageView that has an image.
        Image image = view instanceof ImageView ? ((ImageView) view).getImage() : null;
        for (int i = 0; i < view.getViewCount() && image == null; i++) {
            image = image(view.getView(i));
        }
        return image;
    }

    @Test
    void imageInTheSpineIsShown() throws Exception {
        // The sample book with an image in place of its first chapter
        Path book = data.resolve("cover.epub");
        // Copies the sample EPUB entry by entry, putting a new manifest item, cover, in the spine
        // where ch1 was.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(EPUB));
             ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(book))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("idref=\"ch1\"", "idref=\"cover\"")
                        .replace("<manifest>", "<manifest><item id=\"cover\" href=\"cover.png\" media-type=\"image/png\"/>")
                        .getBytes(StandardCharsets.UTF_8));
            }
            // Adds a PNG from the program's resources under the name the new manifest item refers
            // to.
            out.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            out.write(Files.readAllBytes(Paths.get("src/main/resources/res/book_48.png")));
        }
        JFrame frame = start(book.toString());
        JEditorPane pane = tab(frame, "cover.epub");

        // The image is looked for in the pane's view tree, so the wait passes only once an img
        // element is laid out with its image loaded.
        waitFor("the image", () -> image(pane.getUI().getRootView(pane)) != null);
    }

    @Test
    void bookMetadataKeepsTheAmpersands() throws Exception {
        JFrame frame = start(EPUB.toString());
        tab(frame, "salt-and-stars.epub");

        // The ampersands appear as typed and not as entities. For a file opened from disk, the
        // book ID is its file name.
        assertEquals(List.of("Title:", "Salt & Stars", "Authors:", "Mara & Ilan Ostrow", "Book ID:", "salt-and-stars.epub", "Source URL:", ""),
                metadata(frame));
    }

    @Test
    void lcpeBookOpensFromTheFileMenu() throws Exception {
        JFrame frame = start();

        openFile(frame, LCPE);

        JEditorPane pane = tab(frame, "jardin.lcpe");
        waitFor("the book", () -> pane.getDocument().getLength() > 0);
        // The French text is shown with its HTML tags removed.
        assertTrue(text(pane).contains("La rosée sur les feuilles"), text(pane));
        assertFalse(text(pane).contains("<h2>"));
        // Index 1 is the value that follows the "Title:" caption.
        assertEquals("Le Jardin du matin", metadata(frame).get(1));
    }

    @Test
    void closeRemovesTheSelectedTabAndTheOthersKeepWorking() throws Exception {
        JFrame frame = start(EPUB.toString());
        JEditorPane epub = tab(frame, "salt-and-stars.epub");
        doubleClick(tree(frame, "Categories"), "River Towns of the North");
        tab(frame, "ri3003");
        onEdt(() -> {
            // Index 0 is the Welcome tab, so Close must remove Welcome and keep the two books.
            readingTabs(frame).setSelectedIndex(0);
            return null;
        });

        menu(frame, "File", "Close");

        waitFor("the Welcome tab to close", () -> readingTabs(frame).indexOfTab("Welcome") < 0);
        assertEquals(2, readingTabs(frame).getTabCount());
        // The EPUB still pages after another tab was closed, and the metadata then describes it
        // because follow selected its tab.
        follow(frame, epub, "MYNEXTLINK", "Chapter 2: The Salt Road");
        assertEquals("Salt & Stars", metadata(frame).get(1));
    }

    @Test
    void missingFileAndEmptyEpubAreRefused() throws Exception {
        // A path that doesn't exist, given at startup, is answered with a message box naming the
        // file.
        JFrame frame = start("target/no-such-book.epub");
        assertEquals("The file: no-such-book.epub does not exist!", answer(JOptionPane.OK_OPTION));

        // A zero-byte file with an .epub name is refused with its length in the message.
        Path empty = Files.write(data.resolve("empty.epub"), new byte[0]);
        openFile(frame, empty);
        assertEquals("Error: Invalid file length (0 bytes).", answer(JOptionPane.OK_OPTION));
    }
}
