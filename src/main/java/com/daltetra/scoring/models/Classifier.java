package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

import java.io.Serializable;

/**
 * Contract for models that map a feature vector to an integer class label, wrapped in a Try.
 */
public interface Classifier extends Serializable {
    /**
     * Predicts the class label for this vector.
     *
     * @param v a feature vector
     * @return A try on the class label represented as an integer.
     */
    public Try<Integer> predict(Vector v);

    /**
     * Gets the number of classes expected for {@code this} model.
     * 
     * @return the expected number of classes
     */
    public int getNumClasses();
}
