package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

/**
 * An MLP whose last layer has a single unit, the predicted value.
 */
public class MLPRegressor extends GenericMLP implements Regressor {
    private static final long serialVersionUID = 0L;

    public MLPRegressor(Activation activation, double[][] biases, double[][][] weights) {
        super(activation, biases, weights);
    }

    @Override
    public Try<Double> predict(Vector v) {
        return Try.success(getRawOutputs(v)[0]);
    }
}
