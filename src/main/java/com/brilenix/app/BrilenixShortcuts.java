package com.brilenix.app;

import kotlin.collections.ArraysKt;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class BrilenixShortcuts {
    public static final ConcurrentHashMap shortcutAvatars = new ConcurrentHashMap<>();

    public static android.content.pm.ShortcutInfo buildShortcut(
            Context context, long channelId, String name, String host, long userId, String avatar)
            throws IOException, NoSuchAlgorithmException {

        // Stable shortcut id derived from host, user and channel.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = digest.digest(
                (host + '\u0000' + userId + '\u0000' + channelId).getBytes(StandardCharsets.UTF_8));
        String key = ArraysKt.joinToString(bytes, "", "", "", -1, "...", new ValueMapper(2));

        String shortcutId = "brilenix-conversation-" + key;
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.brilenix.app.OPEN_CONVERSATION_SHORTCUT");
        intent.putExtra("channelId", channelId);
        intent.putExtra("host", host);
        intent.putExtra("userId", userId);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, shortcutId)
                .setShortLabel(StringsKt.take(StringsKt.trim(name).toString(), 40));
        Bitmap source = BrilenixAvatar.getCachedAvatar(context, avatar);
        if (source == null) {
            source = BrilenixAvatar.createInitialAvatar(name);
        }

        Icon icon;
        Bitmap bitmap = Bitmap.createBitmap(192, 192, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(3);

        paint.setShader(BrilenixAvatar.createCropShader(source, 192, 192));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.drawRect(0.0f, 0.0f, 192.0f, 192.0f, paint);
            paint.setShader(BrilenixAvatar.createCropShader(source, 192, 192 * 2.0f / 3.0f));
            canvas.drawCircle(96.0f, 96.0f, 64.0f, paint);
            icon = Icon.createWithAdaptiveBitmap(bitmap);
        } else {
            canvas.drawCircle(96.0f, 96.0f, 96.0f, paint);
            icon = Icon.createWithBitmap(bitmap);
        }

        Set<String> categories = Collections.singleton("com.brilenix.app.SHARE_TEXT");
        return builder
                .setIcon(icon)
                .setCategories(categories)
                .setIntent(intent)
                .build();
    }

    public static void saveWidgetMetadata(MainActivity activity, String target, String avatar, String kind)
            throws JSONException {
        android.content.SharedPreferences.Editor data =
                activity.getSharedPreferences("brilenix_widget_metadata", 0).edit();
        JSONObject json = new JSONObject()
                .put("avatar", avatar)
                .put("kind", "guild".equals(kind) ? "guild" : "dm");
        String e = json.toString();
        data.putString(target, e).apply();
    }
}
