package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Pattern;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The HTMLEditorKit of the reading panes. The JDK reports an EPUB's XHTML page that begins with
 * an XML declaration as application/xml; under this kit such pages stay HTML, and the declaration
 * is dropped before the HTML parser sees it.
 */
public class Custom_HTMLEditorKit extends HTMLEditorKit {
    // The content types for which the pane keeps this kit
    private static final String[] HTML_CONTENT_TYPES = {"text/html", "application/xml", "text/xml", "application/xhtml+xml"};
    private static final Pattern XML_DECLARATION = Pattern.compile("^\\s*<\\?xml[^>]*\\?>");

    @Override
    public void install(JEditorPane c) {
        super.install(c);
        for (String type : HTML_CONTENT_TYPES) {
            c.setEditorKitForContentType(type, this);
        }
        // EPUB pages are UTF-8 unless a meta tag says otherwise
        c.putClientProperty("charset", "UTF-8");
    }

    @Override
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        StringWriter page = new StringWriter();
        in.transferTo(page);
        super.read(new StringReader(XML_DECLARATION.matcher(page.toString()).replaceFirst("")), doc, pos);
    }
}
