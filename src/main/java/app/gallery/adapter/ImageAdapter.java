/*
 * Shows a grid of photo and video thumbnails from a list of media objects and reports taps back
 * through a listener. The constructor builds one shared image request, sized to a third of the
 * display width. Each bind loads the item's URI through that request, then sets the video badge,
 * duration and selection overlay from the item's type and selected flag. Row taps wait 120 ms
 * behind a lock held by the adapter, while detail taps go straight to the listener. The list is
 * held by reference, so changes to it show only after the caller notifies the adapter.
 */
package app.gallery.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import media.MediaFileObject;

import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.SubItemHolder> {
    Fragment fragment;
    private List<MediaFileObject> items;
    private ItemClickListener listener;
    private Context context;
    private RequestBuilder<Drawable> requestBuilder;
    private Handler handler;
    /**
     * One flag for the whole adapter: while any row's delayed click is pending, taps on every row
     * are ignored.
     */
    private boolean clickLocked = false;
 public ImageAdapter(Context context, List<MediaFileObject> items, ItemClickListener listener, Fragment fragment) {
    this.listener = listener;
    this.fragment = fragment;
    this.context = context;
    this.items = items;
    handler = new Handler(Looper.getMainLooper());
    // Thumbnails are decoded as squares one third of the display width wide, so a 1080 px wide
    // display gives 360 by 360.
    int thumbnailSize = (ImageSize.getScreenWidth()) / 3;
    this.requestBuilder = Glide.with(fragment)
            .asDrawable()
            .centerCrop()
            .override(thumbnailSize, thumbnailSize)
            .transition(GenericTransitionOptions.withNoTransition());
}

    /**
     * Builds "minutes:seconds" with integer division, so 754000 ms is 754 s, giving 34 seconds and
     * 12 minutes, "12:34"; seconds under ten get a leading zero, so 65 s is "1:05". Minutes wrap at
     * 60, so hours never appear.
     */
    private String formatDuration(long millis) {
        int seconds = (int) (millis / 1000) % 60;
        int minutes = (int) ((millis / (1000 * 60)) % 60);
        return minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
    }

 @Override
 public void onBindViewHolder(final SubItemHolder holder, final int position) {


    // Every view a holder may have changed is set again here, because holders are reused for other
    // positions.
    final MediaFileObject item = items.get(position);
    requestBuilder
        .load(item.getMediaUri())
        .error(R.drawable.broken_image)
        .placeholder(R.drawable.ic_empty_fol)
        .into(holder.thumbnail);

    // Type 1 is treated as video and 0 as photo; other types leave the badge and duration as the
    // reused holder had them.
    if (item.getType() == 1) {//videos
        holder.duration.setText(formatDuration(item.getDuration()));
        holder.duration.setVisibility(View.VISIBLE);
        holder.videoSign.setVisibility(View.VISIBLE);
    } else if (item.getType() == 0) {//photos
        holder.duration.setVisibility(View.GONE);
        holder.videoSign.setVisibility(View.GONE);
    }
    // Runs after the type branch so that selection overrides it: a selected video hides its badge
    // under the check overlay, and deselecting brings the badge back.
    if (item.isSelected()) {
        holder.bgImage.setVisibility(View.VISIBLE);
        holder.checkBox.setVisibility(View.VISIBLE);
        if (item.getType() == 1) {
            holder.videoSign.setVisibility(View.GONE);
        }
    } else {
        holder.bgImage.setVisibility(View.GONE);
        holder.checkBox.setVisibility(View.GONE);
        if (item.getType() == 1) {
            holder.videoSign.setVisibility(View.VISIBLE);
        }
    }
}
    @Override
    public ImageAdapter.SubItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_subgallery, parent, false);
        return new ImageAdapter.SubItemHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    public interface ItemClickListener {
        void onItemClick(int position);
        void onDetailClick(int position);
    }

    class SubItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        SquarImageView thumbnail;
        ImageView checkBox, videoSign;
        ImageView bgImage,showDetail;
        TextView duration;
        View contentView;

        SubItemHolder(View view) {
            super(view);
            thumbnail = (SquarImageView) view.findViewById(R.id.img);
            checkBox = (ImageView) view.findViewById(R.id.chk_box);
            bgImage = (ImageView) view.findViewById(R.id.bg_img);
            duration = (TextView) view.findViewById(R.id.duration);
            videoSign = (ImageView) view.findViewById(R.id.vid_sign);
            this.contentView = view.findViewById(R.id.content_add_messages);
            this.showDetail = view.findViewById(R.id.show_detail);
            showDetail.setOnClickListener(this);
            contentView.setOnClickListener(this);
        }


        @Override
        public void onClick(View view) {
            // The position is read at tap time and captured by the runnable, so the listener gets
            // the row that was tapped even though it runs 120 ms later.
            int clickPos = getBindingAdapterPosition();
            if (view.getId() == R.id.show_detail) {
                listener.onDetailClick(clickPos);

            } else if (view.getId() == R.id.content_add_messages) {
                  // The press animation starts at once, while the listener call waits 120 ms on a
                  // handler bound to this thread's looper.
                  MediaStoreHelper.animatePress(thumbnail);
                // Trigger onItemClick after a short delay
                Handler handler = new Handler();
                // The lock is released only inside the posted runnable, so a second tap within 120
                // ms, on this or any other row, is dropped.
                if (!clickLocked) {
                    clickLocked = true;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemClick(clickPos);
                            clickLocked = false;
                        }
                    }, 120);
                }
            }
        }

    }
}
