/*
 * Displays one intruder photo full screen from a file path passed in the fragment's arguments,
 * with a toolbar back arrow.
 */
package intruder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;

import java.io.File;

/**
 * Shows the full photo of one intruder, opened from the intruders list with the photo's path.
 */
public class IntruderDetailFragment extends Fragment {
    public static final String ARG_PATH = "path";

    /**
     * The path goes into the arguments bundle rather than a field, so the framework restores it
     * when it recreates the fragment.
     */
    public static IntruderDetailFragment newInstance(String path) {
        IntruderDetailFragment fragment = new IntruderDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intruder_detail, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routing through the back dispatcher makes the arrow behave like the system back
                // key; the null check skips the tap once the fragment is no longer attached.
                if (getActivity() != null)
                    requireActivity().getOnBackPressedDispatcher().onBackPressed();
            }
        });
        ImageView photo = view.findViewById(R.id.iv_intruder_photo);
        // A missing bundle or path leaves the image view empty instead of failing.
        String path = getArguments() != null ? getArguments().getString(ARG_PATH) : null;
        if (path != null) {
            // Glide.with(this) ties the load to the fragment's lifecycle, so the request is paused
            // and cleared along with the fragment.
            Glide.with(this).load(new File(path)).into(photo);
        }
        return view;
    }
}
