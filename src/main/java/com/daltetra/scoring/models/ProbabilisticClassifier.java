package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/**
 * A classifier that also gives per-class probabilities and, where it has one, raw decision values.
 */
public interface ProbabilisticClassifier extends Classifier {
    /**
     * @param v a feature vector
     * @return A try on one probability per class, in class index order.
     */
    public Try<double[]> probabilities(Vector v);

    /**
     * @param v a feature vector
     * @return A try on one raw score per class, or a failure for models without one.
     */
    public Try<double[]> decisionFunction(Vector v);
}
