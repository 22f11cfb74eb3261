/*
 * Reads book rows from a SQLite full-text (fts3) table and shows them in the Swing trees and tabs
 * of a MainForm. loadAllBooks builds new language and category trees from every row and installs
 * them in the form. loadNewBooks reads a stored content-version preference before and after
 * opening its connection, and only when the two differ does it append rows from the helper's
 * updatedRowsStartAt onward to the trees already shown. searchForBooks joins MATCH queries with
 * UNION and lists the hits in a "Search Results" tab. Each method opens its own connection through
 * a new DatabaseLoaderHelper and closes it in a finally block, while setting the cursor, the
 * status text and the static MainForm flags updaterIsRunning or searchIsRunning.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.Cursor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.prefs.Preferences;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class DatabaseLoader {
    /**
     * Supplies the frame, status bar, library trees and tabbed pane that every method updates, so
     * the form must be fully built before any load or search runs.
     */
    private MainForm form;

    // book table
    public static String databaseFileName = "lcpdb";
    /**
     * Every query in this class reads this virtual table, so renaming it changes the create,
     * insert, load and search statements together.
     */
    public static final String bookInfoTable = "BookInfoTableFTS";
    public static final String ID_COLUMN = "_id";
    public static final String TITLE_COLUMN = "title";
    public static final String AUTHOR_COLUMN = "author";
    public static final String AUTHOR2_COLUMN = "author2";
    public static final String AUTHOR3_COLUMN = "author3";
    public static final String AUTHOR4_COLUMN = "author4";
    public static final String AUTHOR5_COLUMN = "author5";
    public static final String AUTHOR6_COLUMN = "author6";
    public static final String AUTHOR7_COLUMN = "author7";
    public static final String AUTHOR8_COLUMN = "author8";
    public static final String AUTHOR_ID_COLUMN = "authorid";
    public static final String AUTHOR_ID2_COLUMN = "authorid2";
    public static final String AUTHOR_ID3_COLUMN = "authorid3";
    public static final String AUTHOR_ID4_COLUMN = "authorid4";
    public static final String AUTHOR_ID5_COLUMN = "authorid5";
    public static final String AUTHOR_ID6_COLUMN = "authorid6";
    public static final String AUTHOR_ID7_COLUMN = "authorid7";
    public static final String AUTHOR_ID8_COLUMN = "authorid8";
    public static final String SUMMARY_COLUMN = "summary";
    public static final String LANGUAGE_COLUMN = "language";
    public static final String CATEGORY_COLUMN = "category";
    public static final String BOOK_ID_COLUMN = "bookid";
    public static final String BOOK_COVER_COLUMN = "cover";

    /**
     * Declares 23 columns: _id, title, eight author names, eight author ids, summary, language,
     * cover, category and bookid; language and category hold the index numbers the loaders use to
     * choose a tree branch.
     */
    public static final String CREATE_BOOK_INFO_TABLE_FTS =
            "CREATE VIRTUAL TABLE IF NOT EXISTS " + bookInfoTable + " USING fts3 (" +
            "_id INTEGER PRIMARY KEY, " +
            TITLE_COLUMN + " TEXT, " +
            AUTHOR_COLUMN + " TEXT, " +
            AUTHOR2_COLUMN + " TEXT, " +
            AUTHOR3_COLUMN + " TEXT, " +
            AUTHOR4_COLUMN + " TEXT, " +
            AUTHOR5_COLUMN + " TEXT, " +
            AUTHOR6_COLUMN + " TEXT, " +
            AUTHOR7_COLUMN + " TEXT, " +
            AUTHOR8_COLUMN + " TEXT, " +
            AUTHOR_ID_COLUMN + " INTEGER, " +
            AUTHOR_ID2_COLUMN + " INTEGER, "+
            AUTHOR_ID3_COLUMN + " INTEGER, "+
            AUTHOR_ID4_COLUMN + " INTEGER, "+
            AUTHOR_ID5_COLUMN + " INTEGER, "+
            AUTHOR_ID6_COLUMN + " INTEGER, "+
            AUTHOR_ID7_COLUMN + " INTEGER, "+
            AUTHOR_ID8_COLUMN + " INTEGER, "+
            SUMMARY_COLUMN + " TEXT, " +
            LANGUAGE_COLUMN + " INTEGER, " +
            BOOK_COVER_COLUMN + " TEXT, " +
            CATEGORY_COLUMN + " INTEGER, " +
            BOOK_ID_COLUMN + " TEXT" +
            ")";

    /**
     * The placeholders bind by position in the order of the column list, so parameter 1 is _id and
     * parameter 23 is bookid; a column added here needs one more ? as well.
     */
    public static final String INSERT_SQL =
            "INSERT INTO " + bookInfoTable +
            " (_id, " +
            TITLE_COLUMN + ", " +
            AUTHOR_COLUMN + ", " +
            AUTHOR2_COLUMN + ", " +
            AUTHOR3_COLUMN + ", " +
            AUTHOR4_COLUMN + ", " +
            AUTHOR5_COLUMN + ", " +
            AUTHOR6_COLUMN + ", " +
            AUTHOR7_COLUMN + ", " +
            AUTHOR8_COLUMN + ", " +
            AUTHOR_ID_COLUMN + ", " +
            AUTHOR_ID2_COLUMN + ", "+
            AUTHOR_ID3_COLUMN + ", "+
            AUTHOR_ID4_COLUMN + ", "+
            AUTHOR_ID5_COLUMN + ", "+
            AUTHOR_ID6_COLUMN + ", "+
            AUTHOR_ID7_COLUMN + ", "+
            AUTHOR_ID8_COLUMN + ", "+
            SUMMARY_COLUMN + ", " +
            LANGUAGE_COLUMN + ", " +
            BOOK_COVER_COLUMN + ", " +
            CATEGORY_COLUMN + ", " +
            BOOK_ID_COLUMN +
            ")" +
            "  VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * MATCH runs an FTS query against the title column only, so this part binds one parameter.
     */
    public static final String SEARCH_TITLE_SQL =
            "SELECT * FROM " + bookInfoTable +
            " WHERE " + TITLE_COLUMN + " MATCH ? ";

    /**
     * One SELECT per author column, joined by UNION, so all eight placeholders take the same
     * keyword and a book whose name matches in two author columns comes back as a single row.
     */
    public static final String SEARCH_AUTHORS_SQL =
            "SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR2_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR3_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR4_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR5_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR6_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR7_COLUMN + " MATCH ? " +
            "UNION SELECT * FROM " + bookInfoTable +
            " WHERE " + AUTHOR8_COLUMN + " MATCH ? ";

    /**
     * No trailing space is needed, because searchForBooks always places this part last and puts "
     * UNION " before it.
     */
    public static final String SEARCH_SUMMARY_SQL =
            "SELECT * FROM " + bookInfoTable +
            " WHERE " + SUMMARY_COLUMN + " MATCH ?";

    public DatabaseLoader(MainForm form) {
        this.form = form;
    }

    // retrieve every book from the database
    public void loadAllBooks() {
        // change cursor to waiting
        form.jFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // set status to "Getting book list..."
        form.getStatusBarTextField().setText("Getting book list...");

        // The query below runs on this helper's statement field, so it has to be the same helper
        // that opened the connection.
        DatabaseLoaderHelper databaseLoaderHelper = new DatabaseLoaderHelper(form);
        Connection connection = databaseLoaderHelper.getConnection(false);
        // With no connection the trees stay as they were and only the cursor is restored; the
        // status bar keeps showing "Getting book list...".
        if (connection == null) {
            // change cursor to default
            form.jFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            return;
        }

        // get root trees ready
        DefaultMutableTreeNode rootLang = LibraryTreeElement.createNewLibraryTreeByLanguage();
        // Each root must have one child per language and per category, because rows are placed
        // with getChildAt(index) after a check against the Utility array lengths.
        DefaultMutableTreeNode rootCat = LibraryTreeElement.createNewLibraryTreeByCategory();

        // Counts every row read, including rows whose language or category is out of range and so
        // went into neither tree.
        int count=0;
        try {
            // If a SQLException comes partway through, the rows already read stay under the new
            // roots, and the finally block still installs them when count is above zero.
            ResultSet rs = databaseLoaderHelper.statement.executeQuery("select * from " + bookInfoTable);
            while (rs.next()) {
                // read the result set
                int lang = rs.getInt(LANGUAGE_COLUMN);
                int cat = rs.getInt(CATEGORY_COLUMN);
                String title = rs.getString(TITLE_COLUMN);
                String bookId = rs.getString(BOOK_ID_COLUMN);

                // Example: with three languages, lang 2 goes under child 2, while -1 or 3 skips
                // the language tree for this row only; the category check is separate, so a row
                // can land in both trees, in one, or in neither.
                if (lang >= 0 && lang < Utility.languages.length) {
                    // add current item to language tree
                    LibraryTreeElement book = new LibraryTreeElement(title, false, bookId);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(book);
                    DefaultMutableTreeNode langNode = (DefaultMutableTreeNode) rootLang.getChildAt(lang);
                    langNode.add(node);
                }

                if (cat >= 0 && cat < Utility.categories.length) {
                    // add current item to category tree
                    LibraryTreeElement book = new LibraryTreeElement(title, false, bookId);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(book);
                    DefaultMutableTreeNode catNode = (DefaultMutableTreeNode) rootCat.getChildAt(cat);
                    catNode.add(node);
                }

                count++;
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (connection != null) {
                    // When count is 0, because the table is empty or the query failed at once, the
                    // form keeps its previous models and the trees shown do not change.
                    if (count > 0) {
                        // create new tree models
                        DefaultTreeModel langTreeModel = new DefaultTreeModel(rootLang);
                        DefaultTreeModel catTreeModel = new DefaultTreeModel(rootCat);

                        // associate model with JTree
                        form.getLibraryTreeByLang().setModel(langTreeModel);
                        form.getLibraryTreeByCat().setModel(catTreeModel);

                        // reload model
                        langTreeModel.reload();
                        catTreeModel.reload();
                    }

                    // Closing here means the connection is released after both a full read and a
                    // SQLException.
                    connection.close();
                }
            } catch (SQLException e) {
                // connection close failed
                System.err.println(e);
            }
        }

        // change cursor to default
        form.jFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    // retrieve any new books from the database
    public void loadNewBooks() {
        // mark as updater running
        MainForm.updaterIsRunning = true;

        // set status to "Contacting LaylaCP server..."
        form.getStatusBarTextField().setText("Contacting LaylaCP server...");

        // get content version
        Preferences prefs = Preferences.userNodeForPackage(MainForm.class);
        // The version is read before connecting, with 0 when the preference is not set, so it can
        // be compared with the value read after getConnection(true).
        int oldContentVersion = prefs.getInt(Utility.PREF_CONTENT_VERSION, 0);
        System.out.println("old version = " + oldContentVersion);

        DatabaseLoaderHelper databaseLoaderHelper = new DatabaseLoaderHelper(form);
        // If this returns null the status reports failure and the flag is cleared before
        // returning, so later update runs are not blocked.
        Connection connection = databaseLoaderHelper.getConnection(true);
        if (connection == null) {
            // set status bar text
            form.getStatusBarTextField().setText("Failed to get updates. Try again in a few minutes.");

            // mark as updater not running
            MainForm.updaterIsRunning = false;
            return;
        }

        // get content version
        int newContentVersion = prefs.getInt(Utility.PREF_CONTENT_VERSION, 0);
        System.out.println("new version = " + newContentVersion);

        // Example: old 5 and new 5 means nothing changed, so the connection is closed and the
        // method returns; old 5 and new 6 goes on to read new rows.
        if (newContentVersion == oldContentVersion) {
            // set status bar text
            form.getStatusBarTextField().setText("Database is already uptodate");

            // close the connection, as nothing more is read
            try {
                connection.close();
            } catch (SQLException e) {
                System.err.println(e);
            }

            // mark as updater not running
            MainForm.updaterIsRunning = false;
            return;
        }

        // get library tree models
        DefaultTreeModel langTreeModel = (DefaultTreeModel)form.getLibraryTreeByLang().getModel();
        DefaultTreeModel catTreeModel = (DefaultTreeModel)form.getLibraryTreeByCat().getModel();

        // get root nodes
        DefaultMutableTreeNode rootLang = (DefaultMutableTreeNode)langTreeModel.getRoot();
        DefaultMutableTreeNode rootCat = (DefaultMutableTreeNode)catTreeModel.getRoot();

        // found book count
        int count=0;

        // set status bar
        form.getStatusBarTextField().setText("Updating library tree...");

        try {
            // Only rows whose _id is at least the helper's updatedRowsStartAt count as new; for
            // example, with 120 there, rows 120, 121 and so on are added.
            ResultSet rs = databaseLoaderHelper.statement.executeQuery("select * from " +
                    bookInfoTable + " where " + ID_COLUMN + " >= " + databaseLoaderHelper.updatedRowsStartAt);
            while (rs.next()) {
                // read the result set
                int lang = rs.getInt(LANGUAGE_COLUMN);
                int cat = rs.getInt(CATEGORY_COLUMN);
                String title = rs.getString(TITLE_COLUMN);
                String bookId = rs.getString(BOOK_ID_COLUMN);

                // Same range rule as loadAllBooks, so a new row with an unknown language or
                // category still adds to count but not to that tree.
                if (lang >= 0 && lang < Utility.languages.length) {
                    // add current item to language tree
                    LibraryTreeElement book = new LibraryTreeElement(title, false, bookId);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(book);
                    DefaultMutableTreeNode langNode = (DefaultMutableTreeNode) rootLang.getChildAt(lang);
                    langNode.add(node);
                }

                if (cat >= 0 && cat < Utility.categories.length) {
                    // add current item to category tree
                    LibraryTreeElement book = new LibraryTreeElement(title, false, bookId);
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(book);
                    DefaultMutableTreeNode catNode = (DefaultMutableTreeNode) rootCat.getChildAt(cat);
                    catNode.add(node);
                }

                count++;
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
        } finally {
            try {
                if (connection != null) {
                    // Nodes were added straight to the tree nodes, which sends no model events, so
                    // reload is what makes both JTrees show the new books.
                    if (count > 0) {
                        langTreeModel.reload();
                        catTreeModel.reload();

                        // set status bar
                        form.getStatusBarTextField().setText("Found " + count + " new book(s)");
                    } else {
                        // set status bar
                        form.getStatusBarTextField().setText("No new books found");
                    }

                    // Closed whether or not any rows were found, so the updater flag below is
                    // cleared only after the connection is released.
                    connection.close();
                }
            } catch (SQLException e) {
                // connection close failed
                System.err.println(e);
            }
        }

        // mark as updater not running
        MainForm.updaterIsRunning = false;
    }

    // shows or clears the search-in-progress state
    private void setSearchIndicator(boolean turnOn, String message) {
        // set status bar text
        form.getStatusBarTextField().setText(message);

        // The message is set in both cases; only the searchIsRunning flag and the cursor depend on
        // turnOn.
        if (turnOn) {
            // mark as search is running
            MainForm.searchIsRunning = true;

            // set main form cursor as WAIT_CURSOR
            form.jFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        } else {
            // mark as search is not running
            MainForm.searchIsRunning = false;

            // set main form cursor as DEFAULT_CURSOR
            form.jFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * The keywords go to MATCH unchanged, so FTS query syntax inside them is applied, and a query
     * the engine rejects ends with an "Error:" status instead of results.
     */
    public void searchForBooks(String searchKeywords, boolean searchTitle, boolean searchAuthors, boolean searchSummary) {
        // set "search is running" cursor
        setSearchIndicator(true, "Searching...");

        DatabaseLoaderHelper databaseLoaderHelper = new DatabaseLoaderHelper(form);
        Connection connection = databaseLoaderHelper.getConnection(true);
        if (connection == null) {
            // Clears the running flag and cursor that were set just above, so a failed connection
            // does not leave the form marked as searching.
            setSearchIndicator(false, "Failed to connect to the database");
            return;
        }

        // *********** create new tree and tab ***********
        if (form.getLibraryTabbedPane().getTabCount() == 3) {
            // remove the old result tree
            form.getLibraryTabbedPane().remove(2);
        }

        // now create new result tree
        LibraryTreeElement rootElement = new LibraryTreeElement("Results", false, "");
        // The result tab is rebuilt on every search; when three tabs already exist, the one at
        // index 2 is removed first, so at most one results tab is kept.
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootElement);
        // JTree(TreeNode) creates a DefaultTreeModel around the root, and the cast to
        // DefaultTreeModel below relies on that.
        JTree jTree = new JTree(rootNode);
        JScrollPane scroll = new JScrollPane(jTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // add a new tab containing the new result tree
        form.getLibraryTabbedPane().addTab("Search Results", null, scroll, "Search Results");
        // Index 2 is the tab just added, given the two library tabs that stay before it.
        form.getLibraryTabbedPane().setSelectedIndex(2);

        // get the tree model
        DefaultTreeModel treeModel = (DefaultTreeModel)jTree.getModel();

        // Counts matched rows; it decides between the "Found", "no results" and error messages.
        int count = 0;

        // The number of bound parameters must equal the number of ? in the combined query: 1 for
        // the title query, 8 for the author query (one per author column) and 1 for the summary
        // query. For example, title and summary give "SEARCH_TITLE_SQL UNION SEARCH_SUMMARY_SQL"
        // with 2 parameters, and all three give 10.
        int params = 0;
        // An empty string marks that no part was chosen yet, so the first chosen part stands alone
        // and each later part is prefixed with " UNION ".
        String searchQuery = "";
        // Stays null unless the query fails; the finally block checks it before the count, so an
        // error is reported even when count is 0.
        String searchError = null;

        if (searchTitle) {
            searchQuery = SEARCH_TITLE_SQL;
            params = 1;
        }

        if (searchAuthors) {
            if (searchQuery.isEmpty()) {
                searchQuery = SEARCH_AUTHORS_SQL;
            } else {
                searchQuery = searchQuery + " UNION " + SEARCH_AUTHORS_SQL;
            }
            params += 8;
        }

        if (searchSummary) {
            if (searchQuery.isEmpty()) {
                searchQuery = SEARCH_SUMMARY_SQL;
            } else {
                searchQuery = searchQuery + " UNION " + SEARCH_SUMMARY_SQL;
            }
            params++;
        }
        System.out.println("searchKeywords = '" + searchKeywords + "'");
        System.out.println("searchQuery = '" + searchQuery + "'");

        try {
            // Because the parts are joined with UNION over SELECT *, a book matching in both title
            // and summary comes back once and is counted once.
            PreparedStatement preparedStatement = connection.prepareStatement(searchQuery);

            // Each placeholder, from 1 to params, gets the same keyword string; for example, title
            // and authors together bind indexes 1 through 9.
            for (int i=1; i<=params; i++) {
                preparedStatement.setString(i, searchKeywords);
            }

            ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                // read the result set
                System.out.print("id = " + rs.getInt("_id") + ", ");
                System.out.println("title = " + rs.getString("title"));

                // get book details
                String title = rs.getString(TITLE_COLUMN);
                String bookId = rs.getString(BOOK_ID_COLUMN);

                // create new tree node
                LibraryTreeElement book = new LibraryTreeElement(title, false, bookId);
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(book);

                // add the node to the root
                rootNode.add(node);

                // increment book count
                count++;
            }
        } catch (SQLException e) {
            System.err.println(e.getMessage());
            // Kept so the status bar can show the engine's message after the connection is handled
            // in finally.
            searchError = e.getLocalizedMessage();
        } finally {
            try {
                if (connection != null) {
                    // A failed query, such as an invalid full-text query, shows its error rather
                    // than "Search returned no results".
                    if (searchError != null) {
                        setSearchIndicator(false, "Error: " + searchError);
                    } else if (count > 0) {
                        // The result nodes were added straight to rootNode, so the model must be
                        // reloaded before the tree shows them.
                        treeModel.reload();

                        // set "search is not running" cursor, and set status bar text
                        setSearchIndicator(false, "Found " + count + " match(es)");
                    } else {
                        // set "search is not running" cursor, and set status bar text
                        setSearchIndicator(false, "Search returned no results");
                    }

                    // Closed after the status is set, so a close failure in the catch below
                    // replaces even a successful "Found" message with the error.
                    connection.close();
                }
            } catch (SQLException e) {
                // connection close failed
                System.err.println(e);

                // set "search is not running" cursor, and set status bar text
                setSearchIndicator(false, "Error: " + e.getLocalizedMessage());
            }
        }

    }
}
