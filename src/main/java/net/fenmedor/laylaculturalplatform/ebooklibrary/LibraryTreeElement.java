package net.fenmedor.laylaculturalplatform.ebooklibrary;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * The user object of every node of the library trees. A book's fileName is its book id; the
 * root and the language and category nodes have an empty fileName.
 */
public class LibraryTreeElement {
    public String title;
    public boolean isExternal;
    public String fileName;

    public LibraryTreeElement(String title, boolean isExternal, String fileName) {
        this.title = title;
        this.isExternal = isExternal;
        this.fileName = fileName;
    }

    // The tree shows the title
    @Override
    public String toString() {
        return title;
    }

    /**
     * Returns a root with one child per Utility.languages entry, in that order.
     */
    public static DefaultMutableTreeNode createNewLibraryTreeByLanguage() {
        return createTree("Languages", Utility.languages);
    }

    /**
     * Returns a root with one child per Utility.categories entry, in that order.
     */
    public static DefaultMutableTreeNode createNewLibraryTreeByCategory() {
        return createTree("Categories", Utility.categories);
    }

    private static DefaultMutableTreeNode createTree(String rootTitle, String[] names) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode(new LibraryTreeElement(rootTitle, false, ""));
        for (String name : names) {
            root.add(new DefaultMutableTreeNode(new LibraryTreeElement(name, false, "")));
        }
        return root;
    }
}
