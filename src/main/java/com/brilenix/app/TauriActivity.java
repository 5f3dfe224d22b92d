/*
 * Extends WryActivity with an abstract base that calls into static state on PluginManager across
 * its lifecycle. onCreate passes the activity to PluginManager.d, and onNewIntent hands the intent
 * to c on each handle's b. The other hooks only call getClass() on each handle's b. onDestroy
 * removes this activity from the map PluginManager.b, and if PluginManager.c is this activity,
 * replaces it with the map's first remaining key. getHandleBackNavigation returns a private field
 * that starts false.
 */
package com.brilenix.app;

import kotlin.collections.CollectionsKt;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Set;

public abstract class TauriActivity extends WryActivity {
  @Override
  public boolean getHandleBackNavigation() {
    return handleBackNavigation;
  }

  public final PluginManager getPluginManager() {
    return PluginManager.a;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The plugins' hooks for this event are empty; each handle's plugin is only null-checked.
    Iterator<?> iterator = PluginManager.d.values().iterator();
    while (iterator.hasNext()) {
      PluginHandle pluginHandle = (PluginHandle) iterator.next();
      pluginHandle.b.getClass();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    PluginManager.d(this);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    for (Object handle : PluginManager.d.values()) {
      PluginHandle pluginHandle = (PluginHandle) handle;
    }

    // The map is a LinkedHashMap, so its first key is the earliest inserted activity still
    // present; when no activity remains, firstOrNull makes c null.
    LinkedHashMap activities = PluginManager.b;
    activities.remove(this);
    if (Objects.equals(PluginManager.c, this)) {
      Set keySet = activities.keySet();

      PluginManager.c = (android.app.Activity) CollectionsKt.firstOrNull(keySet);
    }
  }

  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    for (Object handle : PluginManager.d.values()) {
      PluginHandle pluginHandle = (PluginHandle) handle;
      // Each handle's b receives the new intent after the superclass has processed it.
      pluginHandle.b.c(intent);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    for (Object handle : PluginManager.d.values()) {
      PluginHandle pluginHandle = (PluginHandle) handle;
      // getClass() throws NullPointerException when b is null; its result is discarded.
      pluginHandle.b.getClass();
    }
  }

  @Override
  public void onRestart() {
    super.onRestart();

    // The plugins' hooks for this event are empty; each handle's plugin is only null-checked.
    Iterator<?> iterator = PluginManager.d.values().iterator();
    while (iterator.hasNext()) {
      PluginHandle pluginHandle = (PluginHandle) iterator.next();
      pluginHandle.b.getClass();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    for (Object handle : PluginManager.d.values()) {
      PluginHandle pluginHandle = (PluginHandle) handle;
      pluginHandle.b.getClass();
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    // The plugins' hooks for this event are empty; each handle's plugin is only null-checked.
    Iterator<?> iterator = PluginManager.d.values().iterator();
    while (iterator.hasNext()) {
      PluginHandle pluginHandle = (PluginHandle) iterator.next();
      pluginHandle.b.getClass();
    }
  }

  private boolean handleBackNavigation = false;
}
