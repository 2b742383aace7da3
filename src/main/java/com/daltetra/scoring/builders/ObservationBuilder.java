/*
 * Observation builders that collect key/value pairs in a map and wrap them in a RawObservation.
 * Every with method funnels through withObject. The subclass overrides only that method, so
 * strings, numbers and whole maps all get normalized and then coerced before being stored.
 */
package com.daltetra.scoring.builders;

import com.daltetra.scoring.Observation;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.util.RawObservation;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public interface ObservationBuilder  {

    static class RawBuilder implements Observation.Builder {

        /**
         * Setting the same key twice keeps only the last value.
         */
        private final Map<String, Object> data = new HashMap<>();

        protected Observation.Builder withObject(String key, Object value) {
            data.put(key, value);
            return this;
        }

        @Override
        public Observation.Builder with(String key, String value) {
            return withObject(key, value);
        }

        @Override
        public Observation.Builder with(String key, Number value) {
            return withObject(key, value);
        }

        @Override
        public Observation.Builder withAll(Map<String, String> map) {
            for (Entry<String,String> entry: map.entrySet()) {
                with(entry.getKey(), entry.getValue());
            }
            return this;
        }

        @Override
        public RawObservation build() {
            // Passes the builder's map to the observation. Further with calls after build() write
            // to that same map.
            return new RawObservation(data);
        }

    }

    static class NormalizingCoercingBuilder extends RawBuilder {

        protected final Coercion coercion;
        protected final Normalization normalization;

        public NormalizingCoercingBuilder(Coercion coercion, Normalization normalization) {
            this.coercion = coercion;
            this.normalization = normalization;
        }

        @Override
        protected Observation.Builder withObject(String key, Object value) {
            // Normalization runs first and coercion receives its output. For example, a date value
            // for a column with an epoch action is converted before the numeric flag for that key
            // is applied.
            return super.withObject(key, coercion.coerce(key, normalization.normalize(key, value)));
        }

    }

}
