/*
 * Downloads the files of one eBook from the server on a background thread and can show a small
 * progress window while it runs. getBook stores the id and builds the window when asked. It then
 * starts a thread that sends the id to the metadata endpoint and parses the JSON reply into
 * name/size entries. Each file is fetched from an archive path built from the first two characters
 * of the id, streamed into a temporary file and moved under Utility.eBooksDirPath. Metadata
 * failures write a message to the form's status bar and stop early; otherwise finishedListener
 * gets the book id after the file loop, even if single files failed.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFiles {
    public static final char REQUEST_DOWNLOAD_BOOK_METADATA = 1;
    public static final char REQUEST_DOWNLOAD_BOOK_FILE = 2;
    /**
     * Relative endpoint passed to ConnectionHelper.connectToServer; the reply must be a JSON
     * object with success, message and an items array of objects holding name and size.
     */
    public static String URL_GET_BOOK_METADATA = "get_book_metadata.php";
    /**
     * Holds the items array from the most recent metadata reply; each getBook run replaces it.
     */
    JSONArray items = null;
    private String fileUrl;
    private String bookId;
    private MainForm form;
    /**
     * Filled with a label and progress bar only when getBook is called with showProgress;
     * discardFrame hides and disposes it.
     */
    JFrame frame = new JFrame("Downloading eBook...");
    JLabel label = new JLabel();
    final JProgressBar jProgressBar = new JProgressBar();
    private final DownloadFilesFinishedListener finishedListener;

    public DownloadFiles(MainForm form, DownloadFilesFinishedListener finishedListener) {
        this.form = form;
        this.finishedListener = finishedListener;
    }

    /**
     * With the window shown, the message goes to its label inside html tags; otherwise it goes to
     * the main form's status bar.
     */
    private void updateProgress(String msg, boolean showProgressBar) {
        if (showProgressBar) {
            label.setText("<html>" + msg + "</html>");
        } else {
            form.getStatusBarTextField().setText(msg);
        }
    }

    private void discardFrame() {
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        frame.setVisible(false);
        frame.dispose();
    }

    /**
     * The id must have at least two characters, because both the download URL and the local path
     * use its first and second characters. The call returns at once and all network work runs on a
     * new thread.
     */
    public void getBook(String bookId, boolean showProgress) {
        this.bookId = bookId;
        if (showProgress) {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            JPanel contentPanel = new JPanel(new BorderLayout());
            Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
            contentPanel.setBorder(padding);
            frame.setContentPane(contentPanel);

            jProgressBar.setMaximum(100);
            jProgressBar.setStringPainted(true);
            // Stays indeterminate until the first file's content length is known.
            jProgressBar.setIndeterminate(true);
            label.setText("<html>Getting book metadata...</html>");
            Container contentPane = frame.getContentPane();
            contentPane.add(label, BorderLayout.NORTH);
            contentPane.add(jProgressBar, BorderLayout.CENTER);

            frame.setSize(350, 150);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));    //wait cursor
        }
        Runnable loadThread = new Runnable() {

            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("bookid", bookId);
                System.out.println("DownloadFiles: bookId = " + bookId);
                JSONObject jsonObject = null;
                ConnectionHelper connectionHelper = new ConnectionHelper();
                // Blocking call on the worker thread; a null or empty reply with an empty
                // lastError leaves the status bar unchanged.
                String jsonString = connectionHelper.connectToServer(DownloadFiles.URL_GET_BOOK_METADATA, params, false);
                if (jsonString == null || jsonString.isEmpty()) {
                    if (!connectionHelper.lastError.isEmpty()) {
                        form.getStatusBarTextField().setText(connectionHelper.lastError);
                    }
                    discardFrame();
                    return;
                }

                System.out.println("DownloadFiles: " + jsonString);
                updateProgress("Getting book metadata...", showProgress);
                List<FileInfo> list = null;
                try {
                    jsonObject = new JSONObject(jsonString);
                    if (jsonObject == null) {
                        form.getStatusBarTextField().setText("Ready");
                        discardFrame();
                        return;
                    }
                    // success must be exactly 1, and any other value shows the server's message
                    // and stops; a missing key throws JSONException, which is caught below.
                    int success = jsonObject.getInt("success");
                    if (success != 1) {
                        String errMsg = jsonObject.getString("message");
                        System.out.println("DownloadFiles: errMsg = '" + errMsg + "'");
                        form.getStatusBarTextField().setText("Failed to get eBook (Server message: " + errMsg + ")");
                        discardFrame();
                        return;
                    }
                    list = new ArrayList<>();
                    items = jsonObject.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String fileName = item.getString("name");
                        Long fileSize = item.getLong("size");
                        list.add(new FileInfo(fileName, fileSize));
                    }
                    // An empty items array counts as a failure, so the listener is not called.
                    if (list.size() == 0) {
                        form.getStatusBarTextField().setText("Failed to get eBook (Server returned 0 files)");
                        discardFrame();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    form.getStatusBarTextField().setText(e.getLocalizedMessage());
                    discardFrame();
                    return;
                }
                updateProgress("Getting book files...", showProgress);
                int fileCount = list.size();
                for (int i = 0; i < fileCount; i++) {
                    String fileName = list.get(i).name;
                    // For example, bookId "ab12" and file "book.epub" give the server URL +
                    // archive/a/b/ab12/book.epub; the local path below mirrors the same a/b/ab12
                    // layout.
                    String urlStr = ConnectionHelper.getServerUrl() + "archive/" + bookId.charAt(0) + "/" + bookId.charAt(1) + "/" + bookId + "/" + fileName;
                    // Counts down: with three files the first shows "3 out of 3" and the last "1
                    // out of 3".
                    String msg = "File: " + fileName + " (" + (fileCount - i) + " out of " + fileCount + ")";
                    updateProgress(msg, showProgress);
                    Path baseDir = Utility.eBooksDirPath.toAbsolutePath().normalize();
                    Path localPath = baseDir.resolve(bookId.charAt(0) + File.separator + bookId.charAt(1) + File.separator + bookId + File.separator + fileName).normalize();
                    // After normalization the path must stay inside the books directory and point
                    // below it. A name such as ../../x that climbs out is skipped, and so is one
                    // that resolves to the directory itself.
                    if (!localPath.startsWith(baseDir) || localPath.equals(baseDir)) {
                        System.out.println("DownloadFiles: skipping invalid file name '" + fileName + "'");
                        continue;
                    }
                    File localFile = localPath.toFile();
                    URL url = null;
                    try {
                        // Data goes to a temporary .part file first, so an interrupted download
                        // never overwrites an existing copy; the move happens only after the
                        // stream ends.
                        File tmpFile = File.createTempFile("lcpdmanager", ".part");
                        FileOutputStream fos = new FileOutputStream(tmpFile.getAbsolutePath());
                        BufferedOutputStream bout = new BufferedOutputStream(fos, 1024);
                        url = new URL(urlStr);
                        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
                        // getContentLength returns -1 when the server sends no length, and that
                        // keeps the bar indeterminate.
                        long completeFileSize = httpConnection.getContentLength();
                        if (showProgress) {
                            if (completeFileSize < 1) {
                                jProgressBar.setIndeterminate(true);
                            } else {
                                jProgressBar.setValue(0);
                                jProgressBar.setMaximum(100);
                                jProgressBar.setIndeterminate(false);
                            }
                        }

                        BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
                        byte[] data = new byte[1024];
                        long downloadedFileSize = 0;
                        int count;
                        // read returns -1 at end of stream, so a zero-byte read does not end the
                        // loop.
                        while ((count = in.read(data, 0, 1024)) >= 0) {
                            if (showProgress) {
                                // Percentage of bytes received, posted to the event thread: for
                                // example, 512 of 2048 bytes gives 25.
                                downloadedFileSize += count;
                                // calculate progress
                                int currentProgress = (int) ((double) downloadedFileSize / completeFileSize * 100d);

                                // update progress bar
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        jProgressBar.setValue(currentProgress);
                                    }
                                });
                            }

                            bout.write(data, 0, count);
                        }
                        bout.close();
                        in.close();

                        // REPLACE_EXISTING overwrites an earlier download of the same file.
                        Files.move(tmpFile.toPath(), localFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (showProgress) {
                    discardFrame();
                }
                // Runs on the worker thread, not the Swing event thread.
                finishedListener.onDownloadFilesFinished(bookId);
            }
        };

        new Thread(loadThread).start();
    }

    /**
     * Receives the same id that was passed to getBook.
     */
    public interface DownloadFilesFinishedListener {
        public void onDownloadFilesFinished(String bookId);
    }
}
