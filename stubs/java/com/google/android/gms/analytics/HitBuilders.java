/*
 * Stand-in for Google Analytics (play-services-analytics, not served by any registry): builders of
 * analytics hits. Each builder puts its fields into a map under the Measurement Protocol parameter
 * names ("&t" hit type, "&ec" category, "&ea" action, "&el" label, "&ev" value, "&cd<n>" custom
 * dimension n); build() returns the map, which Tracker.send takes.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    protected static class HitBuilder<T extends HitBuilder> {

        private final Map<String, String> mMap = new HashMap<String, String>();

        protected HitBuilder() {
        }

        public final T set(String paramName, String paramValue) {
            if (paramName != null) {
                mMap.put(paramName, paramValue);
            }
            return self();
        }

        /**
         * The library's builder also has setCustomMetric, setNonInteraction and setNewSession,
         * which this stub lacks.
         */
        public T setCustomDimension(int index, String dimension) {
            return set("&cd" + index, dimension);
        }

        protected T setHitType(String hitType) {
            return set("&t", hitType);
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(mMap);
        }

        @SuppressWarnings("unchecked")
        private T self() {
            return (T) this;
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {

        public EventBuilder() {
            setHitType("event");
        }

        public EventBuilder setCategory(String category) {
            return set("&ec", category);
        }

        public EventBuilder setAction(String action) {
            return set("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            return set("&el", label);
        }

        public EventBuilder setValue(long value) {
            return set("&ev", Long.toString(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {

        public ScreenViewBuilder() {
            setHitType("screenview");
        }
    }
}
