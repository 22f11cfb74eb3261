/*
 * A modal dialog owned by the main frame collects a keyword string and three checkboxes choosing
 * title, authors and summary. Search, also the default button so Enter triggers it, checks the
 * input, closes the dialog and hands the search to a new DatabaseLoader on a thread of its own, so
 * the event thread stays free. Before starting, it reads the shared MainForm.searchIsRunning flag
 * and refuses a second search while one runs.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the keywords and the columns to search, then runs the search on a thread of its own.
 */
public class LibrarySearchDialog extends JDialog {
    /**
     * Passed to each DatabaseLoader a search creates.
     */
    private final MainForm form;
    private final JTextField keywordField = new JTextField(25);
    /**
     * All three columns start checked, so a new dialog searches everywhere by default.
     */
    private final JCheckBox titleBox = new JCheckBox("Title", true);
    private final JCheckBox authorsBox = new JCheckBox("Authors", true);
    private final JCheckBox summaryBox = new JCheckBox("Summary", true);

    public LibrarySearchDialog(MainForm form) {
        super(form.jFrame, "Search books", true);
        this.form = form;

        JPanel keywordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        keywordPanel.add(new JLabel("Keywords:"));
        keywordPanel.add(keywordField);

        JPanel boxPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        boxPanel.add(new JLabel("Search in:"));
        boxPanel.add(titleBox);
        boxPanel.add(authorsBox);
        boxPanel.add(summaryBox);

        JButton searchButton = new JButton("Search");
        searchButton.addActionListener(e -> search());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(searchButton);
        buttons.add(cancelButton);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(keywordPanel, BorderLayout.NORTH);
        contentPanel.add(boxPanel, BorderLayout.CENTER);
        contentPanel.add(buttons, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        getRootPane().setDefaultButton(searchButton);
    }

    // Refuses an empty keyword, no column chosen or a search already running; else searches
    private void search() {
        // Trimmed, so a keyword of only spaces counts as empty.
        String keywords = keywordField.getText().trim();
        boolean title = titleBox.isSelected();
        boolean authors = authorsBox.isSelected();
        boolean summary = summaryBox.isSelected();
        if (keywords.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter a keyword to search for.");
            return;
        }
        if (!title && !authors && !summary) {
            JOptionPane.showMessageDialog(this, "Please choose where to search: title, authors or summary.");
            return;
        }
        // When the flag is set the method returns before dispose, so the dialog stays open with
        // its input kept.
        if (MainForm.searchIsRunning) {
            JOptionPane.showMessageDialog(this, "A search is already running.");
            return;
        }
        // Disposed first so the modal dialog no longer blocks its owner while the search runs.
        dispose();
        // The keywords and checkbox states were copied into locals above, so the new thread reads
        // no Swing component off the event thread.
        new Thread(() -> new DatabaseLoader(form).searchForBooks(keywords, title, authors, summary)).start();
    }
}
