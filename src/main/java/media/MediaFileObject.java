/*
 * Mutable holder for one media item's metadata: ids, timing, size, paths, names, type and a
 * selection flag, filled by setters or the four-argument constructor. getFile joins name and
 * extension onto the hidden folder path from MediaStoreHelper, so it relies on both being set.
 * clone makes a shallow copy of the fields, and toString lists the fields for logging.
 */
package media;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import app.vault.MediaStoreHelper;

public class MediaFileObject implements Cloneable {
    /**
     * Long fields that are never set stay 0 and string fields stay null. The no-arg constructor
     * sets id, path and isSelected to those same defaults.
     */
    private long id, duration, fileSize, dateModified, fileCreatedDate, addedDate, dateTaken, albumId;
    /**
     * setPath replaces path without touching oldPath, so the earlier location is kept only if
     * setOldPath is called.
     */
    private String path, oldPath, displayName, extension, name;
    private int type;
    private boolean isSelected;
    private Uri mediaUri;


    public MediaFileObject() {
        id = 0;
        path = null;
        isSelected = false;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setOldPath(String oldPath) {
        this.oldPath = oldPath;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getAddedDate() {

        return addedDate;
    }

    public long getFileCreatedDate() {
        return fileCreatedDate;
    }

    public String getPath() {
        return path;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public long getDateTaken() {
        return dateTaken;
    }

    /**
     * Name and extension are joined as they are, so the extension must carry its own dot. Example:
     * "a" and ".jpg" give "a.jpg". A null part becomes the text "null" in the file name.
     */
    public File getFile(Context context) {
        return new File(MediaStoreHelper.getHiddenFolderPath(context), name + extension);
    }


    public long getDuration() {
        return duration;
    }

    public String getExtension() {
        return extension;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getId() {
        return id;
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getOldPath() {
        return oldPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getType() {
        return type;
    }

    public Uri getMediaUri() {
        return mediaUri;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * Names, dates, size and extension keep their defaults here and must be filled in with
     * setters.
     */
    public MediaFileObject(long id, int type, String path, Uri nativeUri) {
        this.isSelected = false;
        this.id = id;
        this.mediaUri = nativeUri;
        this.type = type;
        this.path = path;
    }

    public void setAddedDate(long addedDate) {
        this.addedDate = addedDate;
    }

    public void setFileCreatedDate(long fileCreatedDate) {
        this.fileCreatedDate = fileCreatedDate;
    }

    public void setPath(String newPath) {
        this.path = newPath;


    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setAlbumId(long albumID) {
        this.albumId = albumID;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    @Override
    public String toString() {
        return "MediaFileObject{" +
                ", id=" + id +
                ", duration=" + duration +
                ", fileSize=" + fileSize +
                ", path='" + path + '\'' +
                ", type=" + type +
                ", isSelected=" + isSelected +
                ", name='" + name + '\'' +
                ", oldPath='" + oldPath + '\'' +
                ", albumID=" + albumId +
                ", displayName='" + displayName + '\'' +
                ", extension='" + extension + '\'' +
                ", fileCreatedDate=" + fileCreatedDate +
                ", addedDate='" + addedDate + '\'' +
                ", mediaUri=" + mediaUri +
                ", dateTaken=" + dateTaken +
                '}';
    }
}
