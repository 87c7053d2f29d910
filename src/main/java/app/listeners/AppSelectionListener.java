package app.listeners;

import com.galberia.applocker.database.models.ModelAppBase;

/**
 * Told which app was picked in AppListDialog.
 */
public interface AppSelectionListener {
    void onAppSelected(ModelAppBase app);
}
