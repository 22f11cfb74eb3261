/*
 * Tests what the program shows when it starts and what its Help and File menus do, each test on a
 * fresh start() against the test server. One test stops the server after a first start, so the
 * second start has to fall back on the catalog the first one stored. The exit test runs
 * ExitProgram in a separate JVM with the same class path, home folder, preference root and server
 * address, because exiting would otherwise end the test JVM itself.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

class StartTest extends ProgramTest {

    @Test
    void startShowsMenusTreesWelcomeAndTheCatalog() throws Exception {
        JFrame frame = start();

        assertEquals(List.of("File", "View", "Download", "Help"),
                findAll(frame.getJMenuBar(), JMenu.class, m -> true).stream().map(JMenu::getText).toList());
        // Only buttons that carry an icon are counted, and there must be exactly six of them.
        assertEquals(6, findAll(frame.getContentPane(), JButton.class, b -> b.getIcon() != null).size());
        // With null as the parent, titles must give the tree's top level, in the same order as
        // Utility.languages.
        assertEquals(Arrays.asList(Utility.languages), titles(tree(frame, "Languages"), null));
        assertEquals(Arrays.asList(Utility.categories), titles(tree(frame, "Categories"), null));
        assertEquals(List.of("Salt & Stars", "River Towns of the North"), titles(tree(frame, "Languages"), "English"));
        assertEquals(List.of("Le Jardin du matin", "Chroniques de la vallée"), titles(tree(frame, "Languages"), "French"));
        // A book is listed under its category as well as under its language, so River Towns
        // appears under both English and History.
        assertEquals(List.of("River Towns of the North", "Chroniques de la vallée"), titles(tree(frame, "Categories"), "History"));
        assertTrue(text(tab(frame, "Welcome")).contains("Welcome to LCP Library"));
    }

    @Test
    void startWithTheServerStoppedShowsTheErrorAndTheLocalCatalog() throws Exception {
        // The first start stores the catalog locally; stopping the server afterwards makes the
        // second start's fetch fail.
        start();
        closeWindows();
        server.stop();

        JFrame frame = start();

        // The status text is passed as the assertion message, so a failure shows what the bar
        // actually said.
        assertTrue(statusBar(frame).getText().startsWith("Failed to connect to the server"), statusBar(frame).getText());
        assertEquals(List.of("Le Jardin du matin", "Chroniques de la vallée"), titles(tree(frame, "Languages"), "French"));
    }

    @Test
    void helpPagesOpenFromTheHelpMenu() throws Exception {
        JFrame frame = start();
        String[][] pages = {{"Help", "Help", "LCP Library help"}, {"FAQ", "FAQ", "Frequently asked questions"},
                {"About the platform", "AboutUs", "About the platform"}};
        for (String[] page : pages) {
            menu(frame, "Help", page[0]);
            // Each help page opens its own frame, whose title comes from the second entry. That
            // entry differs from the menu text for the About page, where "AboutUs" is used.
            JFrame help = window(JFrame.class, f -> f.getTitle().equals(page[1] + " - Layla Cultural Platform"));
            JEditorPane pane = find(help, JEditorPane.class, p -> true);
            // The page may load after its frame appears, so the test waits until the text holds
            // the page's heading.
            waitFor(page[2], () -> pane.getDocument().getLength() > 0 && pane.getText().contains(page[2]));
        }
    }

    @Test
    void aboutThisSoftwareShowsItsBox() throws Exception {
        JFrame frame = start();
        menu(frame, "Help", "About this software");

        // The box is whichever window holds a JOptionPane.
        JOptionPane box = find(window(Window.class, w -> find(w, JOptionPane.class, p -> true) != null), JOptionPane.class, p -> true);

        assertNotNull(box.getIcon());
        assertTrue(answer(JOptionPane.OK_OPTION).startsWith("LCP Library Software"));
    }

    @Test
    void exitEndsTheProgram() throws Exception {
        // The child process uses the same java executable as this JVM.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process program = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"), "-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"),
                "-Dlcp.server=" + System.getProperty("lcp.server"), ExitProgram.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/exit-test.log")).start();

        // waitFor returns false if the child is still running after 60 seconds. An exit value of 0
        // tells the program's own exit apart from ExitProgram's fallback of 3.
        assertTrue(program.waitFor(60, TimeUnit.SECONDS), "the program is still running");
        assertEquals(0, program.exitValue());
    }

    /**
     * Starts the program and chooses File > Exit; exits with 3 when the program goes on.
     */
    static class ExitProgram {
        public static void main(String[] args) throws Exception {
            menu(start(), "File", "Exit");
            // If File > Exit ended the JVM, this sleep never finishes; otherwise, after 20
            // seconds, the exit with 3 makes the test fail on the exit code instead of waiting the
            // full 60 seconds.
            Thread.sleep(20000);
            System.exit(3);
        }
    }
}
