/*
 * Builders put hit fields under keys such as "t", "ec" and "cd1", whereas the Google Analytics
 * library's builders prefix each key with "&", as in "&t".
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' HitBuilders: each builder gathers a hit's fields into a map.
 */
public class HitBuilders {

    public static class HitBuilder<T extends HitBuilder<T>> {
        protected final Map<String, String> map = new HashMap<>();

        @SuppressWarnings("unchecked")
        public T setCustomDimension(int index, String dimension) {
            map.put("cd" + index, dimension);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(map);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder() {
            map.put("t", "event");
        }

        public EventBuilder setCategory(String category) {
            map.put("ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            map.put("ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            map.put("el", label);
            return this;
        }

        public EventBuilder setValue(long value) {
            map.put("ev", String.valueOf(value));
            return this;
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            map.put("t", "screenview");
        }
    }
}
