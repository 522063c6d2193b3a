package com.lorrazo.common.welcome;

/**
 * Settings read by the welcome (splash) screen. The app sets them at start-up.
 */
public class WelcomeConfig {
    /**
     * Number of the startup welcome image to show.
     */
    public static int welcomeImageId;

    /**
     * True when the app must run against the fusion server.
     */
    public static boolean requireFusionServer;
}
