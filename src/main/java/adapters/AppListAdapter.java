/*
 * Binds a list of app records to rows of item_simple_app, showing each app's name and an icon that
 * Glide loads from the app's package value, with the white_lock drawable on error. A tap on a row
 * passes that row's record to the listener set with setListener. Until a listener is set, taps do
 * nothing. The list is kept as the same reference the caller passed, so changes to it show only
 * after the caller notifies the adapter.
 */
package adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.galberia.applocker.R;
import com.galberia.applocker.database.models.ModelAppBase;

import java.util.List;

import app.listeners.AppSelectionListener;

/**
 * Rows of AppListDialog: the apps that have custom settings, icon and name; a tap picks one.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.ViewHolder> {
    /**
     * Read by position in onBindViewHolder and getItemCount, so it must not change without a
     * notify call.
     */
    private final List<ModelAppBase> apps;
    /**
     * Scopes the Glide requests, so icon loads follow this activity's lifecycle.
     */
    private final Activity activity;
    /**
     * May stay null. onClick reads it on every tap, so a listener set after the rows are bound
     * still takes effect.
     */
    private AppSelectionListener listener;

    public AppListAdapter(List<ModelAppBase> apps, Activity activity) {
        this.apps = apps;
        this.activity = activity;
    }

    public void setListener(AppSelectionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_simple_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Final, so the click listener below captures the record for this position at bind time. A
        // recycled holder gets a new listener when it is rebound.
        final ModelAppBase app = apps.get(position);
        holder.name.setText(app.getAppName());
        Glide.with(activity).load(app.getAppPackage()).error(R.drawable.white_lock).into(holder.icon);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAppSelected(app);
            }
        });
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    /**
     * Holds the two child views, so binding does not search the row each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.iv_simple_app_icon);
            name = itemView.findViewById(R.id.tv_simple_app_name);
        }
    }
}
