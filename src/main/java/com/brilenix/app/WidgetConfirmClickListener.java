package com.brilenix.app;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WidgetConfirmClickListener implements View.OnClickListener {
    public final Spinner $countSpinner;
    public final SharedPreferences $prefs;
    public final Object $sortedItems;
    public final Spinner $targetSpinner;
    public final ArrayList<String> $targetValues;
    public final Spinner $themeSpinner;
    public final AppWidgetManager $widgetManager;
    public final int $appWidgetId;
    public final BrilenixWidgetConfigActivity this$0;

    public WidgetConfirmClickListener(ArrayList<String> arrayList, Spinner spinner, SharedPreferences sharedPreferences, int i, Spinner spinner2, Spinner spinner3, List<BrilenixWidget.Companion.WidgetItem> list, BrilenixWidgetConfigActivity brilenixWidgetConfigActivity, AppWidgetManager appWidgetManager) {
        this.$targetValues = arrayList;
        this.$targetSpinner = spinner;
        this.$prefs = sharedPreferences;
        this.$appWidgetId = i;
        this.$themeSpinner = spinner2;
        this.$countSpinner = spinner3;
        this.$sortedItems = list;
        this.this$0 = brilenixWidgetConfigActivity;
        this.$widgetManager = appWidgetManager;
    }

    @Override
    public final void onClick(View view) {
        int selectedItemPosition = this.$targetSpinner.getSelectedItemPosition();
        String targetId = this.$targetValues.get(selectedItemPosition);
        // Settings are stored per widget under "<id>:" keys. Theme position 1 means "teal", and
        // anything else means "dark". Count is the position plus one, so position 2 stores 3.
        SharedPreferences.Editor editor = this.$prefs.edit().putString(this.$appWidgetId + ":target", targetId).putString(this.$appWidgetId + ":theme", this.$themeSpinner.getSelectedItemPosition() == 1 ? "teal" : "dark").putInt(this.$appWidgetId + ":count", this.$countSpinner.getSelectedItemPosition() + 1);
        // With no target, any earlier targetData is dropped.
        if (targetId.length() == 0) {
            editor.remove(this.$appWidgetId + ":targetData");
        } else {
            Iterable iterable = (Iterable) this.$sortedItems;
            Object obj = null;
            Iterator it = iterable.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                if (((BrilenixWidget.Companion.WidgetItem) next).itemId.equals(targetId)) {
                    obj = next;
                    break;
                }
            }
            BrilenixWidget.Companion.WidgetItem widgetItem = (BrilenixWidget.Companion.WidgetItem) obj;
            // A target missing from the sorted items leaves any earlier targetData as it was.
            if (widgetItem != null) {
                Intent intent = widgetItem.intent;
                BrilenixWidgetConfigActivity brilenixWidgetConfigActivity = this.this$0;
                SharedPreferences sharedPreferences = brilenixWidgetConfigActivity.getSharedPreferences("brilenix_fcm", 0);
                String authToken = sharedPreferences.getString("auth_token", "");
                if (authToken == null) {
                    authToken = "";
                }
                String baseUrl = sharedPreferences.getString("api_base_url", "");
                if (baseUrl == null) {
                    baseUrl = "";
                }
                String apiHost = StringsKt.trimEnd(baseUrl, '/');
                String stringExtra = intent.getStringExtra("host");
                if (stringExtra == null) {
                    stringExtra = "";
                }
                String itemHost = StringsKt.trimEnd(stringExtra, '/');
                // target data is only kept for items of the signed-in host
                if (StringsKt.isBlank(authToken) || StringsKt.isBlank(apiHost) || !Intrinsics.areEqual(itemHost, apiHost)) {
                    editor.remove(this.$appWidgetId + ":targetData");
                } else {
                    // Missing metadata reads as "{}". Parse failures leave the avatar empty.
                    String metadata = brilenixWidgetConfigActivity.getSharedPreferences("brilenix_widget_metadata", 0).getString(targetId, "{}");
                    String avatar = "";
                    try {
                        String metadataJson = metadata == null ? "" : metadata;
                        try {
                            avatar = new JSONObject(metadataJson).optString("avatar");
                        } catch (Exception unused) {
                        }
                        // The stored fingerprint is derived from the auth token; the token itself
                        // is not stored.
                        editor.putString(this.$appWidgetId + ":targetData", new JSONObject().put("id", targetId).put("title", widgetItem.title).put("intent", intent.toUri(0)).put("avatar", avatar).put("host", apiHost).put("fingerprint", BrilenixNotificationReplyReceiver.Companion.sha256Hex(authToken)).toString());
                    } catch (JSONException e) {
                        // sneakyThrow never returns; this throw only satisfies the compiler.
                        throw sneakyThrow(e);
                    }
                }
            }
        }
        // apply updates the in-memory preferences at once, so the widget update below reads the
        // new values.
        editor.apply();
        BrilenixWidget.Companion.updateWidgets(this.this$0, this.$widgetManager, new int[]{this.$appWidgetId});
        // The widget id is returned with RESULT_OK, as a widget configuration result expects.
        this.this$0.setResult(Activity.RESULT_OK, new Intent().putExtra("appWidgetId", this.$appWidgetId));
        this.this$0.finish();
    }

    // rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
