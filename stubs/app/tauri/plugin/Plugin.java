// Stand-in for Tauri's plugin base class (app.tauri.plugin), which no registry serves.
package app.tauri.plugin;

import android.content.Intent;

public class Plugin {
    /** The new-intent hook; a plugin overrides it to read intents delivered to the activity. */
    public void c(Intent intent) {
    }
}
