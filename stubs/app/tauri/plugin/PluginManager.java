// Stand-in for Tauri's Android plugin manager (app.tauri.plugin), which no registry serves.
// It keeps the activities and plugins under the names the app calls; it loads no plugins itself.
package app.tauri.plugin;

import android.app.Activity;

import java.util.LinkedHashMap;

public final class PluginManager {
    /** The one instance, as the host keeps it. */
    public static final PluginManager a = new PluginManager();
    /** Activities that have been created and not yet destroyed, oldest first. */
    public static final LinkedHashMap<Activity, Boolean> b = new LinkedHashMap<>();
    /** The current activity. */
    public static Activity c;
    /** Registered plugins by name. */
    public static final LinkedHashMap<String, PluginHandle> d = new LinkedHashMap<>();

    /** The host's on-create hook: the activity becomes the current one. */
    public static void d(Activity activity) {
        b.put(activity, Boolean.TRUE);
        c = activity;
    }
}
