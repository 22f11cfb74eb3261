package net.fenmedor.laylaculturalplatform.ebooklibrary;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

import net.fenmedor.laylaculturalplatform.DownloadManager.DownloadManager;

public class MainForm implements LCPeBookLoader.LCPeBookLoaderFinishedListener, EpubBookLoader.EpubBookLoaderFinishedListener, DownloadFiles.DownloadFilesFinishedListener {
    public static String PROGRAM_TITLE = "LCP Library";

    public void updateAllEditorPanes() {
        for (LCPeBook lcpeBook : openDocuments) {
            JEditorPane editorPane = lcpeBook.editorPane;

            Preferences prefs = Preferences.userNodeForPackage(MainForm.class);
            int i = prefs.getInt(Utility.PREF_BG_COLOR, SettingsDialog.DEFAULT_BG_COLOR);
            editorPane.setBackground(SettingsDialog.colors[i]);
            String bodyRule = "body { font-family: " + SettingsDialog.TEXT_FONT.getFamily() + "; " +
                    "font-size: " + SettingsDialog.TEXT_FONT.getSize() + "pt; }";
            ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
        }
    }

    public void updateEditorPane(JEditorPane editorPane) {
        Preferences prefs = Preferences.userNodeForPackage(MainForm.class);
        int i = prefs.getInt(Utility.PREF_BG_COLOR, SettingsDialog.DEFAULT_BG_COLOR);
        editorPane.setBackground(SettingsDialog.colors[i]);
        String bodyRule = "body { font-family: " + SettingsDialog.TEXT_FONT.getFamily() + "; " +
                "font-size: " + SettingsDialog.TEXT_FONT.getSize() + "pt; }";
        ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);
    }

    public JTextField getStatusBarTextField() {
        return statusBarTextField;
    }

    public JTree getLibraryTreeByCat() {
        return libraryTreeByCat;
    }

    public JTree getLibraryTreeByLang() {
        return libraryTreeByLang;
    }

    public JTabbedPane getLibraryTabbedPane() {
        return libraryTabbedPane;
    }

    // Builds the designer-generated UI before the remaining fields are initialised
    {
        $$$setupUI$$$();
    }

    private JTree libraryTreeByLang;
    private JTabbedPane readingTabbedPane;
    private JPanel mainPanel;
    private JTabbedPane libraryTabbedPane;
    private JTree libraryTreeByCat;
    private JTextField statusBarTextField;
    private JToolBar toolBar;
    private JButton openFileButton;
    private JButton bookMetadataButton;
    private JButton getAllBooksButton;
    private JButton helpButton;
    private JButton searchButton;
    private JButton settingsButton;
    public JFrame jFrame;
    private JFileChooser fileChooser = new JFileChooser(System.getProperty("user.dir"));
    private JMenuItem closeMenuItem;
    private JMenuItem bookMetadataMenuItem;

    private ArrayList<LCPeBook> openDocuments;

    private String documentTitle = null;
    private String getTitle() {
        if (documentTitle == null || documentTitle.isEmpty()) {
            return PROGRAM_TITLE;
        }
        return documentTitle + " - " + PROGRAM_TITLE;
    }

    private void initAddToolbar() {
        openFileButton.setAction(OpenFileAction);
        openFileButton.setIcon(new ImageIcon(getClass().getResource("/res/book_48.png")));

        bookMetadataButton.setAction(BookMetadataAction);
        bookMetadataButton.setIcon(new ImageIcon(getClass().getResource("/res/info_48.png")));

        getAllBooksButton.setAction(GetAllBooksAction);
        getAllBooksButton.setIcon(new ImageIcon(getClass().getResource("/res/download_48.png")));

        helpButton.setAction(HelpAction);
        helpButton.setIcon(new ImageIcon(getClass().getResource("/res/help_48.png")));

        searchButton.setAction(LibrarySearchAction);
        searchButton.setIcon(new ImageIcon(getClass().getResource("/res/search_48.png")));

        settingsButton.setAction(SettingsAction);
        settingsButton.setIcon(new ImageIcon(getClass().getResource("/res/settings_48.png")));
    }

    Action OpenFileAction = new AbstractAction("Open eBook file", new ImageIcon(getClass().getResource("/res/book_16.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int result = fileChooser.showOpenDialog(null);
            if (result == JFileChooser.APPROVE_OPTION) {
                File f = fileChooser.getSelectedFile();
                File[] files = new File[1];
                files[0] = f.toPath().toFile();

                loadEBook(f.getParentFile(), files);
            }
        }
    };

    Action CloseFileAction = new AbstractAction("Close", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int i = readingTabbedPane.getSelectedIndex();
            if (i == -1) {
                return;
            }
            readingTabbedPane.remove(i);

            int docIndex = docIndexForTabIndex(i);
            if (docIndex != -1) {
                openDocuments.remove(docIndex);

                for (int j = docIndex; j < openDocuments.size(); j++) {
                    LCPeBook doc = openDocuments.get(j);
                    doc.tabIndex--;
                }
            }
            if (readingTabbedPane.getTabCount() == 0) {
                closeMenuItem.setEnabled(false);
                bookMetadataMenuItem.setEnabled(false);
            }
        }
    };

    Action ExitAction = new AbstractAction("Exit", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            System.exit(0);
        }
    };

    Action BookMetadataAction = new AbstractAction("Book metadata", new ImageIcon(getClass().getResource("/res/info_16.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            int index = readingTabbedPane.getSelectedIndex();
            if (index == -1) {
                return;
            }
            String title = readingTabbedPane.getTitleAt(index);
            if (title.equalsIgnoreCase("Welcome")) {
                return;
            }
            int docIndex = docIndexForTabIndex(index);
            if (docIndex == -1) {
                return;
            }

            BookMetadataForm dialog = new BookMetadataForm(openDocuments.get(docIndex));
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setResizable(false);
            dialog.setVisible(true);
        }
    };

    private int docIndexForTabIndex(int tabIndex) {
        for (int i = 0; i < openDocuments.size(); i++) {
            if (openDocuments.get(i).tabIndex == tabIndex) {
                return i;
            }
        }
        return -1;
    }

public static boolean updaterIsRunning = false;
public static boolean searchIsRunning = false;

    Action CheckUpdatesAction = new AbstractAction("Update the catalog", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (updaterIsRunning) {
                statusBarTextField.setText("Updater is already running");
                return;
            }
            Runnable loadThread = new Runnable() {
                @Override
                public void run() {

                    DatabaseLoader loader = new DatabaseLoader(MainForm.this);
                    loader.loadNewBooks();
                }
            };
            new Thread(loadThread).start();
        }
    };

    Action GetDownloadQueueAction = new AbstractAction("My download queue", null) {
        @Override
        public void actionPerformed(ActionEvent e) {

        }
    };

    Action GetAllBooksAction = new AbstractAction("Get all books", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DownloadAllBooks downloadAllBooks = new DownloadAllBooks(MainForm.this);
            downloadAllBooks.doDownloadAll();
        }
    };

    Action ShowDownloadManagerAction = new AbstractAction("Download Manager", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DownloadManager.getDownloadManager(true);
        }
    };

    Action LibrarySearchAction = new AbstractAction("Search books", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            LibrarySearchDialog dialog = new LibrarySearchDialog(MainForm.this);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setResizable(false);
            dialog.setIconImages(Utility.logoIcons);
            dialog.setVisible(true);
        }
    };

    Action SettingsAction = new AbstractAction("Settings", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SettingsDialog dialog = new SettingsDialog(MainForm.this);
            dialog.pack();
            dialog.setSize(500, dialog.getHeight());
            dialog.setTitle("Settings");
            dialog.setLocationRelativeTo(null);
            dialog.setIconImages(Utility.logoIcons);
            dialog.setVisible(true);
        }
    };

    Action AboutUsAction = new AbstractAction("About this software", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String aboutText = "LCP Library Software\n"
                    + "https://www.library.example\n"
                    + "email: admin@library.example\n";
            JOptionPane.showMessageDialog(MainForm.this.jFrame, aboutText, "About LCP Library",
                    JOptionPane.INFORMATION_MESSAGE, new ImageIcon(getClass().getResource("/res/logo/logo_40.png")));
        }
    };

    Action AboutLCPAction = new AbstractAction("About the platform", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new HelpScreen("AboutUs");
        }
    };

    Action ShowTutorialAction = new AbstractAction("Show me the tutorial", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    };

    Action FaqsAction = new AbstractAction("FAQ", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new HelpScreen("FAQ");
        }
    };

    Action HelpAction = new AbstractAction("Help", new ImageIcon(getClass().getResource("/res/help_16.png"))) {
        @Override
        public void actionPerformed(ActionEvent e) {
            new HelpScreen("Help");
        }
    };

    Action SubmitFeedbackAction = new AbstractAction("Submit feedback", null) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SendFeedbackDialog dialog = new SendFeedbackDialog();
            dialog.setTitle("Send us your feedback");
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }
    };

    private void initAddMenus() {
        JMenuItem menuItem;
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenu viewMenu = new JMenu("View");
        JMenu helpMenu = new JMenu("Help");
        JMenu downloadMenu = new JMenu("Download");

        fileMenu.setMnemonic(KeyEvent.VK_F);
        viewMenu.setMnemonic(KeyEvent.VK_V);
        downloadMenu.setMnemonic(KeyEvent.VK_D);
        helpMenu.setMnemonic(KeyEvent.VK_H);

        menuBar.add(fileMenu);
        menuBar.add(viewMenu);
        menuBar.add(downloadMenu);
        menuBar.add(helpMenu);

        menuItem = new JMenuItem("Open eBook file", KeyEvent.VK_O);
        menuItem.setAction(OpenFileAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Close", KeyEvent.VK_C);
        menuItem.setAction(CloseFileAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
        closeMenuItem = menuItem;
        fileMenu.add(menuItem);
        fileMenu.addSeparator();

        menuItem = new JMenuItem("Exit", KeyEvent.VK_X);
        menuItem.setAction(ExitAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK));
        fileMenu.add(menuItem);

        menuItem = new JMenuItem("Search books", KeyEvent.VK_S);
        menuItem.setAction(LibrarySearchAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK));
        viewMenu.add(menuItem);

        menuItem = new JMenuItem("Book metadata", KeyEvent.VK_M);
        menuItem.setAction(BookMetadataAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, ActionEvent.CTRL_MASK));
        bookMetadataMenuItem = menuItem;
        viewMenu.add(menuItem);

        viewMenu.addSeparator();

        menuItem = new JMenuItem("Settings", KeyEvent.VK_E);
        menuItem.setAction(SettingsAction);
        viewMenu.add(menuItem);

        menuItem = new JMenuItem("Update the catalog", KeyEvent.VK_U);
        menuItem.setAction(CheckUpdatesAction);
        downloadMenu.add(menuItem);

        menuItem = new JMenuItem("My download queue", KeyEvent.VK_Q);
        menuItem.setAction(GetDownloadQueueAction);
        menuItem.setEnabled(false);
        downloadMenu.add(menuItem);

        menuItem = new JMenuItem("Get all books", KeyEvent.VK_A);
        menuItem.setAction(GetAllBooksAction);
        downloadMenu.add(menuItem);

        helpMenu.addSeparator();

        menuItem = new JMenuItem("Download Manager", KeyEvent.VK_D);
        menuItem.setAction(ShowDownloadManagerAction);
        menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.CTRL_MASK));
        downloadMenu.add(menuItem);

        menuItem = new JMenuItem("Show me the tutorial", KeyEvent.VK_T);
        menuItem.setAction(ShowTutorialAction);
        menuItem.setEnabled(false);
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("FAQ", KeyEvent.VK_F);
        menuItem.setAction(FaqsAction);
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("Help", KeyEvent.VK_H);
        menuItem.setAction(HelpAction);
        helpMenu.add(menuItem);

        helpMenu.addSeparator();

        menuItem = new JMenuItem("About the platform", KeyEvent.VK_P);
        menuItem.setAction(AboutLCPAction);
        helpMenu.add(menuItem);

        menuItem = new JMenuItem("Submit feedback", KeyEvent.VK_S);
        menuItem.setAction(SubmitFeedbackAction);
        helpMenu.add(menuItem);

        helpMenu.addSeparator();

        menuItem = new JMenuItem("About this software", KeyEvent.VK_A);
        menuItem.setAction(AboutUsAction);
        helpMenu.add(menuItem);

        jFrame.setJMenuBar(menuBar);
    }

    private void init() {

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension scrollPaneSize = new Dimension(5*screenSize.width/8, 5*screenSize.height/8);
        mainPanel.setPreferredSize(scrollPaneSize);

        FileFilter all_filter = new AllFormatsFileFilter();
        FileFilter LCPE_filter = new LCPEFileFilter();
        FileFilter EPUB_filter = new EPubFileFilter();
        FileFilter PDF_filter = new PDFFileFilter();
        fileChooser.addChoosableFileFilter(all_filter);
        fileChooser.addChoosableFileFilter(LCPE_filter);
        fileChooser.addChoosableFileFilter(EPUB_filter);
        fileChooser.addChoosableFileFilter(PDF_filter);
        fileChooser.setFileFilter(all_filter);

        // Setup db tree views
        DefaultMutableTreeNode langRoot = LibraryTreeElement.createNewLibraryTreeByLanguage();
        TreeModel langTreeModel = new DefaultTreeModel(langRoot);
        libraryTreeByLang.setModel(langTreeModel);

        DefaultMutableTreeNode catRoot = LibraryTreeElement.createNewLibraryTreeByCategory();
        TreeModel catTreeModel = new DefaultTreeModel(catRoot);
        libraryTreeByCat.setModel(catTreeModel);

        ImageIcon imgIcon = new ImageIcon(getClass().getResource("/res/book_16.png"));

        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(imgIcon);
        libraryTreeByLang.setCellRenderer(renderer);
        libraryTreeByLang.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
            }
        });

        libraryTreeByCat.setCellRenderer(renderer);
        libraryTreeByCat.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
            }
        });

        MouseListener langMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int selRow = libraryTreeByLang.getRowForLocation(e.getX(), e.getY());
                if (selRow == -1) {
                    return;
                }
                if (e.getClickCount() == 2) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) libraryTreeByLang.getLastSelectedPathComponent();

                    if (node == null) return;

                    LibraryTreeElement nodeObject = (LibraryTreeElement) node.getUserObject();

                    handleTreeViewDoubleClick(nodeObject);
                }
            }
        };
        libraryTreeByLang.addMouseListener(langMouseListener);

        MouseListener catMouseListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                int selRow = libraryTreeByCat.getRowForLocation(e.getX(), e.getY());
                if (selRow == -1) {
                    return;
                }
                if (e.getClickCount() == 2) {

                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) libraryTreeByCat.getLastSelectedPathComponent();

                    if (node == null) return;

                    LibraryTreeElement nodeObject = (LibraryTreeElement) node.getUserObject();

                    handleTreeViewDoubleClick(nodeObject);
                }
            }
        };
        libraryTreeByCat.addMouseListener(catMouseListener);

        //---- Welcome pane ---------

        Preferences prefs = Preferences.userNodeForPackage(MainForm.class);

        int TEXT_FONT_SIZE_INDEX = prefs.getInt(Utility.PREF_TEXT_FONT_SIZE, SettingsDialog.DEFAULT_TEXT_FONT_INDEX);
        String TEXT_FONT_FAMILY = prefs.get(Utility.PREF_TEXT_FONT_FAMILY, SettingsDialog.DEFAULT_TEXT_FONT_FAMILY);
        SettingsDialog.TEXT_FONT = new Font(TEXT_FONT_FAMILY, Font.PLAIN, SettingsDialog.TEXT_FONT_SIZES[TEXT_FONT_SIZE_INDEX]);

        boolean showWelcome = prefs.getBoolean(Utility.PREF_SHOW_WELCOME, true);
        if (showWelcome) {
            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditable(false);

            HTMLEditorKit kit = new HTMLEditorKit();

            editorPane.setEditorKit(kit);

            JScrollPane scroll = new JScrollPane(editorPane,
                    JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                    JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

            editorPane.setContentType("text/html");

            editorPane.setText(Utility.WelcomeDocument);
            int i = prefs.getInt(Utility.PREF_BG_COLOR, SettingsDialog.DEFAULT_BG_COLOR);
            editorPane.setBackground(SettingsDialog.colors[i]);
            String bodyRule = "body { font-family: " + SettingsDialog.TEXT_FONT.getFamily() + "; " +
                    "font-size: " + SettingsDialog.TEXT_FONT.getSize() + "pt; }";
            ((HTMLDocument) editorPane.getDocument()).getStyleSheet().addRule(bodyRule);

            readingTabbedPane.addTab("Welcome", null, scroll, "Welcome to LCP library");

            LCPeBook dummy = new LCPeBook();
            dummy.tabIndex = 0;
            dummy.editorPane = editorPane;
            openDocuments.add(dummy);
        }
    }

    // Clears db list view
    private void clearLibraryTreeView(JTree jTree) {
        DefaultTreeModel treeModel = (DefaultTreeModel) jTree.getModel();
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) treeModel.getRoot();
        rootNode.removeAllChildren();
        rootNode.setUserObject("");
        treeModel.reload();
    }

    // Double click from the db listview
    public void handleTreeViewDoubleClick(LibraryTreeElement treeElement) {
        if (!treeElement.isExternal) {
            if (!treeElement.fileName.isEmpty()) {
                // check if file exists
                File eBookDir = Utility.checkEBookDirExists(treeElement.fileName, this);
                if (eBookDir == null) {
                    return;
                }

                // create file[] by scanning each dir, if empty then download and return from listener
                File[] files = eBookDir.listFiles();
                if (files.length == 0) {
                    DownloadFiles downloadFiles = new DownloadFiles(this, this);
                    downloadFiles.getBook(treeElement.fileName, true);
                    System.out.println("MainForm: Downloading book #" + treeElement.fileName);

                } else {
                    loadEBook(eBookDir, files);
                }

            }
        }
    }

    @Override
    public void onLCPeBookLoadFinished(LCPeBook document) {
        System.out.println("onLCPeBookLoadFinished(): Finished loading book...");
        JEditorPane editorPane = addTabAndPane(document);

        // final prepare
        editorPane.setContentType("text/html");

        Document doc = editorPane.getEditorKit().createDefaultDocument();
        editorPane.setDocument(doc);

        editorPane.setText(document.htmlText);
        updateEditorPane(editorPane);

    }

    // Callback
    @Override
    public void onEpubBookLoadFinished(LCPeBook document) {
        System.out.println("onEpubBookLoadFinished(): Finished loading book...");
        JEditorPane editorPane = addTabAndPane(document);

        // final prepare
        editorPane.setContentType("text/html");

        Document doc = editorPane.getEditorKit().createDefaultDocument();
        editorPane.setDocument(doc);

        updateEditorPane(editorPane);
        // Each page's new document gets the reading font before its text is read
        editorPane.addPropertyChangeListener("document", e -> updateEditorPane(editorPane));

        if (document.epubBook.spineTOC.size() != 0) {
            EpubBookLoader.loadSpineItem(document, 0);
        } else {
            // ------ Here we take care of an empty book ---
            String html = "<html>" +
                    "<center>" +
                    "<i>This book's spine contains zero items: Nothing to view!</i>" +
                    "</center>" +
                    "</html>";
            editorPane.setText(html);
        }

        HyperlinkListener myLinkListener = new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {

                    String fragment = "";
                    try {
                        fragment = e.getURL().toURI().getFragment();
                    } catch (URISyntaxException e1) {
                        e1.printStackTrace();
                        return;
                    }
                    // A link to another file, such as a chapter, has no fragment
                    if (fragment == null) {
                        return;
                    }
                    int index = readingTabbedPane.getSelectedIndex();
                    if (index == -1) {
                        return;
                    }
                    int docIndex = docIndexForTabIndex(index);
                    if (docIndex == -1) {
                        return;
                    }
                    LCPeBook lcpeBook = openDocuments.get(docIndex);

                    if (fragment.equalsIgnoreCase("MYFIRSTLINK")) {
                        EpubBookLoader.loadSpineItem(lcpeBook, 0);
                    } else if (fragment.equalsIgnoreCase("MYPREVLINK")) {
                        if (lcpeBook.epubBook.tocIndex <= 0) {
                            return;
                        }
                        EpubBookLoader.loadSpineItem(lcpeBook, lcpeBook.epubBook.tocIndex - 1);
                    } else if (fragment.equalsIgnoreCase("MYLASTLINK")) {
                        EpubBookLoader.loadSpineItem(lcpeBook, lcpeBook.epubBook.spineTOC.size() -1);
                    } else if (fragment.equalsIgnoreCase("MYNEXTLINK")) {
                        if (lcpeBook.epubBook.tocIndex >= lcpeBook.epubBook.spineTOC.size() -1) {
                            return;
                        }
                        EpubBookLoader.loadSpineItem(lcpeBook, lcpeBook.epubBook.tocIndex + 1);
                    }
                }
            }
        };
        editorPane.addHyperlinkListener(myLinkListener);

        // Adds the navigation links to the body of each newly loaded page
        PropertyChangeListener myPageListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {

                HTMLDocument htmlDoc = (HTMLDocument)editorPane.getDocument();
                ElementIterator iterator = new ElementIterator(htmlDoc);
                Element element;
                int item = document.epubBook.tocIndex;
                while ((element = iterator.next()) != null) {
                    AttributeSet as = element.getAttributes();
                    Object name = as.getAttribute(StyleConstants.NameAttribute);
                    System.out.println("name = '" + name.toString() + "'");

                    if (name == HTML.Tag.BODY) {
                        try {
                            if (item > 0) {
                                htmlDoc.insertAfterStart(element, "<a id=\"MYFIRSTLINK\" href=\"#MYFIRSTLINK\">First</a> <a id=\"MYPREVLINK\" href=\"#MYPREVLINK\">&lt;&nbsp;Prev</a>");
                                htmlDoc.insertBeforeEnd(element, "<a id=\"MYFIRSTLINK\" href=\"#MYFIRSTLINK\">First</a> <a id=\"MYPREVLINK\" href=\"#MYPREVLINK\">&lt;&nbsp;Prev</a>");
                            }
                            if (item < document.epubBook.spineTOC.size() -1 ) {
                                htmlDoc.insertAfterStart(element, "<a id=\"MYNEXTLINK\" href=\"#MYNEXTLINK\">Next&nbsp;&gt;</a> <a id=\"MYLASTLINK\" href=\"#MYLASTLINK\">Last</a>");
                                htmlDoc.insertBeforeEnd(element, "<a id=\"MYNEXTLINK\" href=\"#MYNEXTLINK\">Next&nbsp;&gt;</a> <a id=\"MYLASTLINK\" href=\"#MYLASTLINK\">Last</a>");
                            }
                        } catch (IOException | BadLocationException ex) {
                            ex.printStackTrace();
                        }
                        break;
                    }

                }
            }
        };

        editorPane.addPropertyChangeListener("page", myPageListener);
    }


    JEditorPane addTabAndPane(LCPeBook document) {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);

        HTMLEditorKit kit = new Custom_HTMLEditorKit();

        editorPane.setEditorKit(kit);

        JScrollPane scroll = new JScrollPane(editorPane,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

        String tabHelpText = "";
        String tabText = "";
        if (document.originalUrl != null) {
            tabHelpText = document.originalUrl.toString();
            int sl = tabHelpText.lastIndexOf("/");
            if (sl < 0) {
                tabText = tabHelpText;
            } else {
                tabText = tabHelpText.substring(sl + 1);
            }
        } else {
            tabHelpText = document.fileName;
            int sl = document.fileName.lastIndexOf("/");
            if (sl < 0) {
                tabText = document.fileName;
            } else {
                tabText = document.fileName.substring(sl + 1);
            }
        }
        document.tabIndex = readingTabbedPane.getTabCount();
        document.editorPane = editorPane;
        openDocuments.add(document);
        readingTabbedPane.addTab(tabText, null, scroll, tabHelpText);
        readingTabbedPane.setSelectedIndex(readingTabbedPane.getTabCount() - 1);

        return editorPane;
    }

    // Callback from DownloadFiles on finished
    @Override
    public void onDownloadFilesFinished(String bookId) {
        System.out.println("Finished downloading book with ID " + bookId);
        File eBookDir = Utility.eBooksDirPath.resolve(bookId.charAt(0) + File.separator + bookId.charAt(1) + File.separator + bookId).toFile();
        // create file[] by scanning each dir
        File[] files = eBookDir.listFiles();
        if (files.length == 0) {
            return;
        }
        loadEBook(eBookDir, files);
    }

    class EPubFileFilter extends FileFilter {

        public boolean accept(File f) {
            return f.isDirectory() || f.getName().endsWith(".epub");
        }

        public String getDescription() {
            return "Epub books (*.epub)";
        }
    }

    class PDFFileFilter extends FileFilter {

        public boolean accept(File f) {
            return f.isDirectory() || f.getName().endsWith(".pdf");
        }

        public String getDescription() {
            return "Portable Document Format (*.pdf)";
        }
    }

    class LCPEFileFilter extends FileFilter {

        public boolean accept(File f) {
            return f.isDirectory() || f.getName().endsWith(".lcpe");
        }

        public String getDescription() {
            return "LCP eBook files (*.lcpe)";
        }
    }

    class AllFormatsFileFilter extends FileFilter {

        public boolean accept(File f) {
            return f.isDirectory() ||
                    f.getName().endsWith(".epub") ||
                    f.getName().endsWith(".pdf") ||
                    f.getName().endsWith(".lcpe");
        }

        public String getDescription() {
            return "All supported formats";
        }
    }

    private void loadEBook(File parentDir, File[] eBookFiles) {
        boolean oldVersion = false;
        ArrayList<File> oldVersionFiles = new ArrayList<File>();

        for (File file : eBookFiles) {
            String name = file.getName();
            // A name with no dot has an empty extension
            String extension = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
            if (extension == null || extension.isEmpty() || extension.equalsIgnoreCase("LCPE")) {
                new LCPeBookLoader(file.getAbsolutePath(), null, this);
            } else if (extension.equalsIgnoreCase("EPUB")) {
                new EpubBookLoader(file.getAbsolutePath(), null, file.getName(), this);
            } else if (extension.equalsIgnoreCase("PDF")) {
                System.out.println("loadEBook(): file '" + file.getAbsoluteFile().toString() + "'");
                if (Desktop.isDesktopSupported()) {
                    Runnable runner = () -> {
                        Desktop desktop = Desktop.getDesktop();
                        try {
                            desktop.open(file);
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    };
                    new Thread(runner).start();
                }
            } else if (extension.equalsIgnoreCase("TXT")) {
                oldVersion = true;
                oldVersionFiles.add(file);
            }
        }
        if (oldVersion) {
            new OldLCPeBookLoader(parentDir, oldVersionFiles, this);
        }
    }

    public static void main(String[] args) {
        // Swing's windows are built on its event dispatch thread, or building them can deadlock
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> main(args));
            return;
        }
        JFrame jFrame = new JFrame(PROGRAM_TITLE);
        MainForm mainForm = new MainForm(jFrame);
        Utility.loadLogoIcons();

        jFrame.setContentPane(mainForm.mainPanel);
        jFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        Utility.setFrameIcon(jFrame);
        jFrame.pack();
        jFrame.setLocationRelativeTo(null);
        jFrame.setVisible(true);
        jFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);

        // get database
        Runnable loadThread = new Runnable() {
            @Override
            public void run() {
                updaterIsRunning = true;
                getLibraryBookList(mainForm);
                updaterIsRunning = false;
            }
        };
        new Thread(loadThread).start();
        // Check command line arguments for eBook files
        if (args.length > 0) {
            Runnable openFilesThread = new Runnable() {
                @Override
                public void run() {

                    for (String arg : args) {
                        File file = new File(arg);
                        if (!file.exists()) {
                            JOptionPane.showMessageDialog(jFrame, "The file: " + file.getName() + " does not exist!");
                        } else {
                            File[] files = new File[1];
                            files[0] = file;
                            mainForm.loadEBook(file.getParentFile(), files);
                        }
                    }
                }
            };
            new Thread(openFilesThread).start();
        }
    }

    public MainForm(JFrame jFrame) {
        readingTabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                int index = readingTabbedPane.getSelectedIndex();
                if (index == -1) {
                    documentTitle = null;
                    jFrame.setTitle(PROGRAM_TITLE);
                    return;
                }
                documentTitle = readingTabbedPane.getTitleAt(index);
                jFrame.setTitle(getTitle());
            }
        });

        this.jFrame = jFrame;
        jFrame.setMinimumSize(new Dimension(250, 250));

        openDocuments = new ArrayList<>();
        initAddMenus();
        initAddToolbar();
        init();
    }

    private static void getLibraryBookList(MainForm form) {
        DatabaseLoader loader = new DatabaseLoader(form);
        loader.loadAllBooks();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new GridLayoutManager(3, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
        toolBar = new JToolBar();
        mainPanel.add(toolBar, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 20), null));
        openFileButton = new JButton();
        openFileButton.setHorizontalTextPosition(0);
        openFileButton.setText("");
        openFileButton.setVerticalTextPosition(3);
        toolBar.add(openFileButton);
        bookMetadataButton = new JButton();
        bookMetadataButton.setHorizontalTextPosition(0);
        bookMetadataButton.setText("");
        bookMetadataButton.setVerticalTextPosition(3);
        toolBar.add(bookMetadataButton);
        getAllBooksButton = new JButton();
        getAllBooksButton.setHorizontalTextPosition(0);
        getAllBooksButton.setText("");
        getAllBooksButton.setVerticalTextPosition(3);
        toolBar.add(getAllBooksButton);
        final JToolBar.Separator toolBar$Separator1 = new JToolBar.Separator();
        toolBar.add(toolBar$Separator1);
        searchButton = new JButton();
        searchButton.setHorizontalTextPosition(0);
        searchButton.setText("");
        searchButton.setVerticalTextPosition(3);
        toolBar.add(searchButton);
        final JToolBar.Separator toolBar$Separator2 = new JToolBar.Separator();
        toolBar.add(toolBar$Separator2);
        settingsButton = new JButton();
        settingsButton.setHorizontalTextPosition(0);
        settingsButton.setText("");
        settingsButton.setVerticalTextPosition(3);
        toolBar.add(settingsButton);
        helpButton = new JButton();
        helpButton.setHorizontalTextPosition(0);
        helpButton.setText("");
        helpButton.setVerticalTextPosition(3);
        toolBar.add(helpButton);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        mainPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(300, -1), new Dimension(300, -1)));
        libraryTabbedPane = new JTabbedPane();
        libraryTabbedPane.setEnabled(true);
        Font libraryTabbedPaneFont = this.$$$getFont$$$(null, -1, 16, libraryTabbedPane.getFont());
        if (libraryTabbedPaneFont != null) libraryTabbedPane.setFont(libraryTabbedPaneFont);
        panel1.add(libraryTabbedPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        final JScrollPane scrollPane1 = new JScrollPane();
        libraryTabbedPane.addTab("By Language", null, scrollPane1, null);
        libraryTreeByLang = new JTree();
        Font libraryTreeByLangFont = this.$$$getFont$$$(null, -1, 18, libraryTreeByLang.getFont());
        if (libraryTreeByLangFont != null) libraryTreeByLang.setFont(libraryTreeByLangFont);
        scrollPane1.setViewportView(libraryTreeByLang);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        libraryTabbedPane.addTab("By Category", null, panel2, null);
        final JScrollPane scrollPane2 = new JScrollPane();
        panel2.add(scrollPane2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        libraryTreeByCat = new JTree();
        Font libraryTreeByCatFont = this.$$$getFont$$$(null, -1, 18, libraryTreeByCat.getFont());
        if (libraryTreeByCatFont != null) libraryTreeByCat.setFont(libraryTreeByCatFont);
        scrollPane2.setViewportView(libraryTreeByCat);
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 1, new Insets(5, 5, 5, 5), -1, -1, false, false));
        mainPanel.add(panel3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        readingTabbedPane = new JTabbedPane();
        panel3.add(readingTabbedPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 5, 0, 5), -1, -1, false, false));
        mainPanel.add(panel4, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, 0, null, null, null));
        statusBarTextField = new JTextField();
        statusBarTextField.setEditable(false);
        statusBarTextField.setEnabled(true);
        statusBarTextField.setText("Ready");
        panel4.add(statusBarTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null));
    }

    /**
     * @noinspection ALL
     */
    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        return new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }
}
