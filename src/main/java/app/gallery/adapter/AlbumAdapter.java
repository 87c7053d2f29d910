/*
 * Lists albums, each with its name, a count and a thumbnail drawn from the album's media file, in
 * a grid or list layout chosen by a stored preference. Binding sets the text views and then hands
 * the thumbnail to loadThumbnail. That method picks a fixed icon when the album has no media file,
 * and otherwise loads the file through a request sized to half the display width. The holder is
 * static and gets the listener passed in. Every tap or long tap on the row or its info button is
 * forwarded with the tapped view and the current adapter position.
 */
package app.gallery.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.galberia.applocker.R;
import com.galberia.applocker.vault.views.SquarImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

import app.util2.ImageSize;
import app.vault.VaultPreferences;
import media.MediaFolder;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    private ArrayList<MediaFolder> albums;
    private AlbumActionListener listener;
    private Activity activity;
    private VaultPreferences prefs;
    Fragment fragment;
    private final RequestBuilder<Drawable> requestBuilder;


    public AlbumAdapter(Activity activity, ArrayList<MediaFolder> folders, AlbumActionListener listener, Fragment fragment) {
        this.albums = folders;
        this.listener = listener;
        this.activity = activity;
        this.fragment = fragment;
        this.prefs = VaultPreferences.getInstance(activity);
        // A 1080 px wide display gives 540 by 540 thumbnails.
        int thumbnailSize = (ImageSize.getScreenWidth()) / 2;
        this.requestBuilder = Glide.with(fragment)
                .asDrawable()
                .centerCrop()
                .override(thumbnailSize, thumbnailSize)
                .transition(GenericTransitionOptions.withNoTransition());

    }

    /**
     * When there is no media file, the getFileCount value decides the icon: 3 gives the file icon,
     * and 0 gives the empty-folder icon. The early return means no image load is started in that
     * case, and a load still pending for the reused holder is cancelled first.
     */
    private void loadThumbnail(MediaFolder media, AlbumHolder holder, int position) {
        if (media.getMediaFile() == null) {
            Glide.with(fragment).clear(holder.thumbnail);
            if (media.getFileCount() > 0) {
                holder.thumbnail.setImageResource(R.drawable.ic_file);
            } else
                holder.thumbnail.setImageResource(R.drawable.ic_empty_fol);
            return;
        }
        final File file = media.getMediaFile().getFile(activity);
        requestBuilder.load(file)
                .error(R.drawable.broken_image)
                .placeholder(R.drawable.ic_empty_fol).into(holder.thumbnail);
    }

    @Override
    public void onBindViewHolder(final AlbumHolder holder, final int position) {

        MediaFolder media = albums.get(position);
        holder.label.setText(media.getName());

        // The count text is getFileCount's number, the same value loadThumbnail uses to choose its
        // fallback icon.
        holder.count.setText(String.valueOf(media.getFileCount()));


        loadThumbnail(media, holder, position);

    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 0 (grid preference off) inflates list_item_gallery2 and type 1 inflates
        // list_item_gallery, the same pair GalleryAdapter uses.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_gallery2, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_gallery, parent, false);
        }
        return new AlbumHolder(v, listener);
    }

    @Override
    public void onViewRecycled(AlbumHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the general grid preference, not the import-album one GalleryAdapter reads, and
        // returns one value for every position.
        if (prefs.isGridViewEnabled())
            return 1;
        else
            return 0;
    }

    public interface AlbumActionListener {
        void onItemLongClick(View v, int pos);

        void onItemClick(View v, int pos);
    }

    public static class AlbumHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        SquarImageView thumbnail;
        TextView label;
        TextView count;
        ImageButton infoButton;
        private AlbumActionListener listener;


        AlbumHolder(View view, AlbumActionListener listener) {
            super(view);
            thumbnail = (SquarImageView) view.findViewById(R.id.img);
            // The info button id comes from the doki library's R class. Both layouts need it,
            // since its listener is set without a null check.
            infoButton = (ImageButton) view.findViewById(dev.doubledot.doki.R.id.info);
            label = (TextView) view.findViewById(R.id.label);
            count = (TextView) view.findViewById(R.id.count);
            this.listener = listener;
            infoButton.setOnClickListener(this);
            // Listeners go on the whole item view as well as the info button, so the listener
            // receives either view and can tell them apart by id.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

        }


        @Override
        public void onClick(View view) {
            // The adapter position is read at tap time, with no delay or lock, unlike the vault
            // file grids.
            listener.onItemClick(view, getBindingAdapterPosition());
        }

        @Override
        public boolean onLongClick(View view) {
            listener.onItemLongClick(view, getBindingAdapterPosition());
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }
}
