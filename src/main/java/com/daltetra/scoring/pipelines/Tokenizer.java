package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Lower-cases a text, splits it on runs of characters that are neither letters nor digits, and
 * counts each token.
 */
public class Tokenizer implements Serializable {

    private static final long serialVersionUID = 0L;

    public Map<String, Double> tokenCounts(String text) {
        Map<String, Double> counts = new HashMap<>();
        for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!token.isEmpty()) {
                counts.merge(token, 1.0, Double::sum);
            }
        }
        return counts;
    }
}
