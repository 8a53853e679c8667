package lanrito.hypnosis.crystaltunnel.utilities;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends what the user does as analytics events.
 */
public class StatisticsHandler {
    private final FirebaseAnalytics firebaseAnalytics;

    public StatisticsHandler(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The message goes as a parameter, because event names allow no spaces or signs.
     */
    public void statistics(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        firebaseAnalytics.logEvent("statistics", bundle);
    }
}
