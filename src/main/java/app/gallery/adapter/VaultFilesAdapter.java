/*
 * Shows the files kept in the vault or in trash as a list or grid, depending on which fragment
 * hosts it and that fragment's view preference. The cursor supplies only the item count. Each
 * bound row's data comes from the host fragment's own list, read through TrashFragment or
 * SecuredFilesFragment, so the cursor and that list have to describe the same items in the same
 * order. Two holder types share one bind pattern: reset the background, pick an icon or an image
 * load by file type, then draw the selection overlay. Taps and long taps from every row pass
 * through one adapter-wide 120 ms lock before reaching the listener.
 */
package app.gallery.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.fragments.TrashFragment;
import app.fragments.SecuredFilesFragment;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.galberia.applocker.R;
import com.galberia.applocker.vault.views.SquarImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.util2.ImageSize;
import app.vault.FileActions;
import app.vault.MediaStoreHelper;
import app.vault.VaultPreferences;
import media.MediaFileObject;

import java.io.File;

public class VaultFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ItemClickListener listener;
    private Cursor cursor;
    private RequestBuilder<Drawable> requestBuilder;
    /**
     * Selection state handed to file objects that were not yet present in the fragment's list when
     * first bound; see setSelectable.
     */
    private boolean selectable;
    private Fragment fragment;
    private Activity activity;
    private VaultPreferences prefs;
    /**
     * Shared by the click and long click of every holder, so only one delayed callback can be
     * pending at a time.
     */
    private boolean clickLocked = false;
    private final boolean usesPrivateStorage;

    public VaultFilesAdapter(Fragment fragment, ItemClickListener listener, Activity activity, Cursor cursor) {
        this.listener = listener;
        this.activity = activity;
        this.prefs = VaultPreferences.getInstance(activity);
        this.fragment = fragment;
        this.cursor = cursor;
        // Thumbnails are decoded as squares one third of the display width wide, e.g. 360 by 360
        // on a 1080 px display.
        int thumbnailSize = (ImageSize.getScreenWidth()) / 3;
        this.requestBuilder = Glide.with(fragment)
                .asDrawable()
                .centerCrop()
                .override(thumbnailSize, thumbnailSize)
                .transition(GenericTransitionOptions.withNoTransition());

        usesPrivateStorage = FileActions.usesPrivateStorage(this.activity);
    }


    /**
     * Binds the list layout (view type 0), which shows name and size beside the thumbnail. Any
     * exception is printed, such as a host fragment of another type failing the cast or a position
     * beyond the fragment's list, and the row keeps whatever was set before it.
     */
    private void bindItem(final SecuredImageHolder holder, int position) {
        // The background is reset first because music rows paint it blue, and reused holders would
        // otherwise keep that colour. A load still pending for the reused holder is cancelled, so
        // it can't replace a music or file icon.
        holder.thumbnail.setBackgroundColor(Color.parseColor("#ffffff"));

        try {
            Glide.with(fragment).clear(holder.thumbnail);
            MediaFileObject mediaFileObject;
            boolean wasMissing;
            // The slot is checked before the getter is called, so wasMissing records whether the list
            // held an object at this position before this bind.
            if (fragment instanceof TrashFragment) {
                wasMissing = ((TrashFragment) fragment).items.get(position) == null;
                mediaFileObject = ((TrashFragment) fragment).getItem(position);
            } else {
                wasMissing = ((SecuredFilesFragment) fragment).files.get(position) == null;
                mediaFileObject = ((SecuredFilesFragment) fragment).getVaultFile(position);
            }
            holder.itemName.setText("" + mediaFileObject.getDisplayName());
            holder.size.setText("" + FileActions.formatFileSize(activity, mediaFileObject.getFileSize()));
            // Only objects that were absent from the list before this bind take the adapter's
            // selectable value; objects already there keep their own selected flag.
            if (wasMissing) {
                mediaFileObject.setSelected(isSelectable());
            }
            // Type codes: 2 is music, 4 is another file and 0 is a photo. Any other value,
            // including 1, is drawn as video with the badge shown.
            if (mediaFileObject.getType() == 2) {//music

                holder.thumbnail.setImageResource(R.drawable.ic_music_file);
                holder.thumbnail.setBackgroundColor(Color.parseColor("#0288D1"));
                // INVISIBLE keeps the badge's space in the layout, unlike GONE.
                holder.videoSign.setVisibility(View.INVISIBLE);
            } else if (mediaFileObject.getType() == 4) {//other files
                holder.thumbnail.setImageResource(R.drawable.ic_file);
                holder.videoSign.setVisibility(View.INVISIBLE);
            } else if (mediaFileObject.getType() == 0) {//photos
                holder.videoSign.setVisibility(View.GONE);
            } else {//video
                holder.videoSign.setVisibility(View.VISIBLE);
            }
            // Only photos and videos get an image load, from the file returned by getFile; music
            // and other files keep the fixed icons set above.
            if (mediaFileObject.getType() == 0||mediaFileObject.getType() == 1) {// photos and videos
                final File file = mediaFileObject.getFile(activity);

                requestBuilder.load(file).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        if (mediaFileObject.getType() == 1) {
                            //video

                            holder.thumbnail.setBackgroundResource(R.drawable.black);
                        } else if(mediaFileObject.getType() == 0) {//photo

                            holder.thumbnail.setBackgroundResource(R.drawable.broken_image);
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {


                        return false;
                    }
                }).into(holder.thumbnail);
            }
            // The overlay and check mark are set on every bind, in both directions, so a reused
            // holder never keeps another item's selection.
            if (mediaFileObject.isSelected()) {
                holder.bgImage.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.bgImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the grid layout (view type 1), the list_item_subgallery layout that ImageAdapter also
     * uses. Its duration text shows a file name for other files and the length of a video.
     * Errors are caught and printed as in bindItem.
     */
    private void bindSubItem(SecuredVideoHolder holder, int position) {

        holder.thumbnail.setBackgroundColor(Color.parseColor("#ffffff"));

        try {
            Glide.with(fragment).clear(holder.thumbnail);
            MediaFileObject vaultFile;
            boolean wasMissing;
            // The same lookup as in bindItem, with the slot checked before the getter runs.
            if (fragment instanceof TrashFragment) {
                wasMissing = ((TrashFragment) fragment).items.get(position) == null;
                vaultFile = ((TrashFragment) fragment).getItem(position);
            } else {
                wasMissing = ((SecuredFilesFragment) fragment).files.get(position) == null;
                vaultFile = ((SecuredFilesFragment) fragment).getVaultFile(position);
            }
            if (wasMissing) {
                vaultFile.setSelected(isSelectable());
            }
            if (vaultFile.getType() == 2) {//music
                holder.thumbnail.setImageResource(R.drawable.ic_music_file);
                holder.thumbnail.setBackgroundColor(Color.parseColor("#0288D1"));
                holder.videoSign.setVisibility(View.INVISIBLE);
            } else if (vaultFile.getType() == 4) {//other files
                holder.thumbnail.setImageResource(R.drawable.ic_file);
                holder.videoSign.setVisibility(View.INVISIBLE);
                // The name is the last segment of getOldPath, e.g. "/a/b/report.pdf" gives
                // "report.pdf". If building it throws, the duration view is hidden instead.
                try{
                    String fileName = new File(vaultFile.getOldPath()).getName();
                    holder.duration.setText(fileName);
                    holder.duration.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                    holder.duration.setVisibility(View.GONE);
                }
            } else if (vaultFile.getType() == 0) {//photos
                // Photos hide both the duration text and the video badge.
                holder.duration.setVisibility(View.GONE);
                holder.videoSign.setVisibility(View.GONE);
            } else {//video
                holder.duration.setText(vaultFile.getDuration() > 0 ? DateUtils.formatElapsedTime(vaultFile.getDuration() / 1000) : "");
                holder.duration.setVisibility(View.VISIBLE);
                holder.videoSign.setVisibility(View.VISIBLE);
            }
            // Photos and videos load with different error drawables, the broken image for a photo
            // and plain black for a video, and both show the empty-folder placeholder while
            // loading.
            if (vaultFile.getType() == 0) {// images
                final File file = vaultFile.getFile(activity);
                requestBuilder.load(file)
                        .error(R.drawable.broken_image)
                        .placeholder(R.drawable.ic_empty_fol).into(holder.thumbnail);
            } else if (vaultFile.getType() == 1) {// video
                final File file = vaultFile.getFile(activity);
                requestBuilder.load(file)
                        .error(R.drawable.black)
                        .placeholder(R.drawable.ic_empty_fol).into(holder.thumbnail);
            }
            if (vaultFile.isSelected()) {

                holder.bgImage.setVisibility(View.VISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);

            } else {
                holder.bgImage.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the previous cursor before taking the new one, so the caller must not use the old
     * cursor afterwards. The adapter is not notified here, so callers refresh it themselves for
     * the new count to be read.
     */
    public void swapCursor(Cursor cursor) {
        if (this.cursor != null) this.cursor.close();
        this.cursor = cursor;
    }

    private boolean isSelectable() {
        return selectable;
    }

    @Override
    public int getItemCount() {
        // The row count comes from the cursor, which must be non-null. Positions below this count
        // are then used as indexes into the fragment's list.
        return cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Each host keeps its own grid preference: trash and secured files are read separately,
        // and any other fragment always gets the grid type 1.
        if (fragment instanceof TrashFragment) {
            if (prefs.isGridViewEnabledTrash()) {
                return 1;
            } else {
                return 0;
            }
        } else if (fragment instanceof SecuredFilesFragment) {
            if (prefs.isGridViewEnabledSecureImage()) {
                return 1;
            } else {
                return 0;
            }
        } else {
            return 1;
        }
    }

    /**
     * Affects only objects seeded in a later bind (see bindItem). It does not change rows already
     * bound or objects already in the fragment's list, and it does not refresh the adapter.
     */
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {


        // Switches on the holder's own type, which onCreateViewHolder matched to its class, so
        // each cast is to the class created for that type.
        switch (holder.getItemViewType()) {
            case 0:
                bindItem((SecuredImageHolder) holder, position);
                break;
            case 1:
                bindSubItem((SecuredVideoHolder) holder, position);
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {

            case 0:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_gallery_secured_image_screen, parent, false);
                return new SecuredImageHolder(v);
            case 1:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_subgallery, parent, false);
                return new SecuredVideoHolder(v);
        }
        // Not reached for the types getItemViewType returns, which are only 0 and 1.
        return null;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    public interface ItemClickListener {
        void onItemClick(int position);

        void onItemLongClick(int position);
    }

    class SecuredImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        SquarImageView thumbnail;
        ImageView checkBox, videoSign;
        ImageView bgImage;
        TextView itemName, size;
        View contentView;
        ImageView saveLocationIcon;

        SecuredImageHolder(View view) {
            super(view);
            thumbnail = (SquarImageView) view.findViewById(R.id.img);
            checkBox = (ImageView) view.findViewById(R.id.chk_box);
            bgImage = (ImageView) view.findViewById(R.id.bg_img);
            itemName = (TextView) view.findViewById(R.id.item_name);
            size = (TextView) view.findViewById(R.id.size);
            videoSign = (ImageView) view.findViewById(R.id.vid_sign);
            contentView = view.findViewById(R.id.content_add_messages);
            saveLocationIcon = (ImageView) view.findViewById(R.id.sav_loc);
            contentView.setOnClickListener(this);
            contentView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View view) {

            int clickpos = getBindingAdapterPosition();
            // The lock is taken before the press animation, so a tap during a pending callback
            // neither animates nor reaches the listener. The position is captured now and
            // delivered after 120 ms.
            if (view.getId() == R.id.content_add_messages) {
                if (!clickLocked) {
                    clickLocked = true;
                    MediaStoreHelper.animatePress(thumbnail);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemClick(clickpos);
                            clickLocked = false;
                        }
                    }, 120);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int clickpos = getBindingAdapterPosition();
            if(!clickLocked) {
                clickLocked = true;
                MediaStoreHelper.animatePress(thumbnail);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemLongClick(clickpos);
                        clickLocked = false;
                    }
                }, 120);
            }
            // Returning true consumes the long press, so the tap handler does not also fire for
            // it, even when the lock drops the long press.
            return true;
        }
    }

    class SecuredVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {


        SquarImageView thumbnail;
        ImageView checkBox, videoSign;
        ImageView bgImage;
        TextView duration;
        View contentView;
        ImageView saveLocationIcon;

        SecuredVideoHolder(View view) {
            super(view);
            thumbnail = (SquarImageView) view.findViewById(R.id.img);
            checkBox = (ImageView) view.findViewById(R.id.chk_box);
            bgImage = (ImageView) view.findViewById(R.id.bg_img);
            duration = (TextView) view.findViewById(R.id.duration);
            videoSign = (ImageView) view.findViewById(R.id.vid_sign);
            contentView = view.findViewById(R.id.content_add_messages);
            saveLocationIcon = (ImageView) view.findViewById(R.id.sav_loc);
            contentView.setOnClickListener(this);
            contentView.setOnLongClickListener(this);
            // This shared grid layout carries the detail button that ImageAdapter uses; it is
            // hidden here because this adapter attaches no handler to it.
            View details = view.findViewById(R.id.show_detail);
            details.setVisibility(View.GONE);

        }

        /**
         * The same locked, delayed dispatch as SecuredImageHolder.onClick, sharing the adapter's
         * one lock.
         */
        @Override
        public void onClick(View view) {
            int clickpos = getBindingAdapterPosition();
            if (view.getId() == R.id.content_add_messages) {
                if (!clickLocked) {
                    clickLocked = true;
                    MediaStoreHelper.animatePress(thumbnail);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.onItemClick(clickpos);
                            clickLocked = false;
                        }
                    }, 120);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int clickpos = getBindingAdapterPosition();
            if(!clickLocked) {
                clickLocked = true;
                MediaStoreHelper.animatePress(thumbnail);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listener.onItemLongClick(clickpos);
                        clickLocked = false;
                    }
                }, 120);
            }
            return true;
        }
    }
}
