/*
 * Sums every tree's leaf value and scales the sum by shrinkage. It then adds the scaled sum to the
 * baseline, or in gamma mode multiplies the baseline by its exponential.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class GradientBoostingRegressor implements Regressor {
    private static final long serialVersionUID = 0L;
    private final double baseline;
    private final double shrinkage;
    private final DecisionTreeRegressor[] trees;
    private final int size;
    private final boolean gammaRegression;
    
    public GradientBoostingRegressor(double baseline, double shrinkage, DecisionTreeRegressor[] trees, boolean gammaRegression) {
        this.baseline = baseline;
        this.shrinkage = shrinkage;
        this.trees = trees;
        this.size = trees.length;
        this.gammaRegression = gammaRegression;
    }

    public double getBaseline() {
		return baseline;
	}

	public double getShrinkage() {
		return shrinkage;
	}

	public DecisionTreeRegressor[] getTrees() {
		return trees;
	}

	@Override
    public Try<Double> predict(Vector v) {
        double p = 0.0;
        for (int i = 0; i < size; ++i)
            p += trees[i].predictUnsafe(v);
        // Baseline 2, shrinkage 0.5 and tree sum 2 give 2 * e^1, about 5.44, in gamma mode, and 2
        // + 1 = 3 otherwise.
        if (gammaRegression)
            return Try.success(baseline * Math.exp(shrinkage * p));
        else
            return Try.success(baseline + shrinkage * p);
    }

}
