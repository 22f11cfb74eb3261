package net.fenmedor.laylaculturalplatform.ebooklibrary;

/**
 * A file of a book as the server lists it: its name and its size in bytes.
 */
public class FileInfo {
    public String name;
    public Long size;

    public FileInfo(String name, Long size) {
        this.name = name;
        this.size = size;
    }
}
