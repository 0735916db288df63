// Stand-in for Google Analytics v4's HitBuilders (play-services-analytics): builds event hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps Tracker.send takes.
 */
public class HitBuilders {

    /** An event hit; the keys are the measurement protocol's. */
    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
