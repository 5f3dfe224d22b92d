/*
 * Checks the three home-screen widget providers and the conversation shortcuts the widgets show.
 * Each test starts BrilenixServerStub through ServerStand and stores a token with the server's
 * base URL in brilenix_fcm before MainActivity starts. It then records conversations through the
 * bridge and places widgets the way a launcher does, reading back the views Robolectric keeps for
 * each widget id. The tests cover rows and headers by size and kind, click targets, the config
 * screen, pinning, the launcher's shortcut limit and avatar refresh. The server is stopped after
 * each test.
 */
package com.brilenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.BrilenixServerStub;

/** The three home-screen widgets and the conversation shortcuts behind them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private BrilenixServerStub server;
    private String base;
    private MainActivity activity;
    private BrilenixBridge bridge;
    private AppWidgetManager widgets;
    private ShortcutManager shortcuts;

    @Before
    public void setUp() throws Exception {
        server = ServerStand.start();
        base = ServerStand.base(server);
        // The session is written before the activity starts, so it starts signed in against the
        // local server. commit makes the write synchronous.
        ShellTest.prefs().edit().putString("auth_token", "stub-token").putString("api_base_url", base).commit();
        activity = ShellTest.start();
        bridge = ShellTest.bridge(activity);
        widgets = AppWidgetManager.getInstance(activity);
        shortcuts = activity.getSystemService(ShortcutManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * JUnit makes a new instance for each test, so ids restart at 100 in every test and each
     * placement within one test gets its own id.
     */
    private int nextWidgetId = 100;

    /** Places a widget as the launcher does: bound to its provider, then sized. */
    private int widget(Class<? extends AppWidgetProvider> provider, int minHeight) throws Exception {
        int id = nextWidgetId++;
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(activity, provider);
        // Binding the id to the provider in the shadow manager lets getViewFor find that widget's
        // views later.
        shadowOf(widgets).addBoundWidget(id, info);
        Bundle options = new Bundle();
        // The launcher reports the minimum height in dp, and the tests use 220 for a tall widget
        // and 116 for a small one.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        widgets.updateAppWidgetOptions(id, options);
        // A new provider instance receives the options-changed callback directly with the same
        // options, as the launcher's broadcast would deliver them.
        provider.getDeclaredConstructor().newInstance().onAppWidgetOptionsChanged(activity, widgets, id, options);
        return id;
    }

    private View view(int id) {
        return shadowOf(widgets).getViewFor(id);
    }

    private static String text(View view, int id) {
        // Assumes the id names a TextView; another view type fails with a cast error.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void record(long channelId, String title, String kind) {
        // Every record uses the server base as host, user 3 and an empty fifth argument. Only the
        // id, title and kind change between calls.
        bridge.recordConversationShortcut(channelId, title, base, 3L, "", kind);
    }

    @Test
    public void eachWidgetDrawsItsKindWithTheRowsThatFit() throws Exception {
        record(12, "Anna", "dm");
        record(13, "General", "guild");
        int all = widget(BrilenixWidget.class, 220);
        int dms = widget(BrilenixDmWidget.class, 220);
        int channels = widget(BrilenixGuildWidget.class, 220);
        int small = widget(BrilenixWidget.class, 116);
        assertEquals("Чаты", text(view(all), R.id.brilenix_widget_header));
        assertEquals("Личные сообщения", text(view(dms), R.id.brilenix_widget_header));
        assertEquals("Каналы", text(view(channels), R.id.brilenix_widget_header));
        assertEquals(View.VISIBLE, view(all).findViewById(R.id.brilenix_widget_item_2).getVisibility());
        assertEquals("Anna", text(view(dms), R.id.brilenix_widget_title_1));
        assertEquals(View.GONE, view(dms).findViewById(R.id.brilenix_widget_item_2).getVisibility());
        assertEquals("General", text(view(channels), R.id.brilenix_widget_title_1));
        assertEquals("one row fits a small widget", View.GONE, view(small).findViewById(R.id.brilenix_widget_item_2).getVisibility());

        // Logout must remove every dynamic shortcut. A widget placed afterwards then shows its
        // empty view and hides the first row.
        bridge.clearAuthToken();
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
        int empty = widget(BrilenixWidget.class, 220);
        assertEquals(View.VISIBLE, view(empty).findViewById(R.id.brilenix_widget_empty).getVisibility());
        assertEquals(View.GONE, view(empty).findViewById(R.id.brilenix_widget_item_1).getVisibility());
    }

    @Test
    public void tappingARowOpensTheConversationAndTheHeaderTheApp() throws Exception {
        record(12, "Anna", "dm");
        int id = widget(BrilenixWidget.class, 220);
        Application app = RuntimeEnvironment.getApplication();
        // Each click is read back as the next started activity, in click order. The row opens the
        // conversation shortcut action with its channel and host, and the header opens the app's
        // main entry.
        view(id).findViewById(R.id.brilenix_widget_item_1).performClick();
        Intent row = shadowOf(app).getNextStartedActivity();
        assertEquals("com.brilenix.app.OPEN_CONVERSATION_SHORTCUT", row.getAction());
        assertEquals(12L, row.getLongExtra("channelId", 0));
        assertEquals(base, row.getStringExtra("host"));
        view(id).findViewById(R.id.brilenix_widget_header).performClick();
        assertEquals(Intent.ACTION_MAIN, shadowOf(app).getNextStartedActivity().getAction());
        view(id).findViewById(R.id.brilenix_widget_settings).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(BrilenixWidgetConfigActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent must carry this widget's id, so the config screen knows which widget
        // to edit.
        assertEquals(id, settings.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /**
     * Walks the window's view tree breadth first to find the button labelled Готово. The list
     * grows while it is walked, which is why an index loop is used: a for-each would throw on the
     * appended children.
     */
    private static Button done(Activity activity) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view instanceof Button && "Готово".contentEquals(((Button) view).getText())) {
                return (Button) view;
            }
            if (view instanceof android.view.ViewGroup) {
                for (int c = 0; c < ((android.view.ViewGroup) view).getChildCount(); c++) {
                    views.add(((android.view.ViewGroup) view).getChildAt(c));
                }
            }
        }
        // Reached only when no button in the tree has that label.
        throw new AssertionError("no Done button");
    }

    @Test
    public void theConfigScreenSavesTheWidgetsOptions() throws Exception {
        record(12, "Anna", "dm");
        int id = widget(BrilenixWidget.class, 220);
        // Opened with the configure action and the widget id, as a launcher does; setup runs it to
        // resumed.
        ActivityController<BrilenixWidgetConfigActivity> controller = Robolectric.buildActivity(BrilenixWidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        done(controller.get()).performClick();
        // Launchers keep a newly configured widget only when the result is RESULT_OK with the same
        // widget id.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        assertEquals(id, shadowOf(controller.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        android.content.SharedPreferences options = activity.getSharedPreferences("brilenix_widget_options", 0);
        // Options are keyed by widget id and name, for example 100:theme for the first widget.
        // Pressing Done with nothing changed saves dark.
        assertEquals("dark", options.getString(id + ":theme", ""));
        assertTrue(options.contains(id + ":count"));
        // Deleting the widget must drop its saved option keys.
        new BrilenixWidget().onDeleted(activity, new int[]{id});
        assertFalse(options.contains(id + ":theme"));
    }

    @Test
    public void recordingAndPinningConversationShortcuts() {
        record(12, "Anna", "dm");
        List<ShortcutInfo> dynamic = shortcuts.getDynamicShortcuts();
        assertEquals(1, dynamic.size());
        assertEquals("Anna", dynamic.get(0).getShortLabel().toString());
        assertEquals(12L, dynamic.get(0).getIntent().getLongExtra("channelId", 0));

        // Pinning follows the launcher's support: false when it cannot pin, true when it can. A
        // blank title is refused even while pinning is supported.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        assertFalse(bridge.pinConversationShortcut(12, "Anna", base, 3, ""));
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(true);
        assertTrue(bridge.pinConversationShortcut(12, "Anna", base, 3, ""));
        assertFalse("a blank title is refused", bridge.pinConversationShortcut(12, " ", base, 3, ""));
    }

    @Test
    public void theLauncherLimitRemovesOtherShortcutsFirst() {
        // With a limit of 2, three records must leave two shortcuts, and the newest one, Three,
        // must be among them. Which older one is removed is not checked.
        shadowOf(shortcuts).setMaxShortcutCountPerActivity(2);
        record(1, "One", "dm");
        record(2, "Two", "dm");
        record(3, "Three", "dm");
        List<String> labels = new ArrayList<>();
        for (ShortcutInfo shortcut : shortcuts.getDynamicShortcuts()) {
            labels.add(shortcut.getShortLabel().toString());
        }
        assertEquals(2, labels.size());
        assertTrue(labels.contains("Three"));
    }

    @Test
    public void refreshedAvatarsReachTheShortcuts() throws Exception {
        record(12, "Anna", "dm");
        // The avatar is fetched in the background. The loop waits up to 200 × 20 ms, about 4
        // seconds, for the avatar cache to fill before checking.
        bridge.refreshConversationAvatars("[{\"id\":12,\"title\":\"Anna\",\"avatar\":\"/media/avatar.png\",\"kind\":\"dm\"}]", base, 3L);
        for (int i = 0; i < 200 && BrilenixAvatar.getCachedAvatar(activity, "/media/avatar.png") == null; i++) {
            Thread.sleep(20);
        }
        // shortcutAvatars maps each shortcut id to the avatar path it was given.
        assertEquals("/media/avatar.png", BrilenixShortcuts.shortcutAvatars.get(shortcuts.getDynamicShortcuts().get(0).getId()));
        assertTrue(BrilenixAvatar.getCachedAvatar(activity, "/media/avatar.png") != null);
    }
}
