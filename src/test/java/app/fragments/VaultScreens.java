/*
 * Shared helpers that put the app into a known state and open the vault screens through the same
 * activities and buttons a user would. They also seed the vault database with files backed by real
 * bytes on disk. reset must come first in every test, since it replaces the stores and singletons
 * the other helpers read; album and file then add records, and openVault and openAlbum show
 * screens. Work is driven by Robolectric's main looper: idle runs what is due now, while tap and
 * waitFor also move the looper clock and sleep so that delayed posts and background jobs can
 * finish.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.activities.LauncherActivity;
import com.galberia.applocker.activities.TabbedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.locker.store.AppConfig;
import app.locker.store.TestStore;
import app.vault.MediaStoreHelper;
import app.vault.VaultDatabase;
import app.vault.VaultPreferences;
import media.MediaFileObject;
import media.MediaFolder;

/** Opens the vault screens the way the app does, and fills the vault with files on disk. */
final class VaultScreens {

    private VaultScreens() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh stores; setup done, the lock's permissions and all-files access granted. */
    static void reset() {
        TestStore.reset();
        try {
            // Sets the static fields VaultDatabase.mInstance and VaultPreferences.instance to null
            // so instances from an earlier test are not reused. A missing field fails the test
            // with an AssertionError.
            for (Object[] f : new Object[][]{{VaultDatabase.class, "mInstance"}, {VaultPreferences.class, "instance"}}) {
                Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A PIN and the id flag are stored so the launcher treats setup as done.
        AppConfig.getInstance(context()).getSettingsStore().setPin("1234");
        AppConfig.getInstance(context()).getSettingsStore().setIdOn(true);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowEnvironment.addExternalDir("storage");
        // Usage access and all-files access are both granted for the app's own uid and package.
        for (String op : new String[]{AppOpsManager.OPSTR_GET_USAGE_STATS, AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE}) {
            shadowOf((AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE)).setMode(
                    op, Process.myUid(), context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        }
    }

    /** Launcher, main screen, then the vault button of the app list. */
    static TabbedActivity openVault() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LauncherActivity start = Robolectric.buildActivity(LauncherActivity.class, launcher).setup().get();
        // The intent the launcher started is passed on, so TabbedActivity receives whatever the
        // launcher put in it.
        TabbedActivity activity = Robolectric.buildActivity(TabbedActivity.class,
                shadowOf(start).getNextStartedActivity()).setup().get();
        idle();
        activity.findViewById(R.id.btn_vault).performClick();
        idle();
        assertTrue(top(activity) instanceof VaultAlbumsFragment);
        return activity;
    }

    /** Opens an album the way the albums screen does on a tap. */
    static SecuredFilesFragment openAlbum(TabbedActivity activity, String name, long id) {
        Bundle args = new Bundle();
        args.putString("albumName", name);
        args.putLong("id", id);
        // The album screen gets its name and id under the keys albumName and id, as the albums
        // screen passes them.
        activity.showFragmentWithArgs(new SecuredFilesFragment(), args);
        idle();
        return (SecuredFilesFragment) top(activity);
    }

    static Fragment top(TabbedActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static long album(String name) {
        // saveFolder answers the new folder's id, which file and openAlbum take as the album id.
        return VaultDatabase.getInstance(context()).saveFolder(new MediaFolder(name));
    }

    /** A file of size bytes hidden in the vault, imported from DCIM/name. */
    static MediaFileObject file(long albumId, String name, int type, int size) {
        Context context = context();
        // each file gets its own stamp and added date, whichever clock the app reads
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // The extension keeps its dot, .jpg for b.jpg. A name without a dot makes substring throw.
        String extension = name.substring(name.lastIndexOf('.'));
        MediaFileObject file = new MediaFileObject();
        // The stored name comes from MediaStoreHelper.generateUniqueTimestamp, while the display
        // name keeps what the test passed.
        file.setName("" + MediaStoreHelper.generateUniqueTimestamp(context));
        file.setExtension(extension);
        file.setDisplayName(name);
        file.setType(type);
        file.setAlbumId(albumId);
        file.setFileSize(size);
        // Every file gets the same created date; tests that sort by it set their own.
        file.setFileCreatedDate(1600000000L);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        // Only the old path is recorded. Nothing is written under DCIM, so a file appears there
        // only when an export puts it back.
        file.setOldPath(new File(dcim, name).getAbsolutePath());
        // The vault copy holds size zero bytes, which the export tests compare against the
        // restored file's length.
        try (FileOutputStream out = new FileOutputStream(file.getFile(context))) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        file.setId(VaultDatabase.getInstance(context).saveFile(file));
        return file;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, while background jobs go on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        // Runs at most 300 rounds, each moving the looper clock 10 ms and sleeping 10 ms of real
        // time, so giving up takes about three seconds. The condition is checked before each
        // round.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The final idle and check fail the test if the condition still does not hold.
        idle();
        assertTrue(condition.getAsBoolean());
    }

    /** A tap (or long press) on a row of a vault list; the adapter hands it on after 120 ms. */
    static void tap(RecyclerView list, int position, boolean longPress) {
        // Only a list with no holder at that position is measured, at 1080 by 1920. A row beyond
        // that height still has no holder, and the next line throws NullPointerException.
        if (list.findViewHolderForAdapterPosition(position) == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
        }
        View row = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.content_add_messages);
        if (longPress) {
            row.performLongClick();
        } else {
            row.performClick();
        }
        // 200 ms of looper time covers the adapter's 120 ms delay, so the tap's effect has run
        // when tap returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.gridView);
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static int recycled() {
        return VaultDatabase.getInstance(context()).getRecycledFileCount();
    }

    static void assertCount(int expected, Fragment fragment) {
        assertEquals(expected, list(fragment).getAdapter().getItemCount());
    }
}
