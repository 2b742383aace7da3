/*
 * Predicts the mean of the regression trees' leaf values. Trees giving 1.0, 2.0 and 6.0 yield 3.0,
 * and an empty array gives 0.0 / 0, which is NaN.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class ForestRegressor implements Regressor {
    private static final long serialVersionUID = 0L;
    private final DecisionTreeRegressor[] trees;
    private final int size;

    public ForestRegressor(DecisionTreeRegressor[] trees) {
        this.trees = trees;
        this.size = trees.length;
    }
    
    public DecisionTreeRegressor[] getTrees() {
    	return trees;
    }

    @Override
    public Try<Double> predict(Vector v) {
        double p = 0.0;
        for (int i = 0; i < size; ++i)
            p += trees[i].predictUnsafe(v);
        return Try.success(p / size);
    }

}
