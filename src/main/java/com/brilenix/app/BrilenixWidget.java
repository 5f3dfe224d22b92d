/*
 * Renders the app's home-screen widgets, each a list of up to eight conversations that open the
 * app when tapped. Each redraw goes from the system callbacks or refreshAllWidgets into
 * updateWidgets. updateWidgets gets its rows from loadShortcutItems, which puts the recent list
 * from loadRecentItems ahead of the app's dynamic shortcuts. saveRecentItem writes that recent
 * list under the shared lock, keyed to the current server and signed-in account. Per-widget
 * settings live in "brilenix_widget_options" under keys of the form "<widgetId>:<name>", and
 * avatars that are not yet cached are fetched in the background.
 */
package com.brilenix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import kotlin.text.StringsKt;

/**
 * Home-screen widget provider. The same rendering code serves BrilenixDmWidget and
 * BrilenixGuildWidget, and widgetKind tells them apart by provider class.
 */
public class BrilenixWidget extends AppWidgetProvider {

    /**
     * saveRecentItem holds this monitor around its read-modify-write of the recent list, so two
     * saves running at once cannot both read the old list and lose one another's entry.
     */
    public static final Object lock = new Object();
    /**
     * Avatar URLs with a fetch already started; updateWidgets starts a fetch only when add returns
     * true, so redrawing many widgets or rows with the same missing avatar starts one request, not
     * one per row.
     */
    public static final ConcurrentHashMap.KeySetView<String, Boolean> pendingAvatarUrls = ConcurrentHashMap.newKeySet();

