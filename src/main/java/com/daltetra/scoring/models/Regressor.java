package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * Contract for models that map a feature vector to one real value, wrapped in a Try.
 */
public interface Regressor extends Serializable {
    /**
     * Predicts the regression value for this vector.
     *
     * @param v a feature vector
     * @return A try on the predicted value.
     */
    public Try<Double> predict(Vector v);
}
