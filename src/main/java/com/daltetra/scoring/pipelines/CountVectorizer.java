/*
 * Turns text columns into sparse token-count features. For each column, its tokenizer counts
 * tokens, and only tokens in that column's vocabulary are written to the observation as
 * countvec:column:token entries. Vocabularies are copied into hash sets at construction for fast
 * membership tests, and the columns, tokenizers and vocabularies are read in parallel by index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CountVectorizer implements Processor {

    private static final long serialVersionUID = 0L;

    private final Tokenizer[] tokenizers;
    private final String[] columns;
    private final List<Set<String>> vocabularies;

    /**
     * Only the columns and vocabularies are checked for equal length; process indexes the
     * tokenizer array by the same position, so it needs at least as many entries. Duplicate
     * vocabulary words collapse into one set entry.
     */
    public CountVectorizer(String[] columns, Tokenizer[] tokenizer, String[][] vocabularies) {
        this.tokenizers = tokenizer;
        if (columns.length != vocabularies.length) {
            throw new IllegalArgumentException("Columns and values must have the same length");
        }
        this.columns = columns;
        this.vocabularies = new ArrayList<>(vocabularies.length);
        for (int i = 0; i < vocabularies.length; ++i) {
            Set<String> v = new HashSet<>();
            Collections.addAll(v, vocabularies[i]);
            this.vocabularies.add(v);
        }
    }

    public String[] getColumns() {
        return Arrays.copyOf(columns, columns.length);
    }

    public Tokenizer[] getTokenizers() {
        return Arrays.copyOf(tokenizers, tokenizers.length);
    }

    /**
     * Wraps each vocabulary set in a read-only view inside a new list, so callers cannot change
     * the sets through the result.
     */
    public List<Set<String>> getVocabularies() {
        List<Set<String>> result = new ArrayList<>();
        for (Set<String> v : vocabularies) {
            result.add(Collections.unmodifiableSet(v));
        }
        return result;
    }

    private static String name(String col, String token) {
        return "countvec:" + col + ":" + token;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String col = columns[i];
            Object text = data.get(col);
            // A missing text counts as an empty string, while a non-String value sets an error and
            // skips the remaining columns.
            if (text == null ) {
                text = "";
            } else if (!(text instanceof String)) {
                data.setError("Text expected but " + text.getClass() + " found.");
                return;
            }

            Map<String, Double> counts = tokenizers[i].tokenCounts((String)text);
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                // Tokens outside the vocabulary are dropped; e.g. with vocabulary {a}, text
                // containing a and b writes only countvec:column:a, with the count the tokenizer
                // returned.
                if (vocabularies.get(i).contains(e.getKey())) {
                    data.put(name(col, e.getKey()), e.getValue());
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("CountVectorizer(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
