/*
 * Shows the full-screen incoming call screen over the lock screen, built in code from a JSON
 * payload passed in the intent. It closes itself at once when the payload is unreadable, the call
 * id is blank, the call has expired or the call was already dismissed. Otherwise it lays out the
 * caller's initials, name, call type and two action buttons. Three things then close the screen: a
 * matching dismiss broadcast, a timer set to the expiry time, or the button actions. `onDestroy`
 * undoes both the timer and the receiver.
 */
package com.brilenix.app;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;


import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.WeakHashMap;

import org.json.JSONObject;

/* Full-screen incoming call UI shown over the lock screen. */
public final class IncomingCallActivity extends Activity {
    public static final int DEFAULT_FLAGS = 0;
    /**
     * Main-thread handler that carries the expiry timeout. `onDestroy` clears everything on it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts empty and is set from the payload. The dismiss receiver compares broadcasts against
     * it.
     */
    public String callId = "";

    public final BroadcastReceiver callDismissedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("callId");
            // A dismissal for another call is ignored, so only this call's screen closes.
            if (Objects.equals(id, IncomingCallActivity.this.callId)) {
                IncomingCallActivity.this.finish();
            }
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window draws behind the system bars. The insets listener attached later adds the
        // padding that keeps content clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Light text on the call screen's dark background, for both system bars.
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        WindowInsetsControllerCompat windowInsetsController = new WindowInsetsControllerCompat(window, decorView);
        windowInsetsController.setAppearanceLightStatusBars(false);
        windowInsetsController.setAppearanceLightNavigationBars(false);

        JSONObject payload;
        try {
            // Parse the incoming-call payload
            String payloadJson = getIntent().getStringExtra("payload");
            // A missing extra is parsed as an empty object. The call id check below then sees a
            // blank id and closes the screen.
            payload = new JSONObject((payloadJson != null ? payloadJson : "{}"));
        } catch (Exception exception) {
            finish();
            return;
        }

        // Close at once for a blank, expired or already dismissed call.
        String callId = payload.optString("callId");
        this.callId = callId;
        long expiresAt = payload.optLong("expiresAt", 0L);

