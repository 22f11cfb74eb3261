package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.awt.Image;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Preference keys, the program's folders, the tree names, the logo icons and the Welcome page.
 */
public class Utility {
    public static final String PREF_BG_COLOR = "bg_color";
    public static final String PREF_TEXT_FONT_SIZE = "text_font_size";
    public static final String PREF_TEXT_FONT_FAMILY = "text_font_family";
    public static final String PREF_SHOW_WELCOME = "show_welcome";
    public static final String PREF_AUTO_UPDATE = "auto_update";
    public static final String PREF_CONTENT_VERSION = "content_version";

    // The folder of the catalog database
    public static Path settingsDirPath = Paths.get(System.getProperty("user.home"), ".lcplibrary");

    // Downloaded books, as <c0>/<c1>/<bookId>/
    public static Path eBooksDirPath = settingsDirPath.resolve("eBooks");

    // A catalog row's language and category are indexes into these
    public static String[] languages = {"Arabic", "English", "French", "Other languages"};
    public static String[] categories = {"Literature", "History", "Science", "Children", "Other"};

    public static ArrayList<Image> logoIcons = new ArrayList<>();

    public static final String WelcomeDocument = "<html><body>" +
            "<h1>Welcome to LCP Library</h1>" +
            "<p>Your catalog of the platform's books is listed on the left, by language and by category.</p>" +
            "<ul>" +
            "<li>Double click a book to download it and open it.</li>" +
            "<li>Use <b>View &gt; Search books</b> to find a book by its title, authors or summary.</li>" +
            "<li>Use <b>Download &gt; Update the catalog</b> to get the newest books.</li>" +
            "<li>Use <b>File &gt; Open eBook file</b> to read an EPUB or LCP eBook from your disk.</li>" +
            "</ul>" +
            "<p>This tab can be turned off in <b>View &gt; Settings</b>.</p>" +
            "</body></html>";

    /**
     * Reads the program's logo in every size that the windows offer to the desktop.
     */
    public static void loadLogoIcons() {
        logoIcons.clear();
        for (int size : new int[]{16, 32, 40}) {
            logoIcons.add(new ImageIcon(Utility.class.getResource("/res/logo/logo_" + size + ".png")).getImage());
        }
    }

    /**
     * Gives the frame the program's logo.
     */
    public static void setFrameIcon(JFrame frame) {
        frame.setIconImages(logoIcons);
    }

    /**
     * True when the settings folder, which holds the database file, exists or could be made.
     */
    public static boolean checkDbFileExists(MainForm form) {
        File dir = settingsDirPath.toFile();
        if (dir.isDirectory() || dir.mkdirs()) {
            return true;
        }
        form.getStatusBarTextField().setText("Failed to create the folder " + dir);
        return false;
    }

    /**
     * Returns the book's folder, made when missing, or null when it can't be made.
     */
    public static File checkEBookDirExists(String bookId, MainForm form) {
        File dir = eBooksDirPath.resolve(bookId.charAt(0) + File.separator + bookId.charAt(1) + File.separator + bookId).toFile();
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        form.getStatusBarTextField().setText("Failed to create the folder " + dir);
        return null;
    }
}
