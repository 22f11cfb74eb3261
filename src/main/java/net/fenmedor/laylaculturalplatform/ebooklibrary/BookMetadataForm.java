/*
 * Builds a modal dialog of caption and value labels from the book's metadata, one row each for
 * title, author names, book id and source URL, with a Close button that disposes it.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the title, authors, book id and source URL of an open book.
 */
public class BookMetadataForm extends JDialog {

    public BookMetadataForm(LCPeBook book) {
        // Modal, so the caller's setVisible(true) blocks until the dialog is closed.
        setModal(true);
        setTitle("Book metadata");
        BookMetadata metadata = book.bookMetadata;

        // Only the names are shown; the author ids are left out.
        ArrayList<String> authors = new ArrayList<>();
        for (AuthorMetadata author : metadata.authors) {
            authors.add(author.name);
        }

        // Zero rows with two columns lets the grid grow one row per caption and value pair.
        JPanel fields = new JPanel(new GridLayout(0, 2, 10, 5));
        // Metadata fields a loader left unset are empty strings and show as blank labels.
        String[][] rows = {
                {"Title:", metadata.title},
                {"Authors:", String.join(", ", authors)},
                {"Book ID:", metadata.bookId},
                {"Source URL:", metadata.bookSourceUrl}};
        for (String[] row : rows) {
            fields.add(new JLabel(row[0]));
            fields.add(new JLabel(row[1]));
        }

        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(closeButton);

        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(fields, BorderLayout.CENTER);
        contentPanel.add(buttons, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        // Pressing Enter closes the dialog.
        getRootPane().setDefaultButton(closeButton);
    }
}
