package net.jaldanix.musedct2;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
