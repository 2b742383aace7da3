/*
 * Holds prediction values in public fields, so a JSON serializer such as Gson can write them
 * directly. The regression and classification variants implement the scoring result interfaces.
 * PClassificationWithMap rekeys a probability array by class label for output.
 */
package com.daltetra.scoring.generated;

import com.daltetra.scoring.ClassificationResult;
import com.daltetra.scoring.RegressionResult;

import java.util.HashMap;
import java.util.Map;

// Prediction for python-like or json-like data exchange
public abstract class Prediction<T> {

    public final T prediction;

    protected Prediction(T prediction) {
        this.prediction = prediction;
    }

    public T getPrediction() {
        return prediction;
    }

    public static class Regression extends Prediction<Double> implements RegressionResult {

        protected Regression(Double prediction) {
            super(prediction);
        }
    }

    public static class PClassification extends Prediction<String> implements ClassificationResult {

        /**
         * Holds the array passed in, not a copy, in the order of the pipeline's class labels.
         */
        public final double[] probabilities;

        protected PClassification(String prediction, double[] probabilities) {
            super(prediction);
            this.probabilities = probabilities;
        }

        @Override
        public double[] getProbabilities() {
            return probabilities;
        }
    }

    public static class NPClassification extends Prediction<String> implements ClassificationResult {

        protected NPClassification(String prediction) {
            super(prediction);
        }

        @Override
        public double[] getProbabilities() {
            // A non-probabilistic prediction has no probabilities, so callers must know the model
            // type before asking for them.
            throw new UnsupportedOperationException("Requested probabilities on non-probabilistic model");
        }
    }

    // Probabilistic prediction with probabilities keyed by class label
    public static class PClassificationWithMap extends Prediction<String> {

        public final Map<String, Double> probabilities;

        protected PClassificationWithMap(Prediction.PClassification classification, String[] classes) {
            super(classification.prediction);
            // Pairs classes[i] with probabilities[i]; the array needs at least as many entries as
            // there are labels. With classes ["no","yes"] and probabilities [0.3, 0.7], the map is
            // {no=0.3, yes=0.7}. A repeated label keeps its last value.
            probabilities = new HashMap<>(classes.length);
            for (int i = 0; i < classes.length; i++) {
                probabilities.put(classes[i], classification.probabilities[i]);
            }
        }

        public Map<String, Double> getProbabilities() {
            return probabilities;
        }
    }
}
