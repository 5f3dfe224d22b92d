/*
 * Builds, in code, the settings screen for one home-screen widget. onCreate reads the widget id
 * from the launching intent and closes at once unless the id belongs to a provider in this app's
 * package. It then loads the saved options and the shortcut items for the widget's kind from
 * preferences, and builds a scrolling column with three dropdowns (target, theme, item count) and
 * a confirm button. addSectionHeader and addSpinnerRow append styled rows to that column, and
 * dpToPx converts every size. The confirm button's click goes to WidgetConfirmClickListener, which
 * is given the target ids, the three spinners, the preferences, the widget id, the items and the
 * manager.
 */
package com.brilenix.app;

import kotlin.collections.IntIterator;
import kotlin.ranges.IntRange;

import androidx.core.view.ViewCompat;

import androidx.core.view.WindowCompat;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

/**
 * Configuration screen for one widget instance. Options are stored in the "brilenix_widget_options"
 * preferences under keys that start with the widget id, such as "42:theme".
 */
public final class BrilenixWidgetConfigActivity extends Activity {
  // String resource ids shown on this screen.
  private static final int STR_DEFAULT_TARGET = R.string.brilenix_widget_config_default_target;
  private static final int STR_TARGET_LABEL = R.string.brilenix_widget_config_target_label;
  private static final int STR_MAX_ITEMS_LABEL = R.string.brilenix_widget_config_max_items_label;
  private static final int STR_THEME_DARK = R.string.brilenix_widget_config_theme_dark;
  private static final int STR_NOTE = R.string.brilenix_widget_config_note;
  private static final int STR_DONE = R.string.brilenix_widget_config_done;
  private static final int STR_TITLE = R.string.brilenix_widget_config_title;
  private static final int STR_THEME_TEAL = R.string.brilenix_widget_config_theme_teal;
  private static final int STR_THEME_LABEL = R.string.brilenix_widget_config_theme_label;

  /**
   * Appends to parent a rounded 54dp row holding a Spinner over items, plus a 48dp chevron whose
   * click listener is a ClickDispatcher built with kind 1 and that spinner. It returns the spinner
   * so the caller can read its position later. The color argument colors item text, secondary
   * fills the row, the spinner and the popup, and accent colors the chevron.
   */
  public static final android.widget.Spinner addSpinnerRow(
    final com.brilenix.app.BrilenixWidgetConfigActivity activity,
    final android.widget.LinearLayout parent,
    final int color,
    final int secondary,
    final int accent,
    final java.util.List<String> items,
    int selected
  ) {
    final int fg = color;
    final int bg = secondary;
    android.widget.ArrayAdapter<String> adapter = new android.widget.ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, items) {
      // Reuses convertView when it is already a TextView, so recycled rows are restyled rather
      // than rebuilt. Open dropdown rows get the secondary fill; the closed view stays transparent
      // so the row's rounded background shows through.
      private TextView createItemView(int position, android.view.View convertView, boolean dropDown) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : null;
        if (view == null) view = new TextView(getContext());
        final TextView label = view;
        label.setText(getItem(position));
        label.setTextSize(16);
        label.setTextColor(fg);
        label.setGravity(android.view.Gravity.CENTER_VERTICAL);
        final int horizontalPadding = activity.dpToPx(16);
        final int trailingPadding = activity.dpToPx(12);
        label.setPadding(horizontalPadding, 0, trailingPadding, 0);
        label.setMinimumHeight(activity.dpToPx(52));
        label.setBackgroundColor(dropDown ? bg : Color.TRANSPARENT);
        return label;
      }

