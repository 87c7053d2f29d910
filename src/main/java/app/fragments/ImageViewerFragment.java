/*
 * Builds a black, full-size PhotoView in code and, when the arguments hold a "uri" string, has
 * Glide load that content uri into it, showing broken_image on failure. With no arguments or no
 * uri, the view stays empty black.
 */
package app.fragments;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * One gallery image full screen (zoomable), from its content uri in the "uri" argument.
 */
public class ImageViewerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PhotoView photoView = new PhotoView(inflater.getContext());
        photoView.setBackgroundColor(Color.BLACK);
        photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Clickable, so taps are consumed by this view rather than passing to views beneath it.
        photoView.setClickable(true);
        String uri = getArguments() != null ? getArguments().getString("uri") : null;
        if (uri != null) {
            Glide.with(this).load(Uri.parse(uri)).error(R.drawable.broken_image).into(photoView);
        }
        return photoView;
    }
}
