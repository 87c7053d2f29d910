/*
 * Wraps a private SharedPreferences file holding vault view settings: grid or list mode for each
 * screen, two sort orders and the saved SD-card tree URI. One shared instance is built lazily.
 * Every setter writes with apply(), so the value is visible to reads at once while the disk write
 * happens in the background.
 */
package app.vault;

import android.content.Context;
import android.content.SharedPreferences;

public class VaultPreferences {

    private static final String PREFS_NAME = "vault_preferences";

    private static VaultPreferences instance;
    private SharedPreferences mPrefs;
    private Context mContext;

    private VaultPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mContext = context;
    }

    public static VaultPreferences getInstance(Context context) {
        if (instance == null) {
            // Stores the application context, so the static instance holds no reference to an
            // activity.
            instance = new VaultPreferences(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isGridViewEnabled() {
        // Each grid-view flag defaults to true until it is set.
        return mPrefs.getBoolean("IS_GRID_VIEW_ENABLED", true);
    }

    public void setGridViewEnabled(boolean status) {
        mPrefs.edit().putBoolean("IS_GRID_VIEW_ENABLED", status).apply();
    }

    public boolean isGridViewEnabledTrash() {
        return mPrefs.getBoolean("IS_GRID_VIEW_ENABLED_TRASH", true);
    }

    public void setGridViewEnabledTrash(boolean status) {
        mPrefs.edit().putBoolean("IS_GRID_VIEW_ENABLED_TRASH", status).apply();
    }

    public boolean isGridViewEnabledImportAlbum() {
        return mPrefs.getBoolean("IS_GRID_VIEW_ENABLED_IMPORT_ALBUM", true);
    }

    public void setGridViewEnabledImportAlbum(boolean status) {
        mPrefs.edit().putBoolean("IS_GRID_VIEW_ENABLED_IMPORT_ALBUM", status).apply();
    }

    public boolean isGridViewEnabledSecureImage() {
        return mPrefs.getBoolean("IS_GRID_VIEW_ENABLED_SECURE_IMAGE", true);
    }

    public void setGridViewEnabledSecureImage(boolean isEnabled) {
        mPrefs.edit().putBoolean("IS_GRID_VIEW_ENABLED_SECURE_IMAGE", isEnabled).apply();
    }


    void setSdCardUri(String uri) {
        mPrefs.edit().putString("sd_card_uri", uri).apply();
    }

    public String getSdCardUri() {
        // Returns null when never set; SdCardChecker treats a null or empty value as no grant.
        return mPrefs.getString("sd_card_uri", null);
    }


    public int getSortForAlbums() {
        // Both sort settings default to 2 until a setter stores another value.
        return mPrefs.getInt("SORT_FOR_SAVED_ALBUMS", 2);
    }

    public void setSortForAlbums(int value) {
        mPrefs.edit().putInt("SORT_FOR_SAVED_ALBUMS", value).apply();
    }

    public int getSortForImages() {
        return mPrefs.getInt("SORT_FOR_SAVED_IMAGES", 2);
    }

    public void setSortForImages(int value) {
        mPrefs.edit().putInt("SORT_FOR_SAVED_IMAGES", value).apply();
    }
}