      @Override
      public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        return this.createItemView(position, convertView, false);
      }

      @Override
      public android.view.View getDropDownView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        return this.createItemView(position, convertView, true);
      }
    };

    android.widget.LinearLayout row = new android.widget.LinearLayout(activity);
    row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
    row.setGravity(android.view.Gravity.CENTER_VERTICAL);
    android.graphics.drawable.GradientDrawable rowBg = new android.graphics.drawable.GradientDrawable();
    rowBg.setColor(secondary);
    rowBg.setCornerRadius((float) activity.dpToPx(14));
    row.setBackground(rowBg);

    android.widget.Spinner spinner = new android.widget.Spinner(activity);
    spinner.setAdapter(adapter);
    // Clamps the initial position into the list: selected 5 with 3 items becomes 2. An empty list
    // would give the range 0..-1, on which coerceIn throws IllegalArgumentException. The callers
    // here always pass at least one item: the target list keeps its default entry, theme has two
    // and count has eight.
    spinner.setSelection(RangesKt.coerceIn(selected, 0, items.size() - 1));
    android.graphics.drawable.GradientDrawable spinnerBg = new android.graphics.drawable.GradientDrawable();
    spinnerBg.setColor(secondary);
    spinnerBg.setCornerRadius((float) activity.dpToPx(14));
    spinner.setBackground(spinnerBg);

    // The dropdown popup is a separate window — give it the dark fill too.
    android.graphics.drawable.GradientDrawable popupBg = new android.graphics.drawable.GradientDrawable();
    popupBg.setColor(secondary);
    popupBg.setCornerRadius((float) activity.dpToPx(10));
    spinner.setPopupBackgroundDrawable(popupBg);
    // Width 0 with weight 1 lets the spinner take all the width left after the fixed 48dp chevron.
    row.addView(spinner, new android.widget.LinearLayout.LayoutParams(
      0, activity.dpToPx(54), 1f));

    android.widget.TextView chevron = new android.widget.TextView(activity);
    chevron.setText("⌄");
    chevron.setTextSize(22);
    chevron.setTextColor(accent);
    chevron.setGravity(android.view.Gravity.CENTER);
    chevron.setOnClickListener(new com.brilenix.app.ClickDispatcher(1, spinner));
    row.addView(chevron, new android.widget.LinearLayout.LayoutParams(
      activity.dpToPx(48), activity.dpToPx(54)));
    parent.addView(row, new android.widget.LinearLayout.LayoutParams(
      android.widget.LinearLayout.LayoutParams.MATCH_PARENT, activity.dpToPx(54)));
    return spinner;
  }

  /**
   * Rounds to the nearest pixel by adding 0.5 before truncating: 14dp at density 2.625 gives 36.75
   * + 0.5 = 37.25, which becomes 37.
   */
  public final int dpToPx(int dp) {
    return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
  }

  @java.lang.Override
  public void onCreate(android.os.Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Setting the result to cancelled first means the early finish below, or leaving without
    // confirming, tells the host that no configuration was made.
    setResult(RESULT_CANCELED);
    int widgetId = getIntent().getIntExtra(
      android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID,
      AppWidgetManager.INVALID_APPWIDGET_ID);
    android.appwidget.AppWidgetManager manager =
      android.appwidget.AppWidgetManager.getInstance(this);
    android.appwidget.AppWidgetProviderInfo info = widgetId == AppWidgetManager.INVALID_APPWIDGET_ID ? null : manager.getAppWidgetInfo(widgetId);
    // Closes without building any UI when the id is missing, unknown to the manager, or owned by a
    // provider in another package.
    if (info == null || !getPackageName().equals(info.provider == null ? null : info.provider.getPackageName())) { finish(); return; }
    android.content.SharedPreferences prefs = getSharedPreferences("brilenix_widget_options", MODE_PRIVATE);
    java.util.List<BrilenixWidget.Companion.WidgetItem> items = BrilenixWidget.Companion.loadShortcutItems(this, BrilenixWidget.Companion.widgetKind(this, widgetId));
    // A missing target reads as "", which equals the default entry stored at index 0.
    String selectedTarget = prefs.getString(widgetId + ":target", "") == null ? "" : prefs.getString(widgetId + ":target", "");

    // Targets. Index 0 is the default entry, stored as an empty target.
    final java.util.ArrayList<String> targetIds = CollectionsKt.arrayListOf(new String[]{""});
    java.util.ArrayList<String> targetLabels = CollectionsKt.arrayListOf(new String[]{getString(STR_DEFAULT_TARGET)});
    for (BrilenixWidget.Companion.WidgetItem it : items) {
      targetIds.add(it.itemId);
      targetLabels.add(it.title);
    }
    // A saved target that is no longer among the shortcut items is kept as an extra entry, but
    // only if its stored targetData JSON has a non-blank title. A JSON parse error is swallowed,
    // and a missing title comes back from optString as "", so either case drops the entry and the
    // spinner falls back to the default.
    if (!StringsKt.isBlank(selectedTarget) && !targetIds.contains(selectedTarget)) {
      String label = "";
      try {
        String data = prefs.getString(widgetId + ":targetData", "{}");
        label = new org.json.JSONObject(data == null ? "" : data).optString("title");
      } catch (Exception ignored) {}
      if (!StringsKt.isBlank(label)) {
        targetIds.add(selectedTarget);
        targetLabels.add(label);
      }
    }

    final int bg = Color.rgb(20, 32, 35);
    final int secondary = Color.rgb(34, 49, 52);
    int fg = Color.rgb(232, 242, 239);
    int fgMuted = Color.rgb(164, 188, 183);
    int accent = Color.rgb(134, 230, 208);
    Window window = getWindow();
    window.setStatusBarColor(bg);
    window.setNavigationBarColor(bg);

    // Light contrast on a dark background.
    window.getDecorView().setSystemUiVisibility(0);
    WindowCompat.setDecorFitsSystemWindows(window, false);
    android.widget.LinearLayout body = new android.widget.LinearLayout(this);
    body.setOrientation(android.widget.LinearLayout.VERTICAL);
    body.setPadding(dpToPx(22), dpToPx(20), dpToPx(22), dpToPx(28));
    body.setBackgroundColor(bg);

    // The content is drawn edge-to-edge; an insets listener keeps it clear of the system bars.
    android.widget.ScrollView scroll = new android.widget.ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(bg);
    scroll.addView(body);
    ViewCompat.setOnApplyWindowInsetsListener(scroll, new InsetPaddingListener(0f));
    android.widget.TextView title = new android.widget.TextView(this);
    title.setText(STR_TITLE);
    title.setTextColor(fg);
    title.setTextSize(24);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(0, dpToPx(4), 0, dpToPx(18));
    body.addView(title);
    addSectionHeader(body, this, fg, STR_TARGET_LABEL);
    // indexOf returns -1 for a target that was dropped above; the next line maps that to the
    // default entry at position 0.
    int targetIndex = targetIds.indexOf(selectedTarget);
    final android.widget.Spinner targetSpinner = addSpinnerRow(
      this, body, fg, secondary, fgMuted, targetLabels, targetIndex < 0 ? 0 : targetIndex);
    android.widget.TextView note = new android.widget.TextView(this);
    note.setText(STR_NOTE);
    note.setTextColor(fgMuted);
    note.setTextSize(13);
    note.setPadding(dpToPx(2), dpToPx(8), dpToPx(2), dpToPx(2));
    body.addView(note);

    addSectionHeader(body, this, fg, STR_THEME_LABEL);
    // Position 1 is chosen only when the stored theme is exactly "teal"; a missing or any other
    // value selects dark at 0.
    final android.widget.Spinner themeSpinner = addSpinnerRow(
      this, body, fg, secondary, fgMuted, CollectionsKt.listOf(new String[]{getString(STR_THEME_DARK), getString(STR_THEME_TEAL)}), "teal".equals(prefs.getString(widgetId + ":theme", "dark")) ? 1 : 0);
    addSectionHeader(body, this, fg, STR_MAX_ITEMS_LABEL);
    // Builds the labels "1" to "8", so spinner position p stands for a count of p + 1;
    // collectionSizeOrDefault supplies 8 as the initial capacity.
    IntRange range = new IntRange(1, 8);
    java.util.ArrayList<String> counts = new java.util.ArrayList<String>(CollectionsKt.collectionSizeOrDefault(range, 10));
    for (IntIterator itr = range.iterator(); itr.hasNext();) {
      counts.add(String.valueOf(itr.nextInt()));
    }
    // The stored count is clamped to 1..8 and then shifted to a 0-based position: a stored 12
    // becomes 8 and then position 7, and a missing value defaults to 3, which is position 2.
    final android.widget.Spinner countSpinner = addSpinnerRow(
      this, body, fg, secondary, fgMuted, counts, RangesKt.coerceIn(prefs.getInt(widgetId + ":count", 3), 1, 8) - 1);

    android.widget.Button done = new android.widget.Button(this);
    done.setText(STR_DONE);
    done.setMinHeight(dpToPx(52));
    done.setGravity(android.view.Gravity.CENTER);
    android.graphics.drawable.GradientDrawable doneBg = new android.graphics.drawable.GradientDrawable();
    doneBg.setColor(accent);
    doneBg.setCornerRadius((float) dpToPx(14));
    done.setBackground(doneBg);
    done.setTextColor(bg);
    done.setTextSize(15);
    done.setTypeface(null, Typeface.BOLD);
    done.setAllCaps(false);

    // Flat button without a shadow.
    done.setElevation(0f);
    // targetIds and targetLabels are always appended together, so a position on the target spinner
    // is also the index of the matching id that the listener receives.
    done.setOnClickListener(new com.brilenix.app.WidgetConfirmClickListener(targetIds, targetSpinner, prefs, widgetId, themeSpinner, countSpinner, items, this, manager));
    android.widget.LinearLayout.LayoutParams doneLp = new android.widget.LinearLayout.LayoutParams(
      android.widget.LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(54));
    doneLp.topMargin = dpToPx(28);
    body.addView(done, doneLp);
    // The view tree is fully built before it is attached as the content view.
    setContentView(scroll);
  }

  /**
   * Appends a bold 15sp heading whose text comes from the string resource id label; activity
   * supplies the context and the dp conversion.
   */
  public static final void addSectionHeader(android.widget.LinearLayout parent, BrilenixWidgetConfigActivity activity, int color, int label) {
    android.widget.TextView title = new android.widget.TextView(activity);
    title.setText(label);
    title.setTextColor(color);
    title.setTextSize(15);
    title.setTypeface(null, Typeface.BOLD);
    title.setPadding(0, activity.dpToPx(14), 0, activity.dpToPx(8));
    parent.addView(title);
  }
}
