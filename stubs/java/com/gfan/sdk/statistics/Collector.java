package com.gfan.sdk.statistics;

import android.content.Context;

/**
 * Stand-in for an analytics SDK that can't be had here. It takes the calls the app makes and does
 * nothing.
 */
public class Collector {

    public static void onError(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
