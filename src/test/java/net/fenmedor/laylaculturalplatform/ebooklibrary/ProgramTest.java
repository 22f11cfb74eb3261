package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import platform.PlatformServer;

/**
 * Runs the program as a user would: a fresh copy of the sample library served by the platform's
 * stand-in, an empty database, books folder and preferences, and MainForm.main to start it.
 */
abstract class ProgramTest {
    static final Path SAMPLE = Paths.get("stubs", "data");
    Path data;
    Path feedbackFile;
    PlatformServer server;

    @BeforeEach
    void startServer() throws Exception {
        closeWindows();
        waitFor("earlier catalog work to end", () -> !MainForm.updaterIsRunning && !MainForm.searchIsRunning);
        deleteTree(Utility.settingsDirPath);
        Preferences.userNodeForPackage(MainForm.class).clear();
        data = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "test-data")), "library");
        try (Stream<Path> files = Files.walk(SAMPLE)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(SAMPLE.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy);
                }
            }
        }
        feedbackFile = data.resolve("feedback.txt");
        server = new PlatformServer(0, data, feedbackFile);
        System.setProperty("lcp.server", "http://localhost:" + server.getPort() + "/");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.stop();
        closeWindows();
    }

    // Publishes a book in the stand-in's catalog
    void addToCatalog(String line) throws IOException {
        Files.writeString(data.resolve("catalog.tsv"), line + "\n", StandardOpenOption.APPEND);
    }

    /**
     * Starts the program and waits until its catalog is loaded.
     */
    static JFrame start(String... args) throws Exception {
        MainForm.main(args);
        JFrame frame = window(JFrame.class, f -> f.getTitle().endsWith(MainForm.PROGRAM_TITLE) && f.getJMenuBar() != null);
        waitFor("the catalog to load", () -> !statusBar(frame).getText().equals("Ready"));
        waitFor("the catalog to load", () -> !MainForm.updaterIsRunning);
        return frame;
    }

    static void closeWindows() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    static void deleteTree(Path root) throws IOException {
        if (Files.exists(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(file);
                }
            }
        }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeLater(future);
        return future.get(30, TimeUnit.SECONDS);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // A page that its loader thread is still filling can't be written out yet: that is "not yet"
        while (!onEdt(() -> {
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                return false;
            }
        })) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    static <T extends Component> List<T> findAll(Component root, Class<T> type, Predicate<T> match) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && match.test(type.cast(root))) {
            found.add(type.cast(root));
        }
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
                : root instanceof Container ? ((Container) root).getComponents() : new Component[0];
        for (Component child : children) {
            found.addAll(findAll(child, type, match));
        }
        return found;
    }

    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> match) {
        List<T> found = findAll(root, type, match);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Waits for a showing window of the type that matches.
     */
    static <T extends Window> T window(Class<T> type, Predicate<T> match) throws Exception {
        List<T> found = new ArrayList<>();
        waitFor("a window " + type.getSimpleName(), () -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && type.isInstance(window) && match.test(type.cast(window))) {
                    found.add(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get(0);
    }

    /**
     * Waits for a message box, answers it with the value and returns its message.
     */
    static String answer(Object value) throws Exception {
        Window box = window(Window.class, w -> find(w, JOptionPane.class, p -> true) != null);
        // The box clears its value once it is shown; let that happen before answering
        Thread.sleep(200);
        onEdt(() -> null);
        return onEdt(() -> {
            JOptionPane pane = find(box, JOptionPane.class, p -> true);
            pane.setValue(value);
            return String.valueOf(pane.getMessage());
        });
    }

    // Clicks a menu item later, so that a modal dialog it opens doesn't hold the test
    static void menu(JFrame frame, String menuText, String itemText) {
        JMenu menu = find(frame.getJMenuBar(), JMenu.class, m -> m.getText().equals(menuText));
        JMenuItem item = find(menu, JMenuItem.class, i -> !(i instanceof JMenu) && i.getText().equals(itemText));
        SwingUtilities.invokeLater(item::doClick);
    }

    static JTextField statusBar(JFrame frame) {
        return find(frame.getContentPane(), JTextField.class, f -> true);
    }

    // Sets the status bar back to "Ready", so that the next job's status can be waited for
    static void clearStatus(JFrame frame) throws Exception {
        onEdt(() -> {
            statusBar(frame).setText("Ready");
            return null;
        });
    }

    // The tree whose root has this title: "Languages", "Categories" or "Results"
    static JTree tree(JFrame frame, String rootTitle) {
        return find(frame.getContentPane(), JTree.class, t -> t.getModel().getRoot().toString().equals(rootTitle));
    }

    // The titles of the nodes under the named child of the root, or under the root for null
    static List<String> titles(JTree tree, String group) throws Exception {
        return onEdt(() -> {
            List<String> titles = new ArrayList<>();
            DefaultMutableTreeNode parent = group == null ? (DefaultMutableTreeNode) tree.getModel().getRoot() : node(tree, group);
            for (int i = 0; i < parent.getChildCount(); i++) {
                titles.add(parent.getChildAt(i).toString());
            }
            return titles;
        });
    }

    static DefaultMutableTreeNode node(JTree tree, String title) {
        Enumeration<?> nodes = ((DefaultMutableTreeNode) tree.getModel().getRoot()).depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.nextElement();
            if (node.toString().equals(title)) {
                return node;
            }
        }
        throw new AssertionError("No node " + title);
    }

    // Selects the book in the tree and double clicks it, as a user does
    static void doubleClick(JTree tree, String title) throws Exception {
        onEdt(() -> {
            TreePath path = new TreePath(node(tree, title).getPath());
            tree.expandPath(path.getParentPath());
            tree.setSelectionPath(path);
            Rectangle bounds = tree.getPathBounds(path);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                    bounds.x + 5, bounds.y + bounds.height / 2, 2, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    static JTabbedPane readingTabs(JFrame frame) {
        return find(frame.getContentPane(), JTabbedPane.class, t -> t.indexOfTab("By Language") < 0);
    }

    /**
     * Waits for the reading tab with this title and returns its pane.
     */
    static JEditorPane tab(JFrame frame, String title) throws Exception {
        waitFor("the tab " + title, () -> readingTabs(frame).indexOfTab(title) >= 0);
        return onEdt(() -> {
            JScrollPane scroll = (JScrollPane) readingTabs(frame).getComponentAt(readingTabs(frame).indexOfTab(title));
            return (JEditorPane) scroll.getViewport().getView();
        });
    }

    static String text(JEditorPane pane) throws Exception {
        return onEdt(() -> pane.getDocument().getText(0, pane.getDocument().getLength()));
    }

    static Path bookFile(String bookId, String name) {
        return Utility.eBooksDirPath.resolve(bookId.substring(0, 1)).resolve(bookId.substring(1, 2)).resolve(bookId).resolve(name);
    }
}