        // A payload without `expiresAt` defaults to 0, which is always in the past, so the screen
        // closes.
        if (StringsKt.isBlank(this.callId) || expiresAt <= System.currentTimeMillis()
                || BrilenixCallNotifications.INSTANCE.isRecentlyDismissed(this, this.callId)) {
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            CallScreenHelper.enableShowWhenLocked(this);
            CallScreenHelper.enableTurnScreenOn(this);
        } else {
            // Before API 27 window flags show the call over the lock screen and turn the screen on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // The display stays on while the call rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Every size below is in dp and is multiplied by this factor to get pixels.
        float density = getResources().getDisplayMetrics().density;

        // Build UI
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding((int)(28 * density), (int)(48 * density), (int)(28 * density), (int)(40 * density));
        root.setBackgroundColor(Color.rgb(17, 21, 30));

        // Label
        root.addView(makeTextView(this, density, "Veloria · Входящий звонок", 16.0f, Color.LTGRAY));

        // Выводим аватарку
        String initiatorName = payload.optString("initiatorName", "Veloria");
        // The avatar shows the first two characters of the name in upper case, so "anna" becomes
        // "AN". A one-letter name shows one letter.
        String parentViewGroupInitials = StringsKt.take(initiatorName, 2).toUpperCase(Locale.ROOT);

        TextView avatar = makeTextView(this, density, parentViewGroupInitials, 48.0f, Color.WHITE);
        final GradientDrawable avatarBackground = new GradientDrawable();
        avatarBackground.setShape(GradientDrawable.OVAL);
        avatarBackground.setColor(Color.rgb(66, 103, 181));

        avatar.setBackground(avatarBackground);
        // Width and height are equal, so the oval background draws as a circle.
        int avatarSize = (int)(112 * density);
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(avatarSize, avatarSize);

        avatarParams.topMargin = (int)(40 * density);
        avatarParams.bottomMargin = (int)(24 * density);
        root.addView(avatar, avatarParams);

        // Caller name
        TextView nameView = makeTextView(this, density, initiatorName, 28.0f, Color.WHITE);
        nameView.setTypeface(null, 1); // bold
        root.addView(nameView);

        // Call type
        String callLabel = Objects.equals(payload.optString("callType"), "group") ? "Групповой звонок" : "Аудио- или видеозвонок";
        root.addView(makeTextView(this, density, callLabel, 16.0f, Color.LTGRAY));

        // Spacer
        root.addView((View)new TextView(this), new LinearLayout.LayoutParams(1, 0, 1.0f));

        // Action buttons
        final LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // Every payload value is copied as a string. Nested objects or arrays become their JSON
        // text. The same map goes to both button actions.
        LinkedHashMap<String, String> payloadCopy = new LinkedHashMap();

        Sequence keySequence = SequencesKt.asSequence(payload.keys());
        for (Iterator keyIterator = keySequence.iterator(); keyIterator.hasNext();) {
            String key = (String) keyIterator.next();
            payloadCopy.put(key, payload.optString(key));
        }

        // The decline action is built with code 0 and the accept action with code 1, both from the
        // same payload copy.
        Button declineButton = makeButton(this, density, "Отклонить", Color.rgb(188, 54, 66),
                new CallNotificationAction(this, payloadCopy, 0));

        // Zero width with weight 1 on both buttons makes them split the row equally. The two 8 dp
        // margins leave a 16 dp gap.
        LinearLayout.LayoutParams declineButtonLayout = new LinearLayout.LayoutParams(0, (int)(64 * density), 1.0f);
        declineButtonLayout.setMarginEnd((int)(8 * density)); // gap between buttons
        buttons.addView(declineButton, declineButtonLayout);

        Button acceptButton = makeButton(this, density, "Ответить", Color.rgb(38, 150, 101),
                new CallNotificationAction(this, payloadCopy, 1));
        LinearLayout.LayoutParams acceptButtonLayout = new LinearLayout.LayoutParams(0, (int)(64 * density), 1.0f);

        acceptButtonLayout.setMarginStart((int)(8 * density)); // gap between buttons

        buttons.addView(acceptButton, acceptButtonLayout);
        // The row's height matches the 64 dp buttons.
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(64 * density)));
        setContentView(root);

        // Handle window insets
        ViewCompat.setOnApplyWindowInsetsListener(root, new InsetPaddingListener(density));
        ViewCompat.requestApplyInsets(root);

        IntentFilter intentFilter = new IntentFilter("com.brilenix.app.CALL_DISMISSED");
        // Not exported, so only broadcasts from within the app can dismiss the screen.
        ContextCompat.registerReceiver(this, callDismissedReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // Schedule the expiry timeout
        ActivityRunnable runnable = new ActivityRunnable(1, this);

        // The delay is the time left until expiry, clamped at 0. A call expiring 30 s from now
        // closes after 30000 ms.
        long delayTimeout = RangesKt.coerceAtLeast(expiresAt - System.currentTimeMillis(), 0L);
        handler.postDelayed(runnable, delayTimeout);
    }

    @Override
    public final void onDestroy() {
        // Removes the pending expiry timeout so it cannot run after the activity is gone.
        handler.removeCallbacksAndMessages(null);

        // When `onCreate` finished early, the receiver was never registered. Unregistering it then
        // throws, and that exception is swallowed here.
        try {
            unregisterReceiver(callDismissedReceiver);
        } catch (Exception exception) {
        }

        super.onDestroy();
    }

    /**
     * Builds a white-text button on a rounded colored background. Clicks are routed through a
     * dispatcher that wraps the given action.
     */
    public static final Button makeButton(IncomingCallActivity incomingCallActivity, float density, String text, int color, Function0 action) {
        Button button = new Button(incomingCallActivity);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(16.0f);
        button.setAllCaps(false);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius((int) (22 * density));
        button.setBackground(drawable);

        button.setOnClickListener(new ClickDispatcher(0, action));

        return button;
    }

    /**
     * Builds a centered text view with the given size and color, plus 12 dp of padding above and
     * below.
     */
    public static final TextView makeTextView(IncomingCallActivity activity, float density, String text, float textSize, int color) {
        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER);

        final int thirdFloat = (int) (12 * density);
        textView.setPadding(0, thirdFloat, 0, thirdFloat);
        return textView;
    }
}
