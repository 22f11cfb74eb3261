package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows a loading frame, then on a background thread reads an .lcpe book, one HTML document in
 * UTF-8. The result goes to the listener only on success.
 */
public class LCPeBookLoader {
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    JFrame frame = new JFrame("Loading...");
    private final LCPeBookLoaderFinishedListener finishedListener;

    /**
     * A missing or empty file is reported on the caller's thread and no worker is started.
     */
    public LCPeBookLoader(String fileName, URL originalUrl, LCPeBookLoaderFinishedListener finishedListener) {
        this(finishedListener);
        File input = new File(fileName);
        if (!input.exists()) {
            failWithMessage("The file " + fileName + " does not exist!");
            return;
        }
        if (input.length() <= 0) {
            failWithMessage("Error: Invalid file length (" + input.length() + " bytes).");
            return;
        }
        new Thread(() -> {
            String htmlText;
            try {
                htmlText = Files.readString(input.toPath());
            } catch (IOException e) {
                failWithMessage("Error: " + e.getLocalizedMessage());
                return;
            }
            // The title is the document's <title>, else the file's name
            Matcher title = TITLE.matcher(htmlText);
            finish(htmlText, fileName, originalUrl, title.find() ? title.group(1).trim() : input.getName(), input.getName());
        }).start();
    }

    /**
     * Shows the loading frame for a subclass that reads the book itself and then calls finish.
     */
    LCPeBookLoader(LCPeBookLoaderFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(new JLabel("Loading document..."), BorderLayout.NORTH);
        frame.setContentPane(contentPanel);
        frame.setSize(350, 150);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    // Shows the message over the frame, then disposes it; the listener is not called
    void failWithMessage(String message) {
        System.out.println("LCPeBookLoader: " + message);
        JOptionPane.showMessageDialog(frame, message);
        frame.dispose();
    }

    // Fills the document, disposes the frame and hands the document to the listener
    void finish(String htmlText, String fileName, URL originalUrl, String title, String bookId) {
        LCPeBook document = new LCPeBook();
        document.htmlText = htmlText;
        document.fileName = fileName;
        document.originalUrl = originalUrl;
        document.bookMetadata.title = title;
        document.bookMetadata.bookId = bookId;
        if (originalUrl != null) {
            document.bookMetadata.bookSourceUrl = originalUrl.toString();
        }
        frame.dispose();
        finishedListener.onLCPeBookLoadFinished(document);
    }

    public interface LCPeBookLoaderFinishedListener {
        public void onLCPeBookLoadFinished(LCPeBook document);
    }
}
