/*
 * Reads one EPUB-related XML file with a streaming SAX parser and copies what it finds into public
 * fields. It handles three kinds of document: a container file (into XMLNS and ROOTFILES), a
 * package document (into PACKAGE and its metadata, manifest and spine sections), and an NCX file
 * (into an NCX tree). An anonymous handler inside parse() keeps flags for the elements that are
 * open and two cursor fields for text and nesting. It checks structural rules as it goes and
 * records each broken rule in lastError. The caller creates the object with a file path, calls
 * parse(), checks the boolean result and then reads the fields.
 */
package net.fenmedor.laylaculturalplatform.epubreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds the results in public fields that parse() fills. parse() resets the error state and
 * cursors but not these fields, so a second call adds to what the first call left.
 */
public class XmlParser {
    private static final String TAG  =  "XmlParser";

    /**
     * Holds the container's xmlns value when it matches the container namespace, ignoring case. It
     * becomes "" on a mismatch and stays null when no container element carries xmlns.
     */
    public    String                  XMLNS        ;
    /**
     * Holds the full-path of each rootfile with the package media type, in document order. It is
     * null if no rootfile element appeared, and gets "" for a valid rootfile with no full-path
     * attribute.
     */
    public    ArrayList<String>       ROOTFILES    ;
    public    ArrayList<String>       LINKS        ;
    /**
     * Holds the package element's attributes and up to three children named metadata, manifest and
     * spine, in that order. The handler puts each section's descendants directly under that
     * section.
     */
    public    XmlEntityClass          PACKAGE      ;
    /**
     * Root of the NCX tree; unlike the package sections, its descendants keep their nesting
     * through parent links.
     */
    public    XmlEntityClass          NCX          ;
    /**
     * Node that receives character data; null while text should be dropped.
     */
    XmlEntityClass                    curElement      ;
    /**
     * Node under which the generic branch attaches new elements; only set inside an NCX element.
     */
    XmlEntityClass                    curParentElement;

    String              srcfile     ;
    /**
     * Collects one line per broken rule, so a single parse can report several problems.
     */
    String              lastError   ;
    boolean             error       ;

    /**
     * Only stores the path; the file is not opened until parse().
     */
    public XmlParser(String path) {
        srcfile = path;
    }

