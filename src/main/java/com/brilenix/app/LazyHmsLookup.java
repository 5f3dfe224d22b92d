package com.brilenix.app;

import kotlin.jvm.functions.Function0;

import com.brilenix.app.hms.BrilenixHmsPush;

import java.lang.reflect.Field;

/**
 * Resolves the optional HMS push class (kind 0) or its singleton instance
 * (other kinds); yields null when it is not available.
 */
public final class LazyHmsLookup implements Function0 {
  public final int kind;

  public LazyHmsLookup(int kind) {
    this.kind = kind;
  }

  @Override
  public final Object invoke() {
    int kind = this.kind;
    Object result = null;
    switch (kind) {
      case 0: {
        try {
          // Fails when the HMS push classes are not packaged.
          BrilenixHmsPush push = BrilenixHmsPush.INSTANCE;
        } catch (Throwable e) {
          return result;
        }
        result = BrilenixHmsPush.class;
        return result;
      }
      default:
        try {
          // Looked up by reflection. A null class or any reflection failure yields null.
          Class pushClass = (Class) BrilenixPushRouting.hmsPushClass.getValue();
          if (pushClass != null) {
            Field instanceField = pushClass.getDeclaredField("INSTANCE");
            if (instanceField != null) {
              result = instanceField.get(null);
            }
          }
        } catch (Throwable e) {}
        return result;
    }
  }
}
