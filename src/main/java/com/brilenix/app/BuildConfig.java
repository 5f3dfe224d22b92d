package com.brilenix.app;

public final class BuildConfig {
}
