/*
 * Saves a home-screen widget's configuration when the confirm view is clicked, then refreshes that
 * widget and closes the configuration activity with an OK result. The chosen target, theme and
 * item count go into shared preferences under keys prefixed with the widget id, all through one
 * editor applied at the end. For a target that matches a listed item, it also stores a JSON
 * snapshot of that item when the saved auth token and API base URL are non-blank and the item's
 * host equals that URL. An empty target or a non-matching host removes any earlier snapshot.
 */
package com.brilenix.app;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Objects;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetConfirmClickListener implements View.OnClickListener {
    public final Spinner countSpinner;
    public final SharedPreferences prefs;
    public final List<BrilenixWidget.Companion.WidgetItem> sortedItems;
    public final Spinner targetSpinner;
    /**
     * Parallel to targetSpinner's entries: position i selects targetValues.get(i), and an empty
     * entry makes the click remove the stored target data.
     */
    public final ArrayList<String> targetValues;
    public final Spinner themeSpinner;
    public final AppWidgetManager widgetManager;
    public final int appWidgetId;
    public final BrilenixWidgetConfigActivity activity;

    public WidgetConfirmClickListener(ArrayList<String> targetValues, Spinner targetSpinner, SharedPreferences prefs, int appWidgetId, Spinner themeSpinner, Spinner countSpinner, List<BrilenixWidget.Companion.WidgetItem> sortedItems, BrilenixWidgetConfigActivity activity, AppWidgetManager widgetManager) {
        this.targetValues = targetValues;
        this.targetSpinner = targetSpinner;
        this.prefs = prefs;
        this.appWidgetId = appWidgetId;
        this.themeSpinner = themeSpinner;
        this.countSpinner = countSpinner;
        this.sortedItems = sortedItems;
        this.activity = activity;
        this.widgetManager = widgetManager;
    }

    @Override
    public final void onClick(View view) {
        int selectedItemPosition = this.targetSpinner.getSelectedItemPosition();
        String targetId = this.targetValues.get(selectedItemPosition);
        // Keys join the widget id and a suffix, such as 7:target, 7:theme and 7:count for widget
        // 7. Theme position 1 saves teal and every other position saves dark; the count is the
        // position plus one, so the first entry saves 1.
        SharedPreferences.Editor editor = this.prefs.edit().putString(this.appWidgetId + ":target", targetId).putString(this.appWidgetId + ":theme", this.themeSpinner.getSelectedItemPosition() == 1 ? "teal" : "dark").putInt(this.appWidgetId + ":count", this.countSpinner.getSelectedItemPosition() + 1);
        if (targetId.length() == 0) {
            editor.remove(this.appWidgetId + ":targetData");
        } else {
            BrilenixWidget.Companion.WidgetItem widgetItem = null;
            // Takes the first item whose id equals the target; when none matches, the target data
            // key is left unchanged.
            for (BrilenixWidget.Companion.WidgetItem item : this.sortedItems) {
                if (item.itemId.equals(targetId)) {
                    widgetItem = item;
                    break;
                }
            }
            if (widgetItem != null) {
                Intent intent = widgetItem.intent;
                SharedPreferences sharedPreferences = activity.getSharedPreferences("brilenix_fcm", Context.MODE_PRIVATE);
                String authToken = sharedPreferences.getString("auth_token", "");
                if (authToken == null) {
                    authToken = "";
                }
                String baseUrl = sharedPreferences.getString("api_base_url", "");
                if (baseUrl == null) {
                    baseUrl = "";
                }
                // Trailing slashes are stripped from both sides before comparing, so a base URL
                // and an item host that differ only in trailing slashes compare equal.
                String apiHost = StringsKt.trimEnd(baseUrl, '/');
                String intentHost = intent.getStringExtra("host");
                if (intentHost == null) {
                    intentHost = "";
                }
                String itemHost = StringsKt.trimEnd(intentHost, '/');
                // target data is only kept for items of the signed-in host
                if (StringsKt.isBlank(authToken) || StringsKt.isBlank(apiHost) || !Objects.equals(itemHost, apiHost)) {
                    editor.remove(this.appWidgetId + ":targetData");
                } else {
                    // The avatar comes from per-target metadata JSON; a missing entry falls back
                    // to an empty object, and a missing or unparsable avatar leaves it empty.
                    String metadata = activity.getSharedPreferences("brilenix_widget_metadata", Context.MODE_PRIVATE).getString(targetId, "{}");
                    String avatar = "";
                    try {
                        String metadataJson = metadata == null ? "" : metadata;
                        try {
                            avatar = new JSONObject(metadataJson).optString("avatar");
                        } catch (Exception ignored) {
                        }
                        // The snapshot holds the item's intent as a URI string and, under
                        // fingerprint, the value sha256Hex returns for the auth token rather than
                        // the token itself.
                        editor.putString(this.appWidgetId + ":targetData", new JSONObject().put("id", targetId).put("title", widgetItem.title).put("intent", intent.toUri(0)).put("avatar", avatar).put("host", apiHost).put("fingerprint", BrilenixNotificationReplyReceiver.Companion.sha256Hex(authToken)).toString());
                    } catch (JSONException e) {
                        // JSONException from put is a checked exception, and sneakyThrow rethrows
                        // it unchanged from a method that does not declare it.
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
        // Only this widget's id is passed for refresh.
        BrilenixWidget.Companion.updateWidgets(this.activity, this.widgetManager, new int[]{this.appWidgetId});
        // The widget id is returned with RESULT_OK, as a widget configuration result expects.
        this.activity.setResult(Activity.RESULT_OK, new Intent().putExtra("appWidgetId", this.appWidgetId));
        this.activity.finish();
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler demands no throws
        // clause, and the erased cast lets the original exception pass unchanged; the return type
        // lets callers write throw in front of the call.
        throw (T) thrown;
    }
}
