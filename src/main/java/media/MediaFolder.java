package media;

import java.util.Comparator;

public class MediaFolder {
    private String name;
    private int position;
    private long timestamp = 0;
    private MediaFileObject mediaFile;


    public MediaFolder() {
    }

    public int getPosition() {
        return position;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public MediaFileObject getMediaFile() {
        return mediaFile;
    }

    public String getName() {
        return name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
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

    public static final Comparator<MediaFolder> POSITION_COMPARATOR = new Comparator<MediaFolder>() {
        @Override
        public int compare(MediaFolder first, MediaFolder second) {
            return first.getPosition() - second.getPosition();
        }
    };
}
