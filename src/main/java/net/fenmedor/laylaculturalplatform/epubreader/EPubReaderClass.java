/*
 * Unpacks an EPUB archive into an output folder, validates it as an OPF 2.0 publication and builds
 * a nested table of contents. A caller constructs it with the archive path and folder and calls
 * unzipArchive first. That call extracts the entries, checks the mimetype entry and records the
 * root file paths from META-INF/container.xml. parseRootFiles then reads each listed .opf file,
 * checks its required metadata, manifest and spine, and hands off to getToC. getToC finds the NCX
 * item named by the spine, and getToC_OPFv2 walks its navMap recursively into NavItem trees.
 * Failures return false or null and leave a message in lastError.
 */
package net.fenmedor.laylaculturalplatform.epubreader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class EPubReaderClass {

    /**
     * Archive entry names are compared case-insensitively against these, so they must match the
     * zip entry path apart from case, e.g. META-INF/container.xml with its directory prefix.
     */
    public static final String MIMETYPE_FILE_NAME       = "mimetype";
    public static final String EPUB_MIMETYPE            = "application/epub+zip";
    public static final String METAINF_DIR_NAME         = "META-INF/";
    public static final String CONTAINER_FILE_NAME      = METAINF_DIR_NAME+"container.xml";
    public static final String SIGNATURES_FILE_NAME     = METAINF_DIR_NAME+"signatures.xml";
    public static final String ENCRYPTION_FILE_NAME     = METAINF_DIR_NAME+"encryption.xml";
    public static final String METADATA_FILE_NAME       = METAINF_DIR_NAME+"metadata.xml";
    public static final String RIGHTS_FILE_NAME         = METAINF_DIR_NAME+"rights.xml";
    public static final String MANIFEST_FILE_NAME       = METAINF_DIR_NAME+"manifest.xml";

    public static final String DUBLIN_CORE_TITLE        = "dc:title";
    public static final String DUBLIN_CORE_CREATOR      = "dc:creator";
    public static final String DUBLIN_CORE_LANGUAGE     = "dc:language";

    /**
     * lastError holds the message of the latest failure and is never cleared on success, so it
     * only means something after a call has returned false or null.
     */
    public String filename, lastError;
    public File outdir;
    /**
     * XMLNS and ROOTFILES are copied from the parser of META-INF/container.xml during
     * unzipArchive; ROOTFILES holds root file paths relative to outdir and must be filled before
     * parseRootFiles runs.
     */
    public String XMLNS;
    public ArrayList<String> ROOTFILES;
    /**
     * PACKAGE is the package element of the .opf file parsed most recently, and toc is the
     * navigation tree built from it; with several root files, the last one processed wins.
     */
    public XmlEntityClass PACKAGE;
    public ArrayList<NavItem> toc;

    /**
     * Only stores the archive path and output folder; nothing is read until unzipArchive is
     * called.
     */
    public EPubReaderClass(String archivename, File outputfolder)
    {
        filename = archivename;
        outdir = outputfolder;
    }

    public boolean parseContainerXmlFile(String filename) throws Exception
    {
        new FileOutputStream(filename);
        return false;
    }

    /**
     * Streams the archive entry by entry into outdir and returns true only if every entry was
     * extracted and every .xml entry parsed; the first failing entry stops the loop and leaves the
     * rest of the archive unextracted.
     */
    public boolean unzipArchive() throws Exception
    {
        // One 2 KB buffer is reused for the reads of every entry.
        byte[] buffer = new byte[2048];
        ZipInputStream ZIPFILE = null;
        InputStream theFile;
        boolean result = true;

        try
        {
            theFile = new FileInputStream(filename);
            ZIPFILE = new ZipInputStream(theFile);
            ZipEntry entry = null;
            String outpath, outparent, name;
            File tmpdir = null;
            int len = 0, idx;

            // Loop for each entry in the epub archive
            while ((entry = ZIPFILE.getNextEntry()) != null)
            {
                name = entry.getName();

                // Logs each entry's name, its declared size (-1 when the zip header does not
                // record it) and its modification date in MM/dd/yy form.
                String s = String.format("Entry: %s len %d added %TD", name, entry.getSize(), new Date(entry.getTime()));
                System.out.println(s);

                // outparent starts as outdir plus a slash and gains the directory part of names
                // that contain one, e.g. OEBPS/Text/ch1.xhtml gives outdir/OEBPS/Text, while
                // mimetype leaves just outdir/.
                outpath = outdir + "/" + name;
                outparent = outdir + "/";
                idx = name.lastIndexOf("/");

                // Reject entries that would be written outside the output folder
                if (!new File(outpath).getCanonicalPath().startsWith(outdir.getCanonicalPath() + File.separator))
                {
                    // Example: with outdir /tmp/book, an entry named ../x.html canonicalises to
                    // /tmp/x.html, which lacks the /tmp/book/ prefix, so extraction stops here.
                    lastError = "Fatal Error: Invalid entry path: " + name;
                    System.out.println(lastError);
                    ZIPFILE.close();
                    return false;
                }

                if (idx != -1)
                    outparent += name.substring(0, idx);

                // Parent directories are created on demand because a zip need not hold separate
                // directory entries before its files; if creating them fails, the whole extraction
                // is aborted.
                tmpdir = new File(outparent);
                if(!tmpdir.exists() || !tmpdir.isDirectory())
                    if(!tmpdir.mkdirs())
                    {
                        lastError = "Fatal Error: Failed to create directory: " + outdir;
                        System.out.println(lastError);
                        ZIPFILE.close();
                        return false;
                    }
                // The directory is registered for deletion when the JVM exits, and that deletion
                // only succeeds if the directory is empty by then.
                tmpdir.deleteOnExit();
                // Directory entries have no content to extract
                if (entry.isDirectory())
                    continue;
                // If the name is the mime_type file, read data and check type
                if (name.equalsIgnoreCase(MIMETYPE_FILE_NAME))
                {
                    // The mimetype entry is only read into memory and is never written to disk.
                    ByteArrayOutputStream bout = new ByteArrayOutputStream();

                    while((len = ZIPFILE.read(buffer)) > 0)
                        bout.write(buffer, 0, len);
                    bout.close();

                    // The comparison is exact, so content such as application/epub+zip followed by
                    // a newline or with leading spaces is rejected.
                    String mime = new String(bout.toByteArray(), StandardCharsets.UTF_8);
                    if (!mime.equals(EPUB_MIMETYPE)) {
                        lastError = "Invalid ePub archive! (Value: "+mime+")";
                        System.out.println("Invalid ePub archive!");
                        System.out.println("(Value: "+mime+")");
                        ZIPFILE.close();
                        return false;
                    }
                }
                // Other epub files are extracted verbatim
                else
                {
                    // Every file entry other than mimetype, XML included, is written out first,
                    // because XmlParser reads from the extracted path.
                    FileOutputStream output = null;
                    try {
                        output = new FileOutputStream(outpath);
                        while ((len = ZIPFILE.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    } finally {
                        // The output is closed before parsing so the whole file is on disk; .xml
                        // entries are then parsed here, and any parse error aborts extraction with
                        // the parser's message.
                        if (output != null) output.close();
                        // Parse all xml Files
                        if (name.endsWith(".xml"))
                        {
                            XmlParser parser = new XmlParser(outpath);
                            if (!parser.parse()) {
                                System.out.println("Fatal Error: " + parser.lastError);
                                ZIPFILE.close();
                                lastError = parser.lastError;
                                return false;
                            } else {
                                // Only container.xml supplies the namespace and root file list; if
                                // the archive lacks it, ROOTFILES stays null and parseRootFiles
                                // fails later.
                                if (name.equalsIgnoreCase(CONTAINER_FILE_NAME)) {
                                    XMLNS = parser.XMLNS;
                                    ROOTFILES = parser.ROOTFILES;
                                }

                            }
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception while reading or writing, including a failure to open the archive,
            // becomes a false result with its message kept in lastError.
            lastError = e.getLocalizedMessage();
            result = false;
        }
        finally
        {
            // ZIPFILE is still null here only when opening the archive failed.
            if(ZIPFILE != null)
                ZIPFILE.close();
        }
        return result;
    }

    /**
     * Validates each root file listed by container.xml in order and builds the table of contents
     * from each, returning false at the first check that fails; it relies on unzipArchive having
     * extracted the files and filled ROOTFILES.
     */
    public boolean parseRootFiles()
    {
        int i;
        if(ROOTFILES == null || ROOTFILES.size() <= 0) {
            lastError = "Fatal Error: Empty RootFiles entity";
            return false;
        }

        for(i = 0; i < ROOTFILES.size(); i++)
        {
            // rootfile joins outdir with the container-relative path, e.g. OEBPS/content.opf
            // becomes outdir/OEBPS/content.opf, and rootdir later becomes outdir/OEBPS, the base
            // for resolving NCX and content hrefs.
            String rootdir, rootfile = outdir+"/"+ROOTFILES.get(i);
            ArrayList<XmlEntityClass> entities;
            String id, identifierId, direction, href, mediatype;
            XmlEntityClass metadataClass, manifestClass, spineClass, PACKAGE;
            boolean found;
            String packageVersion;

            // Only names ending in .opf, matched case-sensitively, are accepted as package
            // documents.
            if(!rootfile.endsWith(".opf"))
            {
                lastError = "Fatal Error: Invalid RootFile name: '"+ROOTFILES.get(i)+"'";
                return false;
            }

            XmlParser parser = new XmlParser(rootfile);
            if(!parser.parse()) {
                lastError = "Fatal Error: "+parser.lastError;
                return false;
            }
            rootdir = new File(rootfile).getParent();

            // The field must be set here because getToC reads this.PACKAGE, not the local variable
            // of the same name.
            this.PACKAGE = PACKAGE = parser.PACKAGE;
            metadataClass = PACKAGE.getChild("metadata");
            manifestClass = PACKAGE.getChild("manifest");
            spineClass = PACKAGE.getChild("spine");
            if(metadataClass == null || manifestClass == null || spineClass == null) {
                lastError = "Fatal Error: Package Document is missing one or more required elements";
                return false; // required
            }
            XmlEntityClass entity;

            // check for required attributes
            packageVersion = PACKAGE.attributes.get("version");
            // A missing or empty version is stored as 1.2 on the parsed element and then fails the
            // 2.0 check below, so only documents that declare exactly 2.0 pass.
            if(packageVersion == null || packageVersion.isEmpty()) {
                packageVersion = "1.2";
                PACKAGE.attributes.put("version", packageVersion);
            }
            if(!packageVersion.equals("2.0")) {
                lastError = "ePub Package version is " + packageVersion + ". This reader only reads version 2.0";
                return false;
            }

            // check Dublin Core Metadata
            entities = metadataClass.getAllChildren("dc:identifier");
            if(entities == null || entities.size() == 0) {
                lastError = "Fatal Error: Missing required DCMES Identifier element";
                return false;
            }
            // The package's unique-identifier must equal the id of one of the dc:identifier
            // elements, e.g. unique-identifier="BookId" needs <dc:identifier id="BookId">.
            id = PACKAGE.attributes.get("unique-identifier");
            if(id == null || id.isEmpty()) {
                lastError = "Fatal Error: Empty or missing DCMES unique-Identifier property";
                return false;
            }
            found = false;
            for(XmlEntityClass identifier : entities)
            {
                identifierId = identifier.attributes.get("id");
                if(identifierId != null)
                    if(id.equals(identifierId)) {
                        found = true;
                        break;
                    }
            }
            if(!found)
            {
                lastError = "Fatal Error: Missing DCMES Unique Identifier value (Expected: '"+id+"')";
                return false;
            }
            // Only the first title and the first language are inspected, and only for null, so an
            // element whose value is an empty string is accepted.
            entity = metadataClass.getChild("dc:title");
            if(entity == null || entity.value == null) {
                lastError = "Fatal Error: Missing required DCMES Title element";
                return false;
            }
            entity = metadataClass.getChild("dc:language");
            if(entity == null || entity.value == null) {
                lastError = "Fatal Error: Missing required DCMES Language element";
                return false;
            }

            // check the Manifest
            entities = manifestClass.getAllChildren("item");
            if(entities == null || entities.size() == 0) {
                lastError = "Fatal Error: Package Manifest contains zero items";
                return false;
            }
            // Each manifest item needs a non-empty id, href and media-type; the media type itself
            // is not checked against any list here.
            for(XmlEntityClass item : entities) {
                id = item.attributes.get("id");
                href = item.attributes.get("href");
                mediatype = item.attributes.get("media-type");
                if(id == null || id.isEmpty() || href == null || href.isEmpty() || mediatype == null || mediatype.isEmpty())
                {
                    lastError = "Fatal Error: Manifest item found with missing properties";
                    return false;
                }
            }

            // check the Spine
            direction = spineClass.attributes.get("page-progression-direction");
            // A missing direction is written back as default on the parsed spine element, so later
            // readers of the attribute find a value.
            if(direction == null || direction.isEmpty())
            {
                direction = "default";
                spineClass.attributes.put("page-progression-direction", direction);
            }
            entities = spineClass.getAllChildren("itemref");
            if(entities == null || entities.size() == 0) {
                lastError = "Fatal Error: Package Spine contains zero item references";
                return false;
            }

            // Now populate the table of contents
            this.toc = getToC(packageVersion, rootdir);
            if(this.toc == null || this.toc.size() == 0)
                return false;
        }
        return true;
    }

    /**
     * Looks up the NCX document through this.PACKAGE, so parseRootFiles must set that field first;
     * any version other than 2.0 returns null without touching lastError.
     */
    public ArrayList<NavItem> getToC(String packageVersion, String rootdir) {
        XmlEntityClass manifestClass = this.PACKAGE.getChild("manifest");
        XmlEntityClass spineClass = this.PACKAGE.getChild("spine");

        if(packageVersion.equals("2.0")) {
            // The spine's toc attribute names a manifest item id, e.g. toc="ncx" matches <item
            // id="ncx" media-type="application/x-dtbncx+xml">; an item with that id but another
            // media type is skipped and the search goes on.
            String tocString = spineClass.attributes.get("toc");
            if(tocString == null || tocString.isEmpty()) {
                lastError = "ePub Package Document (version 2.0) is missing <toc> attribute";
                return null;
            }
            for(XmlEntityClass child : manifestClass.children)
            {
                String id = child.attributes.get("id");
                if(id != null && !id.isEmpty())
                    if(id.equals(tocString))
                    {
                        String mediatype = child.attributes.get("media-type");
                        if(mediatype != null && mediatype.equals("application/x-dtbncx+xml"))
                            return getToC_OPFv2(child, rootdir);
                    }
            }
            lastError = "ePub Package Document (version 2.0) with invalid <toc> attribute";
        }
        return null;
    }

    /**
     * Parses the NCX file found at rootdir joined with the item's href and turns its navMap into a
     * new list, which is both stored in this.toc and returned.
     */
    public ArrayList<NavItem> getToC_OPFv2(XmlEntityClass tocncx, String rootdir) {
        String href = tocncx.attributes.get("href");
        String finalpath = rootdir + "/" + href;
        XmlParser parser = new XmlParser(finalpath);
        if(!parser.parse()) {
            lastError = "Fatal Error: "+parser.lastError;
            return null;
        }
        XmlEntityClass NCX = parser.NCX;
        if(NCX == null || NCX.children.size() == 0) {
            lastError = "Fatal Error: Empty or null NCX navigation document";
            return null;
        }
        XmlEntityClass navMap = NCX.getChild("navMap");
        if(navMap == null || navMap.children.size() == 0) {
            lastError = "Fatal Error: Empty or null NCX navigation map";
            return null;
        }

        this.toc = new ArrayList<NavItem>();
        // Only the direct navPoint children of navMap are taken at this level; nested ones are
        // reached through the recursion.
        ArrayList<XmlEntityClass> navPoints = navMap.getAllChildren("navPoint");

        if(navPoints != null)
            if(getToC_OPFv2_addNavPoints(navPoints, this.toc, rootdir))
                return this.toc;

        lastError = "Fatal Error: Invalid or corrupt NCX navigation map";
        return null;
    }

    /**
     * Appends one NavItem per navPoint to toc, in document order, and recurses into nested
     * navPoints so that each level fills its parent item's own children list.
     */
    public boolean getToC_OPFv2_addNavPoints(ArrayList<XmlEntityClass> navPoints, ArrayList<NavItem> toc, String rootdir) {
        for(XmlEntityClass navPoint : navPoints)
        {
            // A navPoint without navLabel text or without content keeps an empty string for that
            // field.
            String label = "", content = "";
            XmlEntityClass child, child2;
            child = navPoint.getChild("navLabel");
            if(child != null)
            {
                child2 = child.getChild("text");
                if(child2 != null)
                    label = child2.value;
            }
            child = navPoint.getChild("content");
            if(child != null)
            {
                content = child.attributes.get("src");
                // Sources are resolved against rootdir and keep any fragment, e.g.
                // Text/ch1.xhtml#s2 becomes outdir/OEBPS/Text/ch1.xhtml#s2.
                content = rootdir + "/" + content;
            }
            NavItem navItem = new NavItem(label, content);
            toc.add(navItem);
            ArrayList<XmlEntityClass> children = navPoint.getAllChildren("navPoint");
            if(children != null && children.size() != 0)
            {
                // Items with nested navPoints get a fresh list here that replaces the empty one
                // made by the constructor.
                navItem.children = new ArrayList<NavItem>();
                if(!getToC_OPFv2_addNavPoints(children, navItem.children, rootdir)) {
                    lastError = "Fatal Error: Invalid or corrupt NCX navigation map";
                    return false;
                }
            }
        }
        return true;
    }
}
