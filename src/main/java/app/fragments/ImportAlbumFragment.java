/*
 * Lists the device's media folders of one kind and forwards a tapped folder to
 * AlbumImagesFragment. onCreateView reads the album id and type from the arguments and sets up the
 * toolbar. It hides the add button and fills a RecyclerView with the folders from
 * MediaStoreHelper.getBuckets, through a GalleryAdapter that calls back onItemClick. Grid or list
 * is a stored setting: the options menu flips it, swaps the layout manager and rebinds the rows.
 */
package app.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;

import java.util.List;

import app.gallery.adapter.GalleryAdapter;
import app.vault.MediaStoreHelper;
import app.vault.SpacingItemDecoration;
import app.vault.VaultPreferences;
import media.MediaRef;

/**
 * First step of adding from the gallery: the device's image (type 0) or video (type 1) folders;
 * a tap opens that folder's items in AlbumImagesFragment, which imports into album "album_id"
 * (-1: the user picks the album there).
 */
public class ImportAlbumFragment extends BaseTabbedFragment implements GalleryAdapter.ItemClickListener {
    /**
     * Default -1 stays when the arguments lack "album_id", and is passed on unchanged to
     * AlbumImagesFragment.
     */
    private long albumId = -1;
    private int type = 0;
    /**
     * Fetched once per view creation. onItemClick indexes into it, so it must be the same list the
     * adapter shows.
     */
    private List<MediaRef> buckets;
    private RecyclerView bucketList;
    private VaultPreferences settings;

    /**
     * The values travel as arguments, so they survive recreation by the fragment manager.
     */
    public static Fragment newInstance(long albumId, int type) {
        Bundle args = new Bundle();
        args.putLong("album_id", albumId);
        args.putInt("type", type);
        ImportAlbumFragment fragment = new ImportAlbumFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_albums_list, container, false);
        // Without arguments, the field defaults (-1 and type 0) stay.
        if (getArguments() != null) {
            albumId = getArguments().getLong("album_id", -1);
            type = getArguments().getInt("type", 0);
        }
        settings = VaultPreferences.getInstance(requireContext());
        setHasOptionsMenu(true);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        // Type 1 gives the video title; any other value gives the image title.
        toolbar.setTitle(getString(type == 1 ? R.string.import_videos : R.string.import_images));
        // The toolbar becomes the host's action bar, so the options menu below is inflated into
        // it.
        getTabbedActivity().setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);

        bucketList = rootView.findViewById(R.id.gridView);
        bucketList.addItemDecoration(new SpacingItemDecoration(3));
        setLayoutManager();
        buckets = MediaStoreHelper.getBuckets(type, requireContext());
        bucketList.setAdapter(new GalleryAdapter(this, requireActivity(), buckets, this));
        return rootView;
    }

    private void setLayoutManager() {
        // Two columns in portrait, three in landscape. The list mode ignores the count.
        int spanCount = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        bucketList.setLayoutManager(settings.isGridViewEnabledImportAlbum()
                ? new GridLayoutManager(getActivity(), spanCount)
                : new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first, so items left by another screen's menu do not stay beside this one's.
        menu.clear();
        inflater.inflate(R.menu.menu_import_album, menu);
        // The icon shows the mode a tap switches to: the list icon while in grid mode, and the
        // grid icon otherwise.
        menu.findItem(R.id.change_view).setIcon(settings.isGridViewEnabledImportAlbum() ? R.drawable.list : R.drawable.grid);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.change_view) {
            settings.setGridViewEnabledImportAlbum(!settings.isGridViewEnabledImportAlbum());
            item.setIcon(settings.isGridViewEnabledImportAlbum() ? R.drawable.list : R.drawable.grid);
            setLayoutManager();
            // Rebinds every row after the layout manager swap. The adapter and its data stay the
            // same.
            bucketList.getAdapter().notifyDataSetChanged();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(int position, View v) {
        // A position outside the list, such as -1, is ignored rather than throwing.
        if (position < 0 || position >= buckets.size()) {
            return;
        }
        MediaRef bucket = buckets.get(position);
        // The bucket id is passed as its decimal string, e.g. 42 becomes "42".
        getTabbedActivity().replaceFragment(
                AlbumImagesFragment.newInstance(type, String.valueOf(bucket.getBucketId()), albumId, bucket.getBucketName()));
    }
}
