/*
 * Opens a local EPUB file for display. The constructor shows a loading window and checks that the
 * file exists and is non-empty. A background thread then unzips the file into a per-book folder
 * under the system temp directory and parses its package document. It fills an LCPeBook with the
 * title, up to eight authors and an ordered list of displayable spine entries. On success the
 * window is disposed and finishedListener receives the document; on each failure path
 * failWithMessage shows a dialog and closes the window without calling the listener, and
 * loadSpineItem later renders one spine entry into the book's editor pane.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.Border;

import net.fenmedor.laylaculturalplatform.epubreader.XmlEntityClass;

public class EpubBookLoader {
    /**
     * Initial label text of the loading window.
     */
    String message = "Loading document...";
    LCPeBook document;
    String fileName;
    URL originalUrl;
    /**
     * Alias of document.bookMetadata, set once the document is created, so the parsing code writes
     * straight into the document.
     */
    BookMetadata bookMetadata;
    JFrame frame = new JFrame("Loading...");
    JLabel label = new JLabel();
    final JProgressBar jProgressBar = new JProgressBar();
    private final EpubBookLoaderFinishedListener finishedListener;

    /**
     * Called both from the constructor and from the worker thread. The dialog is modal, so the
     * window is disposed only after the user closes it.
     */
    private void failWithMessage(String message) {
        System.out.println("EpubBookLoader: " + message);
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        JOptionPane.showMessageDialog(frame, message);
        frame.setVisible(false);
        frame.dispose();
    }

    /**
     * bookId names the extraction folder and is stored in the metadata; originalUrl may be null.
     */
    public EpubBookLoader(String fileName, URL originalUrl, String bookId, EpubBookLoaderFinishedListener finishedListener) {
        this.finishedListener = finishedListener;
        this.fileName = fileName;
        this.originalUrl = originalUrl;

        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        JPanel contentPanel = new JPanel(new BorderLayout());
        Border padding = BorderFactory.createEmptyBorder(10, 10, 10, 10);
        contentPanel.setBorder(padding);
        frame.setContentPane(contentPanel);

        jProgressBar.setMaximum(100);
        jProgressBar.setStringPainted(true);
        label.setText(message);
        Container contentPane = frame.getContentPane();
        contentPane.add(label, BorderLayout.NORTH);

        frame.setSize(350, 150);
        frame.setLocationRelativeTo(null);
        // The window is shown before validation, so even a missing file gets a dialog parented to
        // it.
        frame.setVisible(true);

        File input = new File(fileName);

        if (!input.exists()) {
            failWithMessage("The file " + fileName + " does not exist!");
            return;
        }

        long fileSize = input.length();
        // A zero-length file fails here, as does any length below one byte.
        if (fileSize <= 0) {
            failWithMessage("Error: Invalid file length (" + fileSize + " bytes).");
            return;
        }

        Runnable loadThread = new Runnable() {
            @Override
            public void run() {
                frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));    //wait cursor

                //Create temp dir for unziping extraction
                File cacheBase = new File(System.getProperty("java.io.tmpdir"));

                // Shared parent for all extracted books; each book gets its own subfolder named by
                // bookId, which is reused if it already exists.
                File cacheDir = new File(cacheBase, "epubReader");

                if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                    failWithMessage("Failed to create temporary directory: " + cacheDir.getPath());
                    return;
                }

                cacheDir.deleteOnExit();

                File tmpdir = new File(cacheDir.getAbsolutePath(), bookId);

                // If a plain file already has that name, mkdirs fails and loading stops.
                if (!tmpdir.exists() || !tmpdir.isDirectory()) {
                    if (!tmpdir.mkdirs()) {
                        failWithMessage("Failed to create temporary directory: " + tmpdir.getPath());
                        return;
                    }
                }

                tmpdir.deleteOnExit();

                document = new LCPeBook();
                // The reader gets the archive path and the folder to extract into; nothing is read
                // until unzipArchive runs.
                EpubBook epubBook = new EpubBook(fileName, tmpdir);

                document.isEpub = true;
                document.epubBook = epubBook;
                bookMetadata = document.bookMetadata;

                try {
                    label.setText("Extracting files...");
                    // unzipArchive must run before parseRootFiles, which reads the extracted
                    // files; both report failure through lastError.
                    if (!epubBook.reader.unzipArchive()) {
                        failWithMessage(epubBook.reader.lastError);
                        return;
                    }

                    if (!epubBook.reader.parseRootFiles()) {
                        failWithMessage(epubBook.reader.lastError);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    failWithMessage(e.getLocalizedMessage());
                    return;
                }

                // A missing or empty package element falls through to the else branch and reports
                // lastError.
                if ((epubBook.reader.PACKAGE != null) && (epubBook.reader.PACKAGE.children.size() != 0)) {
                    XmlEntityClass PACKAGE = epubBook.reader.PACKAGE;
                    XmlEntityClass metadataClass = PACKAGE.getChild("metadata");
                    XmlEntityClass manifestClass = PACKAGE.getChild("manifest");
                    XmlEntityClass spineClass = PACKAGE.getChild("spine");

                    //**** metadata parsing
                    label.setText("Getting book metadata...");

                    // Only the first dc:title is used; without one the title keeps its default.
                    XmlEntityClass titleEntity = metadataClass.getChild("dc:title");
                    if (titleEntity != null) {
                        bookMetadata.title = titleEntity.value;
                    }

                    ArrayList<XmlEntityClass> creatorEntities = metadataClass.getAllChildren("dc:creator");
                    String authorString = "";
                    int i = 0;
                    for (XmlEntityClass creatorEntity : creatorEntities) {
                        // Caps authors at eight: i runs from 0 to 7, and the ninth creator breaks
                        // out. Every author gets the fixed second argument "0".
                        if (i > 7) {
                            break;
                        }
                        bookMetadata.authors.add(new AuthorMetadata(creatorEntity.value, "0"));
                        i++;
                    }

                    //********** Get pages (TOC) **********
                    label.setText("Loading TOC...");
                    epubBook.spineTOC = new ArrayList<>();
                    String idref;
                    for (XmlEntityClass child : spineClass.children) {
                        // Spine entries whose linear attribute is anything other than yes, such as
                        // linear="no", are left out; entries without the attribute are kept.
                        String linear = child.attributes.get("linear");
                        if (linear != null) {
                            if (!linear.equalsIgnoreCase("yes")) {
                                continue;
                            }
                        }
                        idref = child.attributes.get("idref");
                        XmlEntityClass manifestChild = null;
                        // Linear search for the first manifest item whose id equals the spine
                        // idref; an unmatched idref is dropped.
                        for (XmlEntityClass manifestItem : manifestClass.children) {
                            String id = manifestItem.attributes.get("id");
                            if ((id != null) && id.equals(idref)) {
                                manifestChild = manifestItem;
                                break;
                            }
                        }
                        if (manifestChild != null) {
                            String mediaType = manifestChild.attributes.get("media-type");
                            // Only these media types enter the TOC, in spine order, and the
                            // indices of spineTOC are what loadSpineItem takes.
                            if (mediaType.equalsIgnoreCase("application/xhtml+xml") || mediaType.equalsIgnoreCase("application/x-dtbook+xml") ||
                                    mediaType.equalsIgnoreCase("image/jpeg") || mediaType.equalsIgnoreCase("image/png") || mediaType.equalsIgnoreCase("text/x-oeb1-document")) {
                                epubBook.spineTOC.add(manifestChild);
                            }
                        }
                    }

                    //Set EPUB document...
                    document.originalUrl = originalUrl;
                    document.fileName = fileName;

                    bookMetadata.bookId = bookId;
                    if (originalUrl != null) {
                        bookMetadata.bookSourceUrl = originalUrl.toString();
                    }

                    frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    frame.setVisible(false);
                    frame.dispose();
                    // Called on the worker thread after the window is closed.
                    finishedListener.onEpubBookLoadFinished(document);
                } else {
                    failWithMessage(epubBook.reader.lastError);
                }
            }
        };

        new Thread(loadThread).start();
    }

    /**
     * Shows the spineTOC entry at index item in the book's editorPane; an index out of range
     * returns with no change. It requires editorPane to be set and the reader to have parsed at
     * least one root file.
     */
    public static void loadSpineItem(LCPeBook lcpeBook, int item) {
        EpubBook epubBook = lcpeBook.epubBook;
        int listSize = epubBook.spineTOC.size();
        if ((item < 0) || (item >= listSize)) {
            return;
        }
        XmlEntityClass child = epubBook.spineTOC.get(item);
        if (child == null) {
            return;
        }
        JEditorPane editorPane = lcpeBook.editorPane;
        // Manifest hrefs are relative to the package file's folder. For example, outdir
        // /tmp/epubReader/ab12 with root file OEBPS/content.opf gives rootdir
        // /tmp/epubReader/ab12/OEBPS.
        String rootfile = epubBook.reader.outdir.getAbsolutePath() + "/" + epubBook.reader.ROOTFILES.get(0);
        String rootdir = new File(rootfile).getParent();

        String href = child.attributes.get("href");
        String mediaType = child.attributes.get("media-type");
        if (mediaType.equalsIgnoreCase("application/xhtml+xml") || mediaType.equalsIgnoreCase("application/x-dtbook+xml")) {
            String finalpath = rootdir + "/" + href;
            try {
                editorPane.setPage(new URL("file:///" + finalpath));
                // Recorded only after setPage succeeds, so a failed load keeps the previous index;
                // the image branch below never updates it.
                lcpeBook.epubBook.tocIndex = item;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (mediaType.equalsIgnoreCase("image/jpeg") || mediaType.equalsIgnoreCase("image/png")) {
            String finalpath = rootdir + "/" + href;
            // Images are shown through an HTML img tag instead of being loaded as a page. The
            // document may have no base, so the source is a whole file URL.
            String html = "<center><img src=\"" + new File(finalpath).toURI() + "\" /></center>";
            editorPane.setContentType("text/html");
            editorPane.setText(html);
        } else if (mediaType.equalsIgnoreCase("text/x-oeb1-document")) {
            // not displayed
        }
    }

    public interface EpubBookLoaderFinishedListener {
        public void onEpubBookLoadFinished(LCPeBook document);
    }
}
