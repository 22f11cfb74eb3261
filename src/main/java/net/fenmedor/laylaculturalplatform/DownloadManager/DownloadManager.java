/*
 * Keeps one window listing downloads and runs them one after another on a single daemon worker
 * thread. addDownload takes a row number under the instance lock, posts the new row to the Swing
 * event thread and then queues download on the worker. The row insert is posted before any setCell
 * from that download, and both go through invokeLater, so the row exists when its cells change.
 * Every change the worker makes to the table goes through setCell, so the model is only touched on
 * the event thread.
 */
package net.fenmedor.laylaculturalplatform.DownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The Download Manager window. Queued files download one after another on a background thread,
 * each listed with its state and progress; a file that fails is shown as failed and the rest go on.
 */
public class DownloadManager extends JFrame {
    /**
     * Created on first use by getDownloadManager and then reused, so all callers share one table
     * and one queue.
     */
    private static DownloadManager downloadManager;

    // One row a download: its file, its state and its progress
    final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{"File", "State", "Progress"}, 0) {
        // The user can't edit any cell; only setCell and addDownload change the table.
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    /**
     * Each queued download takes the next value, so row i of the table is the i-th download added.
     */
    private int rowCount = 0;
    /**
     * One thread runs the downloads one at a time in queue order; as a daemon it does not keep the
     * JVM running once only daemon threads remain.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "DownloadManager");
        thread.setDaemon(true);
        return thread;
    });

    private DownloadManager() {
        super("Download Manager");
        // Closing only hides the window, so the single instance, its table and its queued
        // downloads live on.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        setContentPane(new JScrollPane(new JTable(tableModel)));
        setSize(700, 300);
        setLocationRelativeTo(null);
    }

    /**
     * Returns the one Download Manager, and shows it when show is true.
     */
    public static synchronized DownloadManager getDownloadManager(boolean show) {
        // The method is synchronized, so concurrent first calls still create just one window.
        if (downloadManager == null) {
            downloadManager = new DownloadManager();
        }
        if (show) {
            downloadManager.setVisible(true);
        }
        return downloadManager;
    }

    /**
     * Queues the file at remoteUrl to be downloaded into localPath.
     */
    public synchronized void addDownload(String remoteUrl, String localPath) {
        // Taken under the instance lock so two callers never get the same row.
        int row = rowCount++;
        SwingUtilities.invokeLater(() -> tableModel.addRow(new Object[]{localPath, "Queued", ""}));
        worker.execute(() -> download(row, remoteUrl, localPath));
    }

    // Downloads into a temporary file, moved into place once the whole file is read
    private void download(int row, String remoteUrl, String localPath) {
        setCell(row, 1, "Downloading");
        File tmpFile = null;
        try {
            File localFile = new File(localPath);
            File dir = localFile.getParentFile();
            // The target folder is made first; mkdirs returning false while the folder still
            // doesn't exist means it couldn't be made.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Failed to create the folder " + dir);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(remoteUrl).openConnection();
            int code = connection.getResponseCode();
            // Any status other than 200 is treated as a failure and reported in the State column.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Server error: " + code + " " + connection.getResponseMessage());
            }
            // This is -1 when the server sends no length; progress then stays blank until the
            // final 100%.
            long completeFileSize = connection.getContentLengthLong();
            // The part file goes to the system temp folder, so a half-read download never sits at
            // localPath.
            tmpFile = File.createTempFile("lcpdmanager", ".part");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmpFile)) {
                byte[] data = new byte[8192];
                long downloadedFileSize = 0;
                int count;
                while ((count = in.read(data)) >= 0) {
                    out.write(data, 0, count);
                    downloadedFileSize += count;
                    if (completeFileSize > 0) {
                        // Multiplying before dividing keeps whole percents: 409600 of 1638400
                        // bytes gives 40960000 / 1638400 = 25%. Integer division truncates, so 99%
                        // can show until the last bytes.
                        setCell(row, 2, (downloadedFileSize * 100 / completeFileSize) + "%");
                    }
                }
            }
            // REPLACE_EXISTING lets a repeated download overwrite an older copy of the file.
            Files.move(tmpFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setCell(row, 2, "100%");
            setCell(row, 1, "Done");
        } catch (IOException e) {
            e.printStackTrace();
            setCell(row, 1, "Failed: " + e.getLocalizedMessage());
            if (tmpFile != null) {
                // The part file is removed only if it was created before the failure.
                tmpFile.delete();
            }
        }
    }

    /**
     * Swing models must be changed on the event thread, so the change is posted there.
     */
    private void setCell(int row, int column, String value) {
        SwingUtilities.invokeLater(() -> tableModel.setValueAt(value, row, column));
    }
}
