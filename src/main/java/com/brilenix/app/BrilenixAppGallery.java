/*
 * Empty final class implementing BrilenixAndroidStore, which declares no members.
 */
package com.brilenix.app;

public final class BrilenixAppGallery implements BrilenixAndroidStore {
}
