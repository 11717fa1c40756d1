// Stand-in for the Flurry analytics SDK, which no package registry here serves: it keeps the
// calls that the app makes and sends nothing anywhere.
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    /**
     * Does nothing here, whereas the real FlurryAgent records the named event.
     */
    public static void logEvent(String eventId) {
    }
}
