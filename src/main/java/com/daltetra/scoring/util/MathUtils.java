package com.daltetra.scoring.util;

public class MathUtils {

    /**
     * The first index of the maximum, so a tie goes to the lowest index.
     */
    public static int argmax(double[] values) {
        int best = 0;
        for (int i = 1; i < values.length; i++) {
            if (values[i] > values[best]) {
                best = i;
            }
        }
        return best;
    }

    public static double sigmoid(double x) {
        return 1.0 / (1.0 + Math.exp(-x));
    }

    /**
     * A new array summing to 1. The maximum is subtracted first so that exp does not overflow.
     */
    public static double[] softmax(double[] values) {
        double max = values[argmax(values)];
        double[] res = new double[values.length];
        double sum = 0.0;
        for (int i = 0; i < values.length; i++) {
            res[i] = Math.exp(values[i] - max);
            sum += res[i];
        }
        for (int i = 0; i < values.length; i++) {
            res[i] /= sum;
        }
        return res;
    }
}
