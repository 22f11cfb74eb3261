/*
 * Pairs an EPUB reader for one archive with the spine entries chosen for display and the index of
 * the one shown.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.io.File;
import java.util.ArrayList;

import net.fenmedor.laylaculturalplatform.epubreader.EPubReaderClass;
import net.fenmedor.laylaculturalplatform.epubreader.XmlEntityClass;

public class EpubBook {
    public EPubReaderClass reader;
    public ArrayList<XmlEntityClass> spineTOC;
    /**
     * Stays -1 until loadSpineItem loads a page.
     */
    public int tocIndex = -1;

    public EpubBook(String archivename, File outputfolder) {
        reader = new EPubReaderClass(archivename, outputfolder);
    }

}
