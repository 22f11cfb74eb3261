package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * Reads an old-format book, a folder of .txt parts: the parts, in name order, become one HTML
 * document with a paragraph a line. The folder's name is the book id and the title.
 */
public class OldLCPeBookLoader extends LCPeBookLoader {

    public OldLCPeBookLoader(File parentDir, ArrayList<File> files, LCPeBookLoader.LCPeBookLoaderFinishedListener finishedListener) {
        super(finishedListener);
        new Thread(() -> {
            String name = parentDir.getName();
            ArrayList<File> parts = new ArrayList<>(files);
            parts.sort(Comparator.comparing(File::getName));
            StringBuilder html = new StringBuilder("<html><head><title>" + escape(name) + "</title></head><body>");
            try {
                for (File part : parts) {
                    for (String line : Files.readAllLines(part.toPath())) {
                        html.append("<p>").append(escape(line)).append("</p>");
                    }
                }
            } catch (IOException e) {
                failWithMessage("Error: " + e.getLocalizedMessage());
                return;
            }
            html.append("</body></html>");
            finish(html.toString(), parentDir.getAbsolutePath(), null, name, name);
        }).start();
    }

    // Escapes the characters that HTML reads as markup
    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
