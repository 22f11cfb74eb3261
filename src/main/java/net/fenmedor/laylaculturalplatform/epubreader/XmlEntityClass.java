/*
 * Node of a parsed XML tree holding an element name, attributes, text value, parent and ordered
 * children. EPubReaderClass navigates package and NCX documents through getChild and
 * getAllChildren, which compare names exactly, prefix included, as in dc:title.
 */
package net.fenmedor.laylaculturalplatform.epubreader;

import java.util.ArrayList;
import java.util.HashMap;

public class XmlEntityClass
{
    public static String[] opf_schemes = { "DOI", "ISBN", "JDCN", "UUID", "URI", "IRI" };
    public static String[] opf_subject_authorities = { "AAT", "BIC", "BISAC", "CLC", "DDC", "CLIL", "EuroVoc", "MEDTOP", "LCSH", "NDC", "Thema", "UDC", "WGS" };
    public static String[] core_media_types = { "image/gif", "image/jpeg", "image/png", "image/svg+xml", "application/xhtml+xml", "application/javascript", "application/x-dtbncx+xml", "application/font-sfnt", "application/font-woff", "application/smil+xml", "application/pls+xml", "audio/mpeg", "audio/mp4", "text/css", "font/woff2" };

    public String name;
    public HashMap<String, String> attributes;
    public String value;
    public XmlEntityClass parent;
    public ArrayList<XmlEntityClass> children;

    /**
     * Every field except parent starts non-null, so the attributes and children of a fresh node
     * can be read without null checks.
     */
    public XmlEntityClass() {
        this.children = new ArrayList<XmlEntityClass>();
        this.attributes = new HashMap<String, String>();
        this.value = new String();
        this.name = "";
        this.parent = null;
    }

    /**
     * Searches only the direct children, in order, and returns the first match or null.
     */
    public XmlEntityClass getChild(String name){
        for(XmlEntityClass child : this.children)
            if(child.name.equals(name))
                return child;
        return null;
    }

    /**
     * Returns a new list, empty when no direct child matches and never null.
     */
    public ArrayList<XmlEntityClass> getAllChildren(String name)
    {
        ArrayList<XmlEntityClass> result = new ArrayList<XmlEntityClass>();
        for(XmlEntityClass child : this.children)
        {
            if(child.name.equals(name))
                result.add(child);
        }
        return result;
    }
}
