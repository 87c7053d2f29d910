/*
 * Describes one media folder by name, id, file count and one MediaFileObject, with a comparator
 * that orders folders by their file count.
 */
package media;

import java.util.Comparator;

public class MediaFolder {
    private String name;
    private int fileCount;
    /**
     * Stays 0 when setId is never called.
     */
    private long id = 0;
    private MediaFileObject mediaFile;


    public MediaFolder() {
    }

    public int getFileCount() {
        return fileCount;
    }

    public long getId() {
        return id;
    }

    public MediaFileObject getMediaFile() {
        return mediaFile;
    }

    public String getName() {
        return name;
    }

    public void setFileCount(int fileCount) {
        this.fileCount = fileCount;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMediaFile(MediaFileObject mediaFile) {
        this.mediaFile = mediaFile;
    }

    public void setName(String name) {
        this.name = name;
    }


    public MediaFolder(String name) {
        this.name = name;
    }

    /**
     * Sorts in ascending order of file count. Example: a folder with 3 files comes before one with
     * 10, because 3 - 10 is negative.
     */
    public static final Comparator<MediaFolder> FILE_COUNT_COMPARATOR = new Comparator<MediaFolder>() {
        @Override
        public int compare(MediaFolder first, MediaFolder second) {
            return first.getFileCount() - second.getFileCount();
        }
    };
}
