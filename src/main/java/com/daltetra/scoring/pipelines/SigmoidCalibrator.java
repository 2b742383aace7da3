/*
 * Maps each class's score through its own logistic curve, with a and b holding one coefficient per
 * class.
 */
package com.daltetra.scoring.pipelines;

/**
 * Platt scaling: class k gets 1 / (1 + exp(a[k] * x[k] + b[k])).
 */
public class SigmoidCalibrator extends AbstractCalibrator {

    private static final long serialVersionUID = 0L;

    private final double[] a;
    private final double[] b;

    public SigmoidCalibrator(double[] a, double[] b, boolean fromProba) {
        super(fromProba);
        this.a = a;
        this.b = b;
    }

    @Override
    public double[] getCalibratedProbabilities(double[] probas) {
        // With a = -2, b = 0 and x = 0.5, this gives 1 / (1 + e^-1) ≈ 0.731.
        return calibrateEachClass(probas, a.length, (k, x) -> 1.0 / (1.0 + Math.exp(a[k] * x + b[k])));
    }
}
