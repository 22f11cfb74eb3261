/*
 * One entry of a table of contents tree, built by the NCX walk in EPubReaderClass: a label, a
 * content link and child entries, with lookups of direct children by label.
 */
package net.fenmedor.laylaculturalplatform.epubreader;

import java.util.ArrayList;

public class NavItem
{
    private String label, contentLink;
    public ArrayList<NavItem> children;

    NavItem(String label, String contentLink)
    {
        this.label = label;
        this.contentLink = contentLink;
        this.children = new ArrayList<NavItem>();
    }

    public String getLabel() {return label; }
    public String getContentLink() { return contentLink; }

    /**
     * Returns the first direct child whose label matches exactly, or null; deeper levels are not
     * searched.
     */
    public NavItem getChild(String label)
    {
        for(NavItem child : children) {
            if(child.label.equals(label))
                return child;
        }
        return null;
    }

    /**
     * Always returns a new list, which is empty when no child matches.
     */
    public ArrayList<NavItem> getAllChildren(String label)
    {
        ArrayList<NavItem> result = new ArrayList<NavItem>();
        for(NavItem child : children)
        {
            if(child.label.equals(label))
                result.add(child);
        }
        return result;
    }

    public void setLabel(String label) { this.label = label; }
    public void setContentLink(String link) { this.contentLink = link; }
}
