package media;

import android.net.Uri;

public class MediaRef {

    private long id;
    private String path;
    private int type;
    private int albumId;
    private Uri uri;
    private long dateAdded;


    public MediaRef(long id, int albumId, String path, int type, long dateAdded,Uri uri) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.albumId = albumId;
        this.uri=uri;
        this.dateAdded=dateAdded;
    }

    public int getType() {
        return type;
    }

    public Uri getUri() {
        return uri;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
