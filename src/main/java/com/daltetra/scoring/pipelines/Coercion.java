package com.daltetra.scoring.pipelines;

import java.util.Map;

/**
 * Gives each input feature the type its model expects: a Double for a numeric feature, a String
 * for any other. Features not in the map pass unchanged.
 */
public class Coercion {

    private final Map<String, Boolean> numeric;

    public Coercion(Map<String, Boolean> numeric) {
        this.numeric = numeric;
    }

    // Nullable: null for a feature not in the map
    public Boolean isNumeric(String feature) {
        return numeric.get(feature);
    }

    /**
     * An empty string is a missing value for a numeric feature; text that does not parse stays
     * as it is, so that the stage reading it reports the error.
     */
    public Object coerce(String feature, Object value) {
        Boolean isNumeric = numeric.get(feature);
        if (isNumeric == null || value == null) {
            return value;
        }
        if (!isNumeric) {
            return value instanceof Number ? value.toString() : value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if ("".equals(value)) {
            return null;
        }
        try {
            return Double.parseDouble((String) value);
        } catch (NumberFormatException e) {
            return value;
        }
    }
}
