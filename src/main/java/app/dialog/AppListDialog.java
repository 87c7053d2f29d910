/*
 * Shows a list of apps in a full-width dialog with no title, and passes the user's pick to an
 * outside listener. The dialog registers itself as the adapter's selection listener. A selection
 * therefore flows from the adapter to onAppSelected and then to whichever listener was given to
 * setListener. If none was set, the pick is dropped.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galberia.applocker.R;
import com.galberia.applocker.database.models.ModelAppBase;

import java.util.List;

import adapters.AppListAdapter;
import app.listeners.AppSelectionListener;

public class AppListDialog extends Dialog implements AppSelectionListener {
    private final Activity activity;
    private final List<ModelAppBase> apps;
    private RecyclerView recyclerView;
    private AppListAdapter adapter;
    /**
     * Null until setListener is called, so selections made before then are ignored.
     */
    private AppSelectionListener listener = null;

    public AppListDialog(Activity context, List<ModelAppBase> apps) {
        super(context);
        this.activity = context;
        this.apps = apps;
    }

    @Override
    public void onAppSelected(ModelAppBase app) {
        if (listener != null) {
            listener.onAppSelected(app);
        }
    }

    public void setListener(AppSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before any content view is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_app_list);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        adapter = new AppListAdapter(apps, activity);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

    }
}