    // Turns off a parser feature where the platform supports it; unsupported features are ignored
    private static void setFeatureIfSupported(SAXParserFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true only if no rule check failed and no exception was thrown. A failed check just
     * sets the flag and skips the rest of that element, so parsing goes on to the end of the
     * document.
     */
    public boolean parse()  {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            // Do not resolve external entities or DTDs from the document
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
            setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureIfSupported(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // The features are set first because they apply to parsers the factory creates
            // afterwards.
            SAXParser saxParser = factory.newSAXParser();



            // Each boolean below is true between an element's start and end tag. The counters are
            // never reset during a parse, so a second section anywhere later in the file is
            // reported.
            DefaultHandler handler = new DefaultHandler() {

                boolean container   =   false;
                boolean rootfiles   =   false;
                boolean rootfile    =   false;
                boolean link        =   false;
                boolean _package    =   false;
                boolean metadata    =   false;
                boolean manifest    =   false;
                boolean spine       =   false;
                boolean collection  =   false;

                int    metadataCount  = 0;
                int    manifestCount  = 0;
                int    spineCount = 0;

                boolean ncx         =   false;
                boolean navMap      =   false;
                int     navMapCount = 0;

                // Keys are qualified names as written, so a prefixed attribute is stored as, for
                // example, "opf:scheme". The factory is left non-namespace-aware, which is why
                // xmlns appears here as an ordinary attribute.
                public void addElementAttributes(XmlEntityClass e, Attributes a){
                    for (int i = 0; i < a.getLength(); i++) {
                        String name = a.getQName(i);
                        String val  = a.getValue(i);
                        e.attributes.put(name,val);
                    }
                }

                //Event handler when start of the element
                public void startElement(String uri,
                                         String localName, String qName, Attributes attributes)
                        throws SAXException {

                    System.out.println("Start Element : " + qName);
                    // Cleared first so that text after this tag is not appended to the previous
                    // node. Only the branches that create a node set it again, so text directly
                    // inside container, package or a section element is dropped.
                    curElement=null;
                    if(qName.equalsIgnoreCase("CONTAINER")){
                        container=true;

                        // Only an attribute named exactly xmlns (ignoring case) is checked; a
                        // container without one leaves XMLNS unchanged and passes.
                        for (int i = 0; i < attributes.getLength(); i++) {
                            if(attributes.getQName(i).equalsIgnoreCase("xmlns")){
                                if(!attributes.getValue(i).equalsIgnoreCase("urn:oasis:names:tc:opendocument:xmlns:container")){
                                    XMLNS = "";
                                    XmlParser.this.lastError += "Invalid container namespace\n";
                                    XmlParser.this.error = true;
                                    return;
                                }
                                XMLNS = attributes.getValue(i);
                            }
                        }

                    }else if(qName.equalsIgnoreCase("ROOTFILES")) {
                        // The container flag is cleared at the container's end tag, so rootfiles
                        // after it also fail this check.
                        if (!container) {
                            XmlParser.this.lastError += "<RootFiles> entity found outside <Container> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        rootfiles = true;
                    }else if(qName.equalsIgnoreCase("ROOTFILE")){
                        if(!rootfiles) {
                            XmlParser.this.lastError += "<RootFile> entity found outside <RootFiles> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        rootfile=true;
                        if(ROOTFILES==null)ROOTFILES=new ArrayList<String>();

                        // A rootfile counts only if its media-type equals the package type,
                        // ignoring case. Without that attribute it is rejected, even when
                        // full-path is present.
                        boolean validMediaType = false;
                        String  name = "";
                        for (int i = 0; i < attributes.getLength(); i++) {
                            if(attributes.getQName(i).equalsIgnoreCase("full-path")){
                                name = attributes.getValue(i);
                            }else if(attributes.getQName(i).equalsIgnoreCase("media-type")){
                                if(attributes.getValue(i).equalsIgnoreCase("application/oebps-package+xml")){
                                    validMediaType=true;

                                }
                            }
                        }
                        if(!validMediaType) {
                            XmlParser.this.lastError += "RootFile: Invalid media type\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        ROOTFILES.add(name);
                    }else if(qName.equalsIgnoreCase("LINK")) {
                        link = true;
                        if (LINKS == null) LINKS = new ArrayList<String>();
                        for (int i = 0; i < attributes.getLength(); i++) {
                            //ENTER LINKS HANDLING CODE
                        }
                    }else if(qName.equalsIgnoreCase("PACKAGE")) {
                        _package=true;
                        // Reused if already created, so the attributes of a repeated package
                        // element overwrite earlier ones by name.
                        if (PACKAGE == null) PACKAGE = new XmlEntityClass();
                        addElementAttributes(PACKAGE,attributes);
                        String packagens = PACKAGE.attributes.get("xmlns");
                        // A missing or empty xmlns is written in as the OPF namespace. A present
                        // value must match exactly, including case: for example, a trailing slash
                        // fails here, whereas the container check ignores case.
                        if(packagens == null || packagens.isEmpty()){
                            PACKAGE.attributes.put("xmlns","http://www.idpf.org/2007/opf"); //Fix attribute to be the right string
                        }else{
                            if (!packagens.equals("http://www.idpf.org/2007/opf")) {
                                XmlParser.this.lastError += "Invalid Package Namespace (Value = '" + packagens + "')\n";
                                XmlParser.this.error = true;
                                return;
                            }
                        }
                        // The checks only require unique-identifier and version to be present and
                        // non-empty; their values are not examined.
                        String uniqid  = PACKAGE.attributes.get("unique-identifier");
                        String version = PACKAGE.attributes.get("version");
                        if(uniqid==null||uniqid.isEmpty()||version==null||version.isEmpty()){
                            XmlParser.this.lastError += "<Package> entity is missing required attributes\n";
                            XmlParser.this.error = true;
                            return;
                        }

                    }else if(qName.equalsIgnoreCase("METADATA")) {

                        // The _package flag guarantees that PACKAGE is non-null for the
                        // children.size() calls below.
                        if(!_package) {
                            XmlParser.this.lastError += "<MetaData> entity found outside <Package> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        metadataCount++;
                        if(metadataCount > 1){
                            XmlParser.this.lastError += "Found more than one <MetaData> entity: Only one is allowed\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        // Enforce Metadata being the 1st element (index 0) Manifest element (index 1) Spine element (index 2)
                        if(PACKAGE.children.size()!=0) {
                            XmlParser.this.lastError += "Invalid Package Document: <MetaData> is not the first child of <Package>\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        XmlEntityClass child = new XmlEntityClass();
                        addElementAttributes(child,attributes);
                        child.name = "metadata";
                        PACKAGE.children.add(child);

                        metadata =true;

                    }else if(qName.equalsIgnoreCase("MANIFEST")) {

                        if(!_package) {
                            XmlParser.this.lastError += "<Manifest> entity found outside <Package> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        manifestCount++;
                        if(manifestCount > 1){
                            XmlParser.this.lastError += "Found more than one <Manifest> entity: Only one is allowed\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        // Enforce Metadata being the 1st element (index 0) Manifest element (index 1) Spine element (index 2)
                        if(PACKAGE.children.size()!=1) {
                            XmlParser.this.lastError += "Invalid Package Document: <Manifest> is not the second child of <Package>\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        XmlEntityClass child = new XmlEntityClass();
                        addElementAttributes(child,attributes);
                        child.name = "manifest";
                        PACKAGE.children.add(child);

                        manifest =true;

                    }else if(qName.equalsIgnoreCase("SPINE")) {

                        if(!_package) {
                            XmlParser.this.lastError += "<Spine> entity found outside <Package> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        spineCount++;
                        if(spineCount > 1){
                            XmlParser.this.lastError += "Found more than one <Spine> entity: Only one is allowed\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        // Enforce Metadata being the 1st element (index 0) Manifest element (index 1) Spine element (index 2)
                        if(PACKAGE.children.size()!=2) {
                            XmlParser.this.lastError += "Invalid Package Document: <Spine> is not the third child of <Package>\n";
                            XmlParser.this.error = true;
                            return;
                        }

                        XmlEntityClass child = new XmlEntityClass();
                        addElementAttributes(child,attributes);
                        child.name = "spine";
                        PACKAGE.children.add(child);

                        spine =true;
                    } else if(qName.equalsIgnoreCase("NCX")) {

                        // The NCX node is reused if already created. Becoming the insertion point
                        // lets the generic branch attach its children, such as docTitle, directly
                        // under it.
                        if(NCX == null) NCX = new XmlEntityClass();
                        addElementAttributes(NCX,attributes);
                        ncx = true;

                        curParentElement = NCX;

                    } else if(qName.equalsIgnoreCase("NAVMAP")) {

                        // A navMap is accepted only while an ncx element is open, and at most once
                        // per parse.
                        if(!ncx) {
                            XmlParser.this.lastError += "<navMap> entity found outside <ncx> parent\n";
                            XmlParser.this.error = true;
                            return;
                        }
                        navMapCount++;
                        if(navMapCount > 1){
                            XmlParser.this.lastError += "Found more than one <navMap> entity: Only one is allowed\n";
                            XmlParser.this.error = true;
                            return;
                        }


                        XmlEntityClass child = new XmlEntityClass();
                        addElementAttributes(child, attributes);
                        child.name="navMap";
                        // The parent link is set so that endElement can step back from navMap to
                        // the NCX node.
                        child.parent = NCX;
                        NCX.children.add(child);

                        navMap = true;

                        curElement = child;
                        curParentElement = child;

                    } else if(metadata || manifest || spine){

                        XmlEntityClass child = new XmlEntityClass();
                        addElementAttributes(child,attributes);
                        child.name = qName;

                        //If we have a metadata element, add as child to metadata element
                        if(metadata){
                            // The section node added at that section's start tag is looked up by
                            // name; if it cannot be found, the element is built but not stored.
                            XmlEntityClass section = PACKAGE.getChild("metadata");
                            if(section!=null) section.children.add(child);
                            // If we have a manifest element, add as child to manifest element
                        }else if(manifest){
                            XmlEntityClass section = PACKAGE.getChild("manifest");
                            if(section!=null) section.children.add(child);
                            // If we have a spine element, add as child to spine element
                        }else if(spine){
                            XmlEntityClass section = PACKAGE.getChild("spine");
                            if(section!=null) section.children.add(child);
                        }

                        // The node takes text but gets no parent link and does not become the
                        // insertion point. So <meta><x/></meta> puts both meta and x directly
                        // under metadata, and after x ends the cursor is cleared and any later
                        // text of meta is dropped.
                        curElement = child;
                    }else{
                        // Add element under the current parent element, if any
                        if(curParentElement != null) {
                            // Inside NCX each new element becomes both the text target and the
                            // parent of the next one. The tree therefore follows the document:
                            // navMap > navPoint > navLabel > text each attach to the one before.
                            XmlEntityClass child = new XmlEntityClass();
                            addElementAttributes(child, attributes);
                            child.name = qName;

                            child.parent = curParentElement;
                            curParentElement.children.add(child);

                            curElement = child;
                            curParentElement = child;
                        }
                    }


                }

                // Clears the flag of a known element, then steps the cursors up one level. This
                // step runs for every end tag, not just generic ones.
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    System.out.println("End Element : " + qName);
                    if(qName.equalsIgnoreCase("CONTAINER")){
                        container=false;

                    }else if(qName.equalsIgnoreCase("ROOTFILES")) {
                        rootfiles=false;
                    }else if(qName.equalsIgnoreCase("ROOTFILE")){
                        rootfile=false;
                    }else if(qName.equalsIgnoreCase("LINK")) {
                        link=false;
                    }else if(qName.equalsIgnoreCase("PACKAGE")) {
                        _package=false;
                    }else if(qName.equalsIgnoreCase("METADATA")) {
                        metadata=false;
                    }else if(qName.equalsIgnoreCase("MANIFEST")) {
                        manifest=false;
                    }else if(qName.equalsIgnoreCase("SPINE")) {
                        spine=false;
                    } else if(qName.equalsIgnoreCase("NCX")) {
                        ncx = false;
                        // Leaving NCX stops any further generic elements from being attached
                        // anywhere.
                        curParentElement = null;
                    } else if(qName.equalsIgnoreCase("NAVMAP")) {
                        navMap = false;
                        // Leaving navMap returns the insertion point to the NCX node, so siblings
                        // of navMap that follow still attach under it.
                        curParentElement = NCX;
                    }

                    // Steps back one level when any element ends: the parent of the current
                    // element becomes both the current element and the insertion point. Section
                    // children have no parent set, so both fields become null after them; after
                    // navMap both are the NCX node, which takes the elements that follow.
                    if(curElement!=null) {
                        // The text is trimmed only after the whole element has been read, because
                        // surrounding whitespace may arrive in separate chunks. For example, "\n
                        // Chapter 1\n" becomes "Chapter 1".
                        curElement.value = curElement.value.trim();
                        curParentElement = curElement.parent;
                        curElement = curParentElement;
                    }

                }

                //Text content of the current element
                public void characters(char ch[], int start, int length) throws SAXException {

                    String str = new String(ch, start, length);

                    // Text with no target, such as indentation between package sections, is
                    // discarded.
                    if(curElement==null)return;

                    // SAX may hand an element's text over in several chunks, so each call appends
                    // to the value; endElement trims it once the element is complete.
                    curElement.value += str;

                }
            };


            File file = new File(srcfile);
            InputStream inputStream= new FileInputStream(file);
            // The reader decodes the bytes as UTF-8 whatever the XML declaration says, because a
            // parser given a character stream reads characters rather than bytes.
            Reader reader = new InputStreamReader(inputStream,"UTF-8");
            InputSource is = new InputSource(reader);
            is.setEncoding("UTF-8");

            // The state is reset before parsing, so messages and cursors from an earlier call do
            // not leak into this one. Results are kept.
            error     = false;
            lastError = "";
            curElement = null;
            curParentElement = null;

            // The call blocks until the whole file has been read; every handler callback runs on
            // this thread before it returns.
            saxParser.parse(is, handler);

            // Makes sure a failed parse always has some message, even if a check set the flag
            // without adding text.
            if(error && (lastError==null||lastError.isEmpty())) lastError = "Unknown Error";

            return !error;
        }catch (Exception e){
            e.printStackTrace();
            lastError = e.getLocalizedMessage();
            return false;
        }
    }



}
