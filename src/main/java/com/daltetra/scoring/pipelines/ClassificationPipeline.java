/*
 * Defines what a classification pipeline offers: its classifier model, its ordered class labels,
 * the mapping of a Result's probability array to those labels, and the scoring of a raw
 * observation into a Try of Result.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.util.RawObservation;

import java.util.Map;

public interface ClassificationPipeline extends Pipeline {

    Classifier getModel();

    String[] getClasses();

    Map<String, Double> remapProbabilities(Result r);

    Try<Result> getPredictionResults(RawObservation r);

    /**
     * Holds a predicted label, per-class probabilities in the same order as the class labels, and
     * a partition string; the probability array is kept as passed in, not copied.
     */
    class Result {
        private final String prediction;
        private final double[] probabilities;
        private final String partition;

        public Result(String prediction, double[] probabilities, String partition) {
            this.prediction = prediction;
            this.probabilities = probabilities;
            this.partition = partition;
        }
        public String getPrediction() {
            return prediction;
        }
        public double[] getProbabilities() {
            return probabilities;
        }
        public String getPartition() {
            return partition;
        }
    }
}
