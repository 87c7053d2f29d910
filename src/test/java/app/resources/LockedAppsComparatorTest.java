package app.resources;

import static org.junit.Assert.assertEquals;

import com.galberia.applocker.database.models.ModelAppBase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class LockedAppsComparatorTest {

    private static ModelAppBase app(String packageName, String name) {
        ModelAppBase app = new ModelAppBase();
        app.setAppPackage(packageName);
        app.setAppName(name);
        return app;
    }

    @Test
    public void lockedAppsComeFirstThenByName() {
        List<ModelAppBase> apps = new ArrayList<>();
        apps.add(app("c", "camera"));
        apps.add(app("z", "Zoom"));
        apps.add(app("b", "Banking"));
        apps.add(app("a", "Alarm"));
        HashMap<String, ModelAppBase> locked = new HashMap<>();
        locked.put("z", apps.get(1));
        locked.put("b", apps.get(2));

        Collections.sort(apps, new LockedAppsComparator(locked));
        assertEquals("Banking", apps.get(0).getAppName());
        assertEquals("Zoom", apps.get(1).getAppName());
        assertEquals("Alarm", apps.get(2).getAppName());
        assertEquals("camera", apps.get(3).getAppName());

        Collections.sort(apps, new LockedAppsComparator(null));
        assertEquals("Alarm", apps.get(0).getAppName());
    }
}
