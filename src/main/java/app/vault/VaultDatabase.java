/*
 * Keeps a private vault's catalog in a local SQLite database: a folders table and a files table
 * whose rows point to a folder through folder_id. One shared instance opens the database once and
 * runs every query on that connection. Folder reads build each folder with its count of visible
 * files and a cover file; file reads turn rows into MediaFileObject through fileFromCursor. Files
 * leave a folder in two steps: the recycle_bin flag hides them from folder queries, and deleteFile
 * later drops the row and the private file on disk. Both sort orders come from user choices stored
 * in the same preferences file.
 */
package app.vault;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galberia.applocker.R;

import media.MediaFileObject;
import media.MediaFolder;

import java.io.File;
import java.util.ArrayList;

public class VaultDatabase extends SQLiteOpenHelper
{

	private static VaultDatabase mInstance;
	private SQLiteDatabase mDatabase;
	private Context mContext;

	/**
	 * mContext must be set before getWritableDatabase, because on first run that call runs
	 * onCreate, which reads folder names from string resources through mContext.
	 */
	private VaultDatabase(Context context)
	{
		super(context, "vault_db", null, 1);
		mContext = context.getApplicationContext();
		mDatabase = getWritableDatabase();
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; later calls ignore the
	 * passed context.
	 */
	public static synchronized VaultDatabase getInstance(Context context)
	{
		if (mInstance == null)
		{
			mInstance = new VaultDatabase(context);
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase)
	{
		sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
		// name is UNIQUE, so a second folder with the same name makes the insert throw; saveFolder
		// looks the name up first to avoid that.
		sqLiteDatabase.execSQL("CREATE TABLE folders (_id INTEGER PRIMARY KEY," +
				"name TEXT UNIQUE, created_date TEXT );");
		sqLiteDatabase.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY," +
				"uuid TEXT, name TEXT, type INTEGER, video_duration TEXT ," +
				"extension TEXT, old_path TEXT, " +
				"folder_id INTEGER," +
				"created_date INTEGER DEFAULT 0, added_date TIMESTAMP DEFAULT 0, taken_date INTEGER DEFAULT 0, last_modified_date INTEGER DEFAULT 0, recycle_bin INTEGER DEFAULT 0, file_size INTEGER DEFAULT 0, " +
				" FOREIGN KEY (folder_id) REFERENCES folders(_id) );");
		// Runs inside onCreate, before the constructor has assigned mDatabase, so the defaults are
		// written through the database handed to this callback.
		insertDefaultFolders(sqLiteDatabase);
	}

	@Override
	public void onOpen(SQLiteDatabase db)
	{
		super.onOpen(db);
		// The foreign-key setting belongs to a connection, so it is set again on every open and
		// not only when the tables are created.
		db.execSQL("PRAGMA foreign_keys=ON;");
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
	{

	}

	public ArrayList<MediaFolder> getAllFolders()
	{
		ArrayList<MediaFolder> mediaFolders = new ArrayList<>();
		// Each folder row costs two more queries, one to count its files and one to load its
		// cover.
		Cursor c = mDatabase.query("folders", null, null, null, null, null, getFolderSortOrder());
		if (c.moveToFirst())
		{
			do
			{
				MediaFolder mediaFolder = folderFromCursor(c);
				mediaFolders.add(mediaFolder);
			}
			while (c.moveToNext());
		}
		c.close();
		return mediaFolders;
	}

	public MediaFolder getFolderById(long albumId)
	{
		MediaFolder mediaFolder;
		// Returns null when no folder has this id.
		Cursor c = mDatabase.query("folders", null, "_id=?", new String[]{String.valueOf(albumId)}, null, null, null);
		if (c.moveToFirst())
		{
			mediaFolder = folderFromCursor(c);
			c.close();
			return mediaFolder;
		}
		c.close();
		return null;
	}

	public boolean deleteFolder(long albumId)
	{
		// Recycled rows still reference the folder, so a folder is kept until they are restored or
		// deleted. With foreign keys on, a folder that still holds visible files makes the delete
		// fail; that exception is caught and the result is false.
		if (getRecycledFileCountInFolder(albumId) > 0)
		{
			return false;
		}
		try
		{
			int deleted = mDatabase.delete("folders", "_id=" + albumId, null);
			if (deleted > 0)
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	private MediaFolder folderFromCursor(Cursor c)
	{
		MediaFolder folder = new MediaFolder();
		folder.setId(c.getLong(c.getColumnIndex("_id")));
		folder.setName(c.getString(c.getColumnIndex("name")));
		// Counts only files that are not in the recycle bin.
		folder.setFileCount(countFilesInFolder(folder.getId()));
		loadCover(folder);
		return folder;
	}

	private void loadCover(MediaFolder mediaFolder)
	{
		// Takes the first visible file under the current file sort order, with a limit of one row.
		// If the folder is empty the cover is left as it was.
		Cursor cursor = mDatabase.query("files", null,
				"folder_id= ? AND (recycle_bin IS NULL OR recycle_bin =0)", new String[]{String.valueOf(mediaFolder.getId())}, null, null,
				getFileSortOrder(),"1");
		if (cursor.moveToFirst())
		{
			MediaFileObject mediaFileObject = fileFromCursor(cursor);
			// only files of type 0 or 1 serve as a folder cover
			if (mediaFileObject.getType() == 0 || mediaFileObject.getType() == 1)
			{
				mediaFolder.setMediaFile(mediaFileObject);
			}
			else
			{
				mediaFolder.setMediaFile(null);
			}
		}
		cursor.close();
	}


	private void insertDefaultFolders(SQLiteDatabase sqLiteDatabase)
	{
		MediaFolder photo = new MediaFolder(mContext.getString(R.string.txt_my_images));
		MediaFolder video = new MediaFolder(mContext.getString(R.string.txt_my_videos));

		upsertFolder(sqLiteDatabase,photo);
		upsertFolder(sqLiteDatabase,video);
	}

	public ArrayList<MediaFileObject> getFilesInFolder(long folderId)
	{
		// An empty column array makes the query return every column, which fileFromCursor needs.
		// No sort order is given, so the rows come back in whatever order SQLite returns them.
		Cursor cursor = mDatabase.query("files", new String[0],
				"folder_id= ? AND (recycle_bin IS NULL OR recycle_bin = 0)", new String[]{String.valueOf(folderId)}, null, null,
				null);
		ArrayList<MediaFileObject> data = readFiles(cursor);
		if (!cursor.isClosed())
		{
			cursor.close();
		}
		return data;
	}

	private ArrayList<MediaFileObject> readFiles(Cursor cursor)
	{
		ArrayList<MediaFileObject> mediaFiles = new ArrayList<>();
		if (cursor.moveToFirst())
		{
			do
			{
				MediaFileObject mediaFileObject = fileFromCursor(cursor);
				// The path is not stored; it is worked out from the file's stored fields each time
				// the row is read.
				mediaFileObject.setPath(mediaFileObject.getFile(mContext).getAbsolutePath());
				mediaFiles.add(mediaFileObject);

			}
			while (cursor.moveToNext());
		}
		cursor.close();
		return mediaFiles;
	}

	/**
	 * Static so that callers holding a cursor from getFilesCursorInFolder or getRecycledFiles can
	 * turn its rows into objects. The uuid column fills name and the name column fills the display
	 * name. video_duration is stored as text and read back as a long.
	 */
	public static MediaFileObject fileFromCursor(Cursor cursor)
	{
		MediaFileObject mediaFileObject = new MediaFileObject();
		mediaFileObject.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		mediaFileObject.setDuration(cursor.getLong(cursor.getColumnIndex("video_duration")));
		mediaFileObject.setName(cursor.getString(cursor.getColumnIndex("uuid")));
		mediaFileObject.setDisplayName(cursor.getString(cursor.getColumnIndex("name")));
		mediaFileObject.setExtension(cursor.getString(cursor.getColumnIndex("extension")));
		mediaFileObject.setType(cursor.getInt(cursor.getColumnIndex("type")));
		mediaFileObject.setOldPath(cursor.getString(cursor.getColumnIndex("old_path")));
		mediaFileObject.setAlbumId(cursor.getLong(cursor.getColumnIndex("folder_id")));
		mediaFileObject.setDateModified(cursor.getLong(cursor.getColumnIndex("last_modified_date")));
		mediaFileObject.setFileCreatedDate(cursor.getLong(cursor.getColumnIndex("created_date")));
		mediaFileObject.setAddedDate(cursor.getLong(cursor.getColumnIndex("added_date")));
		mediaFileObject.setFileSize(cursor.getLong(cursor.getColumnIndex("file_size")));
		mediaFileObject.setDateTaken(cursor.getLong(cursor.getColumnIndex("taken_date")));
		return mediaFileObject;
	}

	/**
	 * The caller owns the returned cursor and must close it.
	 */
	public Cursor getFilesCursorInFolder(long folderId)
	{
		return mDatabase.query("files", new String[0],
				"folder_id= ? AND (recycle_bin IS NULL OR recycle_bin =0)", new String[]{String.valueOf(folderId)}, null, null,
				getFileSortOrder());
	}

	/**
	 * Newest first by added_date; the caller must close the cursor.
	 */
	public Cursor getRecycledFiles()
	{
		return mDatabase.query("files", null,
				"recycle_bin = 1", null, null, null,
				"added_date DESC");
	}

	private String getFolderSortOrder()
	{
		final String sortKey = "SORT_FOR_SAVED_ALBUMS";
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("vault_preferences", Activity.MODE_PRIVATE);
		// Shares vault_preferences with getFileSortOrder but uses its own key. With no stored
		// value, position 2 sorts names A to Z without regard to case; positions not listed fall
		// back to a case-sensitive name ASC.
		int position = sharedPreferences.getInt(sortKey, 2);
		String sortOrder;
		switch (position)
		{
			case 2:
				sortOrder = "name COLLATE NOCASE ASC";
				break;
			case 3:
				sortOrder = "name COLLATE NOCASE DESC";
				break;
			case 4:
				sortOrder = "_id ASC";
				break;
			case 5:
				sortOrder = "_id DESC";
				break;
			case 7:
				sortOrder = "name DESC";
				break;
			default:
				sortOrder = "name ASC";
		}
		return sortOrder;
	}

	private String getFileSortOrder()
	{
		final String sortKey = "SORT_FOR_SAVED_IMAGES";
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("vault_preferences", Activity.MODE_PRIVATE);
		// The same default of 2 gives the opposite direction here: file names case-insensitive Z
		// to A. For example, a stored 6 puts the largest files first.
		int position = sharedPreferences.getInt(sortKey, 2);
		String sort;
		switch (position)
		{
			case 0:
				sort = "added_date DESC";
				break;
			case 1:
				sort = "added_date ASC";
				break;
			case 2:
				sort = "name COLLATE NOCASE DESC";
				break;
			case 3:
				sort = "name COLLATE NOCASE ASC";
				break;
			case 4:
				sort = "created_date DESC";
				break;
			case 5:
				sort = "created_date ASC";
				break;
			case 6:
				sort = "file_size DESC";
				break;
			case 7:
				sort = "file_size ASC";
				break;
			case 8:
				sort = "type DESC";
				break;
			case 9:
				sort = "type ASC";
				break;
			default:
				sort = "name ASC";
		}
		return sort;
	}

	public long saveFolder(MediaFolder mediaFolder)
	{
		try
		{
			// If the name already exists, its id is adopted so the row is updated in place. For
			// example, saving "Trips" when "Trips" has id 7 updates row 7 and returns 7.
			long folderFromDb = getFolderIdByName(mediaFolder.getName());
			if (folderFromDb > 0)
			{
				//update it
				mediaFolder.setId(folderFromDb);
			}

			ContentValues values = new ContentValues();
			values.put("name", mediaFolder.getName() + "");
			if (mediaFolder.getId() <= 0)
			{
				return mDatabase.insertOrThrow("folders", null, values);
			}
			else
			{
				values.put("_id", mediaFolder.getId());
				int updated = mDatabase.update("folders", values, "_id = ?", new String[]{String.valueOf(mediaFolder.getId())});
				if (updated > 0)
				{
					return mediaFolder.getId();
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// 0 means either that an exception was caught or that the update matched no row.
		return 0;
	}

	/**
	 * Returns the new row id on insert but 0 after an update or a failure.
	 */
	private long upsertFolder(SQLiteDatabase sqLiteDatabase, MediaFolder mediaFolder)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("name", mediaFolder.getName() + "");
			if (mediaFolder.getId() == 0)
			{
				return sqLiteDatabase.insertOrThrow("folders", null, values);
			}
			else
			{
				values.put("_id", mediaFolder.getId());
				sqLiteDatabase.update("folders", values, "_id = ?", new String[]{String.valueOf(mediaFolder.getId())});
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}

	public long getFolderIdByName(String folderName)
	{
		long id = -1;
		// Matching on name is exact, with the column's default case-sensitive comparison. The
		// result is -1 when the name is not found.
		Cursor c = mDatabase.query("folders", new String[0], "name= ?",
				new String[]{folderName}, null, null, null);
		if (c.moveToFirst())
		{
			id = c.getLong(c.getColumnIndex("_id"));
		}
		c.close();
		return id;
	}

	public long saveFile(MediaFileObject mediaFileObject)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("uuid", mediaFileObject.getName() + "");
			values.put("video_duration", mediaFileObject.getDuration() + "");
			values.put("type", mediaFileObject.getType() + "");
			values.put("extension", mediaFileObject.getExtension() + "");
			values.put("old_path", mediaFileObject.getOldPath() + "");
			values.put("folder_id", mediaFileObject.getAlbumId());
			values.put("name", mediaFileObject.getDisplayName() + "");
			values.put("created_date", mediaFileObject.getFileCreatedDate());
			values.put("file_size", mediaFileObject.getFileSize());
			values.put("taken_date", mediaFileObject.getDateTaken());
			values.put("last_modified_date", mediaFileObject.getDateModified());
			// A new file gets the current time as added_date only when it has none. On update,
			// added_date is left out of the values, so the stored value is kept.
			if (mediaFileObject.getId() <= 0)
			{
				if (mediaFileObject.getAddedDate() <= 0)
				{
					mediaFileObject.setAddedDate(System.currentTimeMillis());
					values.put("added_date", mediaFileObject.getAddedDate());
				}
				return mDatabase.insertOrThrow("files", null, values);
			}
			else
			{
				values.put("_id", mediaFileObject.getId());
				int affected = mDatabase.update("files", values, "_id = ?", new String[]{String.valueOf(mediaFileObject.getId())});
				// When no row has this id, the row is inserted with the given _id, so the caller's
				// id stays valid.
				if (affected == 0)
				{
					if (mediaFileObject.getAddedDate() <= 0)
					{
						mediaFileObject.setAddedDate(System.currentTimeMillis());
						values.put("added_date", mediaFileObject.getAddedDate());
					}
					return mDatabase.insertOrThrow("files", null, values);
				}
				return mediaFileObject.getId();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// -1 means an exception was caught while saving.
		return -1;
	}

	public void moveFileToRecycleBin(MediaFileObject mediaFile)
	{
		String id = mediaFile.getId() + "";
		ContentValues values = new ContentValues();
		// Folder queries treat 1 as hidden and both NULL and 0 as visible; restoreFile sets it
		// back to 0.
		values.put("recycle_bin", 1);
		mDatabase.update("files", values, "_id=" + id, null);
	}

	public void restoreFile(MediaFileObject mediaFile)
	{
		String id = mediaFile.getId() + "";
		ContentValues values = new ContentValues();
		values.put("recycle_bin", 0);
		mDatabase.update("files", values, "_id=" + id, null);
	}

	public void deleteFile(MediaFileObject mediaFile)
	{
		String id = mediaFile.getId() + "";
		// The row is removed before the private file; the file is found through getFile, so the
		// object must still hold its stored fields.
		mDatabase.delete("files", "_id=" + id, null);
		File privateFile = mediaFile.getFile(mContext);
		FileActions.deleteFile(mContext, privateFile);
	}

	private int countFilesInFolder(long albumId)
	{
		Cursor cursor = mDatabase.query("files", new String[0],
				"folder_id= ? AND (recycle_bin IS NULL OR recycle_bin =0)", new String[]{String.valueOf(albumId)}, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public int getRecycledFileCount()
	{
		Cursor cursor = mDatabase.query("files", new String[0],
				"recycle_bin =1", null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Counts only recycled files; deleteFolder uses this to decide whether a folder can be
	 * removed.
	 */
	public int getRecycledFileCountInFolder(long folderId)
	{
		Cursor cursor = mDatabase.query("files", new String[0],
				"recycle_bin =1 AND folder_id =" + folderId, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	/**
	 * Package-private; true when any row, recycled or not, already uses this uuid.
	 */
	boolean hasFileWithUuid(String uuid)
	{
		Cursor cursor = mDatabase.query("files", new String[0],
				"uuid= ?", new String[]{String.valueOf(uuid)}, null, null, null);
		int count = cursor.getCount();
		if (count > 0)
		{
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	public boolean folderExists(String folderName)
	{
		Cursor cursor = mDatabase.query("folders", new String[0],
				"name= ?", new String[]{String.valueOf(folderName)}, null, null, null);
		// moveToFirst is true when at least one row matched the exact name.
		boolean folderExists = cursor.moveToFirst();
		cursor.close();
		return folderExists;
	}
}
