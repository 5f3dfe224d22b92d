// Stand-in for Tauri's plugin handle (app.tauri.plugin), which no registry serves.
package app.tauri.plugin;

public final class PluginHandle {
    /** The plugin this handle wraps. */
    public final Plugin b;

    public PluginHandle(Plugin plugin) {
        this.b = plugin;
    }
}
