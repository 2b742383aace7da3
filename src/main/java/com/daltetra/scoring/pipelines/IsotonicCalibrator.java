package com.daltetra.scoring.pipelines;

import java.util.Arrays;

/**
 * Class k's value is interpolated linearly on the points (x[k][i], y[k][i]), x ascending, and
 * clipped to the first or last y outside that range.
 */
public class IsotonicCalibrator extends AbstractCalibrator {

    private static final long serialVersionUID = 0L;

    private final double[][] x;
    private final double[][] y;

    public IsotonicCalibrator(double[][] x, double[][] y, boolean fromProba) {
        super(fromProba);
        this.x = x;
        this.y = y;
    }

    private double interpolate(double[] xs, double[] ys, double v) {
        if (v <= xs[0]) return ys[0];
        if (v >= xs[xs.length - 1]) return ys[ys.length - 1];
        int i = Arrays.binarySearch(xs, v);
        if (i >= 0) return ys[i];
        // v lies between xs[hi - 1] and xs[hi]
        int hi = -i - 1;
        return ys[hi - 1] + (ys[hi] - ys[hi - 1]) * (v - xs[hi - 1]) / (xs[hi] - xs[hi - 1]);
    }

    @Override
    public double[] getCalibratedProbabilities(double[] probas) {
        return calibrateEachClass(probas, x.length, (k, v) -> interpolate(x[k], y[k], v));
    }
}
