/*
 * Scores a feature vector with a linear model, and reports a size mismatch as a failed Try rather
 * than an exception.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/**
 * The intercept plus the dot product of the coefficients with the vector.
 */
public class LinearRegression implements Regressor {
    private static final long serialVersionUID = 0L;

    private final double intercept;
    private final double[] coefficients;

    public LinearRegression(double intercept, double[] coefficients) {
        this.intercept = intercept;
        this.coefficients = coefficients;
    }

    @Override
    public Try<Double> predict(Vector v) {
        if (v.size() != coefficients.length)
            return Try.failure("Vector size and coefficient length do not match.");
        double p = intercept;
        // Only active indices are visited, and entries left out count as 0. With intercept -1,
        // coefficients {0.5, 0.5} and vector (3, 1), the result is 1.
        for (int i : v.activeIndices())
            p += coefficients[i] * v.get(i);
        return Try.success(p);
    }
}
