package com.daltetra.scoring.pipelines;

import java.io.Serializable;
import java.util.function.ToDoubleBiFunction;

/**
 * Calibrates a probability vector. fromProba picks the input: class probabilities when true, raw
 * decision-function values when false.
 */
public abstract class AbstractCalibrator implements Serializable {

    private static final long serialVersionUID = 0L;
    private final boolean fromProba;

    protected AbstractCalibrator(boolean fromProba) {
        this.fromProba = fromProba;
    }

    /**
     * Package-private. Pipelines in this package read it to decide which model output to feed the
     * calibrator.
     */
    boolean isFromProba() {
        return fromProba;
    }

    public abstract double[] getCalibratedProbabilities(double[] probas);

    /**
     * Calibrates class k's value with calibration(k, x[k]). A binary input with a single
     * calibrated class gets only index 1 calibrated, and index 0 as its complement; otherwise
     * every class is calibrated and the values are divided by their sum.
     */
    static double[] calibrateEachClass(double[] x, int calibratedClasses, ToDoubleBiFunction<Integer, Double> calibration) {
        if (calibratedClasses == 1 && x.length == 2) {
            double q = calibration.applyAsDouble(0, x[1]);
            return new double[] {1 - q, q};
        }
        double[] res = new double[x.length];
        double sum = 0.0;
        for (int k = 0; k < x.length; k++) {
            res[k] = calibration.applyAsDouble(k, x[k]);
            sum += res[k];
        }
        for (int k = 0; k < x.length; k++) {
            res[k] /= sum;
        }
        return res;
    }
}
