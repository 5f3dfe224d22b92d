/*
 * Declares an empty final class that holds an empty nested Companion class.
 */
package com.brilenix.app;

public final class AndroidStoreReviewSchedule {

    public static final class Companion {
    }
}
