/*
 * Ad stand-in: the app's ad service is not part of it. Names where a screen shows ads.
 */
package com.fenvirel.taylorlover;

public final class AdConfig {

    private AdConfig() {
    }

    public enum Placement {
        CONTENT
    }
}
