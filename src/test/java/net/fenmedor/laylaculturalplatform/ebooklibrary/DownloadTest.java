/*
 * Tests the Download menu. "Get all books" asks for confirmation with the book count, total size
 * and file count, then queues every file in the Download Manager window. A No answer writes
 * nothing, and the Download Manager item opens its window. Downloaded files are found with
 * bookFile and compared with the sample archive.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

import net.fenmedor.laylaculturalplatform.DownloadManager.DownloadManager;

class DownloadTest extends ProgramTest {
    // The sample library's files by book id
    static final Map<String, String> FILES = Map.of("sa1001/salt-and-stars.epub", "s/a", "ja2002/jardin.lcpe", "j/a",
            "ri3003/part01.txt", "r/i", "ri3003/part02.txt", "r/i", "ch4004/chroniques.lcpe", "c/h");

    @Test
    void getAllBooksQueuesEveryFileInTheDownloadManager() throws Exception {
        JFrame frame = start();

        menu(frame, "Download", "Get all books");
        assertEquals("You are about to download 4 eBook(s). Total download size is 4.5 kB (in 5 files). Proceed?",
                answer(JOptionPane.YES_OPTION));

        DownloadManager manager = window(DownloadManager.class, m -> true);
        JTable table = find(manager, JTable.class, t -> true);
        // Waits until the table has at least five rows and the last one is "Done". The loop below
        // then checks the last five rows, one for each of the five files of the four books.
        waitFor("the downloads", () -> table.getRowCount() >= 5 && table.getValueAt(table.getRowCount() - 1, 1).equals("Done"));
        for (int row = table.getRowCount() - 5; row < table.getRowCount(); row++) {
            assertEquals("Done", table.getValueAt(row, 1));
        }
        for (Map.Entry<String, String> file : FILES.entrySet()) {
            // book[0] is the book id and book[1] the file name. A mismatch of -1 means the stored
            // file equals the archive copy.
            String[] book = file.getKey().split("/");
            assertEquals(-1, Files.mismatch(bookFile(book[0], book[1]), SAMPLE.resolve("archive/" + file.getValue() + "/" + file.getKey())));
        }
    }

    @Test
    void getAllBooksAnsweredNoDownloadsNothing() throws Exception {
        JFrame frame = start();

        menu(frame, "Download", "Get all books");
        answer(JOptionPane.NO_OPTION);

        // The progress window is waited on until it closes, so the check below runs after the
        // refused job has ended.
        waitFor("the window to close", () -> Arrays.stream(Window.getWindows())
                .noneMatch(w -> w.isShowing() && w instanceof JFrame && ((JFrame) w).getTitle().equals("Downloading all eBooks...")));
        // With No chosen, the books folder must never have been created.
        assertFalse(Files.exists(Utility.eBooksDirPath));
    }

    @Test
    void downloadManagerWindowShowsFromTheMenu() throws Exception {
        JFrame frame = start();

        menu(frame, "Download", "Download Manager");

        assertEquals("Download Manager", window(DownloadManager.class, m -> true).getTitle());
    }
}
