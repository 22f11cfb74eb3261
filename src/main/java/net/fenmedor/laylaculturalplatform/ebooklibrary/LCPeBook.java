/*
 * Holds one opened book's metadata and display state, plus the parsed EpubBook when the book comes
 * from an EPUB file.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.net.URL;

import javax.swing.JEditorPane;

public class LCPeBook {
    public BookMetadata bookMetadata;
    public String htmlText;
    public int tabIndex;
    public JEditorPane editorPane;
    String fileName;
    URL originalUrl;

    /**
     * EpubBookLoader sets both fields; in every other case epubBook stays null.
     */
    boolean isEpub = false;
    EpubBook epubBook = null;

    public LCPeBook() {
        bookMetadata = new BookMetadata();
        htmlText = "";
        tabIndex = -1;
        editorPane = null;
    }

}
