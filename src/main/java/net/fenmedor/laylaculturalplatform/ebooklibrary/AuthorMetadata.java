package net.fenmedor.laylaculturalplatform.ebooklibrary;

/**
 * One author of a book: the name shown to the reader and the platform's author id.
 */
public class AuthorMetadata {
    public String name;
    public String id;

    public AuthorMetadata(String name, String id) {
        this.name = name;
        this.id = id;
    }
}
