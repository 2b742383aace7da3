/*
 * Predicts the Double label of the leaf the vector reaches. predictUnsafe returns it unwrapped for
 * ensembles, and predict wraps it in a success.
 */
package com.daltetra.scoring.models;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;

public class DecisionTreeRegressor extends DecisionTreeModel<Double> implements Regressor {
    private static final long serialVersionUID = 0L;

    public DecisionTreeRegressor(Node<Double> root) {
        super(root);
    }

    double predictUnsafe(Vector v) {
        return getTerminalNode(v).label;
    }

    @Override
    public Try<Double> predict(Vector v) {
        return Try.success(getTerminalNode(v).label);
    }
}
