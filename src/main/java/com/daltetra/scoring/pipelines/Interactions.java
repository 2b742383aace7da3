/*
 * Builds interaction features between pairs of columns and writes them into an observation. The
 * container applies the configured interactions in list order. A numeric pair writes their
 * product, optionally rescaled. A numeric-categorical pair copies the number under a name for the
 * observed level, and a categorical pair writes an indicator for the observed level pair. Missing
 * categories are read as the N/A level, and only levels in an interaction's configured set produce
 * output.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.util.RawObservation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Interactions implements Processor {

    private static final long serialVersionUID = 1L;

    public final List<Interaction> interactions;

    public Interactions (List<Interaction> interactions) {
        this.interactions = interactions;
    }

    @Override
    public void process(RawObservation data) {
        // The interactions run in list order, so a later interaction can read a feature that an
        // earlier one wrote.
        for (Interaction i : interactions) {
            i.process(data);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder().append("Interactions(\n");
        for (Interaction i : interactions) {
            s.append("\t\t").append(i.toString()).append(",\n");
        }
        return s.append(")").toString();
    }

    public interface Interaction extends Processor {}

    // ------------------------------------------------------------------------
    // individual interactions
    // ------------------------------------------------------------------------

    public static class NumericalNumericalInteraction implements Interaction {

        private static final long serialVersionUID = 1L;

        public final String column_1, column_2;
        public final boolean rescale;
        public final double shift, invScale;
        public final String outName;

        public NumericalNumericalInteraction(String column_1, String column_2, boolean rescale, double shift, double invScale) {
            this.column_1 = column_1;
            this.column_2 = column_2;
            this.rescale = rescale;
            this.shift = shift;
            this.invScale = invScale;
            // The output name is fixed at construction as interaction:column_1:column_2.
            outName = "interaction:" + column_1 + ":" + column_2;
        }

        @Override
        public void process(RawObservation data) {
            double raw = data.getAsDouble(column_1) * data.getAsDouble(column_2);
            if (rescale) {
                // Rescaling subtracts shift and then multiplies by invScale; e.g. 2 × 3 = 6 with
                // shift 4 and invScale 0.5 gives 1.0.
                raw = (raw - shift) * invScale;
            }
            data.put(outName, raw);
        }

        @Override
        public String toString() {
            return "NumNum(" + column_1 + ", " + column_2 + (rescale ? " rescaled" : "") +")";
        }
    }

    public static class NumericalCategoricalInteraction implements Interaction {

        private static final long serialVersionUID = 1L;

        public final String num, cat;
        /**
         * Only the category levels in this set produce an output; any other level writes nothing.
         */
        public final Set<String> values;

        public NumericalCategoricalInteraction(String num, String cat, Set<String> values) {
            this.num = num;
            this.cat = cat;
            this.values = values;
        }

        public String outName(String level) {
            return "interaction:" + num +":" + cat +":" + level;
        }

        @Override
        public void process(RawObservation data) {
            // fetch current values
            final double n = data.getAsDouble(num);
            String c = data.getAsString(cat);

            // if the category is missing, replace by a "N/A" category, as if the category column
            // had been properly factorized
            if (c == null) {
                // Mapping null to N/A lets a configured N/A level match missing categories.
                c = "N/A";
            }

            // write the interaction
            if (values.contains(c)) {
                // Writes the number under a name that includes the level; e.g. num x = 2.5 with
                // cat color = red writes interaction:x:color:red = 2.5 when red is in values.
                data.put(outName(c), n);
            }
        }

        @Override
        public String toString() {
            return "NumNum(" + num + ", " + cat + " in " + Arrays.toString(values.toArray()) + ")";
        }
    }

    public static class CategoricalCategoricalInteraction implements Interaction {

        private static final long serialVersionUID = 1L;

        public final String column_1, column_2;
        /**
         * The allowed (column_1 level, column_2 level) pairs; the order inside each pair matters.
         */
        public final Set<StringPair> values;

        public CategoricalCategoricalInteraction(String column_1, String column_2, Set<StringPair> values) {
            this.column_1 = column_1;
            this.column_2 = column_2;
            this.values = values;
        }

        public String outName(StringPair p) { return outName(p.a, p.b); }

        public String outName(String a, String b) {
            return "interaction:" + column_1 +":" + column_2 +":" + a +":" + b;
        }

        @Override
        public void process(RawObservation data) {

            // fetch values. If missing, replace by N/A, as if the category had been factorized
            String c1 = data.getAsString(column_1);
            String c2 = data.getAsString(column_2);
            if (c1 == null) {
                c1 = "N/A";
            }
            if (c2 == null) {
                c2 = "N/A";
            }

            // write interaction
            StringPair p = new StringPair(c1, c2);
            // Only configured pairs set 1.0; for an unlisted pair nothing is written, so its
            // indicator is simply absent.
            if (values.contains(p)) {
                data.put(outName(p), 1.0);
            }
        }

        @Override
        public String toString() {
            return "NumNum([" + column_1 + ", " + column_2 + "] in " + Arrays.toString(values.toArray()) + ")";
        }

        /**
         * A value key for two levels, so that configured pairs can be found by contents in a hash
         * set.
         */
        public static class StringPair implements Serializable {

            private static final long serialVersionUID = 1L;

            public final String a, b;
            public StringPair(String a, String b) {
                this.a = a;
                this.b = b;
            }
            @Override public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                StringPair that = (StringPair) o;

                // Compares both strings in order, so (a, b) differs from (b, a). process never
                // builds a pair with a null part, because missing values become N/A first.
                return a.equals(that.a) && b.equals(that.b);
            }
            @Override public int hashCode() {
                // Combines both hash codes in order, consistent with equals, so equal pairs always
                // land in the same bucket.
                return 31*a.hashCode() + b.hashCode();
            }

            @Override
            public String toString() {
                return "[" + a + ", " + b + "]";
            }
        }
    }
}
