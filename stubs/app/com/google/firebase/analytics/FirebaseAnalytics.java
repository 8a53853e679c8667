// Stand-in for Firebase Analytics, which is not served here: the events stay in this process, in
// logged, instead of being sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    public final List<Bundle> logged = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        Bundle event = params == null ? new Bundle() : new Bundle(params);
        event.putString("event", name);
        logged.add(event);
    }
}
