/*
 * Callback for a loaded shortcut avatar bitmap, built by one of two constructors that store the
 * same kinds of values in different fields; kind 0 keeps a ShortcutInfo in subject, kind 1 a
 * string. A null bitmap only clears this request's entry in BrilenixShortcuts.shortcutAvatars.
 * Otherwise the dynamic shortcut is rebuilt with the icon only if that map still holds this
 * request key, the stored auth_token equals the expected one, and the stored api_base_url matches
 * ignoring trailing slashes. Widgets are then refreshed.
 */
package com.brilenix.app;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

// Applies a loaded shortcut icon while the request, token and server are still current.
public final class ShortcutUpdateAction implements Function1 {
    /**
     * Selects the branch in invoke and fixes what the String fields mean.
     */
    public final int kind;
    public final Object subject;
    /**
     * Kind 0: the request key; kind 1: the shortcut id.
     */
    public final String first;
    public final SharedPreferences preferences;
    /**
     * Kind 0: the expected auth token; kind 1: the request key.
     */
    public final String second;
    /**
     * Kind 0: the base URL; kind 1: the expected auth token.
     */
    public final String third;
    public final ShortcutManager shortcutManager;
    public final MainActivity activity;
    /**
     * Passed unchanged to buildShortcut in both kinds, as is secondValue.
     */
    public final long firstValue;
    /**
     * Kind 0: the string buildShortcut gets in the slot kind 1 fills from subject; kind 1: the
     * base URL.
     */
    public final String fourth;
    public final long secondValue;

    public ShortcutUpdateAction(ShortcutInfo subject, String first, SharedPreferences preferences, String second, String third, ShortcutManager shortcutManager, MainActivity activity, long firstValue, String fourth, long secondValue) {
        this.kind = 0;
        this.subject = subject;
        this.first = first;
        this.preferences = preferences;
        this.second = second;
        this.third = third;
        this.shortcutManager = shortcutManager;
        this.activity = activity;
        this.firstValue = firstValue;
        this.fourth = fourth;
        this.secondValue = secondValue;
    }

    @Override
    public final Object invoke(Object icon) {
        switch (this.kind) {
            case 0: {
                ShortcutInfo shortcutInfo = (ShortcutInfo) this.subject;
                SharedPreferences sharedPreferences = this.preferences;
                ShortcutManager shortcutManager = this.shortcutManager;
                MainActivity mainActivity = this.activity;
                Bitmap bitmap = (Bitmap) icon;
                ConcurrentHashMap avatars = BrilenixShortcuts.shortcutAvatars;
                String requestKey = this.first;
                if (bitmap == null) {
                    // The two-argument remove deletes the entry only while it still maps this id
                    // to this request key, so a newer request's entry survives.
                    avatars.remove(shortcutInfo.getId(), requestKey);
                } else if (Objects.equals(avatars.get(shortcutInfo.getId()), requestKey) && Objects.equals(sharedPreferences.getString("auth_token", ""), this.second)) {
                    // Example: a stored value ending in two slashes and a base URL ending in one
                    // still compare equal once both lose their trailing slashes.
                    String storedBaseUrl = sharedPreferences.getString("api_base_url", "");
                    String baseUrl = this.third;
                    // Both URLs go through the same trimEnd call with '/' before they are compared; a
                    // null stored value counts as empty.
                    if (Objects.equals(StringsKt.trimEnd(storedBaseUrl != null ? storedBaseUrl : "", '/'), StringsKt.trimEnd(baseUrl, new char[]{'/'}))) {
                        // Any failure from the shortcut manager or buildShortcut is swallowed, so
                        // the icon update is simply dropped.
                        try {
                            // Only an id still among the dynamic shortcuts is updated, replaced by
                            // a freshly built shortcut; break stops after the first match.
                            for (ShortcutInfo dynamicShortcut : shortcutManager.getDynamicShortcuts()) {
                                if (Objects.equals(dynamicShortcut.getId(), shortcutInfo.getId())) {
                                    shortcutManager.updateShortcuts(CollectionsKt.listOf(BrilenixShortcuts.buildShortcut(mainActivity, this.firstValue, this.fourth, baseUrl, this.secondValue, requestKey)));
                                    BrilenixWidget.Companion.refreshAllWidgets(mainActivity);
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Returns Unit whether or not anything was updated.
                return Unit.INSTANCE;
            }
            // Kind 1 repeats the kind 0 checks with values read from other fields and matches the
            // shortcut by its stored id string.
            default: {
                SharedPreferences sharedPreferences = this.preferences;
                ShortcutManager shortcutManager = this.shortcutManager;
                MainActivity mainActivity = this.activity;
                String name = (String) this.subject;
                Bitmap bitmap = (Bitmap) icon;
                ConcurrentHashMap avatars = BrilenixShortcuts.shortcutAvatars;
                String shortcutId = this.first;
                String requestKey = this.second;
                if (bitmap == null) {
                    avatars.remove(shortcutId, requestKey);
                } else if (Objects.equals(avatars.get(shortcutId), requestKey) && Objects.equals(sharedPreferences.getString("auth_token", ""), this.third)) {
                    String storedBaseUrl = sharedPreferences.getString("api_base_url", "");
                    String baseUrl = this.fourth;
                    if (Objects.equals(StringsKt.trimEnd(storedBaseUrl != null ? storedBaseUrl : "", '/'), StringsKt.trimEnd(baseUrl, new char[]{'/'}))) {
                        try {
                            for (ShortcutInfo dynamicShortcut : shortcutManager.getDynamicShortcuts()) {
                                if (Objects.equals(dynamicShortcut.getId(), shortcutId)) {
                                    shortcutManager.updateShortcuts(CollectionsKt.listOf(BrilenixShortcuts.buildShortcut(mainActivity, this.firstValue, name, baseUrl, this.secondValue, requestKey)));
                                    BrilenixWidget.Companion.refreshAllWidgets(mainActivity);
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Kind 1 field order: first is the shortcut id, second the request key, third the expected
     * token, fourth the base URL.
     */
    public ShortcutUpdateAction(String first, String second, SharedPreferences preferences, String third, String fourth, ShortcutManager shortcutManager, MainActivity activity, long firstValue, String subject, long secondValue) {
        this.kind = 1;
        this.first = first;
        this.second = second;
        this.preferences = preferences;
        this.third = third;
        this.fourth = fourth;
        this.shortcutManager = shortcutManager;
        this.activity = activity;
        this.firstValue = firstValue;
        this.subject = subject;
        this.secondValue = secondValue;
    }
}
