package com.daltetra.scoring.pipelines;

/**
 * Used when the model has no calibrator: the model's probabilities are kept as they are.
 */
public class DummyCalibrator extends AbstractCalibrator {

    private static final long serialVersionUID = 0L;

    public DummyCalibrator() {
        super(true);
    }

    @Override
    public double[] getCalibratedProbabilities(double[] probas) {
        return probas;
    }
}
