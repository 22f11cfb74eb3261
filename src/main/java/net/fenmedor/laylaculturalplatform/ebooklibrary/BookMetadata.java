package net.fenmedor.laylaculturalplatform.ebooklibrary;

import java.util.ArrayList;

/**
 * What the loaders know of an open book; shown by BookMetadataForm.
 */
public class BookMetadata {
    public String title = "";
    public ArrayList<AuthorMetadata> authors = new ArrayList<>();
    public String bookId = "";
    public String bookSourceUrl = "";
}
