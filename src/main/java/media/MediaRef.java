/*
 * Summary of one media bucket, holding its id, name, item count, media type and cover item id and
 * Uri, all set once in the constructor. There are no setters, and getters exist for the count,
 * cover Uri, bucket id and name.
 */
package media;

import android.net.Uri;

public class MediaRef {

    private long bucketId;
    private String bucketName;
    private int itemCount;
    private int mediaType;
    private Uri coverUri;
    private long coverId;


    /**
     * The argument order differs from the field order: mediaType comes second and coverUri comes
     * last.
     */
    public MediaRef(long bucketId, int mediaType, String bucketName, int itemCount, long coverId,Uri coverUri) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.itemCount = itemCount;
        this.mediaType = mediaType;
        this.coverUri=coverUri;
        this.coverId=coverId;
    }

    public int getItemCount() {
        return itemCount;
    }

    public Uri getCoverUri() {
        return coverUri;
    }

    public long getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }
}
