package com.daltetra.scoring.util;

import com.daltetra.scoring.Observation;

import java.util.HashMap;
import java.util.Map;

/**
 * An observation backed by a map from feature name to value (a String, a Number or null). The
 * preprocessing stages read and write features here, and record their errors.
 */
public class RawObservation implements Observation {

    private static final long serialVersionUID = 0L;

    private final Map<String, Object> data;
    private String errorMessage;

    /**
     * The map is used as given, not copied.
     */
    public RawObservation(Map<String, Object> data) {
        this.data = data;
    }

    public static RawObservation cast(Observation o) {
        return (RawObservation) o;
    }

    /**
     * A new observation over a copy of the features, with no error.
     */
    public RawObservation copy() {
        return new RawObservation(new HashMap<>(data));
    }

    public Object get(String feature) {
        return data.get(feature);
    }

    public void put(String feature, Object value) {
        data.put(feature, value);
    }

    /**
     * True when the feature is present, even with a null value.
     */
    public boolean contains(String feature) {
        return data.containsKey(feature);
    }

    // Nullable
    public String getAsString(String feature) {
        Object value = data.get(feature);
        return value == null ? null : value.toString();
    }

    public double getAsDouble(String feature) {
        Object value = data.get(feature);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble((String) value);
            } catch (NumberFormatException e) {
                // reported below
            }
        }
        throw new IllegalArgumentException("Feature " + feature + " has no numeric value: " + value);
    }

    public void setError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public boolean hasError() {
        return errorMessage != null;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }
}
