/*
 * Tests that the download manager carries on after one download fails. A local PlatformServer on a
 * free port serves the sample archive, and two downloads are queued, the first of which the server
 * does not have. The test polls the state column of the table until the second row reads "Done" or
 * thirty seconds pass. The failed row must show the server's 404 and leave no file behind. The
 * other file must match the sample byte for byte.
 */
package net.fenmedor.laylaculturalplatform.DownloadManager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.PlatformServer;

class DownloadManagerTest {
    /**
     * Folder of the sample book that the downloaded file is compared with.
     */
    static final Path BOOK = Paths.get("stubs/data/archive/j/a/ja2002");

    @TempDir
    Path dir;

    // The state shown in the row, read on the event thread
    static String state(DownloadManager manager, int row) throws Exception {
        // Runs on the event thread, where the table model is changed. A row that doesn't exist yet
        // gives "", so the polling loop keeps waiting instead of throwing.
        FutureTask<String> state = new FutureTask<>(() -> row < manager.tableModel.getRowCount() ? (String) manager.tableModel.getValueAt(row, 1) : "");
        SwingUtilities.invokeLater(state);
        // Blocks until the event thread has run the task, and fails the test after ten seconds.
        return state.get(10, TimeUnit.SECONDS);
    }

    @Test
    void aFileThatFailsIsShownAsFailedAndTheRestGoOn() throws Exception {
        // Port 0 lets the server take any free port, which getPort reads back for the URLs below.
        PlatformServer server = new PlatformServer(0, Paths.get("stubs/data"), dir.resolve("feedback.txt"));
        try {
            String archive = "http://localhost:" + server.getPort() + "/archive/j/a/ja2002/";
            DownloadManager manager = DownloadManager.getDownloadManager(false);
            // Rows are counted before adding, so the two new downloads are read at first and first
            // + 1 even if the table already holds rows.
            int first = manager.tableModel.getRowCount();

            manager.addDownload(archive + "missing.lcpe", dir.resolve("book/missing.lcpe").toString());
            manager.addDownload(archive + "jardin.lcpe", dir.resolve("book/jardin.lcpe").toString());

            long end = System.currentTimeMillis() + 30000;
            // Only the second row is waited for. The loop ends at "Done" or at the deadline, and
            // the assertions below report whatever state was reached.
            while (!state(manager, first + 1).equals("Done") && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertEquals("Failed: Server error: 404 Not Found", state(manager, first));
            assertEquals("Done", state(manager, first + 1));
            assertFalse(Files.exists(dir.resolve("book/missing.lcpe")));
            // Files.mismatch returns -1 only when both files have the same bytes.
            assertEquals(-1, Files.mismatch(dir.resolve("book/jardin.lcpe"), BOOK.resolve("jardin.lcpe")));
        } finally {
            // Stopped in finally, so the server's port is released even when an assertion fails.
            server.stop();
        }
    }
}
