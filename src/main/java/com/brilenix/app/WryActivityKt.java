/*
 * Declares an empty final class with no fields or methods.
 */
package com.brilenix.app;

public final class WryActivityKt {
}
