/*
 * Lists media folders as rows or grid cells, each with a thumbnail loaded from the cover's URI, its
 * bucket name as label and its item count as count text. The layout is chosen per view type from a
 * stored preference. Both the row body and an info button report through one callback that also
 * receives the tapped view, so the listener tells them apart by view id. Unlike the file grids,
 * taps go to the listener at once, without a delay or lock.
 */
package app.gallery.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.galberia.applocker.R;
import com.galberia.applocker.vault.views.SquarImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.Glide;

import app.util2.ImageSize;
import app.vault.MediaStoreHelper;
import app.vault.VaultPreferences;
import media.MediaRef;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.FolderHolder> {
    private List<MediaRef> items;
    private ItemClickListener listener;
    private final RequestBuilder<Drawable> requestBuilder;
    private Activity activity;
    private VaultPreferences prefs;
    private Fragment fragment;
    private Handler handler;

    public GalleryAdapter(ItemClickListener listener, Activity activity, List<MediaRef> items, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
        this.items = items;
        this.prefs = VaultPreferences.getInstance(activity);
        this.handler = new Handler(Looper.getMainLooper());
        this.listener = listener;
        // Half the display width is used as the square decode size, e.g. 540 by 540 on a 1080 px
        // wide display.
        int thumbnailSize = (ImageSize.getScreenWidth()) / 2;
        requestBuilder = Glide.with(fragment)
                .asDrawable()
                .centerCrop()
                .override(thumbnailSize, thumbnailSize)
                .transition(GenericTransitionOptions.withNoTransition());
    }

    @Override
    public void onBindViewHolder(final GalleryAdapter.FolderHolder holder, final int position) {
        MediaRef item = items.get(position);
        // The same empty-folder drawable is used while loading and on failure, so a failed load
        // looks like an empty folder.
        requestBuilder.load(item.getCoverUri()).error(R.drawable.ic_empty_fol).placeholder(R.drawable.ic_empty_fol).into(holder.thumbnail);
        holder.label.setText(item.getBucketName());

        // The count view shows the bucket's item count as text.
        holder.count.setText(String.valueOf(item.getItemCount()));
    }

    @Override
    public GalleryAdapter.FolderHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Type 0, from the grid preference being off, uses list_item_gallery2; type 1 uses
        // list_item_gallery.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_gallery2, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_gallery, parent, false);
        }
        return new GalleryAdapter.FolderHolder(v);
    }

    @Override
    public void onViewRecycled(FolderHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position returns the same value, so all rows share one layout for as long as the
        // preference stays the same.
        if (prefs.isGridViewEnabledImportAlbum())
            return 1;
        else
            return 0;
    }

    public interface ItemClickListener {
        void onItemClick(int position, View v);
    }

    class FolderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SquarImageView thumbnail;
        TextView label, count;
        LinearLayout contentView;
        ImageButton infoButton;


        FolderHolder(View view) {
            super(view);
            thumbnail = (SquarImageView) view.findViewById(R.id.img);
            // The info button id comes from the doki library's R class. Both gallery layouts need
            // a view with this id, since its listener is attached without a null check.
            infoButton = (ImageButton) view.findViewById(dev.doubledot.doki.R.id.info);
            label = (TextView) view.findViewById(R.id.label);
            contentView = (LinearLayout) view.findViewById(R.id.content_add_messages);
            count = (TextView) view.findViewById(R.id.count);
            infoButton.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // Both branches pass the same position; the view argument is the only thing that tells
            // a row tap from an info tap.
            int clickpos = getBindingAdapterPosition();
            if (view.getId() == R.id.content_add_messages) {
                MediaStoreHelper.animatePress(thumbnail);
                listener.onItemClick(clickpos, view);
            } else if (view.getId() == dev.doubledot.doki.R.id.info) {
                listener.onItemClick(clickpos, view);
            }
        }
    }
}
