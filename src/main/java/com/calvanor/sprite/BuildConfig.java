package com.calvanor.sprite;

/**
 * This class contains constant values that describe the current build configuration.
 */
public final class BuildConfig {
    public final static boolean DEBUG=true;
}
