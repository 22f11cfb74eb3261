/*
 * Checks EPubReaderClass's archive and package checks by rewriting the sample EPUB. sampleEntries
 * reads every entry into an ordered map, a test replaces one entry or a piece of the package
 * document, and book() zips the map back into a temporary book.epub. Each test then calls
 * unzipArchive and, if that succeeds, parseRootFiles, and reads lastError for the refusal message.
 * The last test also runs XmlParser directly on a changed NCX file.
 */
package net.fenmedor.laylaculturalplatform.epubreader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The EPUB rules the reader rests on, tried on the sample book with one entry changed.
 */
class EPubReaderClassTest {
    /**
     * The path is relative, so these tests must run from the repository's folder.
     */
    static final Path SAMPLE = Paths.get("stubs/data/archive/s/a/sa1001/salt-and-stars.epub");

    @TempDir
    Path dir;

    // The sample book's entries, in order
    static Map<String, String> sampleEntries() throws IOException {
        // LinkedHashMap keeps the archive's order, so book() writes the entries back in the
        // sample's order. A put on an existing key keeps that key's place, while a new key such as
        // ../escaped.txt goes last.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(SAMPLE))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    // Writes the entries as a book, to be unpacked into dir/out
    EPubReaderClass book(Map<String, String> entries) throws Exception {
        Path book = dir.resolve("book.epub");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(book))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        // dir/out is created before the reader is built, and is passed as its output folder.
        return new EPubReaderClass(book.toString(), Files.createDirectories(dir.resolve("out")).toFile());
    }

    // Unpacks the sample book with its package document changed, and reads the package
    EPubReaderClass readPackage(String from, String to) throws Exception {
        Map<String, String> entries = sampleEntries();
        String opf = entries.get("OEBPS/content.opf");
        // Checks that the text to replace is there, so a replace that changes nothing fails here
        // instead of letting the test pass for the wrong reason.
        assertTrue(opf.contains(from));
        entries.put("OEBPS/content.opf", opf.replace(from, to));
        EPubReaderClass reader = book(entries);
        assertTrue(reader.unzipArchive());
        // Unpacking must succeed and reading the package must fail; the reader is returned so the
        // caller can read lastError.
        assertFalse(reader.parseRootFiles());
        return reader;
    }

    @Test
    void wrongMimetypeIsRefused() throws Exception {
        Map<String, String> entries = sampleEntries();
        entries.put("mimetype", "application/zip");

        EPubReaderClass reader = book(entries);

        // The mimetype is checked while unpacking, so the book is refused before its package is
        // read.
        assertFalse(reader.unzipArchive());
        assertEquals("Invalid ePub archive! (Value: application/zip)", reader.lastError);
    }

    @Test
    void packageVersionOtherThan20IsRefused() throws Exception {
        assertEquals("ePub Package version is 3.0. This reader only reads version 2.0",
                readPackage("version=\"2.0\"", "version=\"3.0\"").lastError);
    }

    @Test
    void missingTocIsRefused() throws Exception {
        // Removing toc="ncx" together with its leading space leaves no toc attribute at all, while
        // changing its value to css gives the invalid-attribute message instead.
        assertEquals("ePub Package Document (version 2.0) is missing <toc> attribute",
                readPackage(" toc=\"ncx\"", "").lastError);
        assertEquals("ePub Package Document (version 2.0) with invalid <toc> attribute",
                readPackage("toc=\"ncx\"", "toc=\"css\"").lastError);
    }

    @Test
    void entryThatWouldLandOutsideTheOutputFolderIsRefused() throws Exception {
        Map<String, String> entries = sampleEntries();
        // The name climbs one level out of dir/out into dir itself; the last assertion checks that
        // nothing was written at dir/escaped.txt.
        entries.put("../escaped.txt", "outside");

        EPubReaderClass reader = book(entries);

        assertFalse(reader.unzipArchive());
        assertEquals("Fatal Error: Invalid entry path: ../escaped.txt", reader.lastError);
        assertFalse(Files.exists(dir.resolve("escaped.txt")));
    }

    @Test
    void textWithEntitiesIsKeptWholeAndTrimmed() throws Exception {
        Map<String, String> entries = sampleEntries();
        EPubReaderClass reader = book(entries);
        // lastError is the failure message, so a failed read shows why.
        assertTrue(reader.unzipArchive() && reader.parseRootFiles(), reader.lastError);

        XmlEntityClass metadata = reader.PACKAGE.getChild("metadata");
        // The values must come out with their entities resolved, giving a single &.
        assertEquals("Salt & Stars", metadata.getChild("dc:title").value);
        assertEquals("Mara & Ilan Ostrow", metadata.getChild("dc:creator").value);
        assertEquals("The Harbour in Winter", reader.toc.get(0).getLabel());

        // This copy of the NCX is written straight into dir, bypassing the zip. One navPoint's
        // text gains surrounding newlines and spaces and three entities: "\n  Maps &lt;&amp;&gt;
        // Stars  \n" must decode and trim to "Maps <&> Stars".
        Path ncx = Files.writeString(dir.resolve("toc.ncx"), entries.get("OEBPS/toc.ncx")
                .replace("<text>A Map of Stars</text>", "<text>\n  Maps &lt;&amp;&gt; Stars  \n</text>"));
        XmlParser parser = new XmlParser(ncx.toString());
        assertTrue(parser.parse());
        // Index 2 is the third navPoint, the one whose text was replaced above.
        XmlEntityClass lastPoint = parser.NCX.getChild("navMap").getAllChildren("navPoint").get(2);
        assertEquals("Maps <&> Stars", lastPoint.getChild("navLabel").getChild("text").value);
    }
}
