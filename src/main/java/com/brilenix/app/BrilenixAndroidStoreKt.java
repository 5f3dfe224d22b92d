/*
 * Holds no members, state or behaviour; an empty final class.
 */
package com.brilenix.app;

public final class BrilenixAndroidStoreKt {
}
