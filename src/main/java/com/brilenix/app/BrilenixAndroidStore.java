package com.brilenix.app;

/**
 * Declares no members; BrilenixAppGallery implements it.
 */
public interface BrilenixAndroidStore {

    public final class DefaultImpls {
    }
}
