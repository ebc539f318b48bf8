package se.ixdazo.notifications;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
