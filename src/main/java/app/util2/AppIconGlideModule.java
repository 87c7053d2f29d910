/*
 * The app's Glide module. It lets Glide load a String that names an installed package as that app's
 * icon, from PackageManager.getApplicationIcon; the lock screens and the per-app settings load icons
 * that way. Any other String (a file path, a URI) is left to Glide's own loaders.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.signature.ObjectKey;

/**
 * The annotation lets Glide's annotation processor find this module and apply it when Glide
 * initialises.
 */
@GlideModule
public class AppIconGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        // Fetched once and shared by every loader the factory builds.
        PackageManager packageManager = context.getPackageManager();
        // prepend puts this loader ahead of Glide's built-in String loaders, so package names are
        // tried first. handles() decides per string.
        registry.prepend(String.class, Drawable.class, new ModelLoaderFactory<String, Drawable>() {
            @NonNull
            @Override
            public ModelLoader<String, Drawable> build(@NonNull MultiModelLoaderFactory multiFactory) {
                return new AppIconLoader(packageManager);
            }

            // Nothing to release: the loader holds only the PackageManager.
            @Override
            public void teardown() {
            }
        });
    }

    static class AppIconLoader implements ModelLoader<String, Drawable> {
        private final PackageManager packageManager;

        AppIconLoader(PackageManager packageManager) {
            this.packageManager = packageManager;
        }

        @Override
        public LoadData<Drawable> buildLoadData(@NonNull String packageName, int width, int height, @NonNull Options options) {
            // Glide caches the result under the package name alone.
            return new LoadData<>(new ObjectKey(packageName), new DataFetcher<Drawable>() {
                @Override
                public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Drawable> callback) {
                    try {
                        // A single synchronous lookup on Glide's worker thread. An uninstalled
                        // package reports a load failure instead of a drawable.
                        callback.onDataReady(packageManager.getApplicationIcon(packageName));
                    } catch (PackageManager.NameNotFoundException e) {
                        callback.onLoadFailed(e);
                    }
                }

                // Nothing to close or cancel, since the lookup finishes within loadData.
                @Override
                public void cleanup() {
                }

                @Override
                public void cancel() {
                }

                @NonNull
                @Override
                public Class<Drawable> getDataClass() {
                    return Drawable.class;
                }

                @NonNull
                @Override
                public DataSource getDataSource() {
                    // LOCAL tells Glide the drawable came from the device, not the network.
                    return DataSource.LOCAL;
                }
            });
        }

        /** Only the names of installed packages; anything else goes on to Glide's own loaders. */
        @Override
        public boolean handles(@NonNull String model) {
            // Called for every String model, so each path or URL load costs one lookup. For
            // example, "/sdcard/a.jpg" is no package, so this returns false.
            try {
                packageManager.getApplicationInfo(model, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