    /**
     * Called by the system for periodic updates and newly placed widgets; every listed id is
     * redrawn by the shared rendering code.
     */
    @Override
    public final void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        Companion.updateWidgets(context, manager, widgetIds);
    }

    /**
     * A resize reports a new minimum height, which decides how many rows fit, so only that widget
     * is rebuilt.
     */
    @Override
    public final void onAppWidgetOptionsChanged(
            Context context,
            AppWidgetManager manager,
            int widgetId,
            Bundle newOptions) {
        Companion.updateWidgets(context, manager, new int[]{widgetId});
    }

    /**
     * Removes the four per-widget keys, for example "42:theme", "42:count", "42:target" and
     * "42:targetData" for widget 42, in one batched edit applied once after the loop.
     */
    @Override
    public final void onDeleted(Context context, int[] widgetIds) {
        SharedPreferences prefs = context.getSharedPreferences("brilenix_widget_options", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (int widgetId : widgetIds) {
            for (String key : Arrays.asList("theme", "count", "target", "targetData")) {
                editor.remove(widgetId + ":" + key);
            }
        }
        editor.apply();
    }

    // Kotlin sees the Companion's statics only through Companion; these let it call them here.
    public static void refreshAllWidgets(Context context) {
        Companion.refreshAllWidgets(context);
    }

    /**
     * Forwards to the Companion so Kotlin callers can use the plain static form; the JSONException
     * comes from building the stored JSON entry.
     */
    public static void saveRecentItem(MainActivity context, String itemId, String title, Intent intent,
            String avatarUrl, String shortcutKind) throws org.json.JSONException {
        Companion.saveRecentItem(context, itemId, title, intent, avatarUrl, shortcutKind);
    }

    /**
     * Static helpers that hold all the loading, saving and rendering logic; the provider callbacks
     * and the outer static methods only delegate here.
     */
    public static final class Companion {

        /**
         * Returns "dm" or "guild" for those two provider classes. Anything else, including
         * BrilenixWidget itself or a widget with no provider info, is treated as "all".
         */
        public static String widgetKind(Context context, int widgetId) {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(widgetId);
            ComponentName provider = info == null ? null : info.provider;
            String providerName = provider == null ? "" : provider.getClassName();
            if (providerName.equals(BrilenixDmWidget.class.getName())) {
                return "dm";
            }
            if (providerName.equals(BrilenixGuildWidget.class.getName())) {
                return "guild";
            }
            return "all";
        }

        /**
         * Collects the placed widget ids for each of the three provider classes and redraws each
         * group, so one call refreshes every widget of every kind; any exception is swallowed, so
         * callers never see a failure.
         */
        public static void refreshAllWidgets(Context context) {
            try {
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                for (Class<?> providerClass : Arrays.asList(BrilenixWidget.class, BrilenixDmWidget.class, BrilenixGuildWidget.class)) {
                    ComponentName provider = new ComponentName(context, providerClass);
                    int[] ids = manager.getAppWidgetIds(provider);
                    updateWidgets(context, manager, ids);
                }
            } catch (Exception ignored) {}
        }

        /**
         * For each widget: pick its kind, load candidate items, narrow them to the pinned target
         * if one is set, rebuild a missing pinned item from saved data, trim the list to what
         * fits, then build the RemoteViews with click targets and avatars and push it to the
         * launcher.
         */
        public static void updateWidgets(Context context, AppWidgetManager manager, int[] widgetIds) {
            SharedPreferences widgetPrefs = context.getSharedPreferences("brilenix_widget_options", Context.MODE_PRIVATE);
            // The three arrays are parallel: index i in each refers to the same row, the item
            // container, its title and its avatar, and their length of eight is the hard cap on
            // rows.
            int[] itemIds = new int[]{
                    R.id.brilenix_widget_item_1,
                    R.id.brilenix_widget_item_2,
                    R.id.brilenix_widget_item_3,
                    R.id.brilenix_widget_item_4,
                    R.id.brilenix_widget_item_5,
                    R.id.brilenix_widget_item_6,
                    R.id.brilenix_widget_item_7,
                    R.id.brilenix_widget_item_8
            };
            int[] titleIds = new int[]{
                    R.id.brilenix_widget_title_1,
                    R.id.brilenix_widget_title_2,
                    R.id.brilenix_widget_title_3,
                    R.id.brilenix_widget_title_4,
                    R.id.brilenix_widget_title_5,
                    R.id.brilenix_widget_title_6,
                    R.id.brilenix_widget_title_7,
                    R.id.brilenix_widget_title_8
            };
            int[] avatarIds = new int[]{
                    R.id.brilenix_widget_avatar_1,
                    R.id.brilenix_widget_avatar_2,
                    R.id.brilenix_widget_avatar_3,
                    R.id.brilenix_widget_avatar_4,
                    R.id.brilenix_widget_avatar_5,
                    R.id.brilenix_widget_avatar_6,
                    R.id.brilenix_widget_avatar_7,
                    R.id.brilenix_widget_avatar_8
            };

            for (int widgetId : widgetIds) {
                String kind = widgetKind(context, widgetId);
                List<WidgetItem> availableItems = loadShortcutItems(context, kind);
                // An empty or whitespace-only target shows every available item; any other value
                // pins the widget to the single item whose itemId equals it.
                String targetId = widgetPrefs.getString(widgetId + ":target", "");
                if (targetId == null) {
                    targetId = "";
                }
                List<WidgetItem> items = new ArrayList<>();
                if (StringsKt.isBlank(targetId)) {
                    items.addAll(availableItems);
                } else {
                    for (WidgetItem item : availableItems) {
                        if (item.itemId.equals(targetId)) {
                            items.add(item);
                        }
                    }
                }
                // A pinned conversation that is no longer listed is rebuilt from its saved target data.
                if (!StringsKt.isBlank(targetId) && items.isEmpty()) {
                    try {
                        // A null stored value becomes "", which the JSONObject constructor rejects
                        // with an exception; the catch below then leaves the list empty.
                        JSONObject data = new JSONObject(
                                widgetPrefs.getString(widgetId + ":targetData", "{}") == null
                                        ? ""
                                        : widgetPrefs.getString(widgetId + ":targetData", "{}"));
                        SharedPreferences fcmPrefs = context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
                        String authToken = fcmPrefs.getString("auth_token", "");
                        if (authToken == null) {
                            authToken = "";
                        }
                        String baseUrl = fcmPrefs.getString("api_base_url", "");
                        if (baseUrl == null) {
                            baseUrl = "";
                        }
                        // The saved host goes through the same StringsKt.trimEnd step before it is
                        // compared, so both sides are in the same form.
                        baseUrl = StringsKt.trimEnd(baseUrl, '/');
                        // The saved pin is trusted only if its fingerprint matches the hash of the
                        // current auth token, its host matches the current base URL and its id
                        // matches the target, so a pin saved under another account or server is
                        // not shown.
                        if (!StringsKt.isBlank(authToken)
                                && Objects.equals(
                                        data.optString("fingerprint"),
                                        BrilenixNotificationReplyReceiver.Companion.sha256Hex(authToken))
                                && Objects.equals(StringsKt.trimEnd(data.optString("host"), '/'), baseUrl)
                                && Objects.equals(data.optString("id"), targetId)) {
                            Intent rawIntent = Intent.parseUri(data.getString("intent"), 0);
                            ComponentName component = rawIntent.getComponent();
                            // The stored intent URI must resolve to a component in this package
                            // with the conversation-shortcut action; otherwise the pin is dropped
                            // and the widget shows its empty state.
                            boolean ourBrilenixShortcut = Objects.equals(component == null ? null : component.getPackageName(), context.getPackageName())
                                    && Objects.equals(rawIntent.getAction(), "com.brilenix.app.OPEN_CONVERSATION_SHORTCUT");
                            if (ourBrilenixShortcut) {
                                WidgetItem persisted = new WidgetItem(targetId, data.getString("title"), rawIntent, data.optString("avatar"));
                                items.add(persisted);
                            }
                        }
                    } catch (Exception ignored) {}
                }
                // Without a reported minimum height, 150 is used, and a zero or negative value is
                // also replaced by 150.
                Bundle options = manager.getAppWidgetOptions(widgetId);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
                if (minHeight <= 0) {
                    minHeight = 150;
                }
                int configuredItems = widgetPrefs.getInt(widgetId + ":count", 3);
                // Row capacity is the height left after 64 for the header, divided by 52 per row
                // with integer division. For example, 150 gives 86/52 = 1 row, 250 gives 186/52 =
                // 3 rows and 500 gives 8. Any height below 64 gives 0, because the negative
                // quotient truncates to zero or below and is floored at 0.
                int responsiveItems = Math.min(Math.max((minHeight - 64) / 52, 0), 8);
                // The configured count, which defaults to 3, is clamped to 1 through 8; for
                // example, a stored 0 becomes 1 and a stored 12 becomes 8.
                int desiredItems = Math.max(1, Math.min(configuredItems, 8));
                int visibleCount = Math.min(responsiveItems, desiredItems);
                // The sublist is copied, so the trimmed list is no longer a view over the larger
                // one.
                items = new ArrayList<>(items.subList(0, Math.min(visibleCount, items.size())));

                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.brilenix_widget);
                // Only "teal" changes the background; any other value, including the "dark"
                // default, keeps the layout's own background.
                String widgetTheme = widgetPrefs.getString(widgetId + ":theme", "dark");
                if (Objects.equals(widgetTheme, "teal")) {
                    views.setInt(R.id.brilenix_widget_background, "setBackgroundResource", R.drawable.brilenix_widget_background_teal);
                }
                views.setTextViewText(R.id.brilenix_widget_header, context.getString(
                        kind.equals("dm")
                                ? R.string.brilenix_widget_kind_dms
                                : (kind.equals("guild") ? R.string.brilenix_widget_kind_channels : R.string.brilenix_widget_kind_chats)));

                // Tapping the header or the empty message brings the app up as the launcher would,
                // clearing any activities above MainActivity in its task.
                Intent rootIntent = new Intent(context, MainActivity.class);
                rootIntent.setAction("android.intent.action.MAIN");
                rootIntent.addCategory("android.intent.category.LAUNCHER");
                rootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent rootPendingIntent = PendingIntent.getActivity(
                        context,
                        0,
                        rootIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.brilenix_widget_header, rootPendingIntent);
                // The empty message shows only when there is nothing to list and at least one row
                // fits; when the widget is too short for any row, the rows and the message are all
                // hidden.
                views.setViewVisibility(R.id.brilenix_widget_empty, items.isEmpty() && visibleCount > 0 ? View.VISIBLE : View.GONE);
                views.setOnClickPendingIntent(R.id.brilenix_widget_empty, rootPendingIntent);

                Intent settingsIntent = new Intent(context, BrilenixWidgetConfigActivity.class);
                settingsIntent.setAction("android.appwidget.action.APPWIDGET_CONFIGURE");
                settingsIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // The data URI holds the widget id, and the request code is the widget id as well.
                // PendingIntent matching ignores extras, so without these, every widget's settings
                // button would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
                // its widget id.
                settingsIntent.setData(Uri.parse("brilenix-widget://settings/" + widgetId));
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                views.setOnClickPendingIntent(
                        R.id.brilenix_widget_settings,
                        PendingIntent.getActivity(context, widgetId, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

                // Every one of the eight slots is visited, so a slot left visible by an earlier,
                // longer render is hidden again when there are fewer items now.
                for (int itemIndex = 0; itemIndex < itemIds.length; itemIndex++) {
                    WidgetItem item = itemIndex < items.size() ? items.get(itemIndex) : null;
                    if (item == null) {
                        views.setViewVisibility(itemIds[itemIndex], View.GONE);
                        continue;
                    }

                    String title = item.title;
                    String avatarUrl = item.avatarUrl;
                    Intent ownerIntent = item.intent;
                    // The copy keeps setData and addFlags below from changing the Intent held by
                    // the WidgetItem, which may come straight from a ShortcutInfo or a parsed
                    // stored URI.
                    Intent intent = new Intent(ownerIntent);
                    views.setTextViewText(titleIds[itemIndex], title);
                    Bitmap avatar = BrilenixAvatar.getCachedAvatar(context, avatarUrl);
                    boolean hasAvatar = avatar != null;
                    // A cached avatar is used when there is one; otherwise an initials image built
                    // from the title is shown. Either way it is cropped to a circle.
                    views.setImageViewBitmap(avatarIds[itemIndex], roundedAvatar(avatar == null ? BrilenixAvatar.createInitialAvatar(title) : avatar));
                    // Each missing avatar is fetched only once at a time.
                    if (!hasAvatar && !StringsKt.isBlank(avatarUrl) && pendingAvatarUrls.add(avatarUrl)) {
                        BrilenixAvatar.loadAvatar(context.getApplicationContext(), avatarUrl, new ActionContinuation(3, item, context));
                    }
                    intent.setData(new Uri.Builder()
                            .scheme("brilenix-widget")
                            .authority(context.getPackageName())
                            .appendPath(item.itemId)
                            .build());
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    views.setOnClickPendingIntent(
                            itemIds[itemIndex],
                            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    views.setViewVisibility(itemIds[itemIndex], View.VISIBLE);
                }

                // The whole RemoteViews replaces what the launcher showed before, so every view
                // state the layout needs must be set on each render.
                manager.updateAppWidget(widgetId, views);
            }
        }

        /**
         * Produces a 96×96 circular, center-cropped copy of the source. The larger of the two
         * scale factors makes the image cover the square. For example, a 200×100 source scales by
         * max(0.48, 0.96) = 0.96 to 192×96, then shifts by (96−192)/2 = −48 in x and 0 in y, so
         * the middle of the image is kept.
         */
        private static Bitmap roundedAvatar(Bitmap source) {
            int size = 96;
            Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            float scale = Math.max(size / (float) source.getWidth(), size / (float) source.getHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            matrix.postTranslate((size - source.getWidth() * scale) / 2f, (size - source.getHeight() * scale) / 2f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            Canvas canvas = new Canvas(output);
            canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
            return output;
        }

        /**
         * Returns the stored recent items only when the stored host and fingerprint match the
         * current base URL and the hash of the current token. Only the first 30 entries are read,
         * and those of another kind are filtered out unless the kind is "all". Any exception, such
         * as malformed JSON, a missing "id", "title" or "intent", or an unparsable URI, makes the
         * whole result empty, not just the bad entry.
         */
        public static List<WidgetItem> loadRecentItems(Context context, String kind) {
            SharedPreferences fcmPrefs = context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
            String authToken = fcmPrefs.getString("auth_token", "");
            if (authToken == null) {
                authToken = "";
            }
            String baseUrl = fcmPrefs.getString("api_base_url", "");
            if (baseUrl == null) {
                baseUrl = "";
            }
            baseUrl = StringsKt.trimEnd(baseUrl, '/');
            SharedPreferences recentPrefs = context.getSharedPreferences("brilenix_widget_recent", Context.MODE_PRIVATE);
            // Recent items are only valid for the same server and the same signed-in account.
            if (StringsKt.isBlank(authToken)
                    || StringsKt.isBlank(baseUrl)
                    || !Objects.equals(recentPrefs.getString("host", ""), baseUrl)
                    || !Objects.equals(recentPrefs.getString("fingerprint", ""), BrilenixNotificationReplyReceiver.Companion.sha256Hex(authToken))) {
                return Collections.emptyList();
            }
            try {
                org.json.JSONArray array = new org.json.JSONArray(recentPrefs.getString("items", "[]"));
                ArrayList<WidgetItem> output = new ArrayList<>();
                int count = Math.min(array.length(), 30);
                for (int index = 0; index < count; index++) {
                    org.json.JSONObject object = array.optJSONObject(index);
                    WidgetItem item = null;
                    boolean allowed = object != null && (kind.equals("all") || Objects.equals(object.optString("kind"), kind));
                    if (allowed) {
                        Intent intent = Intent.parseUri(object.getString("intent"), 0);
                        ComponentName component = intent.getComponent();
                        // Each entry's intent must target this package with the
                        // conversation-shortcut action, and its "host" extra, with trailing
                        // slashes removed, must equal the current base URL; a missing extra counts
                        // as "".
                        boolean ours = Objects.equals(component == null ? null : component.getPackageName(), context.getPackageName())
                                && Objects.equals(intent.getAction(), "com.brilenix.app.OPEN_CONVERSATION_SHORTCUT")
                                && Objects.equals(StringsKt.trimEnd(intent.getStringExtra("host") == null ? "" : intent.getStringExtra("host"), '/'), baseUrl);
                        if (ours) {
                            item = new WidgetItem(
                                    object.getString("id"),
                                    object.getString("title"),
                                    intent,
                                    object.optString("avatar"));
                        }
                    }
                    if (item != null) {
                        output.add(item);
                    }
                }
                return output;
            } catch (Exception ignored) {
                return Collections.emptyList();
            }
        }

        /**
         * Records a conversation as most recent, but only when signed in and only when the
         * intent's "host" extra matches the current base URL, so entries from another server are
         * never stored.
         */
        public static void saveRecentItem(
                MainActivity context,
                String itemId,
                String title,
                Intent intent,
                String avatarUrl,
                String shortcutKind) throws org.json.JSONException {
            SharedPreferences fcmPrefs = context.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
            String authToken = fcmPrefs.getString("auth_token", "");
            if (authToken == null) {
                authToken = "";
            }
            String baseUrl = fcmPrefs.getString("api_base_url", "");
            if (baseUrl == null) {
                baseUrl = "";
            }
            baseUrl = StringsKt.trimEnd(baseUrl, '/');
            if (StringsKt.isBlank(authToken)
                    || StringsKt.isBlank(baseUrl)
                    || !Objects.equals(StringsKt.trimEnd(intent.getStringExtra("host") == null ? "" : intent.getStringExtra("host"), '/'), baseUrl)) {
                return;
            }

            synchronized (lock) {
                SharedPreferences recentPrefs = context.getSharedPreferences("brilenix_widget_recent", Context.MODE_PRIVATE);
                String fingerprint = BrilenixNotificationReplyReceiver.Companion.sha256Hex(authToken);
                org.json.JSONArray previous;
                // The previous list is kept only if it was written for the same host and account
                // fingerprint; otherwise, or if it fails to parse, the list starts fresh, which
                // drops the old account's items.
                if (Objects.equals(recentPrefs.getString("host", ""), baseUrl)
                        && Objects.equals(recentPrefs.getString("fingerprint", ""), fingerprint)) {
                    try {
                        previous = new org.json.JSONArray(recentPrefs.getString("items", "[]"));
                    } catch (Exception ignored) {
                        previous = new org.json.JSONArray();
                    }
                } else {
                    previous = new org.json.JSONArray();
                }

                // The newest item goes first; older entries follow without duplicates, up to 30 in total.
                org.json.JSONArray items = new org.json.JSONArray()
                        .put(new org.json.JSONObject()
                                .put("id", itemId)
                                .put("title", title)
                                .put("intent", intent.toUri(0))
                                .put("avatar", avatarUrl)
                                .put("kind", shortcutKind));
                // Previous entries with the same id are skipped, so saving B over [A, B, C] yields
                // [B, A, C]. The length check stops the list at 30, new entry included.
                for (int index = 0; index < previous.length(); index++) {
                    org.json.JSONObject item = previous.optJSONObject(index);
                    if (item != null && !Objects.equals(item.optString("id"), itemId) && items.length() < 30) {
                        items.put(item);
                    }
                }
                // Host and fingerprint are rewritten with the items, so loadRecentItems accepts
                // this list only for the same server and account. apply updates the in-memory
                // preferences at once, so the next save under the lock reads this result.
                recentPrefs.edit()
                        .putString("host", baseUrl)
                        .putString("fingerprint", fingerprint)
                        .putString("items", items.toString())
                        .apply();
            }
        }

        /**
         * Before API level 25, where ShortcutManager does not exist, this returns an empty list
         * and recent items are not loaded either. It also returns empty if any exception escapes,
         * because result is reassigned only at the end.
         */
        public static List<WidgetItem> loadShortcutItems(Context context, String kind) {
            List<WidgetItem> result = Collections.emptyList();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
                return result;
            }
            try {
                SharedPreferences metadataPrefs = context.getSharedPreferences("brilenix_widget_metadata", Context.MODE_PRIVATE);
                ShortcutManager manager = context.getSystemService(ShortcutManager.class);
                List<ShortcutInfo> dynamicShortcuts;
                List<WidgetItem> shortcuts;
                if (manager != null && (dynamicShortcuts = manager.getDynamicShortcuts()) != null) {
                    ArrayList<ShortcutInfo> matching = new ArrayList<>();
                    for (ShortcutInfo shortcut : dynamicShortcuts) {
                        boolean matches;
                        // Only dynamic shortcuts whose id starts with "brilenix-conversation-" are
                        // considered. For "dm" or "guild", a shortcut matches only if its metadata
                        // JSON, stored under the shortcut id, has that "kind"; missing metadata
                        // reads as "{}" and so matches only "all".
                        if (shortcut.getId().startsWith("brilenix-conversation-")) {
                            if (kind.equals("all")) {
                                matches = true;
                            } else {
                                try {
                                    String metadata = metadataPrefs.getString(shortcut.getId(), "{}");
                                    if (metadata == null) {
                                        metadata = "";
                                    }
                                    matches = Objects.equals(new org.json.JSONObject(metadata).optString("kind"), kind);
                                } catch (Exception ignored) {
                                    matches = false;
                                }
                            }
                        } else {
                            matches = false;
                        }
                        if (matches) {
                            matching.add(shortcut);
                        }
                    }
                    // Shortcuts are ordered by ascending rank. Any shortcut without an intent is
                    // left out, and a null short label becomes an empty title.
                    Collections.sort(matching, (first, second) -> Integer.compare(first.getRank(), second.getRank()));
                    ArrayList<WidgetItem> mapped = new ArrayList<>();
                    for (ShortcutInfo shortcut : matching) {
                        CharSequence title;
                        Intent intent = shortcut.getIntent();
                        WidgetItem item = null;
                        if (intent != null) {
                            String avatar;
                            try {
                                avatar = new org.json.JSONObject(metadataPrefs.getString(shortcut.getId(), "{}") == null
                                        ? ""
                                        : metadataPrefs.getString(shortcut.getId(), "{}")).optString("avatar");
                            } catch (Exception ignored) {
                                avatar = "";
                            }
                            title = shortcut.getShortLabel();
                            item = new WidgetItem(
                                    shortcut.getId(),
                                    title == null ? "" : title.toString(),
                                    intent,
                                    avatar);
                        }
                        if (item != null) {
                            mapped.add(item);
                        }
                    }
                    shortcuts = mapped;
                } else {
                    // With no ShortcutManager or no dynamic shortcuts, only the recent items below
                    // are returned.
                    shortcuts = result;
                }
                // Recent items come first in their saved order, followed by ranked shortcuts whose
                // id is not already among them, so each id appears once. For example, recent [B,
                // A] and shortcuts [A, C] give [B, A, C].
                List<WidgetItem> recentItems = loadRecentItems(context, kind);
                ArrayList<WidgetItem> remaining = new ArrayList<>();
                for (WidgetItem shortcut : shortcuts) {
                    boolean alreadyRecent = false;
                    for (WidgetItem recent : recentItems) {
                        if (recent.itemId.equals(shortcut.itemId)) {
                            alreadyRecent = true;
                            break;
                        }
                    }
                    if (!alreadyRecent) {
                        remaining.add(shortcut);
                    }
                }
                ArrayList<WidgetItem> combined = new ArrayList<>(recentItems);
                combined.addAll(remaining);
                result = combined;
            } catch (Exception ignored) {}
            return result;
        }

        /**
         * Immutable row data: the id used for pinning and deduplication, the displayed title, the
         * intent to launch, and the avatar URL, where blank means the initials avatar is used.
         */
        public static final class WidgetItem {
            public final String itemId;
            public final String title;
            public final Intent intent;
            public final String avatarUrl;

            public WidgetItem(String itemId, String title, Intent intent, String avatarUrl) {
                this.itemId = itemId;
                this.title = title;
                this.intent = intent;
                this.avatarUrl = avatarUrl;
            }

            /**
             * All four fields are compared with Objects.equals, so null fields compare without
             * error.
             */
            @Override
            public final boolean equals(Object other) {
                if (this == other) {
                    return true;
                }
                if (!(other instanceof WidgetItem)) {
                    return false;
                }
                WidgetItem item = (WidgetItem) other;
                return Objects.equals(itemId, item.itemId)
                        && Objects.equals(title, item.title)
                        && Objects.equals(intent, item.intent)
                        && Objects.equals(avatarUrl, item.avatarUrl);
            }

            /**
             * Combines the field hashes as ((id·31 + title)·31 + intent)·31 + avatar. It calls
             * hashCode on each field directly, so it requires all four to be non-null.
             */
            @Override
            public final int hashCode() {
                int result = itemId.hashCode() * 31;
                result = (title.hashCode() + result) * 31;
                result = (intent.hashCode() + result) * 31;
                return avatarUrl.hashCode() + result;
            }

            /**
             * The text contains the full intent and avatar URL, so anything that logs an item logs
             * them too.
             */
            @Override
            public final String toString() {
                return "WidgetItem(id=" + itemId + ", title=" + title + ", intent=" + intent + ", avatar=" + avatarUrl + ")";
            }
        }
    }
}
