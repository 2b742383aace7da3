/*
 * Turns text columns into hashed token-count features. Each column's tokenizer counts tokens, and
 * each token is hashed to a bucket below that column's feature count and written as
 * hvect:column:bucket. The hash function comes from the chosen Method constant, and the columns,
 * tokenizers and feature counts are read in parallel by index.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public class HashingVectorizer implements Processor {

    private static final long serialVersionUID = 0L;

    private final String[] columns;
    private final Hasher hasher;
    private final Tokenizer[] tokenizer;
    private final int[] numFeatures;

    public HashingVectorizer(String[] columns, Method method, Tokenizer[] tokenizer, int[] numFeatures) {
        this.columns = columns;
        this.tokenizer = tokenizer;
        this.numFeatures = numFeatures;
        this.hasher = method.hasher;
    }

    private static String name(String col, int hash) {
        return "hvect:" + col + ":" + hash;
    }

    @Override
    public void process(RawObservation data) {
        for (int i = 0; i < columns.length; ++i) {
            String col = columns[i];
            Object s = data.get(col);
            // A null or non-String value sets an error and stops processing of the remaining
            // columns.
            if (s == null || !(s instanceof String)) {
                data.setError("Found non-text or missing data in " + col);
                return;
            }

            Map<String, Double> counts = tokenizer[i].tokenCounts((String)s);
            for (Map.Entry<String, Double> e : counts.entrySet()) {
                int hash = hasher.hash(e.getKey(), numFeatures[i]);
                // Tokens that hash to the same bucket overwrite one another, so the last token
                // iterated sets the value and the counts are not summed.
                data.put(name(col, hash), e.getValue());
            }

        }
    }

    public enum Method {
        // Non-negative modulo of the string hash code
        MLLIB(new Hasher() { @Override public int hash(String value, int numFeatures) {
            int mod = value.hashCode() % numFeatures;
            // Java's % keeps the sign of the dividend, so a negative result is shifted up; e.g.
            // hash code -7 with 5 features gives -2, then 3.
            if (mod < 0) { mod += numFeatures; }
            return mod;
        } });

        Method(Hasher hasher) { this.hasher = hasher; }
        final Hasher hasher;
    }

    /**
     * Serializable so that the hasher can be written along with the rest of a serialized
     * vectorizer.
     */
    interface Hasher extends java.io.Serializable { int hash(String value, int numFeatures); }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("HashingVectorizer(");
        for (int i = 0; i < columns.length; ++i) {
            s.append(columns[i]);
            if (i != columns.length - 1) {
                s.append(" ; ");
            }
        }
        return s.append(")").toString();
    }
}
