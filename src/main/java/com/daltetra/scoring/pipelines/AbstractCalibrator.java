package com.daltetra.scoring.pipelines;

import java.io.Serializable;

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
}
